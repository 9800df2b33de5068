package com.vallafen.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swipe paging can be switched off. While scrollable is false, touches are never
 * intercepted and go straight to child views, and those no child takes do not page either.
 */
public class BaseViewPager extends ViewPager {

	private boolean scrollable = true;

	public BaseViewPager(Context context) {
		super(context);
	}

	public BaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!scrollable) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!scrollable) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}
}
