/*
 * Renders group-buy offers as fixed-height list rows, caching each row's views in a ViewHolder
 * stored in its tag. Each bind loads a 100 by 100 thumbnail and fills in the price, a
 * struck-through original price, the buyer count and the discount. The last three values go
 * through format strings.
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
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.AddressInfo;
import com.vallafen.utils.HttpUtil;

import java.util.List;

/**
 * Group-buy rows built from AddressInfo fields. The part number gives the image URL, the product
 * name the description, the group price the price and the list price the original price.
 */
public class GroupBuyAdapter extends BaseAdapter{
	private List<AddressInfo> groupBuys;
	private Context context;
	private AbsListView.LayoutParams layoutParams;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	public GroupBuyAdapter(List<AddressInfo> groupBuys, Context context) {
		this.groupBuys = groupBuys;
		this.context = context;
		// Rows take the parent's full width and the fixed search_item_height2 height. getView
		// reapplies these to every row, because inflating with a null parent supplies no list
		// layout params.
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				(int) context.getResources().getDimension(R.dimen.search_item_height2));
		// Initialises the shared ImageLoader singleton with default settings before any row is
		// bound.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// Images are cached in memory and on disk and decoded as RGB_565. This uses fewer bytes
		// per pixel than the ARGB_8888 default, at the cost of transparency.
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return groupBuys.size();
	}

	@Override
	public Object getItem(int position) {
		return groupBuys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row inflates item_group_buy and looks up its six views once. A recycled row takes
		// them from its tag instead.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_group_buy, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv_img);
			viewHolder.description = (TextView) convertView.findViewById(R.id.tv_description);
			viewHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.originalPrice = (TextView) 
					convertView.findViewById(R.id.tv_original_price);
			viewHolder.buyNumber = (TextView) convertView.findViewById(R.id.tv_buy_number);
			viewHolder.discount = (TextView) convertView.findViewById(R.id.tv_discount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AddressInfo groupBuy = groupBuys.get(position);
		imageLoader
		.displayImage(HttpUtil.getThumbnailUrl(groupBuy.getPartnumber(), "100", "100"), viewHolder.image,
				displayOptions);
		viewHolder.description.setText(groupBuy.getProductName());
		// The group price is set as raw text, while the original price goes through the rmb format
		// string.
		viewHolder.price.setText(groupBuy.getTuanPrice());
		viewHolder.originalPrice.setText(context.getString(
				R.string.rmb, groupBuy.getListPrice()));
		// setFlags replaces the paint's whole flag set with the strike-through flag alone. It runs
		// on every bind, so recycled rows keep the same look.
		viewHolder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		// The buyer count fills the people_buy format string, and the discount percent fills
		// discoun.
		viewHolder.buyNumber.setText(context.getString(R.string.people_buy, groupBuy.getBuyerCount()));
		viewHolder.discount.setText(context.getString(R.string.discoun, groupBuy.getDiscountPercent()));
		// Applies the constructor's MATCH_PARENT width and fixed height to this row.
		convertView.setLayoutParams(layoutParams);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView description;
		TextView price;
		TextView originalPrice;
		TextView buyNumber;
		TextView discount;
	}

}
