/*
 * Supplies product tiles for a grid. Each tile shows a 490 by 490 image fetched by part number,
 * the product name, and a price line. A zero offer price shows a fixed text in place of a currency
 * amount. Views are cached per tile in a ViewHolder kept as the view's tag.
 */
package com.vallafen.adapter;

import android.content.Context;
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
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;

import java.util.List;
import java.util.Random;

public class HomeGridAdapter extends BaseAdapter {
	private List<UserProfile> items;
	private Context context;
	private AbsListView.LayoutParams layoutParams;
	private int[] imageResIds;
	private Random random = new Random();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	public HomeGridAdapter(List<UserProfile> items, Context context) {
		this.items = items;
		this.context = context;
		// Every tile spans its column's width and has the fixed home_item_height height.
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) context.getResources().getDimension(
						R.dimen.home_item_height));
		imageResIds = new int[] { R.drawable.home_item1, R.drawable.home_item2 };
		// Initialises the shared ImageLoader singleton before any tile requests an image.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
		.bitmapConfig(Bitmap.Config.RGB_565).build();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_grid, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.tv_description);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.tv_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UserProfile product = items.get(position);
		// The image URL is built from the part number at 490 by 490 and loaded asynchronously into
		// the recycled ImageView.
		imageLoader
				.displayImage(HttpUtil.getPhoneImageUrl(product.getPartNumber(), "490", "490"), viewHolder.image,
						displayOptions);
		viewHolder.description.setText(product.getName());
		String price = "";
		// The price is parsed as a double. "0" or "0.00" gives the fixed label, while "12.5" gives
		// "￥" followed by HttpUtil.formatPrice(12.5). A null price makes parseDouble throw
		// NullPointerException, and a non-numeric one throws NumberFormatException; either
		// propagates out of getView.
		if(Double.parseDouble(product.getOfferPrice()) == 0){
			price = "据实报价";
		}
		else{
			price = "￥" + HttpUtil.formatPrice(Double.parseDouble(product.getOfferPrice()));
		}
		viewHolder.price.setText(price);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView description;
		TextView price;
	}
}
