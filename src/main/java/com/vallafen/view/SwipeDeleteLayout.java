/*
 * Puts SlideView's methods under other names. Each method forwards to a SlideView method. The two
 * listener setters wrap the given listener in SlideView's own listener type, so the given listener
 * is called from onslide and ondel.
 */
package com.vallafen.view;

import android.content.Context;
import android.view.View;

/**
 * SlideView under the names FavoriteAdapter uses.
 */
public class SwipeDeleteLayout extends SlideView {

	public SwipeDeleteLayout(Context context) {
		super(context);
	}

	public static int getDisplayWidth(Context context) {
		return getExactlyWidth(context);
	}

	public void setContentView(View v) {
		addMainView(v);
	}

	public void setState(int state) {
		slide(state);
	}

	public void setonSlideListener(final OnSlideListener l) {
		// The state SlideView passes to onslide goes to onStateChange unchanged.
		setonSlideListener(new onSlideListener() {
			@Override
			public void onslide(int state) {
				l.onStateChange(state);
			}
		});
	}

	public void setonDelListener(final OnDelListener l) {
		setonDelListener(new onDelListener() {
			@Override
			public void ondel() {
				l.onDelete();
			}
		});
	}

	public interface OnSlideListener {
		void onStateChange(int state);
	}

	public interface OnDelListener {
		void onDelete();
	}
}
