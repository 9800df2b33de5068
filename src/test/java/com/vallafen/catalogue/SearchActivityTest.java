/*
 * Exercises SearchActivity through its ways in: the main tab, which shows recommendations and then
 * a typed keyword search; a search or category handed over from home; and a plain open. The list
 * always ends in a footer row, so rows subtracts one from the adapter count, and tap returns the
 * productId of the detail it started. Paging is driven through the list's private scroll listener:
 * onScroll reports how many rows are visible, then an idle state change asks for the next page.
 * Failures come from pointing the static CommonUtil.url at a port with nothing listening, restored
 * afterwards.
 */
package com.vallafen.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.SearchActivity;
import com.vallafen.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SearchActivityTest extends CatalogueTest {

	private static SearchActivity open(Intent intent) {
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	private static ListView list(SearchActivity a) {
		return a.findViewById(R.id.listview);
	}

	/** Product rows (the footer is the last row). */
	private static int rows(SearchActivity a) {
		return list(a).getAdapter().getCount() - 1;
	}

	private static String text(SearchActivity a, int position, int id) {
		ListView l = list(a);
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a freshly inflated row and reads productId from the Intent it started; if no activity
	 * was started, getStringExtra is called on null and throws NullPointerException.
	 */
	private static String tap(SearchActivity a, int position) {
		ListView l = list(a);
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
		return shadowOf(a).getNextStartedActivity().getStringExtra("productId");
	}

	@Test
	public void theSearchTabRecommendsAndThenShowsAKeywordSearch() {
		SearchActivity a = open(new Intent().putExtra("main_tab", true));
		idleUntil(() -> rows(a) > 0);
		assertEquals(6, rows(a));
		assertEquals("品圆 大1匹 变频冷暖挂式空调", text(a, 0, R.id.tv_description));
		assertEquals("2999.00", text(a, 0, R.id.tv_price));
		assertEquals("20008", tap(a, 1));

		// tv_cancel runs the search, and with an empty field it only toasts for a keyword.
		a.findViewById(R.id.tv_cancel).performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

		((EditText) a.findViewById(R.id.et_search)).setText("冰箱");
		// A keyword swaps the search action bar for sort_bar and replaces the six recommendations
		// with the two matches.
		a.findViewById(R.id.tv_cancel).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.sort_bar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.search_actionbar).getVisibility());
		idleUntil(() -> rows(a) == 2);
		assertTrue(text(a, 0, R.id.tv_description).contains("冰箱"));
		assertEquals("20009", tap(a, 1));

		((EditText) a.findViewById(R.id.et_search)).setText("没有这种商品");
		// A term with no match toasts that nothing was found and leaves only the footer row.
		a.findViewById(R.id.tv_cancel).performClick();
		idleUntil(() -> "抱歉，没有相关搜索结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(a));
	}

	@Test
	public void aSearchFromHomeSortsAndPages() {
		// The term "-" from home matches eleven products: a first page of ten and a second page of
		// one.
		SearchActivity a = open(new Intent().putExtra("has_back", true).putExtra("fromHome", true).putExtra("searchTerm", "-"));
		idleUntil(() -> rows(a) == 10);
		ListView l = list(a);
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(l, "mOnScrollListener");
		// Eleven of eleven rows visible, meaning ten products plus the footer, puts the end in
		// view, so the idle change that follows asks for page 2.
		scroll.onScroll(l, 0, 11, 11);
		String url = CommonUtil.url;
		// The url is changed only around the idle call, so just that page request fails.
		CommonUtil.url = "http://127.0.0.1:1";
		scroll.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		CommonUtil.url = url;
		scroll.onScroll(l, 0, 11, 11);
		scroll.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the failed page again
		// Eleven product rows now, so the retry fetched the page that had failed.
		idleUntil(() -> rows(a) == 11);
		// Twelve visible rows, eleven products plus the footer, ask for page 3; it is empty, so
		// the count stays at 11 and the end toast appears.
		scroll.onScroll(l, 0, 12, 12);
		scroll.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> "已全部加载".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, rows(a));

		// Each price tap reloads only the first ten rows: the first tap puts 8999.00 on top, and
		// the second reverses the order, which puts the unpriced product with its quote text
		// first.
		a.findViewById(R.id.price).performClick();
		idleUntil(() -> rows(a) == 10 && "8999.00".equals(text(a, 0, R.id.tv_price)));
		a.findViewById(R.id.price).performClick();
		idleUntil(() -> rows(a) == 10 && "据实报价".equals(text(a, 0, R.id.tv_price)));
		assertEquals("20004", tap(a, 0));
		View quoted = l.getAdapter().getView(0, null, l); // its row recycled for a priced product
		// Rebinding a recycled view to a priced product must leave tv_original_price empty, not
		// holding what the reused view showed.
		assertEquals("", ((TextView) l.getAdapter().getView(1, quoted, l).findViewById(R.id.tv_original_price)).getText().toString());
	}

	@Test
	public void anEmptySearchAfterResultsClearsThem() {
		SearchActivity a = open(new Intent());
		((EditText) a.findViewById(R.id.et_search)).setText("冰箱");
		a.findViewById(R.id.tv_cancel).performClick();
		idleUntil(() -> rows(a) == 2);
		// The grid toggle sits between the results and the empty search, and the empty search must
		// still clear the two results.
		a.findViewById(R.id.actionbar_grid).performClick();
		a.findViewById(R.id.tv_cancel).performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(a).getCount()); // the list shows only its footer, as its adapter holds
	}

	@Test
	public void aCategoryFromHomeAndItsFailures() {
		// A categoryId from home, with no keyword, loads that category's single product.
		SearchActivity a = open(new Intent().putExtra("has_back", true).putExtra("categoryId", "16001"));
		idleUntil(() -> rows(a) == 1);
		assertEquals("手机 2代 4G全网通 32G", text(a, 0, R.id.tv_description));

		SearchActivity none = open(new Intent().putExtra("has_back", true).putExtra("fromHome", true).putExtra("searchTerm", "没有这种商品"));
		idleUntil(() -> "抱歉，没有相关搜索结果".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, rows(none));

		String url = CommonUtil.url;
		CommonUtil.url = "http://127.0.0.1:1";
		try {
			// On the main tab a failed recommendation request first toasts the network failure,
			// then the no-results text, and shows no_content_layout; showedToast finds the earlier
			// toast, which is no longer the latest.
			SearchActivity down = open(new Intent().putExtra("main_tab", true));
			idleUntil(() -> "抱歉，没有相关结果".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(ShadowToast.showedToast("网络连接失败，请稍后重试"));
			assertEquals(View.VISIBLE, down.findViewById(R.id.no_content_layout).getVisibility());
		} finally {
			CommonUtil.url = url;
		}
	}
}
