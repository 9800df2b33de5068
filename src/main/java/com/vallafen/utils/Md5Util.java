/*
 * Hashes a byte array with MD5 and writes the 16-byte digest as 32 lower-case hex characters.
 */
package com.vallafen.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	/** Lower-case hex MD5. */
	public static String md5Hex(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0–255 so -1 prints "ff", and %02x keeps the
				// leading zero so 10 prints "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is reached only on a broken runtime.
			throw new IllegalStateException(e);
		}
	}
}
