/*
 * Stand-in for the Sina Weibo Android SDK, which no package registry serves.
 * The token read from the values a sign-in hands back: the "access_token" entry of the Bundle.
 * A session is valid when that token is non-empty.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private static final String KEY_ACCESS_TOKEN = "access_token";

	private String token;

	private Oauth2AccessToken(String token) {
		this.token = token;
	}

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		return new Oauth2AccessToken(values.getString(KEY_ACCESS_TOKEN));
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token);
	}

	public String getToken() {
		return token;
	}
}
