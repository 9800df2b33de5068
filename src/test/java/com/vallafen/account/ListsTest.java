/*
 * Tests the account lists against the stub server's seed data: favourites on two screens, points
 * on two screens, browsing history and coupons. Each test builds the activity, signing in first
 * where needed, and then waits on the main looper for rows to arrive. Paging is driven by calling
 * the list's own scroll listener as though scrolled to the end. Failures are forced by moving
 * HttpUtil.baseUrl for a single step.
 */
package com.vallafen.account;

import static com.vallafen.account.LoginTest.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.CouponsActivity;
import com.vallafen.activity.FavoriteActivity;
import com.vallafen.activity.FavoriteActivity2;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.RecordActivity;
import com.vallafen.activity.ScoreActivity;
import com.vallafen.activity.ScoreActivity2;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HistoryStore;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ListsTest extends AppTest {

	/** Lets the screens' queued loads finish, so none answers into the next test. */
	@After
	public void settle() {
		AtomicBoolean done = new AtomicBoolean();
		// A no-op queued behind every pending task on AsyncTask's serial executor runs only after
		// they do, so waiting for it drains the queue. idleUntil also runs the tasks' main-thread
		// callbacks.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		idleUntil(done::get);
	}

	/** Scrolls the list to its end and lets it settle, as a finger would. */
	private static void scrollToEnd(ListView list) {
		AbsListView.OnScrollListener l = shadowOf(list).getOnScrollListener();
		int n = list.getAdapter().getCount();
		// First item 0 with visible and total both n puts every item in view, the footer included.
		// E.g. 5 rows plus a footer give onScroll(list, 0, 6, 6); the idle state then follows.
		l.onScroll(list, 0, n, n);
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static int rows(ListView list) {
		// Subtracting the footers counts data rows only, e.g. 6 adapter items with one footer give
		// 5.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String rowText(ListView list, int position, int id) {
		// Asks the adapter for a freshly made row view rather than a child on screen, so the text
		// can be read without any layout pass.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Runs the step with the server out of reach, until the failure is shown. */
	private static void failOnce(Runnable step) {
		String base = HttpUtil.baseUrl;
		// Only the plain base moves. The finally puts it back even if the step or the wait fails,
		// so later steps reach the stub again.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			step.run();
			idleUntil(() -> "网络连接失败，请稍后重试".equals(toast()));
		} finally {
			HttpUtil.baseUrl = base;
		}
	}

	private static void signInAs(String id) {
		// Signs in as another seeded account with different lists. Unlike signIn, it leaves
		// LoginActivity.loggedIn unchanged.
		HttpUtils.postForm(HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/XLogon", Arrays.asList(
				new BasicNameValuePair("logonId", id), new BasicNameValuePair("logonPassword", "abc12345")));
	}

	@Test
	public void favouritesPageOpenAndDelete() {
		signIn();
		FavoriteActivity2 a = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		// Five rows fill the first page; the sixth favourite arrives only with the next page.
		idleUntil(() -> rows(list) == 5);
		assertEquals("品圆 大1匹 变频冷暖挂式空调", rowText(list, 0, R.id.tv_desc));
		assertEquals(a.getString(R.string.rmb, "2999.00"), rowText(list, 0, R.id.tv_price));
		assertFalse(list.getAdapter().isEnabled(5)); // the loading row takes no taps
		// A failed page load must leave paging able to retry, so the same scroll then brings in
		// the sixth row.
		failOnce(() -> scrollToEnd(list));
		scrollToEnd(list);
		idleUntil(() -> rows(list) == 6);
		scrollToEnd(list);
		idleUntil(() -> "已全部加载".equals(toast()));

		// Position 1 with id 1 is the second row, whose product id is 20002.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("20002", detail.getStringExtra("productId"));

		// The cancel view of a freshly made row view for position 0 still deletes the first item.
		// The list drops to five rows, with the next item first.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_cancel).performClick();
		assertEquals("删除成功", toast());
		assertEquals(5, rows(list));
		assertEquals("Q铂 1.5匹 变频冷暖挂式空调", rowText(list, 0, R.id.tv_desc));
	}

	@Test
	public void favouritesEmptyAndSignedOut() {
		FavoriteActivity2 out = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		idleUntil(() -> "您的账号已在别处登录，请重新登录".equals(toast()));

		signInAs("staff@example.com");
		FavoriteActivity2 a = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		// The staff account has one favourite, so deleting it empties the list and shows
		// no_content_layout.
		idleUntil(() -> rows(list) == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_cancel).performClick();
		assertEquals("删除成功", toast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_content_layout).getVisibility());

		// A new screen opened after the delete finds nothing and hides the ListView altogether.
		FavoriteActivity2 b = Robolectric.buildActivity(FavoriteActivity2.class).setup().get();
		idleUntil(() -> b.findViewById(R.id.no_content_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, b.findViewById(R.id.listview).getVisibility());
	}

	@Test
	public void olderFavouritesScreenModifyAndSwipeDelete() {
		signIn();
		FavoriteActivity a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		idleUntil(() -> rows(list) == 5);
		assertFalse(list.getAdapter().isEnabled(5)); // the loading row takes no taps
		failOnce(() -> scrollToEnd(list));
		scrollToEnd(list);
		idleUntil(() -> rows(list) == 6);
		// The older screen opens the first row's product, 20001, on a plain item click.
		list.performItemClick(null, 0, 0);
		assertEquals("20001", shadowOf(a).getNextStartedActivity().getStringExtra("productId"));
		// actionbar_right toggles edit mode. Its text turns to finish, and the rows show their
		// delete icons.
		a.findViewById(R.id.actionbar_right).performClick();
		assertEquals(a.getString(R.string.finish), ((TextView) a.findViewById(R.id.actionbar_right)).getText().toString());
		// Idling lets the list lay out its rows, so getChildAt(0) below is a real child view.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup row = (ViewGroup) list.getChildAt(0), content = (ViewGroup) row.getChildAt(0); // the row on screen
		assertEquals(View.VISIBLE, content.getChildAt(content.getChildCount() - 1).getVisibility()); // the delete icon
		// Tapping the icon and then the row's second child deletes the item. The toast and the
		// return to five rows confirm it.
		content.getChildAt(content.getChildCount() - 1).performClick();
		row.getChildAt(1).performClick();
		idleUntil(() -> "删除成功".equals(toast()));
		idleUntil(() -> rows(list) == 5);
		// A second tap leaves edit mode, and the button reads modify again.
		a.findViewById(R.id.actionbar_right).performClick();
		assertEquals(a.getString(R.string.modify), ((TextView) a.findViewById(R.id.actionbar_right)).getText().toString());
	}

	@Test
	public void olderPointsScreen() {
		signIn();
		ScoreActivity a = Robolectric.buildActivity(ScoreActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview_score);
		// Two point records fill the first page: an award of 1500 and a spend of -300.
		idleUntil(() -> rows(list) == 2);
		assertEquals("购物赠送积分", rowText(list, 0, R.id.title));
		assertEquals("1500", rowText(list, 0, R.id.consume));
		assertEquals("-300", rowText(list, 1, R.id.consume));
		scrollToEnd(list);
		idleUntil(() -> "已全部加载".equals(toast()));
	}

	@Test
	public void browsingHistoryOpensTheProduct() {
		UserProfile p = new UserProfile();
		p.setName("智能电饭煲 4L");
		// History is stored locally, under the same id that goes into the logonId preference. No
		// sign-in takes place in this test.
		p.setProductId("20006");
		p.setPartNumber("GDF-4001");
		p.setOfferPrice("399");
		HistoryStore.saveHistory(RuntimeEnvironment.getApplication(), "test@example.com", p);
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "logonId", "test@example.com");
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		assertEquals("20006", shadowOf(a).getNextStartedActivity().getStringExtra("productId"));
	}

	@Test
	public void pointsTotalsAndPages() {
		signIn();
		ScoreActivity2 a = Robolectric.buildActivity(ScoreActivity2.class).setup().get();
		ListView list = a.findViewById(R.id.lv_score_detail);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		// The available and used totals are shown beside the list: 1200 and 300 for the seeded
		// account.
		assertEquals("1200", ((TextView) a.findViewById(R.id.tv_availablepoint)).getText().toString());
		assertEquals("300", ((TextView) a.findViewById(R.id.tv_usedpoint)).getText().toString());
		assertEquals("购物赠送积分", rowText(list, 0, R.id.tv_description));
		// The record's time is split across two views, a date part and a clock part.
		assertEquals("2016-05-20", rowText(list, 0, R.id.tv_time1));
		assertEquals("10:12:00", rowText(list, 0, R.id.tv_time2));
		failOnce(() -> {
			l(list).onScroll(list, 0, 2, 2);
			l(list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		});
		// A failed page leaves the two rows in place.
		assertEquals(2, list.getAdapter().getCount());
		l(list).onScroll(list, 0, 2, 2);
		l(list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "已全部加载".equals(toast()));
		// After the last page, the screen removes its scroll listener, so no further load can
		// start.
		assertNull(shadowOf(list).getOnScrollListener());

		// Dropping the cookies signs the client out without touching LoginActivity.loggedIn. The
		// reset leaves only the next toasts on record.
		HttpUtils.cookieStore = null;
		ShadowToast.reset();
		Robolectric.buildActivity(ScoreActivity2.class).setup();
		// Signed out, this screen ends on the parse-error toast, after the relogin toast that is
		// checked below.
		idleUntil(() -> "数据解析错误".equals(toast()));
		assertTrue(ShadowToast.showedToast("您的账号已在别处登录，请重新登录"));
	}

	private static AbsListView.OnScrollListener l(ListView list) {
		return shadowOf(list).getOnScrollListener();
	}

	@Test
	public void couponsThreeTabsWithTheirStatus() {
		signIn();
		CouponsActivity a = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		// Each of the three tabs owns a ListView, and all three load when the screen opens.
		ListView unused = a.findViewById(R.id.listview_unuse), used = a.findViewById(R.id.listview_used),
				expired = a.findViewById(R.id.listview_expired);
		idleUntil(() -> rows(unused) == 1 && rows(used) == 1 && rows(expired) == 1);
		assertEquals(View.GONE, a.findViewById(R.id.no_content_layout).getVisibility());
		assertEquals("50元优惠券", rowText(unused, 0, R.id.tv_name));
		assertEquals("使用条件：满1000元可用", rowText(unused, 0, R.id.tv_condition));
		assertEquals(a.getString(R.string.states, "未使用"), rowText(unused, 0, R.id.status));
		TabHost tabs = a.findViewById(R.id.tabhost);
		// Switching tabs and idling brings each list up; the statuses read unused, used and
		// expired.
		tabs.setCurrentTab(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.states, "已使用"), rowText(used, 0, R.id.status));
		tabs.setCurrentTab(2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(a.getString(R.string.states, "已过期"), rowText(expired, 0, R.id.status));
		assertEquals("100元空调券", rowText(expired, 0, R.id.tv_name));
		for (ListView list : new ListView[] { unused, used, expired }) // each list keeps its own loading footer
			assertSame(list, list.getChildAt(list.getChildCount() - 1).getParent());

		scrollToEnd(expired);
		// Reaching the end of the expired list removes its listener without adding a row.
		idleUntil(() -> l(expired) == null);
		assertEquals(1, rows(expired));
	}

	@Test
	public void aCouponChosenForAnOrderIgnoresTheLoadingRow() {
		signIn();
		CouponsActivity a = Robolectric.buildActivity(CouponsActivity.class, new Intent().putExtra("fromSubmit", true)).setup().get();
		ListView unused = a.findViewById(R.id.listview_unuse);
		idleUntil(() -> rows(unused) == 1);
		// The screen is opened to choose a coupon for an order. The footer at position 1, after
		// the single coupon, stays disabled.
		assertFalse(unused.getAdapter().isEnabled(1));
	}

	@Test
	public void couponsEmptyAndSignedOut() {
		Robolectric.buildActivity(CouponsActivity.class).setup();
		// Waiting on the count, not the text, makes sure all three answers arrived.
		idleUntil(() -> ShadowToast.shownToastCount() == 3); // one relogin per tab's load
		assertEquals("您的账号已在别处登录，请重新登录", toast());

		signInAs("staff@example.com");
		CouponsActivity a = Robolectric.buildActivity(CouponsActivity.class).setup().get();
		// The staff account has no coupons, so no_content_layout comes up.
		idleUntil(() -> a.findViewById(R.id.no_content_layout).getVisibility() == View.VISIBLE);
	}
}
