/*
 * Tests the order list screen, OrderActivity2, whose pages are OrderListFragment instances held by
 * a pager and selected by clicking children of the indicator. The static helpers are shared with
 * the other order tests. page clicks a tab, waits for the fragment's view and its first answer,
 * and returns the ListView. rows unwraps that list's footer-wrapped adapter. The tests read card
 * text, scroll to load more, delete and pay, and check the toasts and intents that result.
 */
package com.vallafen.orders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.talveren.fragment.OrderListFragment;
import com.vallafen.AppTest;
import com.vallafen.activity.OrderActivity2;
import com.vallafen.activity.OrderDetailActivity;
import com.vallafen.activity.PayActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** My orders (OrderActivity2 with its OrderListFragment pages): cards, paging, delete, pay. */
public class OrderListTest extends AppTest {

	private OrderActivity2 open() {
		return Robolectric.buildActivity(OrderActivity2.class).setup().get();
	}

	/** The page's list, once its first page has come back. */
	static ListView page(OrderActivity2 a, int index) {
		((android.view.ViewGroup) a.findViewById(R.id.id_indicator)).getChildAt(index).performClick();
		// Clicking only selects the page, so the fragment is looked up by tag until the pager has
		// added it and its view exists.
		idleUntil(() -> fragment(a, index) != null && fragment(a, index).getView() != null);
		ListView list = fragment(a, index).getView().findViewById(R.id.listview_all);
		// The wait ends on either rows or the visible empty layout, so an empty page also returns
		// instead of hanging.
		idleUntil(() -> rows(list).getCount() > 0 || fragment(a, index).getView().findViewById(R.id.no_content_layout).getVisibility() == View.VISIBLE);
		return list;
	}

	static OrderListFragment fragment(OrderActivity2 a, int index) {
		// The tag follows the naming FragmentPagerAdapter uses, built from the pager's view id and
		// the position. The lookup gives null until that page has been instantiated.
		return (OrderListFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.id_vp + ":" + index);
	}

