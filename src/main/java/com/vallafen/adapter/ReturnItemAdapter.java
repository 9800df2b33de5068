/*
 * Lists ordered items for return requests. Each row shows a thumbnail, description, order number,
 * time, price and an apply control whose label and click target depend on the item's state. Items
 * already applied for open BackDetailActivity with modify false. Eligible items open it with
 * modify true through startActivityForResult with request code 0, so the context must be an
 * Activity. Other items hide the control. Rows have a fixed height from the return_item_height
 * dimension.
 */
package com.vallafen.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.activity.BackDetailActivity;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpUtil;

import java.util.List;

public class ReturnItemAdapter extends BaseAdapter {

	private List<CartItem> orders;
	private Context context;
	private AbsListView.LayoutParams layoutParams;

	private OnClickListener detailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();

			Intent intent = new Intent(context, BackDetailActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("orderItem", orders.get(position));
			context.startActivity(intent);
		}
	};

	public ReturnItemAdapter(List<CartItem> orders, Context context) {
		this.orders = orders;
		this.context = context;
		// The layout params are built once and shared by every row, because rows are inflated
		// without a parent and would otherwise lack params suited to the list.
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) context.getResources().getDimension(
						R.dimen.return_item_height));
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		View rootView;
		TextView applyButton;
		RelativeLayout applyLayout;

		ImageView image;
		TextView descText;
		TextView numberText;
		TextView priceText;
		TextView timeText;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_back, null);
			holder.rootView = convertView;
			holder.applyButton = (TextView) convertView
					.findViewById(R.id.btn_apply);
			holder.applyLayout = (RelativeLayout) convertView
					.findViewById(R.id.btn_apply_layout);
			holder.image = (ImageView) convertView.findViewById(R.id.iv);
			holder.descText = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.numberText = (TextView) convertView
					.findViewById(R.id.tv_number);
			holder.priceText = (TextView) convertView
					.findViewById(R.id.tv_price);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_time2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CartItem item = orders.get(position);

		// getRegion fills the order number format string, and getLabel is shown as the time.
		holder.numberText.setText(context.getString(R.string.order_numbe,
				item.getRegion()));
		holder.timeText.setText(item.getLabel());

		imageLoader.displayImage(
				HttpUtil.getThumbnailUrl(item.getSpec(), "100", "100"),
				holder.image, displayOptions);
		holder.descText.setText(item.getThumbnail());
		// getDetail goes into the rmb string as it is, without the number formatting the cart rows
		// apply.
		holder.priceText
				.setText(context.getString(R.string.rmb, item.getDetail()));

		// The position is stored as a tag on both the button and its container. The click handlers
		// read it back from the clicked view's tag rather than capturing it.
		holder.applyButton.setTag(position);
		holder.applyLayout.setTag(position);
		// Visibility is reset to visible on every bind, because the last branch hides the button
		// and a recycled row may carry that state.
		holder.applyButton.setVisibility(View.VISIBLE);
		// 已提交过申请
		if (item.getQuantity() > 0) {
			// A positive getQuantity marks an existing request. Clicking opens the detail screen
			// with modify false and the item, but no position.
			holder.applyButton.setText("已申请");
			holder.applyLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();

					Intent intent = new Intent(context,
							BackDetailActivity.class);
					intent.putExtra("modify", false);
					intent.putExtra("orderItem",
							orders.get(position));
					context.startActivity(intent);
				}
			});
		} else {
			// An item qualifies for a new request only when it is on sale and getMaxQuantity is
			// below the integer parsed from getImageUrl. Max 1 with "3" qualifies; max 3 with "3"
			// does not. getImageUrl must hold a plain integer string here.
			if (item.isOnSale()
					&& item.getMaxQuantity() < Integer.parseInt(item
							.getImageUrl())) {
				holder.applyButton.setText("立即申请");
				holder.applyLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();

						Intent intent = new Intent(context,
								BackDetailActivity.class);
						// Started for result so the hosting activity is called back with request
						// code 0 when the detail screen finishes; the position extra lets it match
						// the row.
						intent.putExtra("modify", true);
						intent.putExtra("position", position);
						intent.putExtra("orderItem",
								orders.get(position));
						((Activity) context)
								.startActivityForResult(intent, 0);

					}
				});
			} else {
				holder.applyButton.setVisibility(View.GONE);
				// Clearing the listener stops a recycled row from keeping a handler from an
				// earlier item.
				holder.applyLayout.setOnClickListener(null);
			}
		}

		convertView.setLayoutParams(layoutParams);
		return convertView;
	}

	/**
	 * Declared after the constructor but initialized before its body runs, so init sees a non-null
	 * loader.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
}
