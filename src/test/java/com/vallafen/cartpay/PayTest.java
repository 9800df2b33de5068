/*
 * Checks the pay screen and the payment results that follow it under Robolectric. Orders come from
 * SubmitTest.placeOrder() or from a bare Intent. server.markPaid() and server.reset() switch the
 * order between unpaid, paid and signed out, and each result screen is judged by that server state
 * rather than by the payment response.
 */
package com.vallafen.cartpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.android.geliapp.R;
import com.android.geliapp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.unionpay.UPPayAssistEx;
import com.vallafen.activity.PayActivity;
import com.vallafen.activity.PaySuccessActivity;
import com.vallafen.activity.PayWebActivity;
import com.vallafen.utils.HttpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The pay screen, opened by the confirmation with the placed order, and the payment results. */
public class PayTest extends CartPayTest {

	/**
	 * setup() runs onCreate through onResume, so the order number and amount are already shown
	 * when the assertions run.
	 */
	private static PayActivity pay(Intent intent) {
		return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheOrderAndOpensTheWebPaymentPageWhichLeavesItUnpaid() {
		signIn();
		PayActivity pay = pay(SubmitTest.placeOrder());
		assertEquals("30001", SubmitTest.text(pay, R.id.tv_order_number));
		assertEquals("￥398.00", SubmitTest.text(pay, R.id.tv_order_account));

		pay.findViewById(R.id.btn_alipay).performClick();
		// Each waitStarted() takes one started Intent, so the WapAlipay Intent is used up before
		// the one from btn_pay is read.
		assertEquals("WapAlipay", waitStarted(PayWebActivity.class).getStringExtra("payType"));
		pay.findViewById(R.id.btn_pay).performClick();
		Intent web = waitStarted(PayWebActivity.class);
		assertEquals("WapNet", web.getStringExtra("payType"));
		assertEquals("30001", web.getStringExtra("orderId"));
		// The fallback is true, so this passes only if the extra is really sent as false.
		assertFalse(web.getBooleanExtra("isPresaleOrder", true));

		PayWebActivity page = Robolectric.buildActivity(PayWebActivity.class, web).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.contains("GLMobileOrderPayWap?orderId=30001&payType=WapNet"));
		// Fetching the loaded URL shows that opening the page alone leaves the order at its full
		// amount and unpaid.
		String html = HttpUtil.fetchString(url);
		assertTrue(html, html.contains("应付金额：￥398.00") && html.contains("未支付"));
	}

	@Test
	public void aPaidOrderOrAnEndedSessionIsNotPaidAgain() throws Exception {
		signIn();
		PayActivity pay = pay(SubmitTest.placeOrder());
		// Once the order is marked paid, btn_pay answers with a toast. After reset(), the same
		// click gets the server-error toast.
		server.markPaid("30001");
		pay.findViewById(R.id.btn_pay).performClick();
		toast("该订单已支付");
		server.reset();
		pay.findViewById(R.id.btn_pay).performClick();
		toast("服务器出错");
	}

	@Test
	public void weChatPayWithoutTheWeChatAppAsksToInstallIt() {
		signIn();
		PayActivity pay = pay(new Intent().putExtra("orderId", "30001").putExtra("totalPrice", 398.0));
		pay.findViewById(R.id.btn_wenxin_pay).performClick();
		// The test environment has no WeChat app, so the button only asks the user to install it.
		toast("请先安装微信！");
	}

	@Test
	public void weChatPayResultOpensPaySuccessOnlyForAPaidOrder() throws Exception {
		signIn();
		SubmitTest.placeOrder();
		// WXPayEntryActivity takes the order from these static fields, so they are set before each
		// entry activity is built.
		PayActivity.lastOrderId = "30001";
		PayActivity.lastStoreId = "10151";
		PayActivity.lastTotalPrice = 398.0;

		WXPayEntryActivity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		// The PayResp is empty, so the outcome follows the server alone. Unpaid, the activity
		// finishes and starts nothing; paid, it opens PaySuccessActivity with the static id and
		// price; after reset(), it opens LoginActivity.
		unpaid.onResp(new PayResp());
		idleUntil(unpaid::isFinishing);
		assertNull(nextStarted());

		server.markPaid("30001");
		WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		paid.onResp(new PayResp());
		Intent done = waitStarted(PaySuccessActivity.class);
		assertEquals("30001", done.getStringExtra("orderId"));
		assertEquals(398.0, done.getDoubleExtra("totalPrice", 0), 0.001);

		server.reset();
		Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(new PayResp());
		waitStarted(com.vallafen.activity.LoginActivity.class);
	}

	@Test
	public void unionPayResultsAreReported() {
		signIn();
		PayActivity pay = pay(new Intent().putExtra("orderId", "30001").putExtra("totalPrice", 398.0));
		UPPayAssistEx.startPayByJAR(pay, com.unionpay.uppay.PayActivity.class, null, null, "tn", "01");
		Intent request = nextStarted();
		Activity plugin = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, request).setup().get();
		// The plugin's own result code and Intent are routed back into the pay screen, which reads
		// them as a cancellation by the user.
		shadowOf(pay).receiveResult(request, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
		assertEquals("用户取消了支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Under RESULT_OK, the pay_result extra picks the dialog text, and after success the
		// screen is finishing.
		shadowOf(pay).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("pay_result", "fail"));
		assertEquals("支付失败！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(pay).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertEquals("支付成功！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(pay.isFinishing());
	}
}
