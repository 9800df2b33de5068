/*
 * Starts the older HomeActivity on its own and checks its banner carousel, product and subject
 * grids, pull-to-refresh, error view with retry, coupon claim, silent sign-in from stored
 * credentials, and the two countdown views. Banner and link clicks open ACTION_VIEW intents
 * carrying a web address rather than an in-app web screen. Tests that need a failed load point
 * HttpUtil.baseUrl at a dead port, restore it in finally, then retry against the real test server.
 */
package com.vallafen.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.vallafen.AppTest;
import com.vallafen.activity.HomeActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.SearchActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.CountDownTextView;
import com.vallafen.view.CountdownView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The old home screen, started directly (nothing in the program starts it). */
public class OldHomeTest extends AppTest {

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static HomeActivity start() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The carousel shows the banners between its two end pages, starts on the first and opens it. */
	private static void carouselOpensTheFirstBanner(HomeActivity home) throws InterruptedException {
		// Six pages are the four banners plus one end page on each side, and the wait also needs a
		// child view so there is a page to click.
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 6 && pager.getChildCount() > 0);
		// Item 1 is the first banner, since item 0 is the leading end page.
		assertEquals(1, pager.getCurrentItem());
		Thread.sleep(600); // the page click ignores clicks within 500 ms of the last
		// The pager's first child is the page clicked; its link opens as an ACTION_VIEW intent
		// with the category URL as data.
		pager.getChildAt(0).performClick();
		Intent open = next();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(HttpUtil.baseUrl + "/mall/CategoryDisplayWap?categoryId=10005&categoryName=%E5%AE%B6%E7%94%A8%E7%A9%BA%E8%B0%83",
				open.getDataString());
	}

	@Test
	public void carouselGridsAndPullToRefresh() throws Exception {
		HomeActivity home = start();
		carouselOpensTheFirstBanner(home);

		GridView products = (GridView) home.findViewById(R.id.gridview);
		// Each grid loads on its own, so each is waited for separately; cells are built straight
		// from the adapter and read without laying the grid out.
		idleUntil(() -> products.getAdapter().getCount() == 6);
		View cell = products.getAdapter().getView(0, null, products);
		assertEquals("品圆 大1匹 变频冷暖挂式空调", ((TextView) cell.findViewById(R.id.tv_description)).getText().toString());
		assertEquals("￥2999.00", ((TextView) cell.findViewById(R.id.tv_price)).getText().toString());
		products.performItemClick(cell, 0, 0);
		assertEquals("20001", next().getStringExtra("productId"));

		GridView subjects = (GridView) home.findViewById(R.id.theme_gridview);
		idleUntil(() -> subjects.getAdapter().getCount() == 2);
		// The two subject cells lead different ways: the first to a product detail page, the
		// second to a search by category id.
		subjects.performItemClick(subjects.getAdapter().getView(0, null, subjects), 0, 0);
		Intent product = next();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("20012", product.getStringExtra("productId"));
		subjects.performItemClick(subjects.getAdapter().getView(1, null, subjects), 1, 1);
		Intent phones = next();
		assertEquals(SearchActivity.class.getName(), phones.getComponent().getClassName());
		assertEquals("16001", phones.getStringExtra("categoryId"));
		home.findViewById(R.id.clientservice_imgview).performClick();
		assertTrue(next().getDataString().contains("CategoryDisplayWap?categoryId=10009"));

		((PullToRefreshScrollView) home.findViewById(R.id.pull_refresh_scrollview)).setRefreshing(false);
		// The refresh started just above must bring the carousel back to six pages on item 1 and
		// the grid back to six products, not twelve.
		carouselOpensTheFirstBanner(home);
		idleUntil(() -> products.getAdapter().getCount() == 6);
	}

	@Test
	public void retryTappedTwiceListsEachProductOnce() {
		String was = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		// Declared outside the try so the retries below can use it after baseUrl is restored; it
		// is assigned once, so the lambdas can capture it.
		View error;
		try {
			error = start().findViewById(R.id.errorView);
			idleUntil(() -> error.getVisibility() == View.VISIBLE);
		} finally {
			HttpUtil.baseUrl = was;
		}
		// The real server is back, so both taps can succeed; only the gate decides that they
		// overlap.
		CountDownLatch gate = new CountDownLatch(1);
		AtomicBoolean loaded = new AtomicBoolean();
		queue(gate, () -> { }); // the second tap comes while the first retry still waits
		error.performClick();
		error.performClick();
		gate.countDown();
		queue(gate, () -> loaded.set(true)); // after both retries
		idleUntil(loaded::get);
		// Six products, one load's worth, means the second retry did not append to the first.
		assertEquals(6, ((GridView) error.getRootView().findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void couponClaimNeedsASignIn() {
		HomeActivity home = start();
		// Signed out, the coupon area opens the login screen; signed in, it calls the server,
		// whose answer shows as a toast.
		home.findViewById(R.id.layout_coupons).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		signIn();
		home.findViewById(R.id.layout_coupons).performClick();
		idleUntil(() -> "未传入促销信息".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void storedAccountSignsInSilently() {
		// Credentials in preferences are enough for the screen to sign in at start and then open
		// the main tabs.
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "logonId", "TEST@example.com");
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "password", "abc12345");
		start();
		idleUntil(() -> LoginActivity.loggedIn);
		assertEquals(MainTabActivity.class.getName(), next().getComponent().getClassName());
		assertNotNull(HttpUtils.cookieStore);
	}

	@Test
	public void failedLoadShowsTheErrorViewWhichRetries() {
		String was = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		HomeActivity home;
		View error;
		try {
			home = start();
			error = home.findViewById(R.id.errorView);
			idleUntil(() -> error.getVisibility() == View.VISIBLE);
			// A retry while the server is still unreachable shows a load-failure toast.
			error.performClick();
			idleUntil(() -> "加载失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUtil.baseUrl = was;
		}
		// With baseUrl restored, the same error view retries successfully, hides itself and shows
		// the content with its six products.
		error.performClick();
		idleUntil(() -> error.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.content_layout).getVisibility());
		assertEquals(6, ((GridView) home.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void countdownsTickOneSecondAfterTheStart() {
		CountdownView promo = new CountdownView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		CountDownTextView text = new CountDownTextView(RuntimeEnvironment.getApplication());
		// Both views count down from 5 seconds; the text view shows hours, minutes and seconds,
		// and CountdownView shows digits as images.
		promo.setTime(5);
		text.setTime(5);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the clock is past 1 s of uptime, as on a device
		promo.startCountdown();
		text.startCountdown();
		// second2 goes from the five image to the four image, so it holds the ones digit of the
		// seconds.
		ImageView seconds = (ImageView) promo.findViewById(R.id.second2);
		// Running what is due now draws the first tick, still at 5.
		ShadowLooper.idleMainLooper();
		assertEquals("00:00:05", text.getText().toString());
		assertEquals(R.drawable.five, shadowOf(seconds.getDrawable()).getCreatedFromResId());
		// One more second of looper time gives exactly one tick.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("00:00:04", text.getText().toString());
		assertEquals(R.drawable.four, shadowOf(seconds.getDrawable()).getCreatedFromResId());
	}
}
