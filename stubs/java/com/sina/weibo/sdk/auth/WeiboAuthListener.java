/*
 * Stand-in for the Sina Weibo Android SDK, which no package registry serves.
 * The callback LoginActivity implements to hear how a Weibo sign-in ended.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	/** The user (or, in this stand-in, the missing Weibo app) cancelled the sign-in. */
	void onCancel();

	/** The sign-in returned these values; Oauth2AccessToken.parseAccessToken reads them. */
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);
}
