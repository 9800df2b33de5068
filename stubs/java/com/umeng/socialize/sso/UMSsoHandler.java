/*
 * Stand-in for the Umeng social (share) SDK, which no package registry serves.
 * The single sign-on handler that takes an activity result back from a share platform.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public interface UMSsoHandler {

	void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
