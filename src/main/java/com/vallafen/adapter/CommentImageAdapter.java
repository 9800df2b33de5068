/*
 * Feeds a list of image URLs into grid cells and loads each into its cell's ImageView through the
 * Universal Image Loader singleton. Each instance calls init on that shared loader and builds its
 * own display options. Those options cache in memory and on disk and decode as RGB_565.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

public class CommentImageAdapter extends BaseAdapter {
	private List<String> imageUrls;
	private Context context;

	public CommentImageAdapter(List<String> imageUrls, Context context) {
		this.imageUrls = imageUrls;
		this.context = context;
		// ImageLoader.getInstance returns one shared object, so every construction of this adapter
		// calls init on the same loader.
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));

		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {

		ImageView imageView;

	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		// A cell is inflated only when there is no recycled view; otherwise the recycled view and
		// its holder are reused. In both cases the image for the current position is loaded again.
		View view = null;
		ViewHolder viewHolder;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.item_comment_grid, null);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) view
					.findViewById(R.id.imageView);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}

		// The URL string goes to the loader as it is, with no size added.
		imageLoader.displayImage(imageUrls.get(position), viewHolder.imageView,
				displayOptions);

		return view;
	}

	/**
	 * This initializer runs before the constructor body, so imageLoader is ready when init is
	 * called.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

}
