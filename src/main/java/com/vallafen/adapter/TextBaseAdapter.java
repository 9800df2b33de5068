/*
 * Lists cities with the hot cities first, followed by all cities, in one adapter. Each row shows a
 * city name under an index letter. Each position maps to one of the two lists through
 * hotcities.size(). The letter is shown only when it differs from the previous row's letter, so
 * chaTitle must hold one entry per combined position.
 */
package com.vallafen.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.Area;

import java.util.List;

public class TextBaseAdapter extends BaseAdapter {

	private List<Area> allcities, hotcities;
	private LayoutInflater layoutInflater;
	private Context context;
	private String[] chaTitle;

	public TextBaseAdapter(Context context, List<Area> allcities,
			String[] chaTitle, List<Area> hotcities) {
		this.context = context;
		this.allcities = allcities;
		this.hotcities = hotcities;
		this.chaTitle = chaTitle;
		layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// The row count is the size of both lists added together, with no separate header rows.
		return allcities.size() + hotcities.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions below the hot-city count index hotcities, and later positions shift down; for
		// example, with 3 hot cities, position 5 gives allcities.get(2).
		return position < hotcities.size() ? hotcities.get(position) : allcities
				.get(position - hotcities.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyTag mytag;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_city, null);
			mytag = new MyTag();
			mytag.text_char = (TextView) convertView
					.findViewById(R.id.text_char);
			mytag.text_text = (TextView) convertView
					.findViewById(R.id.text_text);
			convertView.setTag(mytag);
		} else {
			mytag = (MyTag) convertView.getTag();
		}
		String text;
		if (position < hotcities.size()) {
			text = hotcities.get(position).getAreaName();
		} else {
			text = allcities.get(position - hotcities.size()).getAreaName();
		}
		mytag.text_text.setText(text);
		// chaTitle is indexed by the combined position, so it must line up with hot cities
		// followed by all cities.
		String cha = chaTitle[position];
		// The case-insensitive comparison hides repeated letters; for example, titles "A", "a",
		// "B" show a header only at positions 0 and 2, and the first row always shows one.
		if (position > 0) {
			String cha2 = chaTitle[position - 1];
			if (cha.equalsIgnoreCase(cha2)) {
				mytag.text_char.setVisibility(View.GONE);
			} else {
				mytag.text_char.setText(cha);
				mytag.text_char.setVisibility(View.VISIBLE);
			}
		} else {
			mytag.text_char.setText(cha);
			mytag.text_char.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public class MyTag {
		public TextView text_char;
		public TextView text_text;
	}
}
