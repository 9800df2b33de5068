/*
 * Drives the order confirmation screen for orders 30001 and 30002. It checks what the screen
 * shows, how points, gift cards, coupons, address and invoice change the pay price, and where a
 * submit leads. Each adjustment waits for the server, so the tests wait on the pay price text with
 * waitText() instead of reading it at once. placeOrder() is shared with PayTest.
 */
package com.vallafen.cartpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.AddressListActivity2;
import com.vallafen.activity.CouponUseActivity;
import com.vallafen.activity.PayActivity;
import com.vallafen.activity.PaySuccessActivity;
import com.vallafen.activity.ReceiptInfoActivity;
import com.vallafen.activity.SubmitActivity3;
import com.vallafen.model.PaymentInfo;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The order confirmation (SubmitActivity3), opened by the cart's checkout with the order id. */
public class SubmitTest extends CartPayTest {

	/**
	 * Builds the screen for one order id and waits until either an order row is inflated or a
	 * toast appears. An order the server refuses, such as 99999, therefore returns instead of
	 * waiting for rows that never come.
	 */
	static SubmitActivity3 confirm(String orderId) {
		SubmitActivity3 a = Robolectric.buildActivity(SubmitActivity3.class,
				new Intent(RuntimeEnvironment.getApplication(), SubmitActivity3.class).putExtra("orderId", orderId)).setup().get();
		idleUntil(() -> ((LinearLayout) a.findViewById(R.id.lo_orderitem)).getChildCount() > 0 || ShadowToast.getTextOfLatestToast() != null);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void waitText(Activity a, int id, String value) {
		// Polls until the view shows exactly this text, because prices change only after the
		// server answers.
		idleUntil(() -> value.equals(text(a, id)));
	}

	/**
	 * Fills the field and then presses its button, which is how every points and gift card step is
	 * tried.
	 */
	private static void type(Activity a, int id, String value, int button) {
		((EditText) a.findViewById(id)).setText(value);
		a.findViewById(button).performClick();
	}

	/** Submits the seeded cart order on its confirmation screen and returns the pay screen's Intent. */
	static Intent placeOrder() {
		SubmitActivity3 a = confirm("30001");
		a.findViewById(R.id.btn_submit).performClick();
		return waitStarted(PayActivity.class);
	}

	@Test
	public void showsItemsDefaultAddressPointsPricesAndInvoiceText() {
		signIn();
		SubmitActivity3 a = confirm("30001");
		View item = ((LinearLayout) a.findViewById(R.id.lo_orderitem)).getChildAt(0);
		assertEquals("落地扇 FD-40X61 七叶遥控", ((TextView) item.findViewById(R.id.tv_productName)).getText().toString());
		assertEquals("￥199.00", ((TextView) item.findViewById(R.id.tv_price)).getText().toString());
		assertEquals("有货", ((TextView) item.findViewById(R.id.tv_inventory)).getText().toString());
		assertEquals("广东珠海市香洲区前山街道金鸡西路789号", text(a, R.id.tv_address));
		assertEquals("你有：1200", text(a, R.id.tv_availablePoint));
		// With no points, cards or coupons, the total and the pay price are both 398.00 and the
		// adjustment is 0.00.
		assertEquals("￥398.00", text(a, R.id.tv_totalPrice));
		assertEquals("￥0.00", text(a, R.id.tv_adjustPrice));
		assertEquals("￥398.00", text(a, R.id.tv_payPrice));
		assertEquals("不开发票", text(a, R.id.tv_receipt));
		assertEquals("使用优惠券>", text(a, R.id.tv_coupon));
		// For this user the referrer row is hidden and the coupon row shown; the employee test
		// below sees the reverse.
		assertEquals(View.GONE, a.findViewById(R.id.lo_tuijianren).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.lo_coupon).getVisibility());

		confirm("99999");
		toast("订单重算失败。订单不存在");
	}

