/*
 * Static helpers: the shop's base URLs and product image URL patterns, input regexes, price
 * formatting, toasts, a double-tap guard, connectivity checks, pinyin sort keys and the path taken
 * when the server rejects the session. Network work goes through HttpUtils, which writes
 * requestFailed here for callers to read after each call.
 */
package com.vallafen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.vallafen.activity.LoginActivity;

import java.util.Locale;

public class HttpUtil {

	/** Shop host, from the system property "shop.baseUrl"; no trailing slash. */
	public static String baseUrl = System.getProperty("shop.baseUrl", "http://store.example");
	/** The same host, so the captcha cookie and the https forms share one session. */
	public static String secureBaseUrl = baseUrl;

	/** Set by every network call: false at its start, true on an IO error or a non-2xx reply. */
	public static boolean requestFailed = false;

	/**
	 * The patterns carry no anchors, so they fit String.matches, which must match the whole input;
	 * with Matcher.find they would accept longer text that merely contains a match.
	 */
	public static String emailRegex = "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
	/**
	 * Eleven digits starting with 1 then 3 to 9: 13812345678 matches, 12812345678 does not.
	 */
	public static String phoneRegex = "1[3-9]\\d{9}";
	/**
	 * An optional area code of 0 plus two or three digits with an optional hyphen, then seven or
	 * eight digits: "010-12345678" and "12345678" both match.
	 */
	public static String numberRegex = "(0\\d{2,3}-?)?\\d{7,8}";
	public static String alphanumRegex = "[A-Za-z0-9]+";

	private static final String IMAGE_ROOT = "/wcsstore/GreeStorefrontAssetStore/images/products/";
	private static final long FAST_CLICK_MS = 500;
	/** Starts one interval back, so the first click is never ignored. */
	private static long lastClickTime = -FAST_CLICK_MS;

	/** Plain GET; returns the body, or null on failure. */
	public static String fetchString(String url) {
		return HttpUtils.getWithParams(url, null);
	}

	public static String formatPrice(double price) {
		// Locale.US keeps the decimal separator a dot on every device locale; 12.5 gives "12.50".
		return String.format(Locale.US, "%.2f", price);
	}

	/** True for null, "" and "null" (org.json's text for a JSON null). */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0 || "null".equals(str);
	}

	/** Short toast; may be called off the UI thread. */
	public static void showToast(final Context context, final String message) {
		// On the main thread the toast is shown directly; from any other thread it is posted to
		// the main looper and appears after the caller has moved on.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Session expired: clears the session and the logonId, then opens the login screen. */
	public static void showReloginDialog(Activity activity) {
		// With no store, HttpUtils' next request runs without cookies, and a new session is kept
		// only when a reply sets one.
		HttpUtils.cookieStore = null;
		// Stores "" rather than removing the key, so a later getPreference returns "" and not the
		// caller's default.
		SharedPrefs.putPreference(activity, "logonId", "");
		showToast(activity, "您的账号已在别处登录，请重新登录");
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	public static String getErrorMessage(String errorCode) {
		return "地址保存失败（错误代码：" + errorCode + "）";
	}

	/** Image index 1 at the given size. */
	public static String getThumbnailUrl(String partNumber, String width, String height) {
		return getImageUrl(partNumber, width, height, 1);
	}

	/** baseUrl/wcsstore/GreeStorefrontAssetStore/images/products/{partNumber}/{index}_{w}x{h}.jpg */
	public static String getImageUrl(String partNumber, String width, String height, int index) {
		return baseUrl + IMAGE_ROOT + partNumber + "/" + index + "_" + width + "x" + height + ".jpg";
	}

	/** baseUrl/wcsstore/GreeStorefrontAssetStore/images/products/{partNumber}/phone_{w}x{h}.jpg */
	public static String getPhoneImageUrl(String partNumber, String width, String height) {
		return baseUrl + IMAGE_ROOT + partNumber + "/phone_" + width + "x" + height + ".jpg";
	}

	/** True when the previous click was less than 500 ms ago (the click is to be ignored). */
	public static boolean isFastClick() {
		long now = SystemClock.elapsedRealtime();
		// A rejected click does not move lastClickTime, so the window counts from the last
		// accepted click: clicks at T, T+300 and T+600 ms give false, true, false.
		if (now - lastClickTime < FAST_CLICK_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static boolean isNetworkAvailable(Context context) {
		return isNetworkConnected(context);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, hence the null test.
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only the active network counts, so this is false whenever the system reports a network
		// of another type as active.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Full pinyin, lower case, without tones or spaces: the city sort key. */
	public static String toPinyin(String chinese) {
		// Only spaces are removed: toLatin's "bei jing shi" becomes "beijingshi".
		return PinyinUtil.toLatin(chinese).replace(" ", "");
	}
}
