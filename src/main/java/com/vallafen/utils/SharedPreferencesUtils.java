/*
 * Older name for SharedPrefs.getPreference, reading the same file under the same typing rules.
 */
package com.vallafen.utils;

import android.content.Context;

public class SharedPreferencesUtils {

	public static Object getParam(Context context, String key, Object def) {
		return SharedPrefs.getPreference(context, key, def);
	}
}
