/*
 * Tests each way into an account against the stub server: password, employee number, refusals,
 * GreeAccountLoginActivity, Weibo and WeChat. A successful login is checked through the toast, the
 * stored logonId, the cookie store, LoginActivity.loggedIn and the next activity. The tencent
 * opensdk package is instrumented so that the WeChat reply can be built with the SDK itself. The
 * @After clears ProfileActivity's static employee flags, which AppTest's reset leaves alone.
 */
package com.vallafen.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.android.geliapp.R;
import com.android.geliapp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.vallafen.AppTest;
import com.vallafen.activity.GreeAccountLoginActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.ProfileActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@Config(instrumentedPackages = "com.tencent.mm.opensdk")
public class LoginTest extends AppTest {

	@After
	public void clearFlags() {
		ProfileActivity.employeeMode = false;
		ProfileActivity.showWelfareEntrance = false;
		ProfileActivity.employeeNumber = null;
	}

	static String toast() {
		// Null until a toast shows, and null again after ShadowToast.reset, which waitToast relies
		// on.
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitToast() {
		// Waits for any toast at all, so callers reset ShadowToast before an action whose toast
		// they check.
		idleUntil(() -> toast() != null);
	}

	private LoginActivity loginWith(String user, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_username)).setText(user);
		((EditText) a.findViewById(R.id.et_code)).setText(password);
		// The login request runs off the main thread, so callers wait for its toast.
		a.findViewById(R.id.btn_login).performClick();
		return a;
	}

	private static String pref(String key) {
		return (String) SharedPrefs.getPreference(RuntimeEnvironment.getApplication(), key, "");
	}

	@Test
	public void passwordLoginSignsInAndOpensTheMainTabs() {
		// Mixed case is accepted, and logonId is stored exactly as typed.
		LoginActivity a = loginWith("Test@Example.com", "abc12345");
		waitToast();
		assertEquals("登录成功", toast());
		assertNotNull(HttpUtils.cookieStore);
		assertEquals("Test@Example.com", pref("logonId"));
		// The password is kept in the preferences as well, as entered.
		assertEquals("abc12345", pref("password"));
		assertTrue(LoginActivity.loggedIn);
		assertFalse(ProfileActivity.employeeMode);
		assertEquals(MainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void employeeLoginSetsTheEmployeeFlags() {
		// The stub treats this number as an employee account. Its reply sets employeeMode, the
		// number E1024 and the welfare entrance.
		loginWith("13700137000", "abc12345");
		waitToast();
		assertEquals("登录成功", toast());
		assertTrue(ProfileActivity.employeeMode);
		assertEquals("E1024", ProfileActivity.employeeNumber);
		assertTrue(ProfileActivity.showWelfareEntrance);
	}

	@Test
	public void passwordLoginRefusals() {
		LoginActivity a = loginWith("test@example.com", "");
		// An empty password is refused at once, before any request, so no wait is needed.
		assertEquals("用户名或密码不能为空", toast());
		ShadowToast.reset();
		loginWith("test@example.com", "wrong123");
		waitToast();
		assertEquals("用户名或密码错误", toast());
		// A wrong password leaves no session behind.
		assertNull(HttpUtils.cookieStore);
		ShadowToast.reset();
		String base = HttpUtil.secureBaseUrl;
		// Login goes through secureBaseUrl, so moving it alone makes the request fail to connect.
		// The finally restores it for the steps that follow.
		HttpUtil.secureBaseUrl = "http://127.0.0.1:1";
		try {
			loginWith("test@example.com", "abc12345");
			waitToast();
		} finally {
			HttpUtil.secureBaseUrl = base;
		}
		assertEquals(a.getString(R.string.login_faild), toast());
		assertFalse(LoginActivity.loggedIn);
	}

	@Test
	public void cloudAccountLoginReturnsToLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The link starts GreeAccountLoginActivity for a result, and that activity is then built
		// from the same intent.
		login.findViewById(R.id.tv_login_with_greeaccount).performClick();
		ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(GreeAccountLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		GreeAccountLoginActivity g = Robolectric.buildActivity(GreeAccountLoginActivity.class, started.intent).setup().get();

		g.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名或密码不能为空", toast());
		((EditText) g.findViewById(R.id.et_greeaccount_username)).setText("test@example.com");
		((EditText) g.findViewById(R.id.et_greeaccount_code)).setText("abc99999");
		ShadowToast.reset();
		g.findViewById(R.id.btn_login).performClick();
		waitToast();
		assertEquals("用户名或密码错误", toast());

		((EditText) g.findViewById(R.id.et_greeaccount_code)).setText("abc12345");
		g.findViewById(R.id.btn_login).performClick();
		idleUntil(g::isFinishing);
		// Success finishes with result code 2 and greeAccountLoginResult true. The login screen
		// finishes on receiving that result.
		assertEquals(2, shadowOf(g).getResultCode());
		assertTrue(shadowOf(g).getResultIntent().getBooleanExtra("greeAccountLoginResult", false));
		assertEquals("test@example.com", pref("logonId"));
		assertNotNull(HttpUtils.cookieStore);

		shadowOf(login).receiveResult(started.intent, 2, shadowOf(g).getResultIntent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void weiboLoginCancelledThenSignedInByToken() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.login_weibo).performClick();
		// Under test, the click alone ends in the cancel toast.
		assertEquals("取消授权登录", toast());

		ShadowToast.reset();
		// The Weibo result is fed straight into onActivityResult with a token. An unknown token
		// fails; the stub's known token signs in as the seeded customer.
		shadowOf(a).callOnActivityResult(32973, Activity.RESULT_OK, new Intent().putExtra("access_token", "wb-token-unknown"));
		waitToast();
		assertEquals("登录失败", toast());
		assertFalse(LoginActivity.loggedIn);

		ShadowToast.reset();
		shadowOf(a).callOnActivityResult(32973, Activity.RESULT_OK, new Intent().putExtra("access_token", "wb-token-1001"));
		waitToast();
		assertEquals("登录成功", toast());
		assertEquals("test@example.com", pref("logonId"));
		assertTrue(LoginActivity.loggedIn);
		assertNotNull(HttpUtils.cookieStore);
		assertEquals(MainTabActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** The Intent the WeChat app sends back to the app's WXEntryActivity after an auth request. */
	private static Intent weChatReply(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		Bundle b = new Bundle();
		// The response is written to a Bundle in the SDK's own format, which is the format the
		// receiving activity reads.
		resp.toBundle(b);
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
		args.bundle = b;
		b.putString("wx_token_key", "com.tencent.mm.openapi.token");
		args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
		// send starts an activity in the target package. Robolectric records that start instead of
		// running it, and the recorded intent is returned as the reply.
		MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void weChatLoginNeedsTheAppThenSignsInFromItsReply() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.login_weixin).performClick();
		// Under Robolectric the click stops at the install-WeChat prompt.
		assertEquals("请先安装微信！", toast());

		// A ProfileActivity opened before the reply shows the new user, through tv_email, once the
		// login completes.
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ShadowToast.reset();
		Intent reply = weChatReply(0, "wx-code-1001");
		assertEquals(WXEntryActivity.class.getName(), reply.getComponent().getClassName());
		WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
		// WXEntryActivity opens the main tabs and finishes at once. The login itself completes
		// later, as the toast shows.
		assertEquals(MainTabActivity.class.getName(), shadowOf(wx).getNextStartedActivity().getComponent().getClassName());
		assertTrue(wx.isFinishing());
		waitToast();
		assertEquals("登录成功", toast());
		assertEquals("test@example.com", pref("logonId"));
		idleUntil(() -> "测试用户".equals(((TextView) profile.findViewById(R.id.tv_email)).getText().toString()));
		assertTrue(LoginActivity.loggedIn);
		assertEquals(profile.getString(R.string.logout), ((TextView) profile.findViewById(R.id.actionbar_right)).getText().toString());

		ShadowToast.reset();
		// Sending the same code a second time now ends in the failure toast.
		Robolectric.buildActivity(WXEntryActivity.class, weChatReply(0, "wx-code-1001")).setup();
		waitToast();
		assertEquals("登录失败", toast());
	}
}