	static ListAdapter rows(ListView list) {
		// The cast holds because adding a footer makes ListView wrap its adapter. The wrapped
		// adapter's count excludes the footer.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Runs the action while the shop cannot be reached. */
	static void serverDown(Runnable action) {
		// The old address is restored in finally, so a failing action cannot leave later tests
		// pointed at the unreachable one.
		String base = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			action.run();
		} finally {
			HttpUtil.baseUrl = base;
		}
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void allOrdersShowAsCardsNewestFirstAndOpenTheirDetail() {
		signIn();
		OrderActivity2 a = open();
		ListView list = page(a, 0);
		assertEquals(5, rows(list).getCount());
		View card = rows(list).getView(0, null, list);
		assertEquals("70006", text(card, R.id.order_id));
		assertEquals("共1件商品  合计：", text(card, R.id.order_number));
		assertEquals("￥3599.00", text(card, R.id.order_total));
		assertEquals("退款中", text(card, R.id.order_status));
		// Each card embeds its own product list, and this order has one product.
		assertEquals(1, ((ListView) card.findViewById(R.id.product_list)).getAdapter().getCount());
		assertEquals("待付款", text(rows(list).getView(4, null, list), R.id.order_status));
		// The detail button passes the id, status code, time and product total as extras, and
		// OrderDetailTest builds its detail screens from them.
		card.findViewById(R.id.btn_detail).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("70006", detail.getStringExtra("orderId"));
		assertEquals("G", detail.getStringExtra("status"));
		assertEquals("2016-06-12 16:45:00", detail.getStringExtra("time"));
		assertEquals(3599d, detail.getDoubleExtra("totalProduct", 0), 0);
	}

	@Test
	public void eachPageFiltersByState() {
		signIn();
		OrderActivity2 a = open();
		ListView unpaid = page(a, 1);
		// Page 1 keeps only unpaid orders, page 2 those awaiting delivery, and page 3 refunds.
		assertEquals(1, rows(unpaid).getCount());
		assertEquals("70002", text(rows(unpaid).getView(0, null, unpaid), R.id.order_id));
		ListView toReceive = page(a, 2);
		assertEquals("待收货", text(rows(toReceive).getView(0, null, toReceive), R.id.order_status));
		ListView refunding = page(a, 3);
		assertEquals("70006", text(rows(refunding).getView(0, null, refunding), R.id.order_id));
	}

	@Test
	public void scrollingToTheFooterLoadsTheNextPageUntilAllAreLoaded() {
		signIn();
		OrderActivity2 a = open();
		ListView list = page(a, 0);
		OrderListFragment f = fragment(a, 0);
		// Here the fragment itself is the scroll listener, unlike OrderActivity, whose listener
		// sits on the list.
		scrollToEnd(list, f);
		idleUntil(() -> rows(list).getCount() == 6);
		assertEquals("70001", text(rows(list).getView(5, null, list), R.id.order_id));
		// Scrolling past the last page gets the all-loaded toast and removes the footer, so
		// getFooterViewsCount drops to zero.
		scrollToEnd(list, f);
		idleUntil(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getFooterViewsCount());
	}

	/** Scrolls the list to its footer and lets it come to rest, as a fling would. */
	static void scrollToEnd(ListView list, AbsListView.OnScrollListener l) {
		// Reports the whole adapter, footer included, as visible from position 0, so the last
		// visible item is the footer. The idle state change that follows is what settles the
		// scroll.
		l.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void deletingACancelledOrderRemovesItsCard() {
		signIn();
		OrderActivity2 a = open();
		ListView list = page(a, 0);
		// Row 0 is a refunding order with its delete button hidden, while row 1, a cancelled
		// order, offers one.
		assertEquals(View.GONE, rows(list).getView(0, null, list).findViewById(R.id.btn_del).getVisibility());
		View cancelled = rows(list).getView(1, null, list);
		assertEquals("已取消", text(cancelled, R.id.order_status));
		cancelled.findViewById(R.id.btn_del).performClick();
		idleUntil(() -> "订单已为您删除！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, rows(list).getCount());
		// The card is removed in place, so the next order, 70004, moves up to position 1.
		assertEquals("70004", text(rows(list).getView(1, null, list), R.id.order_id));
	}

	@Test
	public void deleteWithTheServerDownSaysSo() {
		signIn();
		ListView list = page(open(), 0);
		serverDown(() -> {
			rows(list).getView(1, null, list).findViewById(R.id.btn_del).performClick();
			// The wait sits inside serverDown, so the request fails and is answered before the
			// address is restored.
			idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		});
		assertEquals("删除失败,请检查网络是否连接！", ShadowToast.getTextOfLatestToast());
		// A failed delete keeps the card.
		assertEquals(5, rows(list).getCount());
	}

	@Test
	public void payingAnUnpaidOrderAsksTheServerForItsPrice() {
		signIn();
		OrderActivity2 a = open();
		ListView list = page(a, 1);
		View card = rows(list).getView(0, null, list);
		assertEquals(View.VISIBLE, card.findViewById(R.id.btn_pay).getVisibility());
		// Paying asks the server for the price first, so the PayActivity start is awaited rather
		// than read at once.
		card.findViewById(R.id.btn_pay).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("70002", pay.getStringExtra("orderId"));
		assertEquals(3494d, pay.getDoubleExtra("totalPrice", 0), 0);

		// cancelled elsewhere meanwhile: the server's reason is shown
		HttpUtils.postForm(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/CancelOrderCmd", Arrays.asList(new BasicNameValuePair("orderId", "70002")));
		card.findViewById(R.id.btn_pay).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("该订单无需支付", ShadowToast.getTextOfLatestToast());
		// No payment screen starts when the server says the order needs no payment.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void anExpiredSessionShowsNoOrders() {
		// Without signIn the first page loads nothing. The footer hides, but the empty layout
		// stays hidden as well.
		OrderActivity2 a = open();
		OrderListFragment f = fragment(a, 0);
		idleUntil(() -> f.getView() != null);
		ListView list = f.getView().findViewById(R.id.listview_all);
		// With no rows, position 0 of the wrapping adapter is the footer view itself.
		View footer = list.getAdapter().getView(0, null, list);
		idleUntil(() -> footer.getVisibility() == View.GONE);
		assertEquals(0, rows(list).getCount());
		assertEquals(View.GONE, f.getView().findViewById(R.id.no_content_layout).getVisibility());
	}
}
