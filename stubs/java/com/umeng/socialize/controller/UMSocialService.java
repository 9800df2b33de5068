/*
 * Stand-in for the Umeng social (share) SDK, which no package registry serves.
 * Only the members ProductDetailActivity calls. Nothing assigns its shareService field, so no
 * implementation exists and the guarded block in onActivityResult never runs.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.sso.UMSsoHandler;

public interface UMSocialService {

	Config getConfig();

	/** The share configuration, asked for the single sign-on handler of a request code. */
	interface Config {
		UMSsoHandler getSsoHandler(int requestCode);
	}
}
