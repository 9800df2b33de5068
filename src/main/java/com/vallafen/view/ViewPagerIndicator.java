/*
 * Shows one clickable TextView per title and keeps the titles in step with a ViewPager. Tapping a
 * title selects that page. The pager's onPageSelected callback paints the matching title red and
 * the rest in the order_unselect colour. setViewPager registers this view as the pager's listener
 * and replaces any listener set earlier through setOnPageChangeListener.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;

import java.util.List;

/**
 * One title per page, in equal widths; the current page's title is red, as on OrderTab.
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;
	private int unselect_color;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		unselect_color = context.getResources().getColor(R.color.order_unselect);
	}

	public void setTabItemTitles(List<String> titles) {
		removeAllViews();
		for (int i = 0; i < titles.size(); i++) {
			// Copied to a final local so that each click listener keeps its own index.
			final int position = i;
			TextView title = new TextView(getContext());
			title.setText(titles.get(i));
			title.setTextSize(16);
			title.setTextColor(unselect_color);
			title.setGravity(Gravity.CENTER);
			title.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row equally, e.g. three titles take a third each.
			addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	public void setViewPager(ViewPager viewPager, int position) {
		this.viewPager = viewPager;
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(position);
		// Called directly because setting the current item may not report a selection, e.g. when
		// position is already current. Without this call the colours would stay unset.
		onPageSelected(position);
	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == position ? Color.RED : unselect_color);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
