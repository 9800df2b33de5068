package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.geliapp.R;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.vallafen.model.ContactInfo;

import java.util.List;

/**
 * Image-only grid. Each cell's image address is the ContactInfo's getEmail value.
 */
public class ThemeGridAdapter extends BaseAdapter {
	private List<ContactInfo> items;
	private Context context;
	private d_2 imageLoader = d_2.a();
	private c_2 displayOptions;

	public ThemeGridAdapter(List<ContactInfo> items, Context context) {
		this.items = items;
		this.context = context;
		displayOptions = new c_2.a_2()
		.a(R.drawable.blank)
		.a(true).b(true).c(true).a(new com.c.a.b.c.c_2())
		.a(Bitmap.Config.RGB_565).a();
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
		// The id is the position, so ids change when items are inserted or removed.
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
		// Only the image is bound. A recycled cell keeps no other per-item state.
		ContactInfo info = items.get(position);
		imageLoader
				.a(info.getEmail(), viewHolder.image, displayOptions);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
	}
}
