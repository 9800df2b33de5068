/*
 * Stand-in for the Sina Weibo Android SDK, which no package registry serves.
 * Holds the app key, redirect URL and scope LoginActivity passes; nothing reads them here,
 * because the stand-in SsoHandler never contacts Weibo.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
