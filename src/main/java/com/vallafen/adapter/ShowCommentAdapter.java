/*
 * Binds order items to list rows that each show a product thumbnail, the product name and a
 * comment status, all at a fixed row height. The constructor fixes that height and sets up the
 * shared image loader. getView reuses row views through a Holder stored in the view's tag. It
 * picks the row's look and click target from the item's commented and reply flags. Rows with
 * neither flag open CommentActivity for a result so a comment can be written; other rows open it
 * only to view.
 */
package com.vallafen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.CommentActivity;
import com.vallafen.model.OrderItem;
import com.vallafen.utils.CommonUtil;
import com.vallafen.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class ShowCommentAdapter extends BaseAdapter {

	private Context context;
	private List<OrderItem> list;
	/**
	 * The singleton loader is shared with every other user of ImageLoader in the process.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private AbsListView.LayoutParams params;

	public ShowCommentAdapter(List<OrderItem> list, Context contxt) {
		this.list = list;
		this.context = contxt;
		
		int scr_height = ScreenUtils.getInstance().getScreenHeight(context);
		int actionbar_height = (int) contxt.getResources().getDimension(R.dimen.actionbar_height);
		// Splits the screen height below the action bar into six equal rows; for example, a 1920
		// px screen with a 120 px action bar gives rows 300 px high.
		int height = (scr_height - actionbar_height) / 6;
		params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height);
		imageLoader.init(ImageLoaderConfiguration.createDefault(contxt));
		// Thumbnails are cached in memory and on disk and decoded as RGB_565, which takes half the
		// memory of ARGB_8888.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A fresh row is inflated only when there is no recycled view; otherwise the cached Holder
		// saves repeating the findViewById lookups.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_commented, null);
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_finish);
			holder.tv_description = (TextView) convertView
					.findViewById(R.id.tv_finish);
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.layout = convertView.findViewById(R.id.comment_layout);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		final OrderItem item = list.get(position);
		// Builds the thumbnail URL from the part number, asking for a 100 by 100 image.
		String imgUrl = CommonUtil.getImgUrl(item.getPartNumber(), "100", "100");
		imageLoader.displayImage(imgUrl, holder.iv_pic, options);
		holder.tv_description.setText(item.getProductName());

		holder.layout.setTag(position);
		// Only items that are neither commented nor replied get the active background and a click
		// that lets the user write a comment.
		if (!item.isCommented() && !item.isReply()) {
			holder.iv_check.setVisibility(View.GONE);
			holder.tv_status.setText(R.string.judge_order);
			holder.layout.setBackgroundResource(R.drawable.showcomment_bg);
			holder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(context, CommentActivity.class);
					it.putExtra("modify", true);
					it.putExtra("orderitemsId", item.getOrderItemId());
					it.putExtra("partNumber", item.getPartNumber());
					it.putExtra("name", item.getProductName());
					// The row position goes back through the result Intent so the caller can tell
					// which item was commented; the cast below requires the context to be an
					// Activity.
					it.putExtra("position", position);
					((Activity) context).startActivityForResult(it, 0);
				}
			});
		} else {
			// Commented or replied items show a check mark and a disabled background, and a click
			// opens the comment screen read-only with modify set to false.
			holder.iv_check.setVisibility(View.VISIBLE);
			if (item.isCommented() && !item.isReply()) {
				holder.tv_status.setText(R.string.commented);
			}
			if (item.isCommented() && item.isReply()) {
				holder.tv_status.setText(R.string.replied);
			}
			holder.layout
					.setBackgroundResource(R.drawable.showcomment_disable_bg);
			holder.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it = new Intent(context, CommentActivity.class);
					it.putExtra("modify", false);
					it.putExtra("orderitemsId", item.getOrderItemId());
					it.putExtra("partNumber", item.getPartNumber());
					it.putExtra("name", item.getProductName());
					it.putExtra("productId", item.getProductId());
					it.putExtra("isReply", item.isReply());
					context.startActivity(it);
				}
			});
		}
		// Applied on every bind so recycled rows and new rows keep the same fixed height.
		convertView.setLayoutParams(params);
		return convertView;
	}

	class Holder {
		ImageView iv_pic;
		TextView tv_description;
		ImageView iv_check;
		TextView tv_status;
		View layout;
	}

}
