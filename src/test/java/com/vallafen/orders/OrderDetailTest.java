/*
 * Exercises OrderDetailActivity as users reach it, from a card on the first page of OrderActivity2
 * whose detail button builds the launching intent. Each test waits through loaded until the status
 * text is filled. It then reads fields from the decor view and clicks the pay, cancel or refund
 * controls, checking the screens started, the toasts and the redrawn status. Failure paths either
 * point the client at an unreachable server through OrderListTest.serverDown or reset the server
 * session with signedOutNow, which OrderActivityTest and ReturnTest also use.
 */
package com.vallafen.orders;

import static com.vallafen.orders.OrderListTest.page;
import static com.vallafen.orders.OrderListTest.rows;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.OrderActivity2;
import com.vallafen.activity.OrderDetailActivity;
import com.vallafen.activity.PayActivity;
import com.vallafen.activity.ProductDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Order detail (OrderDetailActivity, opened from an order card): prices, address, trace, pay, cancel, refund. */
public class OrderDetailTest extends AppTest {

	/** The detail of the card with that order id on the "all" page, opened as the card's button does. */
	private OrderDetailActivity open(String orderId) {
		// A fresh list screen is built so that the detail intent comes from the real card binding,
		// with its id, status and time extras.
		OrderActivity2 orders = Robolectric.buildActivity(OrderActivity2.class).setup().get();
		ListView list = page(orders, 0);
		// Only the first page of the all list is searched, so the wanted order must be among its
		// rows.
		for (int i = 0; i < rows(list).getCount(); i++) {
			View card = rows(list).getView(i, null, list);
			if (orderId.equals(OrderListTest.text(card, R.id.order_id))) card.findViewById(R.id.btn_detail).performClick();
		}
		return loaded(Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get());
	}

	private static OrderDetailActivity loaded(OrderDetailActivity a) {
		// The status stays empty until the detail answer is shown, so its first non-empty value
		// marks the load as done.
		idleUntil(() -> !"".equals(text(a, R.id.tv_status)));
		return a;
	}

	private static String text(OrderDetailActivity a, int id) {
		return OrderListTest.text(a.getWindow().getDecorView(), id);
	}

	private static ListView items(OrderDetailActivity a) {
		return a.findViewById(R.id.product_view);
	}

	@Test
	public void aFinishedOrderShowsPricesAddressShippingInvoiceItemsAndTrace() {
		signIn();
		OrderActivity2 orders = Robolectric.buildActivity(OrderActivity2.class).setup().get();
		ListView list = page(orders, 0);
		// The finished order sits on the second page, so the fragment's scroll listener is fed to
		// load that page before the card at position 5 is clicked.
		OrderListTest.scrollToEnd(list, OrderListTest.fragment(orders, 0));
		idleUntil(() -> rows(list).getCount() == 6);
		rows(list).getView(5, null, list).findViewById(R.id.btn_detail).performClick();
		OrderDetailActivity a = loaded(Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get());

		assertEquals("70001", text(a, R.id.tv_number));
		assertEquals("2016-05-20 10:12:00", text(a, R.id.tv_time2));
		assertEquals("已完成", text(a, R.id.tv_status));
		// The figures must add up: the 6397.00 product price plus the -100.00 discount gives the
		// 6297.00 order price, with a zero fee.
		assertEquals("￥6397.00", text(a, R.id.tv_productprice));
		assertEquals("￥-100.00", text(a, R.id.tv_discountprice));
		assertEquals("￥6297.00", text(a, R.id.tv_orderprice));
		assertEquals("￥0.00", text(a, R.id.tv_feeprice));
		assertEquals("张三", text(a, R.id.people_name));
		assertEquals("13800138000", text(a, R.id.tv_mobile));
		assertEquals("广东珠海市香洲区金鸡西路789号", text(a, R.id.tv_address));
		assertEquals("顺丰速运 SF1000070001", text(a, R.id.tv_transport));
		assertEquals("普通发票", text(a, R.id.tv_receipt_type));
		assertEquals("发票抬头：个人", text(a, R.id.tv_receipt_title));
		// A finished order offers neither an action-bar action nor a pay button.
		assertEquals(View.GONE, a.findViewById(R.id.actionbar_right).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.pay_btn).getVisibility());

