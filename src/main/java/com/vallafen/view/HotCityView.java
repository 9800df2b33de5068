/*
 * A white vertical LinearLayout that turns clicks into city names passed to a CityClickListener.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HotCityView extends LinearLayout implements View.OnClickListener {

	private CityClickListener cityClickListener;
	private Context context;

	public HotCityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HotCityView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setBackgroundColor(Color.WHITE);
	}

	/**
	 * Expects to be the click listener of TextView children. The clicked view is cast to TextView,
	 * so any other view type throws, and nothing happens while no listener is set.
	 */
	@Override
	public void onClick(View v) {
		if (cityClickListener != null) {
			TextView tv = (TextView) v;
			cityClickListener.onCityClick(tv.getText() + "");
		}
	}

	public void setonCityClick(CityClickListener cityClickListener) {
		this.cityClickListener = cityClickListener;
	}

	public interface CityClickListener {
		void onCityClick(String text);
	}
}
