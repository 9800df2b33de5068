/*
 * Binds a list of ProductDetail comments to rows showing a rating, user name, time, text, an
 * optional reply block and a grid of images. The list is set only through setComments, because the
 * constructor stores just the context. setComments must therefore be called before the adapter is
 * attached or counted. Each bind hands the comment's image URLs to a new CommentImageAdapter for
 * the row's grid.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.ProductDetail;

import java.util.List;

public class CommentAdapter2 extends BaseAdapter {

	private List<ProductDetail> comments;
	private Context context;

	public CommentAdapter2(List<ProductDetail> comments, Context context) {
		this.context = context;
	}

	/**
	 * Replaces the list reference; a visible list shows the change only after
	 * notifyDataSetChanged.
	 */
	public void setComments(List<ProductDetail> comments) {
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		RatingBar ratingBar;
		TextView mobileText;
		TextView dateText;
		TextView commentText;
		TextView replyText;
		GridView gridView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_commentlist, null);
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.ratingbar);
			holder.mobileText = (TextView) convertView
					.findViewById(R.id.tv_mobile);
			holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			holder.commentText = (TextView) convertView
					.findViewById(R.id.tv_comment);
			holder.replyText = (TextView) convertView
					.findViewById(R.id.id_callcenter_reply_comment);
			holder.gridView = (GridView) convertView
					.findViewById(R.id.gridview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProductDetail detail = comments.get(position);
		// getAverageGrade is narrowed to float for the RatingBar.
		holder.ratingBar.setRating((float) detail.getAverageGrade());
		holder.mobileText.setText(detail.getUserName());
		holder.dateText.setText(detail.getCommentTime());
		holder.commentText.setText(detail.getContent());
		// A null getReplyContent means no reply, so the reply block is hidden. It is shown again when
		// a recycled row gets an item with a reply.
		if (detail.getReplyContent() != null) {
			// The reply container isn't cached in the ViewHolder, so it is looked up on each bind.
			convertView.findViewById(R.id.id_layout_callcenter_reply)
					.setVisibility(View.VISIBLE);
			holder.replyText.setText(detail.getReplyContent());
		} else {
			convertView.findViewById(R.id.id_layout_callcenter_reply)
					.setVisibility(View.GONE);
		}
		// A new image adapter is built on every bind, with getImageUrls as its URL list.
		holder.gridView
				.setAdapter(new CommentImageAdapter(detail.getImageUrls(), context));

		return convertView;
	}
}
