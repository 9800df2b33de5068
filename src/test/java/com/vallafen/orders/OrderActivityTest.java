/*
 * Drives OrderActivity under Robolectric in both of its modes: with the isPresaleOrder extra it
 * lists presale orders, and without it the four-tab order list with a filter per tab. Each test
 * signs in (or deliberately does not), builds the activity through open, then polls with idleUntil
 * until the adapter behind a ListView reaches an expected row count before it inspects row views
 * built with getView. Paging is triggered by feeding the list's own scroll listener to
 * OrderListTest.scrollToEnd. Started screens are read off the shadow activity. Row unwrapping and
 * text reading are shared with OrderListTest.
 */
package com.vallafen.orders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.OrderActivity;
import com.vallafen.activity.OrderDetailActivity;
import com.vallafen.activity.ProductDetailActivity;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** OrderActivity: presale orders (as the profile opens it) and the older four-tab order list (nothing opens it). */
public class OrderActivityTest extends AppTest {

	/**
	 * The extra is only put when presale is true, so the false case runs the activity with no
	 * extra at all rather than with an explicit false. setup() takes the activity through create,
	 * start and resume before get returns it.
	 */
	private static OrderActivity open(boolean presale) {
		Intent intent = new Intent();
		if (presale) intent.putExtra("isPresaleOrder", true);
		return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
	}

	/**
	 * Counts from this adapter exclude the loading footer, because OrderListTest.rows unwraps the
	 * HeaderViewListAdapter.
	 */
	private static ListAdapter rows(ListView list) {
		return OrderListTest.rows(list);
	}

	@Test
	public void presaleOrdersShowAtOpenAndPageOnScroll() {
		signIn();
		OrderActivity a = open(true);
		ListView list = a.findViewById(R.id.listview_all);
		// Five rows is the first page, and the count is polled because the load is answered
		// asynchronously.
		idleUntil(() -> rows(list).getCount() == 5);
		View row = rows(list).getView(0, null, list);
		assertEquals("80001", OrderListTest.text(row, R.id.order_number));
		assertEquals("￥500.00", OrderListTest.text(row, R.id.order_account));
		assertEquals("2016-06-18 00:00:00", OrderListTest.text(row, R.id.id_presale_open_time)); // the sale's opening, not the booking
		assertTrue(list.getChildCount() > 0); // the tab strip leaves the list its room
		assertEquals(View.VISIBLE, row.findViewById(R.id.id_layout_presale_ordernow).getVisibility());
		Button buy = row.findViewById(R.id.btn_presale_ordernow);
		assertEquals("立即付尾款", buy.getText().toString());
		// The enabled button on an opened sale starts ProductDetailActivity with the order's
		// product id; it does not start a payment screen.
		buy.performClick();
		Intent product = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("20003", product.getStringExtra("productId"));

		// OrderActivity installs its scroll listener on the ListView itself and there is no
		// fragment to pass, so the private mOnScrollListener field is read reflectively. Scrolling
		// to the footer asks for the next page, which adds a sixth row.
		OrderListTest.scrollToEnd(list, ReflectionHelpers.getField(list, "mOnScrollListener"));
		idleUntil(() -> rows(list).getCount() == 6);
		View waitingRow = rows(list).getView(5, null, list);
		Button waiting = waitingRow.findViewById(R.id.btn_presale_ordernow);
		assertEquals("等待付尾款", waiting.getText().toString());
		// The sixth order's sale has not opened yet, so its button reads as waiting and is
		// disabled.
		assertFalse(waiting.isEnabled());
		// that row's view, reused for a sale that has opened, buys again and looks like any other
		assertSame(waiting, rows(list).getView(0, waitingRow, list).findViewById(R.id.btn_presale_ordernow));
		// Rebinding the recycled view must undo every property the waiting state changed: enabled,
		// text colour and background. Otherwise a reused view would keep the waiting look on a row
		// that can buy.
		assertTrue(waiting.isEnabled());
		assertEquals(buy.getCurrentTextColor(), waiting.getCurrentTextColor());
		assertSame(buy.getBackground().getClass(), waiting.getBackground().getClass());
	}

