/*
 * Two stateless helpers over UTF-8 text: an MD5 hex digest delegated to Md5Util, and AES
 * encryption returned as Base64.
 */
package com.vallafen.crypto;

import android.util.Base64;

import com.vallafen.utils.Md5Util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	/**
	 * A fixed charset, so results never depend on the device's default encoding.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/** Lower-case hex MD5 of the UTF-8 text. */
	public String md5Hex(String text) {
		return Md5Util.md5Hex(text.getBytes(UTF_8));
	}

	/**
	 * AES/ECB/PKCS5Padding with the key's UTF-8 bytes (16 bytes: AES-128), then standard Base64
	 * with padding and no line breaks (Base64.NO_WRAP; java.util.Base64.getDecoder() reads it).
	 */
	public String aesEncrypt(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key bytes are used directly, and a length other than 16, 24 or 32 bytes makes init
		// throw InvalidKeyException. ECB takes no IV, so the same text and key always give the
		// same output.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF_8)), Base64.NO_WRAP);
	}
}
