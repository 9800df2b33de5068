/*
 * Adds nothing to OrderTab except a constructor that takes only a Context.
 */
package com.vallafen.view;

import android.content.Context;

/**
 * The order and coupon tab indicator; all its behaviour is OrderTab's.
 */
public class TabIndicatorView extends OrderTab {

	public TabIndicatorView(Context context) {
		super(context);
	}
}
