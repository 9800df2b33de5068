/*
 * Runs a ViewPager that moves to the next page every INTERVAL ms and wraps from the last page to
 * the first, with a LinearLayout of ImageView dots laid over it in the same FrameLayout. start()
 * and every tick of autoPlay first rebuild the dots if needed, then give the current item focus_id
 * and every other dot unfocus_id. onPageSelected repaints the dots after a swipe. spacing is read
 * only when the dots are rebuilt, so changing it later shows only after the count changes.
 */
package com.vallafen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A pager that turns its own pages, with a row of dots over it. The dots follow the adapter's
 * count, which may change after start().
 */
public class ShowView extends FrameLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Delay in ms between page turns, and before the first turn after start().
	 */
	private static final int INTERVAL = 3000;

	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	private int unfocus_id, focus_id;
	private int spacing;

	private Runnable autoPlay = new Runnable() {

		@Override
		public void run() {
			refreshIndicators();
			int count = viewPager.getAdapter().getCount();
			if (count > 0) {
				// Example: with 4 pages, item 3 goes to (3+1)%4 = 0, back to the first page. The
				// count > 0 check keeps % from dividing by zero when the adapter is empty.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
			}
			// The runnable reposts itself, so the cycle keeps going until removeCallbacks drops
			// it.
			postDelayed(this, INTERVAL);
		}
	};

	public ShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		// The pager reports selections back to this view, so the dots follow swipes as well as
		// automatic turns.
		viewPager.setOnPageChangeListener(this);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorLayout = new LinearLayout(context);
		addView(indicatorLayout);
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	public void setIndicatorDrawables(int unfocus_id, int focus_id) {
		this.unfocus_id = unfocus_id;
		this.focus_id = focus_id;
	}

	/**
	 * The dot row sits at gravity, margin px from the edges, with spacing px between dots.
	 */
	public void setIndicatorLayout(int gravity, int margin, int spacing) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
		params.setMargins(margin, margin, margin, margin);
		indicatorLayout.setLayoutParams(params);
		this.spacing = spacing;
	}

	public void start() {
		// Dropping any pending tick first keeps repeated start() calls from running two cycles at
		// once.
		removeCallbacks(autoPlay);
		refreshIndicators();
		postDelayed(autoPlay, INTERVAL);
	}

	private void refreshIndicators() {
		int count = viewPager.getAdapter().getCount();
		// The dots are rebuilt only when their number differs from the count; otherwise only their
		// images are set.
		if (indicatorLayout.getChildCount() != count) {
			indicatorLayout.removeAllViews();
			for (int i = 0; i < count; i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Half the spacing on each side gives spacing px between neighbouring dots, e.g.
				// 10 gives 5 + 5.
				params.leftMargin = spacing / 2;
				params.rightMargin = spacing / 2;
				indicatorLayout.addView(new ImageView(getContext()), params);
			}
		}
		for (int i = 0; i < count; i++) {
			((ImageView) indicatorLayout.getChildAt(i)).setImageResource(
					i == viewPager.getCurrentItem() ? focus_id : unfocus_id);
		}
	}

	@Override
	public void onPageSelected(int position) {
		refreshIndicators();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
