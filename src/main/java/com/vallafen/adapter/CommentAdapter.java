/*
 * Lists CartItem rows for commenting, each with a thumbnail, a name from getThumbnail, a status
 * label and a tappable area. The isEnabled and isInStock flags pick both the label and what a tap
 * does. Rows with either flag open CommentActivity with modify false. The rest open it for a
 * result, with modify true and the row position. Row height is a sixth of the screen below the
 * action bar.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.vallafen.activity.CommentActivity;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.ScreenUtils;

import java.util.List;

public class CommentAdapter extends BaseAdapter
{
	private List<CartItem> comments;
	private Context context;
	private AbsListView.LayoutParams itemLayoutParams;
	/**
	 * Shared singleton; the constructor calls init on it with default settings for this context.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions;

	public CommentAdapter(List<CartItem> comments, Context context)
	{
		this.comments = comments;
		this.context = context;
		// A 1920-pixel screen with a 144-pixel action bar gives (1920 - 144) / 6 = 296 pixels per
		// row, rounded down.
		int itemHeight = (ScreenUtils.getInstance().getScreenHeight(this.context)
				- (int) this.context.getResources().getDimension(R.dimen.actionbar_height)) / 6;
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Views are reset before loading so a recycled row does not show its last image. RGB_565
		// stores each pixel in 2 bytes with no alpha.
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.resetViewBeforeLoading(true)
				.displayer(new SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount()
	{
		return comments.size();
	}

	@Override
	public Object getItem(int position)
	{
		return comments.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CommentViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new CommentViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_commented, null);
			viewHolder.thumbnail = (ImageView) convertView.findViewById(R.id.iv_finish);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_finish);
			viewHolder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
			viewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_status);
			viewHolder.commentLayout = convertView.findViewById(R.id.comment_layout);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (CommentViewHolder) convertView.getTag();
		}
		final CartItem product = comments.get(position);
		// The URL is built from getSpec, with both dimensions given as "100".
		imageLoader.displayImage(HttpUtil.getThumbnailUrl(product.getSpec(), "100", "100"), viewHolder.thumbnail, imageOptions);
		viewHolder.nameText.setText(product.getThumbnail());
		viewHolder.commentLayout.setTag(position);

		// Enabled and not in stock shows the commented label; enabled and in stock shows the
		// replied label. Any row with either flag also shows the check icon and the disabled
		// background.
		if (product.isEnabled() || product.isInStock())
		{
			viewHolder.checkIcon.setVisibility(View.VISIBLE);
			if ((product.isEnabled() && !product.isInStock()))
			{
				viewHolder.statusText.setText(R.string.commented);
			}
			if (product.isEnabled() && product.isInStock())
			{
				viewHolder.statusText.setText(R.string.replied);
			}
			viewHolder.commentLayout.setBackgroundResource(R.drawable.showcomment_disable_bg);
			// A new listener on each bind captures this row's product, so a recycled view never
			// acts on an earlier row.
			viewHolder.commentLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(CommentAdapter.this.context, CommentActivity.class);
					intent.putExtra("modify", false);
					intent.putExtra("orderitemsId", product.getSku());
					intent.putExtra("partNumber", product.getSpec());
					intent.putExtra("name", product.getThumbnail());
					intent.putExtra("productId", product.getUnit());
					// isReply carries isInStock, and the activity is started without a request
					// code.
					intent.putExtra("isReply", product.isInStock());
					CommentAdapter.this.context.startActivity(intent);
				}
			});
		}
		else
		{
			viewHolder.checkIcon.setVisibility(View.GONE);
			viewHolder.statusText.setText(R.string.judge_order);
			viewHolder.commentLayout.setBackgroundResource(R.drawable.showcomment_bg);
			viewHolder.commentLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(CommentAdapter.this.context, CommentActivity.class);
					intent.putExtra("modify", true);
					intent.putExtra("orderitemsId", product.getSku());
					intent.putExtra("partNumber", product.getSpec());
					intent.putExtra("name", product.getThumbnail());
					// The row position is sent along with request code 0. The context must be an
					// Activity, or the cast throws ClassCastException.
					intent.putExtra("position", position);
					((Activity) CommentAdapter.this.context).startActivityForResult(intent, 0);
				}
			});
		}
		convertView.setLayoutParams(itemLayoutParams);
		return convertView;
	}

	class CommentViewHolder
	{
		ImageView thumbnail;
		TextView nameText;
		ImageView checkIcon;
		TextView statusText;
		View commentLayout;
	}
}
