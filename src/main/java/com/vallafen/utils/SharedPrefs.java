/*
 * Reads and writes one private preferences file, picking the typed call by the runtime type of the
 * default or value. An Integer uses int storage, and anything else is cast to String.
 */
package com.vallafen.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

	private static final String FILE_NAME = "config";

	/** The stored value in the type of def (Integer or String). */
	public static Object getPreference(Context context, String key, Object def) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (def instanceof Integer) {
			return sp.getInt(key, (Integer) def);
		}
		// A non-Integer def must be a String or null, since a Boolean, say, throws
		// ClassCastException here; a key stored as an int and read with a String default throws
		// too.
		return sp.getString(key, (String) def);
	}

	/** Stores an Integer or a String. */
	public static void putPreference(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else {
			editor.putString(key, (String) value);
		}
		// commit writes synchronously and blocks until done, so a read straight afterwards sees
		// the new value.
		editor.commit();
	}
}