	@Test
	public void anEmployeeSeesTheReferrerRowAndWithoutAnAddressCannotSubmit() {
		signInBuyer();
		SubmitActivity3 a = confirm("30002");
		assertEquals(View.VISIBLE, a.findViewById(R.id.lo_tuijianren).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.lo_coupon).getVisibility());
		assertEquals("请选择地址", text(a, R.id.tv_address));
		a.findViewById(R.id.btn_submit).performClick();
		toast("请选择地址");
	}

	@Test
	public void anotherAddressIsPricedForItsCityAndNeedsAVillageToSubmit() {
		signIn();
		SubmitActivity3 a = confirm("30001");
		a.findViewById(R.id.lo_address).performClick();
		// The address list opens in choose mode and is given the current address id, 9001.
		Intent request = waitStarted(AddressListActivity2.class);
		assertEquals("choose", request.getStringExtra("type"));
		assertEquals("9001", request.getStringExtra("addressId"));

		ProductInfo beijing = new ProductInfo();
		beijing.setAddressId("9002");
		beijing.setProvince("北京");
		beijing.setCity("北京市");
		beijing.setRegion("朝阳区");
		beijing.setSmallAddress("建国路88号");
		beijing.setCityId("110");
		beijing.setVillage("");
		// The chosen address comes back under RESULT_CANCELED and is still applied. Re-pricing for
		// cityId 110 raises the pay price from 398.00 to 428.00, that is 30.00 more.
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, new Intent().putExtra("addressId", "9002").putExtra("address2", beijing));
		waitText(a, R.id.tv_payPrice, "￥428.00");
		assertEquals("北京北京市朝阳区建国路88号", text(a, R.id.tv_address));

		a.findViewById(R.id.btn_submit).performClick();
		// The empty village blocks the submit with the prompt to complete the address.
		toast("示例商城新增了乡镇街道选择功能，请修改您的收货地址，完善乡镇街道信息。");
	}

	@Test
	public void giftCardAndCouponApplyTogetherAndTheCardComesOffAgain() {
		signIn();
		SubmitActivity3 a = confirm("30001");
		// An empty code and an unknown code only toast. GC50 takes 50.00 off, from 398.00 to
		// 348.00, and relabels the button from use to remove.
		type(a, R.id.et_giftcard, "", R.id.btn_useGiftcard);
		toast("礼品卡不能为空");
		type(a, R.id.et_giftcard, "NOSUCH", R.id.btn_useGiftcard);
		toast("礼品卡无效或已使用");
		type(a, R.id.et_giftcard, "GC50", R.id.btn_useGiftcard);
		waitText(a, R.id.tv_payPrice, "￥348.00");
		assertEquals("除    去", text(a, R.id.btn_useGiftcard));
		assertEquals("￥-50.00", text(a, R.id.tv_couponOrGiftcardPrice));

		a.findViewById(R.id.lo_coupon).performClick();
		Intent request = waitStarted(CouponUseActivity.class);
		CouponUseActivity coupons = Robolectric.buildActivity(CouponUseActivity.class, request).setup().get();
		ListView list = coupons.findViewById(R.id.lv_coupon);
		View row = row(list, 0);
		assertEquals("50元优惠券", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("50元", ((TextView) row.findViewById(R.id.tv_price)).getText().toString());
		assertEquals("使用期限：2016-12-31 23:59:59", ((TextView) row.findViewById(R.id.tv_expired_time)).getText().toString());
		// Clicking the first coupon row finishes the list with result code 1. Its Intent is then
		// fed back as the result of the screen's own request.
		list.performItemClick(row, 0, 0);
		assertTrue(coupons.isFinishing());
		assertEquals(1, shadowOf(coupons).getResultCode());
		shadowOf(a).receiveResult(request, 1, shadowOf(coupons).getResultIntent());
		// With the coupon and the card together, 348.00 - 50.00 = 298.00, and the combined
		// discount line shows -100.00.
		waitText(a, R.id.tv_payPrice, "￥298.00");
		assertEquals("50元优惠券", text(a, R.id.tv_coupon));
		assertEquals("￥-100.00", text(a, R.id.tv_couponOrGiftcardPrice));

		// The relabelled button now removes the card and leaves only the coupon: 398.00 - 50.00 =
		// 348.00.
		a.findViewById(R.id.btn_useGiftcard).performClick();
		waitText(a, R.id.tv_payPrice, "￥348.00");
		assertEquals("使    用", text(a, R.id.btn_useGiftcard));

		// Built with no Intent, the coupon list shows its empty view.
		CouponUseActivity none = Robolectric.buildActivity(CouponUseActivity.class).setup().get();
		assertEquals(View.VISIBLE, none.findViewById(R.id.emptyView).getVisibility());
	}

	@Test
	public void pointsAreCheckedUsedAndTakenOff() {
		signIn();
		SubmitActivity3 a = confirm("30001");
		// Point input is rejected in this order: empty, not a positive integer, more than the
		// order allows, then more than the 1200 points held.
		type(a, R.id.et_point, "", R.id.btn_usePoint);
		toast("积分不能为空");
		type(a, R.id.et_point, "0", R.id.btn_usePoint);
		toast("积分只能输入正整数");
		type(a, R.id.et_point, "50000", R.id.btn_usePoint);
		toast("积分抵现金额超过订单的最多金额");
		type(a, R.id.et_point, "2000", R.id.btn_usePoint);
		toast("可用积分不足，您当前可用积分为1200");
		// 500 points take 5.00 off, so 100 points count as one yuan here. The pay price goes from
		// 398.00 to 393.00 and 1200 - 500 = 700 points are left, and the field stays locked while
		// points are applied.
		type(a, R.id.et_point, "500", R.id.btn_usePoint);
		waitText(a, R.id.tv_payPrice, "￥393.00");
		assertEquals("￥-5.00", text(a, R.id.tv_pointPrice));
		assertEquals("你有：700", text(a, R.id.tv_availablePoint));
		assertFalse(a.findViewById(R.id.et_point).isEnabled());
		// Pressing the button again removes the points; the test reads the restored 1200 points
		// and 398.00 at once, with no wait.
		a.findViewById(R.id.btn_usePoint).performClick();
		assertEquals("你有：1200", text(a, R.id.tv_availablePoint));
		assertEquals("￥398.00", text(a, R.id.tv_payPrice));
	}

	@Test
	public void submitPlacesTheOrderWithInvoiceAndPointsAndOpensThePayScreen() {
		signIn();
		SubmitActivity3 a = confirm("30001");
		((EditText) a.findViewById(R.id.et_remark)).setText("请在工作日送货，谢谢。请在工作日送货，谢谢。请在工作日送货，谢谢。请在工作日送货，谢谢。请在工作日送货，谢谢。");
		// Five repeats of an 11-character sentence make 55 characters, over the 45-character
		// limit, so the submit stops with a toast.
		a.findViewById(R.id.btn_submit).performClick();
		toast("您输入的备注信息大于45个字");
		((EditText) a.findViewById(R.id.et_remark)).setText("工作日送货");

		a.findViewById(R.id.lo_receipt).performClick();
		Intent request = waitStarted(ReceiptInfoActivity.class);
		PaymentInfo receipt = new PaymentInfo();
		receipt.setInvoiceType("11");
		receipt.setPersonOrCompany("person");
		receipt.setContent("张三");
		// The receipt screen returns an invoice of type 11 for a person, and the row then shows
		// the normal invoice label.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("receipt", receipt));
		assertEquals("普通发票", text(a, R.id.tv_receipt));
		type(a, R.id.et_point, "500", R.id.btn_usePoint);
		waitText(a, R.id.tv_payPrice, "￥393.00");

		a.findViewById(R.id.btn_submit).performClick();
		// The pay screen gets the price after points, 393.00, and the confirmation screen
		// finishes. The order details on the server then report status M.
		Intent pay = waitStarted(PayActivity.class);
		assertEquals("30001", pay.getStringExtra("orderId"));
		assertEquals(393.0, pay.getDoubleExtra("totalPrice", 0), 0.001);
		assertTrue(a.isFinishing());
		assertTrue(HttpUtils.postForm(HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLXMobileOrderDetailsCmd",
				Arrays.asList(new BasicNameValuePair("orderId", "30001"))).contains("\"status\":\"M\""));
	}

	@Test
	public void aSubmitRejectedByTheServerSaysSoAndStays() throws Exception {
		signIn();
		SubmitActivity3 a = confirm("30001");
		// After reset(), the submit gets only the not-signed-in toast and the screen stays open.
		server.reset();
		a.findViewById(R.id.btn_submit).performClick();
		toast("您尚未登录或登录已超时，请重新登录");
		assertFalse(a.isFinishing());
	}

	@Test
	public void anOrderLeftWithNothingToPayGoesToPaySuccess() {
		signIn();
		SubmitActivity3 a = confirm("30001");
		type(a, R.id.et_giftcard, "GC500", R.id.btn_useGiftcard);
		// GC500 is more than the 398.00 total and the pay price stops at 0.00, so the submit opens
		// PaySuccessActivity instead of the pay screen.
		waitText(a, R.id.tv_payPrice, "￥0.00");
		a.findViewById(R.id.btn_submit).performClick();
		Intent done = waitStarted(PaySuccessActivity.class);
		assertEquals("30001", done.getStringExtra("orderId"));
		PaySuccessActivity success = Robolectric.buildActivity(PaySuccessActivity.class, done).setup().get();
		assertEquals("30001", text(success, R.id.tv_order_number));
		assertEquals("￥0.00", text(success, R.id.tv_order_account));
	}
}