	@Test
	public void resumingWhileTheListLoadsShowsEachOrderOnce() throws Exception {
		signIn();
		// The two latches hand control between the test thread and a background task, so the
		// second load is released only after the first load's answer has been handled on the main
		// looper.
		CountDownLatch firstAnswered = new CountDownLatch(1), secondMayAsk = new CountDownLatch(1);
		ActivityController<OrderActivity> c;
		synchronized (server) { // the shop answers once both loads have started
			c = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("isPresaleOrder", true)).setup();
			new AsyncTask<Void, Void, Void>() { // between the two loads: the second asks after the first's answer is handled
				@Override
				protected Void doInBackground(Void... none) {
					firstAnswered.countDown();
					try {
						secondMayAsk.await();
					} catch (InterruptedException e) {
					}
					return null;
				}
			}.execute();
			// Pausing and resuming while the first load is still held starts a second load of the
			// same page.
			c.pause().resume();
		}
		// AsyncTask's default serial executor runs the latch task only after the first load's
		// background work, so this wait ends once that answer has arrived.
		firstAnswered.await();
		// Runs the first load's onPostExecute on the main thread, filling the list before the
		// second load may ask.
		shadowOf(Looper.getMainLooper()).idle();
		secondMayAsk.countDown();
		tasksDone();
		// The expected count is five, not ten, so a second answer for the same page must not
		// append its rows again.
		assertEquals(5, rows((ListView) c.get().findViewById(R.id.listview_all)).getCount());
	}

	/** Waits until the tasks started so far have finished and shown what they fetched. */
	private static void tasksDone() {
		// The flag is a one-element array so the anonymous task can set it while the lambda reads
		// it; a captured local must be effectively final.
		boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}

			@Override
			protected void onPostExecute(Void none) {
				done[0] = true;
			}
		}.execute();
		// Under the serial executor this empty task runs after every task queued before it, and
		// its onPostExecute is posted behind theirs. Once the flag flips, their results have
		// therefore been shown.
		idleUntil(() -> done[0]);
	}

	@Test
	public void presaleOrdersOfAnExpiredSessionLeadToLogin() {
		// There is no signIn here, so the presale load is answered as for an expired session.
		OrderActivity a = open(true);
		// peek leaves the intent queued so that the assertion below can still take it.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFourTabListOpensFiltersAndShowsOrderTimes() {
		signIn();
		OrderActivity a = open(false);
		ListView all = a.findViewById(R.id.listview_all);
		idleUntil(() -> rows(all).getCount() == 5);
		View row = rows(all).getView(0, null, all);
		assertEquals("70006", OrderListTest.text(row, R.id.order_number));
		assertEquals("2016-06-12 16:45:00", OrderListTest.text(row, R.id.order_time));
		assertTrue(all.getChildCount() > 0);
		ListView products = row.findViewById(R.id.product_list);
		// An item click in the row's nested product list opens OrderDetailActivity and passes the
		// order time as the time extra.
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2016-06-12 16:45:00", detail.getStringExtra("time"));

		TabHost tabs = a.findViewById(R.id.tabhost);
		// Each tab shows its own ListView, and only the unpaid order passes tab 1's filter.
		tabs.setCurrentTab(1);
		ListView unpaid = a.findViewById(R.id.listview_pay);
		idleUntil(() -> rows(unpaid).getCount() == 1);
		assertEquals("70002", OrderListTest.text(rows(unpaid).getView(0, null, unpaid), R.id.order_number));

		tabs.setCurrentTab(0);
		// Back on tab 0 the count is awaited again before row 1, a cancelled order, is deleted.
		idleUntil(() -> rows(all).getCount() == 5);
		View cancelled = rows(all).getView(1, null, all);
		cancelled.findViewById(R.id.btn_del).performClick();
		idleUntil(() -> "订单已为您删除！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, rows(all).getCount());
	}

	@Test
	public void twoDeletesBeforeEitherAnswerRemoveTheirOwnOrders() {
		signIn();
		OrderActivity a = open(false);
		ListView all = a.findViewById(R.id.listview_all);
		idleUntil(() -> rows(all).getCount() == 5);
		// Loading the second page first puts 70001 at position 5, so the two deletes target rows
		// that came from different pages.
		OrderListTest.scrollToEnd(all, ReflectionHelpers.getField(all, "mOnScrollListener"));
		idleUntil(() -> rows(all).getCount() == 6);
		View cancelled = rows(all).getView(1, null, all), finished = rows(all).getView(5, null, all);
		assertEquals("70001", OrderListTest.text(finished, R.id.order_number));
		// Both clicks happen before either delete is answered. Each answer must remove the order
		// it was sent for, which the expected remaining ids check.
		cancelled.findViewById(R.id.btn_del).performClick();
		finished.findViewById(R.id.btn_del).performClick();
		idleUntil(() -> rows(all).getCount() == 4);
		for (int i = 0; i < 4; i++)
			assertEquals("70006 70004 70003 70002".split(" ")[i], OrderListTest.text(rows(all).getView(i, null, all), R.id.order_number));
	}

	@Test
	public void anExpiredSessionInTheFourTabListLeadsToLogin() {
		signIn();
		OrderActivity a = open(false);
		TabHost tabs = a.findViewById(R.id.tabhost);
		idleUntil(() -> rows((ListView) a.findViewById(R.id.listview_all)).getCount() == 5);
		// Signs the session out and drains the started intents, so the LoginActivity checked below
		// can only come from the tab 2 load.
		OrderDetailTest.signedOutNow();
		tabs.setCurrentTab(2);
		// The empty-content layout turning visible marks that the failed load has been handled.
		idleUntil(() -> a.findViewById(R.id.no_content_layout).getVisibility() == View.VISIBLE);
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
