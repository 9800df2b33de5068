/*
 * Drives the registration, forgotten-password and change-password screens under Robolectric and
 * asserts on the toast each step shows and on the activity it starts next. Each test builds a
 * screen, fills EditTexts through type, presses buttons through click, reads the expected codes
 * through server.lastCode, and waits on background work with idleUntil. Wherever a password gets
 * set, logsIn confirms it independently by posting a fresh logon through HttpUtils. Some steps
 * point HttpUtil.baseUrl at a closed local port to force a network failure, and restore it in a
 * finally block so later steps and tests still reach the server.
 */
package com.vallafen.account;

import static com.vallafen.account.LoginTest.toast;
import static com.vallafen.account.LoginTest.waitToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.AgreementActivity;
import com.vallafen.activity.ChangeCodeActivity;
import com.vallafen.activity.ForgetCodeActivity1;
import com.vallafen.activity.ForgetCodeActivity2;
import com.vallafen.activity.ForgetCodeActivity3;
import com.vallafen.activity.RegisterActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTest {

	/**
	 * Replaces the field's whole text. No focus or key events are sent, so only code watching text
	 * changes sees the new value.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(android.app.Activity a, int id) {
		// Clears Robolectric's toast record first, so a toast() read after the press sees only
		// what this press produced and not a toast left over from an earlier step.
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	/** Whether the shop now takes this password for the account (an XLogon through the app's client). */
	private static boolean logsIn(String id, String password) {
		// Clears the app's cookie store, so this logon is not made inside the session the screen
		// under test left behind.
		HttpUtils.cookieStore = null;
		String reply = HttpUtils.postForm(HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/XLogon", Arrays.asList(
				new BasicNameValuePair("logonId", id), new BasicNameValuePair("logonPassword", password)));
		// Success is judged only by the literal "status":"1" pair in the reply body. Any other
		// reply, including an error page, counts as a refused password.
		return reply.contains("\"status\":\"1\"");
	}

	/** Waits until the picture captcha is on screen (its session cookie is then kept by the app). */
	private static void captchaShown(android.app.Activity a) {
		// Typing the captcha before the image has loaded would race the fetch, because the code to
		// type is only issued with the image.
		idleUntil(() -> ((android.widget.ImageView) a.findViewById(R.id.iv_pictureverifycode)).getDrawable() != null);
	}

	private RegisterActivity register() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The captcha input is only enabled after a captcha has loaded; when the fetch fails it
		// stays disabled. Every registration test therefore starts from a screen with a valid
		// captcha.
		idleUntil(() -> a.findViewById(R.id.et_verifycode).isEnabled());
		return a;
	}

	@Test
	public void registerByEmailWithThePictureCaptcha() {
		RegisterActivity a = register();
		type(a, R.id.et_username, "new@example.com");
		type(a, R.id.et_inputcode, "abcd1234");
		((CheckBox) a.findViewById(R.id.cb)).setChecked(true);
		// Picks a code that can never match the one issued: "1111" when the issued code is "0000",
		// otherwise "0000". The first attempt is therefore always rejected.
		type(a, R.id.et_verifycode, "0000".equals(server.lastCode("captcha")) ? "1111" : "0000");
		click(a, R.id.btn_register);
		assertEquals("验证码错误", toast());
		// Waits for the captcha input to be usable again before reading the code, so the next
		// attempt does not reuse the one just rejected.
		idleUntil(() -> a.findViewById(R.id.et_verifycode).isEnabled());

		type(a, R.id.et_verifycode, server.lastCode("captcha"));
		click(a, R.id.btn_register);
		assertEquals("邮箱注册成功。请查收激活邮件，并根据邮件提示完成激活操作", toast());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Registering by email keeps the screen open until the dialog is confirmed. Only the
		// positive button finishes it.
		assertFalse(a.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(a::isFinishing);
		assertTrue(logsIn("new@example.com", "abcd1234"));
	}

	@Test
	public void registerByPhoneWithTheSmsCode() {
		RegisterActivity a = register();
		EditText account = a.findViewById(R.id.et_username);
		account.setText("13800138000");
		// setText fires no focus change, so the listener is called by hand to run what the screen
		// does when the account field loses focus, before the code is requested.
		account.getOnFocusChangeListener().onFocusChange(account, false);
		click(a, R.id.btn_getcode);
		assertEquals("该手机号已被注册", toast());

		// A new screen is built for the second number, so no state from the refused number carries
		// over.
		a = register();
		((EditText) a.findViewById(R.id.et_username)).setText("13911112222");
		click(a, R.id.btn_getcode);
		assertEquals("获取成功", toast());
		assertFalse(a.findViewById(R.id.btn_getcode).isEnabled());
		type(a, R.id.et_inputcode, "abcd1234");
		((CheckBox) a.findViewById(R.id.cb)).setChecked(true);
		// SMS codes are looked up under the phone number they were sent to, while picture captchas
		// are looked up under "captcha".
		type(a, R.id.et_sms_verifycode, server.lastCode("13911112222"));
		click(a, R.id.btn_register);
		assertEquals("手机注册成功", toast());
		assertTrue(a.isFinishing());
		assertTrue(logsIn("13911112222", "abcd1234"));
	}

	@Test
	public void aFailedCaptchaCanBeFetchedAgain() {
		String base = HttpUtil.baseUrl;
		// The base URL points at a dead port only while the activity is built, so only the first
		// captcha fetch fails. It is restored before tv_change is pressed, so that retry reaches
		// the server.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		RegisterActivity a;
		try {
			a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			// tv_change becoming enabled marks the end of the failed fetch.
			idleUntil(() -> a.findViewById(R.id.tv_change).isEnabled());
		} finally {
			HttpUtil.baseUrl = base;
		}
		assertFalse(a.findViewById(R.id.et_verifycode).isEnabled());
		click(a, R.id.tv_change);
		idleUntil(() -> a.findViewById(R.id.et_verifycode).isEnabled());
	}

	@Test
	public void registerLocalChecksAndTheAgreement() {
		RegisterActivity a = register();
		String[][] cases = { { "someone", "abcd1234", "只允许使用邮箱或手机号注册" }, { "a@example.com", "abcd1234", "您还未同意注册协议" },
				{ "a@example.com", "abc12", "密码长度为8~12位" }, { "a@example.com", "abcdefgh", "密码必须同时包含数字和字母" },
				{ "a@example.com", "abcd1234", "请输入验证码" }, { "test@example.com", "abcd1234", "该账号已被注册" } };
		for (String[] c : cases) {
			type(a, R.id.et_username, c[0]);
			type(a, R.id.et_inputcode, c[1]);
			((CheckBox) a.findViewById(R.id.cb)).setChecked(!c[2].equals("您还未同意注册协议"));
			type(a, R.id.et_verifycode, c[2].equals("请输入验证码") ? "" : server.lastCode("captcha"));
			click(a, R.id.btn_register);
			assertEquals(c[2], toast());
			// Each rejected attempt is followed by a wait for a usable captcha, so the next row
			// reads a current code.
			idleUntil(() -> a.findViewById(R.id.et_verifycode).isEnabled());
		}
		a.findViewById(R.id.tv_agreement).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AgreementActivity.class.getName(), next.getComponent().getClassName());
		// Only checks that AgreementActivity can be built and set up from the intent the link
		// produced.
		Robolectric.buildActivity(AgreementActivity.class, next).setup();
	}

	@Test
	public void forgottenPasswordByPhoneThenANewPassword() {
		ForgetCodeActivity1 a = Robolectric.buildActivity(ForgetCodeActivity1.class).setup().get();
		type(a, R.id.et_logonid, "138001");
		// "138001" is too short to be a phone number and is not an email, so it is refused before
		// anything is sent.
		click(a, R.id.btn_next);
		assertEquals("请填入正确的邮箱账号或手机号", toast());
		type(a, R.id.et_logonid, "13800138000");
		click(a, R.id.btn_next);
		// A valid number leaves the screen in place and relabels btn_next. The same button then
		// submits the SMS code.
		assertEquals("确 认", ((Button) a.findViewById(R.id.btn_next)).getText().toString());
		click(a, R.id.btn_resend);
		// The code request answers in the background, so the test waits for its toast before
		// reading it.
		waitToast();
		assertEquals("获取成功", toast());
		type(a, R.id.et_verifycode, server.lastCode("13800138000"));
		click(a, R.id.btn_next);
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ForgetCodeActivity3.class.getName(), next.getComponent().getClassName());
		// The type extra is 1 for the phone path here, and 2 for the email path in the older
		// second step.
		assertEquals(1, next.getIntExtra("type", 0));

		ForgetCodeActivity3 b = Robolectric.buildActivity(ForgetCodeActivity3.class, next).setup().get();
		// Each row holds the new password, its confirmation and the expected toast. Each row
		// breaks one local rule: empty, a non-alphanumeric character, too short (4 of the required
		// 8 to 12 characters), or letters only.
		String[][] cases = { { "", "", "密码不能为空" }, { "abcd_123", "abcd_123", "密码只能包含字母和数字" }, { "abc1", "abc1", "密码长度为8~12位" },
				{ "abcdefgh", "abcdefgh", "密码必须同时包含数字和字母" } };
		for (String[] c : cases) {
			type(b, R.id.et_new_code, c[0]);
			type(b, R.id.et_confirm_code, c[1]);
			click(b, R.id.btn_next);
			assertEquals(c[2], toast());
		}
		type(b, R.id.et_new_code, "newpass123");
		// The mismatch is only reported once both entries pass the format rules.
		type(b, R.id.et_confirm_code, "newpass124");
		click(b, R.id.btn_next);
		waitToast();
		assertEquals("两次输入的密码不一致", toast());
		type(b, R.id.et_confirm_code, "newpass123");
		click(b, R.id.btn_next);
		waitToast();
		assertEquals("修改成功", toast());
		assertTrue(b.isFinishing());
		assertTrue(ForgetCodeActivity3.passwordChanged);
		assertTrue(logsIn("13800138000", "newpass123"));

		// The same start intent is used again after the reset has gone through. The server then
		// refuses the now-used verification instead of changing the password a second time.
		ForgetCodeActivity3 stale = Robolectric.buildActivity(ForgetCodeActivity3.class, next).setup().get();
		type(stale, R.id.et_new_code, "other1234");
		type(stale, R.id.et_confirm_code, "other1234");
		click(stale, R.id.btn_next);
		waitToast();
		assertEquals("验证已失效，请重新找回密码", toast());
	}

	@Test
	public void forgottenPasswordByEmail() {
		ForgetCodeActivity1 a = Robolectric.buildActivity(ForgetCodeActivity1.class).setup().get();
		type(a, R.id.et_logonid, "nobody@example.com");
		click(a, R.id.btn_next);
		captchaShown(a);
		type(a, R.id.et_pictureverifycode, server.lastCode("captcha"));
		click(a, R.id.btn_next);
		// This step shows two toasts. The wait covers one of them, and showedToast confirms the
		// other appeared as well.
		idleUntil(() -> "该邮箱未注册".equals(toast()));
		assertTrue(ShadowToast.showedToast("该用户名不存在"));

		ForgetCodeActivity1 b = Robolectric.buildActivity(ForgetCodeActivity1.class).setup().get();
		type(b, R.id.et_logonid, "test@example.com");
		click(b, R.id.btn_next);
		captchaShown(b);
		type(b, R.id.et_pictureverifycode, server.lastCode("captcha"));
		click(b, R.id.btn_next);
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		// The server issued a code for the registered email, which shows the reset mail step went
		// through.
		assertNotNull(server.lastCode("test@example.com"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_backTologon).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void olderSecondStepByPhoneAndByEmail() {
		Intent phone = new Intent().putExtra("username", "13800138000");
		ForgetCodeActivity2 a = Robolectric.buildActivity(ForgetCodeActivity2.class, phone).setup().get();
		// Phone numbers are masked to the first three and last three digits with five stars, so
		// 13800138000 becomes 138*****000.
		assertEquals("138*****000", ((TextView) a.findViewById(R.id.tv_mobile)).getText().toString());
		click(a, R.id.btn_resend);
		waitToast();
		assertEquals("获取成功", toast());
		type(a, R.id.et_verifycode, server.lastCode("13800138000"));
		click(a, R.id.btn_next);
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("type", 0));
		assertNotNull(next.getStringExtra("tokenid"));

		Intent mail = new Intent().putExtra("username", "test@example.com");
		ForgetCodeActivity2 b = Robolectric.buildActivity(ForgetCodeActivity2.class, mail).setup().get();
		assertEquals("t*****t@example.com", ((TextView) b.findViewById(R.id.tv_email)).getText().toString());
		captchaShown(b);
		type(b, R.id.et_pictureverifycode, server.lastCode("captcha"));
		click(b, R.id.btn_next);
		idleUntil(() -> shadowOf(b).peekNextStartedActivity() != null);
		next = shadowOf(b).getNextStartedActivity();
		assertEquals(2, next.getIntExtra("type", 0));
		ForgetCodeActivity3 c = Robolectric.buildActivity(ForgetCodeActivity3.class, next).setup().get();
		// With type 2, pressing next with empty fields finishes the screen and sets
		// passwordChanged. The local checks that the phone path enforces are not applied.
		click(c, R.id.btn_next);
		assertTrue(c.isFinishing());
		assertTrue(ForgetCodeActivity3.passwordChanged);
	}

	@Test
	public void changePasswordWhenSignedIn() {
		ChangeCodeActivity a = Robolectric.buildActivity(ChangeCodeActivity.class).setup().get();
		click(a, R.id.btn_next);
		assertEquals("密码不能为空", toast());
		type(a, R.id.et_oldcode, "abc12345");
		type(a, R.id.et_newcode, "newpass123");
		type(a, R.id.et_confirmcode, "newpass123");
		click(a, R.id.btn_next);
		// Valid input is still refused when no session exists, so this toast comes from the server
		// answer.
		assertEquals("您尚未登录或登录已超时，请重新登录", toast());

		signIn();
		type(a, R.id.et_oldcode, "abc99999");
		click(a, R.id.btn_next);
		assertEquals("原密码错误", toast());
		// The failure happens inside the press itself, so the connection-error toast is already
		// recorded when baseUrl is restored.
		String base = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			click(a, R.id.btn_next);
		} finally {
			HttpUtil.baseUrl = base;
		}
		assertEquals(a.getString(R.string.connection_error), toast());
		type(a, R.id.et_oldcode, "abc12345");
		click(a, R.id.btn_next);
		assertEquals("修改成功", toast());
		assertTrue(a.isFinishing());
		// Proves the new password is what the server now accepts for the signed-in account.
		assertTrue(logsIn("test@example.com", "newpass123"));
	}
}
