/*
 * Covers the promotion screens: the presale list and detail through to the deposit form and
 * payment, the Qianggou flash sale list with its countdown digits, and the group buy list, detail
 * and purchase. The activities are built one after another with Robolectric, and the Intent one
 * screen started is used to build the next, so the extras a list writes are the ones the detail
 * reads. A login requirement is checked by tapping while signed out, expecting LoginActivity, then
 * calling signIn and tapping again. Network failure comes from pointing the static
 * HttpUtil.baseUrl at a port with nothing listening, restored in finally.
 */
package com.vallafen.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.GroupBuyActivity;
import com.vallafen.activity.GroupDetailActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.PayActivity;
import com.vallafen.activity.PresaleCommodityListActivity;
import com.vallafen.activity.PresaleSubmitActivity;
import com.vallafen.activity.ProductCommentActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.QianggouActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.utils.HttpUtil;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PromotionsTest extends CatalogueTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Clicks a freshly inflated row, passing its position as the id as well, and returns the
	 * Intent that the click started, or null if it started none.
	 */
	private static Intent tap(android.app.Activity a, ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Maps 0 to 9 onto the digit drawables in order; any other argument throws
	 * ArrayIndexOutOfBoundsException, and a new array is built on each call.
	 */
	private static int digit(int d) {
		return new int[] { R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four, R.drawable.five,
				R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine }[d];
	}

	/**
	 * Returns only after btn_presale_ordernow is enabled, so callers act on the detail in the
	 * state it reaches once loading has finished.
	 */
	private static ProductDetailActivity presaleDetail(String catentryId) {
		ProductDetailActivity d = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent().putExtra("isPresale", true).putExtra("catentryId", catentryId)).setup().get();
		idleUntil(() -> d.findViewById(R.id.btn_presale_ordernow).isEnabled());
		return d;
	}

	@Test
	public void thePresaleListOpensThePresaleDetail() {
		PresaleCommodityListActivity a = Robolectric.buildActivity(PresaleCommodityListActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter().getCount() > 1);
		// The single presale product comes with one extra row, which the count writes as 1 + 1;
		// the wait for more than one row skips the state that holds only the extra row.
		assertEquals(1 + 1, list.getAdapter().getCount());
		View row = row(list, 0);
		assertEquals("i酷 3匹 变频立柜式空调", text(row, R.id.id_galley_description));
		assertEquals("￥8999.00", text(row, R.id.id_gallery_original_price));
		assertEquals("36人已预约", text(row, R.id.id_gallery_order_number));
		// The list marks the detail Intent with isPresale and passes a catentryId, and
		// presaleDetail builds the detail from that id.
		Intent detail = tap(a, list, 0);
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("isPresale", false));

		ProductDetailActivity d = presaleDetail(detail.getStringExtra("catentryId"));
		assertEquals("i酷 3匹 变频立柜式空调", text(d.getWindow().getDecorView(), R.id.tv_description));
		assertEquals("￥500.00", text(d.getWindow().getDecorView(), R.id.pd_presale_order_price));
		// The detail shows a 500.00 deposit and an 8499.00 presale price against the list's
		// 8999.00; the countdown must read hours:minutes:seconds with any number of hour digits.
		assertEquals("￥8499.00", text(d.getWindow().getDecorView(), R.id.pd_presale_price));
		assertEquals(View.VISIBLE, d.findViewById(R.id.id_layout_presale_ordernow).getVisibility());
		assertTrue(text(d.getWindow().getDecorView(), R.id.countdown).matches("\\d+:\\d\\d:\\d\\d"));
	}

	@Test
	public void reservingAPresaleGoesToItsDeposit() {
		ProductDetailActivity d = presaleDetail("20003");
		d.findViewById(R.id.btn_presale_ordernow).performClick();
		// peekNextStartedActivity waits for the Intent without taking it, so
		// getNextStartedActivity can still take it off the queue on the next line.
		idleUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		signIn();
		d.findViewById(R.id.btn_presale_ordernow).performClick();
		idleUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
		Intent submit = shadowOf(d).getNextStartedActivity();
		assertEquals(PresaleSubmitActivity.class.getName(), submit.getComponent().getClassName());
		assertEquals("20003", submit.getStringExtra("catentryId"));
		// orderPrice travels as a String made from a double, hence 500.0 rather than the ￥500.00
		// shown on screen.
		assertEquals("500.0", submit.getStringExtra("orderPrice"));

		PresaleSubmitActivity s = Robolectric.buildActivity(PresaleSubmitActivity.class, submit).setup().get();
		View v = s.getWindow().getDecorView();
		assertEquals("￥8499.00", text(v, R.id.id_presale_tv_price));
		assertEquals("￥500.00", text(v, R.id.id_presale_tv_totalprice));
		EditText phone = s.findViewById(R.id.id_presale_phone_number), remark = s.findViewById(R.id.id_presale_et_remark);
		// A five-digit phone number is rejected first; next, the 46-character remark (four runs of
		// ten digits plus six more) exceeds the 45 characters the toast names.
		phone.setText("12345");
		s.findViewById(R.id.id_presale_btn_submit_order).performClick();
		assertEquals("预约电话输入有误", ShadowToast.getTextOfLatestToast());
		phone.setText("13800138000");
		remark.setText("1234567890123456789012345678901234567890123456");
		s.findViewById(R.id.id_presale_btn_submit_order).performClick();
		assertEquals("您输入的备注信息大于45个字", ShadowToast.getTextOfLatestToast());
		remark.setText("周末送货");
		// A valid submit toasts success, starts PayActivity with the deposit as totalPrice and
		// isPresaleOrder set, and finishes the form.
		s.findViewById(R.id.id_presale_btn_submit_order).performClick();
		assertEquals("提交预约成功", ShadowToast.getTextOfLatestToast());
		Intent pay = shadowOf(s).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(500.0, pay.getDoubleExtra("totalPrice", 0), 0);
		assertTrue(pay.getBooleanExtra("isPresaleOrder", false));
		assertTrue(s.isFinishing());

		// A second form built from the same Intent submits the same product again, and the server
		// answers that it is already reserved.
		PresaleSubmitActivity again = Robolectric.buildActivity(PresaleSubmitActivity.class, submit).setup().get();
		((EditText) again.findViewById(R.id.id_presale_phone_number)).setText("13800138000");
		again.findViewById(R.id.id_presale_btn_submit_order).performClick();
		assertEquals("商品已经预约过了!", ShadowToast.getTextOfLatestToast());

		// Nulling the static HttpUtils.cookieStore drops the session, so this submit is sent to
		// LoginActivity instead of the server.
		com.vallafen.utils.HttpUtils.cookieStore = null;
		again.findViewById(R.id.id_presale_btn_submit_order).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anEndedPresaleCannotBeReserved() {
		signIn();
		// The user is signed in, yet the tap on this ended presale only disables the button and
		// puts the ended text on it; nothing is started.
		ProductDetailActivity d = presaleDetail("20009");
		Button order = d.findViewById(R.id.btn_presale_ordernow);
		order.performClick();
		idleUntil(() -> !order.isEnabled());
		assertEquals("预约已结束", order.getText().toString());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void theFlashSaleListsItsProductsWithTheCountdown() {
		// its caller, HomeActivity, has set up the image loader its list relies on
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(org.robolectric.RuntimeEnvironment.getApplication()));
		// The ImageLoader set up just above must be initialised before the activity is built,
		// because its list relies on it.
		QianggouActivity a = Robolectric.buildActivity(QianggouActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter().getCount() >= 2);
		assertEquals("落地扇 FD-40X61 七叶遥控", text(row(list, 0), R.id.tv_description));
		assertEquals("199.00", text(row(list, 0), R.id.tv_price));
		// Truncated hours left until the next local midnight: at 14:20 that is 9 hours 40 minutes,
		// giving 9. hour3 may show the units digit of that value or of one less, since (hours + 9)
		// % 10 equals (hours - 1) mod 10, so 9 accepts 9 or 8, and 0 accepts 0 or 9.
		long hours = (LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - System.currentTimeMillis()) / 3600000;
		// getCreatedFromResId gives the resource id the ImageView's drawable was loaded from,
		// which is compared with the ids from digit.
		int shown = shadowOf(((ImageView) a.findViewById(R.id.hour3)).getDrawable()).getCreatedFromResId();
		assertTrue(shown == digit((int) hours % 10) || shown == digit((int) (hours + 9) % 10));

		// The second row starts the detail with is_qianggou and its productId; in that mode the
		// detail hides sell_layout and shows layout_countdown.
		Intent detail = tap(a, list, 1);
		assertTrue(detail.getBooleanExtra("is_qianggou", false));
		assertEquals("20006", detail.getStringExtra("productId"));
		ProductDetailActivity d = ProductDetailActivityTest.open(detail);
		assertEquals(View.GONE, d.findViewById(R.id.sell_layout).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layout_countdown).getVisibility());
		assertEquals("智能电饭煲 4L", ProductDetailActivityTest.text(d, R.id.tv_description));
	}

	@Test
	public void aGroupBuyIsListedShownAndBought() throws Exception {
		GroupBuyActivity a = Robolectric.buildActivity(GroupBuyActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter().getCount() >= 2);
		View row = row(list, 0);
		assertEquals("Q铂 1.5匹 变频冷暖挂式空调", text(row, R.id.tv_description));
		assertEquals("3299.00", text(row, R.id.tv_price));
		assertEquals("88人已购买", text(row, R.id.tv_buy_number));
		assertEquals("7.7折", text(row, R.id.tv_discount));
		Intent detail = tap(a, list, 0);
		// The row passes its tuanId, and GroupDetailActivity is built from that same Intent.
		assertEquals("70501", detail.getStringExtra("tuanId"));

		Robolectric.buildActivity(MainTabActivity.class).setup();
		GroupDetailActivity g = Robolectric.buildActivity(GroupDetailActivity.class, detail).setup().get();
		View v = g.getWindow().getDecorView();
		idleUntil(() -> text(v, R.id.tv_description).length() > 0);
		assertEquals("88人已购买", text(v, R.id.tv_buynumber));
		assertEquals("￥4299.00", text(v, R.id.tv_price));
		assertEquals("￥3299.00", text(v, R.id.tv_mall_price));
		// One comment with a 4-star rating is shown as (1) beside the rating bar.
		assertEquals("(1)", text(v, R.id.tv_comment_number));
		assertEquals(4f, ((RatingBar) g.findViewById(R.id.ratingbar_comment)).getRating(), 0.01f);

		g.findViewById(R.id.layout_comment).performClick();
		Intent comments = shadowOf(g).getNextStartedActivity();
		assertEquals(ProductCommentActivity.class.getName(), comments.getComponent().getClassName());
		// The comment screen is opened by skuId 20002, not by the tuanId the detail was opened
		// with.
		assertEquals("20002", comments.getStringExtra("skuId"));

		g.findViewById(R.id.btn_buy).performClick();
		// Signed out, buy leads to LoginActivity; after signIn the same tap shows a success toast
		// and starts MainTabActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		signIn();
		g.findViewById(R.id.btn_buy).performClick();
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MainTabActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());

		// After server.reset() the earlier session is no longer accepted, so buy shows the
		// not-signed-in toast and starts nothing.
		server.reset();
		g.findViewById(R.id.btn_buy).performClick();
		assertEquals("您尚未登录或登录已超时，请重新登录", ShadowToast.getTextOfLatestToast());

		g.findViewById(R.id.actionbar_right).performClick();
		// actionbar_right finishes the detail.
		assertTrue(g.isFinishing());
	}

	@Test
	public void aGroupBuyThatFailedToLoadIgnoresTaps() {
		signIn();
		String base = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			GroupDetailActivity g = Robolectric.buildActivity(GroupDetailActivity.class, new Intent().putExtra("tuanId", "70501")).setup().get();
			// The detail never loads, so the comment, picture-text and buy taps all start nothing;
			// since the user is signed in, not even LoginActivity is started.
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			for (int id : new int[] { R.id.layout_comment, R.id.layout_pictext, R.id.btn_buy })
				g.findViewById(id).performClick();
			assertNull(shadowOf(g).getNextStartedActivity());
		} finally {
			HttpUtil.baseUrl = base;
		}
	}
}
