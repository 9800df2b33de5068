/*
 * Shows a grid of images, one per ContactInfo item, using each item's email field as the image URI
 * for the shared ImageLoader. A blank drawable stands in while each image loads. Each tile
 * inflates item_theme_grid once and keeps its ImageView in a ViewHolder tag.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vallafen.model.ContactInfo;

import java.util.List;

public class ThemeGridAdapter extends BaseAdapter {
	private List<ContactInfo> items;
	private Context context;
	/**
	 * This adapter never calls init on the singleton. It must already be initialised before
	 * getView runs, or displayImage throws IllegalStateException.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;

	public ThemeGridAdapter(List<ContactInfo> items, Context context) {
		this.items = items;
		this.context = context;
		// showImageOnLoading makes a recycled tile show R.drawable.blank at once, instead of the
		// previous item's picture, while the new image loads.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.blank)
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
					R.layout.item_theme_grid, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ContactInfo info = items.get(position);
		// The value of getEmail is passed as-is as the image URI. Loading is asynchronous, and the
		// tile is filled once the image arrives.
		imageLoader
				.displayImage(info.getEmail(), viewHolder.image, displayOptions);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
	}
}