		ListView items = items(a);
		assertEquals(2, items.getAdapter().getCount());
		View first = items.getAdapter().getView(0, null, items);
		assertEquals("品圆 大1匹 变频冷暖挂式空调", OrderListTest.text(first, R.id.tv_description));
		// Tapping an item's trace row expands the order trace content, which should then hold at
		// least four entries.
		first.findViewById(R.id.layout_order_trace).performClick();
		View trace = a.findViewById(R.id.order_trace_content);
		assertEquals(View.VISIBLE, trace.getVisibility());
		assertTrue(((android.view.ViewGroup) trace).getChildCount() >= 4);
		first.findViewById(R.id.layout_product).performClick();
		Intent product = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("20001", product.getStringExtra("productId"));
	}

	@Test
	public void anUnpaidOrderPaysItsTotalLessPoints() {
		signIn();
		OrderDetailActivity a = open("70002");
		assertEquals("待付款", text(a, R.id.tv_status));
		assertEquals("￥-5.00", text(a, R.id.tv_pointsprice));
		// The order price already has the 5.00 points discount taken off, and the same 3494 is
		// handed to PayActivity as a double extra.
		assertEquals("￥3494.00", text(a, R.id.tv_orderprice));
		assertTrue(text(a, R.id.tv_receipt_title).startsWith("公司名称：珠海示例科技有限公司"));
		a.findViewById(R.id.pay_btn).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("70002", pay.getStringExtra("orderId"));
		assertEquals(3494d, pay.getDoubleExtra("totalPrice", 0), 0);
	}

	@Test
	public void cancellingAnUnpaidOrderReloadsItOnceAndEmptiesTheUnpaidPage() {
		signIn();
		OrderDetailActivity a = open("70002");
		assertEquals("取消订单", text(a, R.id.actionbar_right));
		// After cancelling, the order lists only one item and the pay button goes away.
		a.findViewById(R.id.actionbar_right).performClick();
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> "已取消".equals(text(a, R.id.tv_status)));
		assertEquals(1, items(a).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.pay_btn).getVisibility());

		// A fresh list screen shows the unpaid page empty, so the cancel reached the server and
		// did not just change this screen.
		OrderActivity2 orders = Robolectric.buildActivity(OrderActivity2.class).setup().get();
		page(orders, 1);
		assertEquals(View.VISIBLE, OrderListTest.fragment(orders, 1).getView().findViewById(R.id.no_content_layout).getVisibility());
	}

	@Test
	public void aRefundOfAPaidOrderTakesAReason() {
		signIn();
		OrderDetailActivity a = open("70004");
		assertEquals("已支付", text(a, R.id.tv_status));
		assertEquals("申请退款", text(a, R.id.actionbar_right));

		a.findViewById(R.id.actionbar_right).performClick();
		// Confirming the dialog without choosing a reason is refused with a toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("申请失败！请选择取消原因", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.actionbar_right).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The eighth reason reveals a free-text field, and the typed text is what the detail later
		// shows as the cancel reason.
		dialog.findViewById(R.id.cancel_reason8).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.select_edittext).getVisibility());
		((android.widget.EditText) dialog.findViewById(R.id.select_edittext)).setText("买错型号了");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "退款审核中".equals(text(a, R.id.tv_status)));
		assertEquals("买错型号了", text(a, R.id.tv_cancel_reason));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_cancel_reason).getVisibility());
		assertEquals(1, items(a).getAdapter().getCount());
	}

	@Test
	public void failuresAreToldAndAnExpiredSessionLeadsToLogin() {
		signIn();
		OrderDetailActivity a = open("70002");
		// The cancel click runs while the server is unreachable. The toast is read after
		// serverDown has already restored the address.
		OrderListTest.serverDown(() -> a.findViewById(R.id.actionbar_right).performClick());
		assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());

		// An unknown order id gets its own toast instead of a login redirect.
		Intent gone = new Intent().putExtra("orderId", "79999").putExtra("status", "M");
		Robolectric.buildActivity(OrderDetailActivity.class, gone).setup();
		idleUntil(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));

		signedOutNow();
		// The same intent is reused with a real order id after signing out, so only the lost
		// session can explain the LoginActivity start.
		OrderDetailActivity expired = Robolectric.buildActivity(OrderDetailActivity.class, gone.putExtra("orderId", "70002")).setup().get();
		idleUntil(() -> shadowOf(expired).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
	}

	/** The server forgets the session, as it does when it expires; screens started so far are forgotten too. */
	static void signedOutNow() {
		// The checked exception from reset is rethrown unchecked, so callers need no throws
		// clause.
		try {
			server.reset();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		while (shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
	}
}
