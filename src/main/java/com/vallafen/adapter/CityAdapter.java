/*
 * Shows each SortableItem's name in a single text row for a city search list. The list is held by
 * reference, so changes to it show after the next data refresh.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.SortableItem;

import java.util.ArrayList;

public class CityAdapter extends BaseAdapter {
	private ArrayList<SortableItem> cities;
	private Context context;

	public CityAdapter(ArrayList<SortableItem> cities, Context context) {
		this.cities = cities;
		this.context = context;
	}

	@Override
	public int getCount() {
		return cities.size();
	}

	@Override
	public Object getItem(int position) {
		return cities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CityNameViewHolder cityNameViewHolder;
		if (convertView == null) {
			cityNameViewHolder = new CityNameViewHolder();
			// Inflated without a parent and given no layout params here, so the row takes the
			// list's default sizing.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_searchcity, null);
			cityNameViewHolder.cityName = (TextView) convertView
					.findViewById(R.id.text_text);
			convertView.setTag(cityNameViewHolder);
		} else {
			// Recycled rows reuse the holder stored by setTag, so only the text is rebound.
			cityNameViewHolder = (CityNameViewHolder) convertView.getTag();
		}

		SortableItem city = cities.get(position);
		cityNameViewHolder.cityName.setText(city.getName());
		return convertView;
	}

	public class CityNameViewHolder {
		public TextView cityName;
	}

}
