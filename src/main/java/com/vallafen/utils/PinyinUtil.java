/*
 * Romanizes Chinese text through one lazily built ICU Transliterator shared by toPinyinInitials
 * and HttpUtil.toPinyin, so initials and sort keys come from the same romanization.
 */
package com.vallafen.utils;

import android.icu.text.Transliterator;

public class PinyinUtil {

	/**
	 * Built on first use and guarded by the synchronized toLatin, which is its only reader.
	 */
	private static Transliterator transliterator;

	/** Upper-case initial of each syllable, e.g. 北京市 -> "BJS"; agrees with HttpUtil.toPinyin. */
	public static String toPinyinInitials(String chinese) {
		StringBuilder sb = new StringBuilder();
		for (String syllable : toLatin(chinese).split(" ")) {
			// Skips empty pieces that repeated spaces leave after split.
			if (syllable.length() > 0) {
				sb.append(Character.toUpperCase(syllable.charAt(0)));
			}
		}
		return sb.toString();
	}

	/** Lower-case pinyin without tones, syllables separated by spaces. */
	static synchronized String toLatin(String chinese) {
		if (transliterator == null) {
			// The chain runs in order: Han characters to pinyin with tone marks, marks stripped to
			// plain ASCII, then lower-cased.
			transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII; Lower");
		}
		return transliterator.transliterate(chinese).trim();
	}
}
