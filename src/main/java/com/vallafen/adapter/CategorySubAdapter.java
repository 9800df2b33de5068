/*
 * Shows a flat list of sub-categories, one text row per item, using the item's getId value as the
 * row title.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.CategoryItem;

import java.util.List;

public class CategorySubAdapter extends BaseAdapter {

	private List<CategoryItem> subCategories;
	private Context context;

	public CategorySubAdapter(List<CategoryItem> subCategories, Context context) {
		this.subCategories = subCategories;
		this.context = context;
	}

	@Override
	public int getCount() {
		return subCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return subCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView titleText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its ViewHolder in the view tag, so only new rows are inflated and
		// looked up.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.category_sub_list_item, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The title is set again on every bind, so a recycled row never keeps the previous item's
		// text.
		holder.titleText.setText(subCategories.get(position).getId());
		return convertView;
	}
}
