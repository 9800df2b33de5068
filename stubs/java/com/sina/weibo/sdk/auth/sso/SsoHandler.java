/*
 * Stand-in for the Sina Weibo Android SDK, which no package registry serves.
 * Weibo sign-in needs the Weibo app, which does not exist here, so authorize() never signs in:
 * it reports a cancel to the listener at once. authorizeCallBack() hands an activity result to
 * the same listener: RESULT_OK with extras goes to onComplete (so a caller can hand back a token
 * under "access_token"), RESULT_CANCELED to onCancel; other results and results without data are
 * not Weibo's and are ignored.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		listener.onCancel();
	}

	/**
	 * requestCode is ignored in this stub; the Weibo SDK handles only results carrying its own
	 * sign-in request code.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (listener == null || data == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
			listener.onComplete(data.getExtras());
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		}
	}
}
