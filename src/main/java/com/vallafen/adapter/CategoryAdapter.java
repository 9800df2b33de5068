/*
 * Shows one row per category group: the group title, and a subtitle made by joining the ids of the
 * group's items with slashes.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.CategoryGroup;
import com.vallafen.model.CategoryItem;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {

	private List<CategoryGroup> categories;
	private Context context;

	public CategoryAdapter(List<CategoryGroup> categories, Context context) {
		this.categories = categories;
		this.context = context;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView titleText;
		TextView subTitleText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated without a parent and reused through the ViewHolder stored in their
		// tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.category_list_item, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.title);
			holder.subTitleText = (TextView) convertView
					.findViewById(R.id.sub_title);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CategoryGroup categoryGroup = categories.get(position);
		holder.titleText.setText(categoryGroup.getTitle());

		List<CategoryItem> items = categoryGroup.getItems();
		StringBuffer sb = new StringBuffer();
		// Each id is followed by a slash and the last slash is then dropped. Ids A, B and C give
		// "A/B/C", and a group with no items gives an empty subtitle.
		for (int i = 0; i < items.size(); i++) {
			sb.append(items.get(i).getId() + "/");
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		holder.subTitleText.setText(sb);

		return convertView;
	}
}
