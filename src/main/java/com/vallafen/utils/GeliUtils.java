package com.vallafen.utils;

/**
 * Older name for ScreenUtils.
 */
public class GeliUtils {

	public static ScreenUtils getInstance() {
		return ScreenUtils.getInstance();
	}
}
