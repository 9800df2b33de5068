/*
 * Binds a list of UserProfile entries to flash-sale rows of the item_qianggou layout. getView
 * reuses a recycled row when one is given, finding its child views once and keeping them in a
 * ViewHolder set as the row's tag, then fills the image, title and price from the item at that
 * position. Thumbnails go through the shared Universal Image Loader singleton, using display
 * options built once in the constructor.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;

import java.text.DecimalFormat;
import java.util.List;

public class FlashSaleAdapter extends BaseAdapter {
	/**
	 * Process-wide instance. This adapter never calls init on it, so other code must initialize it
	 * before the first getView, or displayImage throws.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private List<UserProfile> items;
	private Context context;
	private DisplayImageOptions displayOptions;

	public FlashSaleAdapter(List<UserProfile> items, Context context) {
		this.items = items;
		this.context = context;

		DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
		// Every row shares these options. Memory and disk caching let a recycled row show an
		// already fetched thumbnail without fetching it again, and RGB_565 decodes at 2 bytes per
		// pixel with no alpha channel.
		configBuilder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = configBuilder.build();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a row the list has not handed back for reuse is inflated and searched for its child
		// views; later binds read them from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_qianggou, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.tv_description);
			holder.priceView = (TextView) convertView.findViewById(R.id.tv_price);
			holder.originalPriceView = (TextView) convertView
					.findViewById(R.id.tv_original_price);
			holder.discountView = (TextView) convertView
					.findViewById(R.id.tv_discount);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final UserProfile item = items.get(position);
		// The image URL comes from getPartNumber() at 100x100.
		String url = HttpUtil.getThumbnailUrl(item.getPartNumber(), "100", "100");
		imageLoader.displayImage(url, holder.imageView, displayOptions);
		holder.titleView.setText(item.getName());
		// The price is shown as the raw getOfferPrice() string, without the parse and formatting the
		// product list applies. A non-numeric value therefore shows as is instead of throwing.
		holder.priceView.setText(item.getOfferPrice());
		// setFlags replaces the paint's whole flag set with strike-through alone. It runs on every
		// bind, so recycled rows keep it too.
		holder.originalPriceView.getPaint().setFlags(
				Paint.STRIKE_THRU_TEXT_FLAG);
		DecimalFormat df = new DecimalFormat("0.0");

		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView priceView;
		TextView originalPriceView;
		TextView discountView;

	}
}
