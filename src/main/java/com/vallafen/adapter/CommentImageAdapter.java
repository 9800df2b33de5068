package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.geliapp.R;
import com.c.a.b.d_2;
import com.c.a.b.e_2;

import java.util.List;

/**
 * Grid adapter for a comment's images. Each cell loads one URL from imageUrls.
 */
public class CommentImageAdapter extends BaseAdapter {
	private List<String> imageUrls;
	private Context context;

	public CommentImageAdapter(List<String> imageUrls, Context context) {
		this.imageUrls = imageUrls;
		this.context = context;
		imageLoader.a(e_2.a(context));

		displayOptions = new com.c.a.b.c_2.a_2()
				.a(true).b(true).c(true)
				.a(new com.c.a.b.c.c_2()).a(Bitmap.Config.RGB_565)
				.a();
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

		// Runs on every bind so a recycled cell loads the URL for its new position.
		imageLoader.a(imageUrls.get(position), viewHolder.imageView,
				displayOptions);

		return view;
	}

	private d_2 imageLoader = d_2.a();
	private com.c.a.b.c_2 displayOptions;

}
