/*
 * Runs SubmitActivity, SubmitActivity2 and PreferentialActivity, which are opened here directly
 * with an order id and the user in Zhuhai so no freight is added. Each test waits for the order to
 * load, then builds the coupon screen from the Intent the confirmation started and returns its
 * result with receiveResult, applies points or a gift card, and submits. Checks read the
 * PayActivity Intent and, through shopData, what the shop stored; server.reset ends the session to
 * reach the failure toasts. SubmitActivity shows amounts with two decimals, SubmitActivity2 with
 * one.
 */
package com.vallafen.cartpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.PayActivity;
import com.vallafen.activity.PreferentialActivity;
import com.vallafen.activity.SubmitActivity;
import com.vallafen.activity.SubmitActivity2;
import com.vallafen.model.OrderInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import java.util.Calendar;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The confirmation screens nothing starts, opened with an order id, and their coupon screen. */
public class OtherSubmitTest extends CartPayTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Every screen here shows the same line: the fan, quantity 2, 199.00 each, in stock.
	 */
	private static void checkRow(View row) {
		assertEquals("落地扇 FD-40X61 七叶遥控", text(row, R.id.tv_description));
		assertEquals("X2", text(row, R.id.tv_number));
		assertEquals("￥199.00", text(row, R.id.tv_price));
		assertEquals("有货", text(row, R.id.tv_inventory));
	}

	/** The city chosen in the app (the preference the screens send as cityId) is the address's, Zhuhai: no freight. */
	private static void signInInZhuhai() {
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "cityId", "4404");
		signIn();
	}

	@Test
	public void submitActivityShowsItsRowsAppliesAndRemovesACouponAndSubmits() {
		signInInZhuhai();
		SubmitActivity a = Robolectric.buildActivity(SubmitActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class).putExtra("orderId", "30001")).setup().get();
		ListView items = a.findViewById(R.id.submitlistview);
		// Both the row and the total 398.00 (2 x 199.00) must have arrived before the checks.
		idleUntil(() -> items.getAdapter().getCount() == 1 && text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥398.00"));
		checkRow(row(items, 0));
		assertEquals("张三", text(a.getWindow().getDecorView(), R.id.tv_name));
		// The points balance arrives after the order, hence its own wait.
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.availablePoints).equals("你有:1200"));

		a.findViewById(R.id.layout_coupons).performClick();
		Intent request = waitStarted(PreferentialActivity.class);
		PreferentialActivity choose = Robolectric.buildActivity(PreferentialActivity.class, request).setup().get();
		ListView list = choose.findViewById(R.id.listview);
		View coupon = row(list, 0);
		assertEquals("50元优惠券", text(coupon, R.id.tv_name));
		((CheckBox) coupon.findViewById(R.id.checkbox)).performClick();
		// Ticking the first coupon and confirming applies it on the server; the result holds
		// isSuccess, coupon 60001 and adjustment -50.00.
		choose.findViewById(R.id.actionbar_right).performClick();
		toast("使用成功");
		Intent result = shadowOf(choose).getResultIntent();
		assertTrue(result.getBooleanExtra("isSuccess", false));
		assertEquals("60001", result.getStringExtra("couponId"));
		assertEquals("-50.00", result.getStringExtra("totalAdjustment"));
		shadowOf(a).receiveResult(request, shadowOf(choose).getResultCode(), result);
		// Back on the confirmation, the coupon name shows and the total falls by 50 to 348.00.
		assertEquals("50元优惠券", text(a.getWindow().getDecorView(), R.id.tv_coupons));
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥348.00"));

		a.findViewById(R.id.layout_coupons).performClick();
		Intent again = waitStarted(PreferentialActivity.class);
		PreferentialActivity remove = Robolectric.buildActivity(PreferentialActivity.class, again).setup().get();
		// Reopened, the coupon screen shows the applied coupon; removing it shows the list again,
		// and going back restores 398.00.
		assertEquals("50元优惠券", text(remove.getWindow().getDecorView(), R.id.coupons_text));
		remove.findViewById(R.id.remove_text).performClick();
		toast("移除成功");
		assertEquals(View.VISIBLE, remove.findViewById(R.id.listview).getVisibility());
		remove.findViewById(R.id.actionbar_back).performClick();
		shadowOf(a).receiveResult(again, shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥398.00"));

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 10);
		a.findViewById(R.id.layout_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected date adds one to Calendar's zero-based month, so month 0, day 5 reads
		// -01-05.
		String date = String.format("%d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_date).equals(date));

		a.findViewById(R.id.btn_submit).performClick();
		Intent pay = waitStarted(PayActivity.class);
		assertEquals("30001", pay.getStringExtra("orderId"));
		// Coupons with status 0 still include 60001, since it was removed before the submit.
		assertTrue(HttpUtils.postForm(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileGetCouponsCmd", // the coupon stays unused
				List.of(new BasicNameValuePair("status", "0"))).contains("60001"));
		assertTrue("the order keeps the picked delivery date", shopData().contains("\"sendTime\":\"" + date + "\""));
	}

	/** The stub shop's data as it stands, as text. */
	private static String shopData() {
		// Reads the stub server's private data field by reflection; its text is searched for JSON
		// fragments.
		return ReflectionHelpers.getField(server, "data").toString();
	}

	@Test
	public void submitActivityForAnOrderWithoutPricesShowsZero() {
		signInInZhuhai();
		SubmitActivity a = Robolectric.buildActivity(SubmitActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class).putExtra("orderId", "99999")).setup().get();
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_name).equals("张三"));
		// Order 99999 has no prices, so the total shows 0.00 once the address has loaded.
		assertEquals("￥0.00", text(a.getWindow().getDecorView(), R.id.tv_totalpay));
	}

	@Test
	public void submitActivityKeepsAGiftCardItCouldNotRemoveAndSaysWhenTheSubmitFails() throws Exception {
		signInInZhuhai();
		SubmitActivity a = Robolectric.buildActivity(SubmitActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class).putExtra("orderId", "30001")).setup().get();
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥398.00"));
		((EditText) a.findViewById(R.id.card)).setText("GC50");
		// Gift card GC50 takes 50 off, 398.00 to 348.00, and the button turns to the remove label.
		a.findViewById(R.id.use_gift_card).performClick();
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥348.00"));

		server.reset();
		// With the session gone the remove fails, the label and the card stay, and the toast is
		// reset so the submit's identical toast is awaited afresh.
		a.findViewById(R.id.use_gift_card).performClick();
		toast("您尚未登录或登录已超时，请重新登录");
		assertEquals("移  除", text(a.getWindow().getDecorView(), R.id.use_gift_card));
		ShadowToast.reset();
		a.findViewById(R.id.btn_submit).performClick();
		toast("您尚未登录或登录已超时，请重新登录");

		signIn();
		a.findViewById(R.id.btn_submit).performClick();
		waitStarted(PayActivity.class);
		// Signed in again, the submit reaches PayActivity and the stored order keeps promo code
		// GC50.
		assertTrue("the card is still on the order", shopData().contains("\"promoCode\":\"GC50\""));
	}

	@Test
	public void preferentialActivityWithNothingCheckedReturnsNoCoupon() {
		OrderInfo one = new OrderInfo();
		one.setCouponId("60001");
		one.setCouponName("50元优惠券");
		PreferentialActivity choose = Robolectric.buildActivity(PreferentialActivity.class, new Intent().putExtra("orderId", "30001")
				.putExtra("coupons", new java.util.ArrayList<>(List.of(one)))).setup().get();
		choose.findViewById(R.id.actionbar_right).performClick();
		assertTrue(choose.isFinishing());
		// Nothing ticked, so confirming finishes with isSuccess false; the default true makes a
		// missing extra fail too.
		assertFalse(shadowOf(choose).getResultIntent().getBooleanExtra("isSuccess", true));
	}

	@Test
	public void submitActivity2ShowsTheOrderAndSubmits() {
		signInInZhuhai();
		SubmitActivity2 a = Robolectric.buildActivity(SubmitActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity2.class).putExtra("orderId", "30001")).setup().get();
		ListView items = a.findViewById(R.id.submitlistview);
		// One decimal here: 398.0.
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥398.0"));
		checkRow(row(items, 0));
		assertEquals("张三", text(a.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("你有:1200", text(a.getWindow().getDecorView(), R.id.availablePoints));

		a.findViewById(R.id.btn_submit).performClick();
		Intent pay = waitStarted(PayActivity.class);
		assertEquals("30001", pay.getStringExtra("orderId"));
		// The pay Intent carries the total as a double.
		assertEquals(398.0, pay.getDoubleExtra("totalPrice", 0), 0.001);
	}

	@Test
	public void submitActivity2TakesTheCouponAndPointsOffWhatItPays() {
		signInInZhuhai();
		SubmitActivity2 a = Robolectric.buildActivity(SubmitActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity2.class).putExtra("orderId", "30001")).setup().get();
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥398.0"));
		a.findViewById(R.id.layout_coupons).performClick();
		Intent request = waitStarted(PreferentialActivity.class);
		PreferentialActivity choose = Robolectric.buildActivity(PreferentialActivity.class, request).setup().get();
		((CheckBox) row(choose.findViewById(R.id.listview), 0).findViewById(R.id.checkbox)).performClick();
		choose.findViewById(R.id.actionbar_right).performClick();
		shadowOf(a).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("50元优惠券", text(a.getWindow().getDecorView(), R.id.tv_coupons));
		// The coupon's 50 off shows at once after the result, with no wait.
		assertEquals("￥348.0", text(a.getWindow().getDecorView(), R.id.tv_totalpay));

		a.findViewById(R.id.layout_coupons).performClick();
		Intent again = waitStarted(PreferentialActivity.class);
		PreferentialActivity remove = Robolectric.buildActivity(PreferentialActivity.class, again).setup().get();
		remove.findViewById(R.id.remove_text).performClick();
		remove.findViewById(R.id.actionbar_back).performClick();
		shadowOf(a).receiveResult(again, shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
		assertEquals("￥398.0", text(a.getWindow().getDecorView(), R.id.tv_totalpay));

		((EditText) a.findViewById(R.id.points)).setText("2000");
		a.findViewById(R.id.usePoints).performClick();
		// 2000 points exceeds the 1200 available, so the toast names the balance.
		toast("可用积分不足，您当前可用积分为1200");
		((EditText) a.findViewById(R.id.points)).setText("150");
		a.findViewById(R.id.usePoints).performClick();
		// 150 points take 1.5 off, 398.0 - 1.5 = 396.5, which the pay Intent then carries.
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥396.5"));
		assertEquals("￥1.5", text(a.getWindow().getDecorView(), R.id.tv_pointsprice));
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals(396.5, waitStarted(PayActivity.class).getDoubleExtra("totalPrice", 0), 0.001);
	}

	@Test
	public void submitActivity2SaysWhenItsLoadOrItsSubmitFails() throws Exception {
		signInInZhuhai();
		Robolectric.buildActivity(SubmitActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity2.class).putExtra("orderId", "99999")).setup();
		// Order 99999 fails this screen's load with the system-error toast, where SubmitActivity
		// showed zero.
		toast("系统错误");
		SubmitActivity2 a = Robolectric.buildActivity(SubmitActivity2.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity2.class).putExtra("orderId", "30001")).setup().get();
		idleUntil(() -> text(a.getWindow().getDecorView(), R.id.tv_totalpay).equals("￥398.0"));
		server.reset();
		a.findViewById(R.id.btn_submit).performClick();
		toast("您尚未登录或登录已超时，请重新登录");
		// A submit after the session ends shows the timeout toast and leaves the screen open.
		assertFalse(a.isFinishing());
	}
}
