/*
 * Binds presale UserProfile entries to presale_layout rows. Each row shows a 300x300 thumbnail, a
 * name, the offer price struck through, and an order count. The inflater and the display options
 * are created once in the constructor, and getView reuses recycled rows through a ViewHolder kept
 * in the view tag. Thumbnails go through the shared Universal Image Loader singleton, which this
 * adapter does not initialize, so it must be set up before the list first draws.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;

import java.util.List;
import java.util.Random;

/**
 * 描述:预售商品列表的适配器
 * 
 */
public class PresaleAdapter extends BaseAdapter {

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private List<UserProfile> items;
	private AbsListView.LayoutParams layoutParams;
	private LayoutInflater inflater;
	private Context context;
	private Random random = new Random();
	private int[] placeholderIds;
	private DisplayImageOptions displayOptions;

	public PresaleAdapter(List<UserProfile> items, Context context) {
		this.items = items;
		this.context = context;
		int itemHeight = (int) context.getResources().getDimension(
				R.dimen.home_item_height);
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, itemHeight);
		placeholderIds = new int[2];
		placeholderIds[0] = R.drawable.home_item1;
		placeholderIds[1] = R.drawable.home_item2;
		// Cached once so that each newly inflated row skips the LayoutInflater.from lookup.
		inflater = LayoutInflater.from(context);
		DisplayImageOptions.Builder configBuilder = new DisplayImageOptions.Builder();
		// Same options as the other lists: memory and disk caching so recycled rows reuse fetched
		// images, and RGB_565 at 2 bytes per pixel with no alpha channel.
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
		// Positions serve as ids, so an id does not stay with its item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null view means nothing can be recycled; the child views are found once and stored in
		// the tag for later binds.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.presale_layout, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.id_gallery_item_image);
			holder.titleView = (TextView) convertView
					.findViewById(R.id.id_galley_description);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.id_galley_price);
			holder.originalPriceView = (TextView) convertView
					.findViewById(R.id.id_gallery_original_price);
			holder.orderCountView = (TextView) convertView
					.findViewById(R.id.id_gallery_order_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final UserProfile item = items.get(position);

		// Requested at 300x300, larger than the 100x100 thumbnails the order and product lists
		// use.
		String url = HttpUtil.getThumbnailUrl(item.getPartNumber(), "300", "300");
		imageLoader.displayImage(url, holder.imageView, displayOptions);

		holder.titleView.setText(item.getName());

		// getOfferPrice() must hold a numeric string, or parseDouble throws. The formatted value fills
		// the R.string.rmb template.
		String priceString = context.getResources().getString(
				R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(item.getOfferPrice())));
		// The formatted offer price goes into the original-price view. setFlags then replaces that
		// view's paint flags with strike-through alone, on every bind, so recycled rows stay
		// struck through.
		holder.originalPriceView.setText(priceString);
		holder.originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		// getBuyerCount() is prepended unformatted to the order-count suffix, and a null value shows
		// as null.
		holder.orderCountView.setText(item.getBuyerCount() + context.getString(R.string.presale_order_number));
		return convertView;
	}

	class ViewHolder {
		ImageView imageView;
		TextView titleView;
		TextView priceView;
		TextView originalPriceView;
		TextView orderCountView;

	}

}
