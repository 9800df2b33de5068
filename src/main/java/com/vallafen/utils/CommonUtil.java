/*
 * Static shims forwarding to HttpUtil. The only added behaviour is fetchString copying the failure
 * flag into serviceIsError right after the call, so callers of the old names can test it
 * afterwards.
 */
package com.vallafen.utils;

import android.content.Context;

/**
 * Older names for HttpUtil.
 */
public class CommonUtil {

	/**
	 * Copied once when the class initializes; a later change to HttpUtil.baseUrl is not seen here.
	 */
	public static String url = HttpUtil.baseUrl;
	/** HttpUtil.requestFailed as of the last fetchString. */
	public static boolean serviceIsError;

	public static String fetchString(String url) {
		String result = HttpUtil.fetchString(url);
		serviceIsError = HttpUtil.requestFailed;
		return result;
	}

	/** GET with the query built apart from the URL. */
	public static String fetchString(String url, StringBuffer query) {
		// The query is appended after a single "?" without encoding: url "/a" with query "x=1&y=2"
		// gives "/a?x=1&y=2".
		return fetchString(url + "?" + query);
	}

	public static boolean isEmpty(String str) {
		return HttpUtil.isEmpty(str);
	}

	public static void toast(Context context, String message) {
		HttpUtil.showToast(context, message);
	}

	public static String getImgUrl(String partNumber, String width, String height) {
		return HttpUtil.getThumbnailUrl(partNumber, width, height);
	}
}
