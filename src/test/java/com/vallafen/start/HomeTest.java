/*
 * Exercises the home tab as MainTabActivity hosts it, the web-page screen HuodongActivity and the
 * customer-service screen, against the test server. home() builds the tab activity and keeps it in
 * main, so a test can check which tab a home button switched to. Links are taken from the real
 * HTML the WebViews load and handed to the WebView client as if tapped, and each test then reads
 * the next started intent to see where the link led. Static fields in HttpUtil and ProfileActivity
 * are changed by some tests and restored afterwards, since all tests share them.
 */
package com.vallafen.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.HomeActivity2;
import com.vallafen.activity.HuodongActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.PresaleCommodityListActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.ProfileActivity;
import com.vallafen.activity.SearchActivity;
import com.vallafen.activity.XiaoNengKFActivity;
import com.vallafen.activity.product.ProductListActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The home tab, the web activity pages and customer service. */
public class HomeTest extends AppTest {

	/**
	 * Set only by home(); read by the test that checks the current tab after a home button
	 * switches tabs.
	 */
	private MainTabActivity main;

	/**
	 * Runs after every test because vipEntryIsForEmployeesOnly turns both static flags on, and a
	 * later home screen would otherwise build in employee mode.
	 */
	@After
	public void flags() {
		ProfileActivity.employeeMode = false;
		ProfileActivity.showWelfareEntrance = false;
	}

	private HomeActivity2 home() {
		main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The home screen lives inside the tab activity's LocalActivityManager under the
		// "tab_home" tag, so it is fetched from there rather than built on its own.
		return (HomeActivity2) main.getLocalActivityManager().getActivity("tab_home");
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Fails the test when nothing was started or when a different screen was; otherwise returns
	 * the intent so its extras can be checked.
	 */
	private static Intent started(Class<?> screen) {
		Intent next = next();
		assertNotNull(next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The first link in the page whose address contains part, as the WebView reports it. */
	private static String link(String html, String part) {
		// The part is quoted so dots and question marks in it match literally, and the capture is
		// the whole attribute value around it. The HTML escapes ampersands, so "a?x=1&amp;y=2"
		// comes back as "a?x=1&y=2", which is what a WebView hands its client.
		Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(html);
		assertTrue(part, m.find());
		return m.group(1).replace("&amp;", "&");
	}

	private static boolean follow(WebView view, String url) {
		// Calls the installed WebViewClient directly; true means the client took the link over
		// instead of letting the WebView load it.
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	@Test
	public void bannersLoadAndOpenByType() {
		HomeActivity2 home = home();
		ViewPager pager = (ViewPager) home.findViewById(R.id.homeBanner);
		idleUntil(() -> pager.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, pager.getVisibility());
		View[] pages = new View[4];
		// instantiateItem builds each page through the adapter, so its click listener exists
		// without the pager laying out or scrolling.
		for (int i = 0; i < 4; i++) pages[i] = (View) pager.getAdapter().instantiateItem(pager, i);

		// Each banner type opens a different screen: a category link goes to HuodongActivity with
		// hideHead appended, a product to its detail page, a search term to SearchActivity flagged
		// as from home, and the last to the presale list.
		pages[0].performClick();
		Intent url = started(HuodongActivity.class);
		assertEquals(HttpUtil.baseUrl + "/mall/CategoryDisplayWap?categoryId=10005&categoryName=%E5%AE%B6%E7%94%A8%E7%A9%BA%E8%B0%83&hideHead=true",
				url.getStringExtra("huodongUrl"));
		pages[1].performClick();
		assertEquals("20002", started(ProductDetailActivity.class).getStringExtra("productId"));
		pages[2].performClick();
		Intent search = started(SearchActivity.class);
		assertEquals("冰箱", search.getStringExtra("searchTerm"));
		assertTrue(search.getBooleanExtra("fromHome", false));
		pages[3].performClick();
		started(PresaleCommodityListActivity.class);
	}

	@Test
	public void bannersStopTurningOnceTheHomeScreenIsDestroyed() {
		ActivityController<HomeActivity2> screen = Robolectric.buildActivity(HomeActivity2.class).setup();
		ViewPager pager = (ViewPager) screen.get().findViewById(R.id.homeBanner);
		idleUntil(() -> pager.getAdapter().getCount() == 4);
		screen.destroy();
		// Three seconds of main-looper time would run any pending automatic page turn; page 0
		// still showing means destroying the screen stopped it.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void bannersWithTheServerDownShowTheError() {
		String was = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			home();
			idleUntil(() -> "访问数据失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUtil.baseUrl = was;
		}
	}

	@Test
	public void homePageLinksOpenProductsAndListsAndTheDefaultsAreStored() {
		HomeActivity2 home = home();
		// Building the home screen stores a default store and city before any link is followed.
		assertEquals("11171", SharedPrefs.getPreference(home, "storeId", ""));
		assertEquals("珠海", SharedPrefs.getPreference(home, "cityName", ""));
		WebView web = (WebView) home.findViewById(R.id.homeWebView);
		// Fetching the WebView's last URL gives the same HTML the page shows, so the links tested
		// are the server's real ones.
		String page = HttpUtil.fetchString(shadowOf(web).getLastLoadedUrl());
		assertTrue(page.contains("<title>商城首页</title>"));

		assertTrue(follow(web, link(page, "ProductDisplayWap?productId=20001")));
		assertEquals("20001", started(ProductDetailActivity.class).getStringExtra("productId"));
		// The return value is not checked here; the category link only has to open HuodongActivity
		// titled with the category name.
		follow(web, link(page, "CategoryDisplayWap?categoryId=10003"));
		Intent list = started(HuodongActivity.class);
		assertEquals("空调", list.getStringExtra("title"));
		assertTrue(list.getStringExtra("huodongUrl").endsWith("&hideHead=true"));
		assertTrue(HttpUtil.fetchString(list.getStringExtra("huodongUrl")).contains("ProductDisplayWap?productId=20001"));
	}

	@Test
	public void regionalLinkStoresTheCityAndItsPageGetsTheSessionAndLinks() throws Exception {
		signIn();
		HomeActivity2 home = home();
		WebView quyu = (WebView) home.findViewById(R.id.quyuzhuanquWebView);
		String html;
		// The asset is read directly so its link can be compared with what the WebView was told to
		// load.
		try (InputStream in = home.getAssets().open("QuyuzhuanquForHomePage/quyuzhuanqu.html")) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertEquals("file:///android_asset/QuyuzhuanquForHomePage/quyuzhuanqu.html", shadowOf(quyu).getLastLoadedUrl());
		String href = link(html, "AreaActivityChannelWap");
		assertTrue(href.startsWith("/"));
		follow(quyu, "file://" + href); // a path link on a file:/// page, as the WebView resolves it
		assertEquals("11171", SharedPrefs.getPreference(home, "storeId", ""));
		assertEquals("4404", SharedPrefs.getPreference(home, "cityId", ""));
		Intent area = started(HuodongActivity.class);
		String areaUrl = area.getStringExtra("huodongUrl");
		// Following the regional link both stored the store and city and opened the channel page
		// with storeId 11171 first in its query.
		assertTrue(areaUrl, areaUrl.startsWith(HttpUtil.baseUrl + "/mall/AreaActivityChannelWap?storeId=11171"));

		HuodongActivity page = Robolectric.buildActivity(HuodongActivity.class, area).setup().get();
		WebView web = (WebView) page.findViewById(R.id.mainWebView);
		assertEquals(areaUrl, shadowOf(web).getLastLoadedUrl());
		// Once the page screen is set up, the CookieManager holds both the session id from signing
		// in and the chosen city for the page's URL.
		String cookies = CookieManager.getInstance().getCookie(areaUrl);
		assertTrue(cookies, cookies.contains("JSESSIONID=") && cookies.contains("WC_cityId=4404"));

		String html2 = HttpUtil.fetchString(areaUrl);
		assertTrue(html2.contains("珠海市专区"));
		follow(web, link(html2, "ProductDisplayWap?productId=20005"));
		assertEquals("20005", started(ProductDetailActivity.class).getStringExtra("productId"));
		// A channel link for another city inside the page stores that city's name and opens a new
		// page whose URL ends with the city id and hideHead.
		follow(web, HttpUtil.baseUrl + "/mall/AreaActivityChannelWap?storeId=11167&cityId=4401");
		assertEquals("广州市", SharedPrefs.getPreference(page, "cityName", ""));
		assertTrue(started(HuodongActivity.class).getStringExtra("huodongUrl").endsWith("cityId=4401&hideHead=true"));
		// A category link on this page is taken over by the client yet starts no screen, as the
		// null from next() shows.
		assertTrue(follow(web, HttpUtil.baseUrl + "/mall/CategoryDisplayWap?categoryId=10001"));
		assertNull(next());
		page.findViewById(R.id.actionbar_back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void aWebPageWithoutAnAddressClosesAndARelativeOneGetsTheShopQuery() {
		// With no huodongUrl extra the screen finishes during setup.
		HuodongActivity none = Robolectric.buildActivity(HuodongActivity.class).setup().get();
		assertTrue(none.isFinishing());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HuodongActivity.class).putExtra("huodongUrl", "/mall/EmployeeSaleApp");
		HuodongActivity page = Robolectric.buildActivity(HuodongActivity.class, intent).setup().get();
		// A path starting with a slash is joined to secureBaseUrl, not baseUrl, and the storeId,
		// langId and catalogId query is added.
		assertEquals(HttpUtil.secureBaseUrl + "/mall/EmployeeSaleApp?storeId=10101&langId=-7&catalogId=10101",
				shadowOf((WebView) page.findViewById(R.id.mainWebView)).getLastLoadedUrl());
	}

	@Test
	public void shortcutsOpenTheirScreensAndTabs() {
		HomeActivity2 home = home();
		int[] ids = { R.id.jiayongkongtiao, R.id.shenghuodianqi, R.id.bingxiang, R.id.reshuiqi, R.id.shouji, R.id.zhongyangkongtiao };
		// Paired by index with ids: the i-th shortcut must open the product list for the i-th
		// category id.
		String[] categories = { "10005", "10009", "10001", "10502", "16001", "10505" };
		for (int i = 0; i < ids.length; i++) {
			home.findViewById(ids[i]).performClick();
			Intent list = started(ProductListActivity.class);
			assertEquals(categories[i], list.getStringExtra("categoryId"));
			assertTrue(list.getBooleanExtra("has_back", false));
		}
		home.findViewById(R.id.iv_custumerServiceStaff).performClick();
		Intent kf = started(XiaoNengKFActivity.class);
		assertTrue(kf.getBooleanExtra("has_back", false));
		home.findViewById(R.id.float_kefu_btn).performClick();
		started(XiaoNengKFActivity.class);

		// These two buttons switch tabs in the hosting MainTabActivity instead of starting a
		// screen, so the check is on main's current tab tag.
		home.findViewById(R.id.gerenzhongxin).performClick();
		assertEquals("tab_profile", main.getTabHost().getCurrentTabTag());
		home.findViewById(R.id.float_cart_btn).performClick();
		assertEquals("tab_cart", main.getTabHost().getCurrentTabTag());

		// The intent the home button started is reused to build the service screen, which loads a
		// bundled asset page.
		XiaoNengKFActivity service = Robolectric.buildActivity(XiaoNengKFActivity.class, kf).setup().get();
		assertEquals("在线客服", ((TextView) service.findViewById(R.id.actionbar_title)).getText().toString());
		assertEquals("file:///android_asset/xiaonengkf/index.html",
				shadowOf((WebView) service.findViewById(R.id.xiaonengkfWebView)).getLastLoadedUrl());
	}

	@Test
	public void loginButtonShowsOnlySignedOutAndSignsOut() {
		HomeActivity2 home = home();
		View login = home.findViewById(R.id.btn_login);
		assertEquals(View.VISIBLE, login.getVisibility());
		// A logonId is stored first so the click can be seen clearing it on the way to the login
		// screen.
		SharedPrefs.putPreference(home, "logonId", "test@example.com");
		login.performClick();
		started(LoginActivity.class);
		assertEquals("", SharedPrefs.getPreference(home, "logonId", "x"));

		signIn();
		// Only a fresh home screen built after signing in is checked; it hides the button.
		assertEquals(View.GONE, home().findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void vipEntryIsForEmployeesOnly() {
		HomeActivity2 home = home();
		assertEquals("VIP", ((TextView) home.findViewById(R.id.vipzhuanxiangText)).getText().toString());
		home.findViewById(R.id.vipzhuanxiang).performClick();
		// A non-employee gets a toast and no screen.
		assertEquals("非常抱歉，您还不是VIP尊享会员", ShadowToast.getTextOfLatestToast());
		assertNull(next());

		ProfileActivity.employeeMode = true;
		ProfileActivity.showWelfareEntrance = true;
		// The flags are read when the home screen builds, so a new one is needed after changing
		// them.
		home = home();
		assertEquals("员工专区", ((TextView) home.findViewById(R.id.vipzhuanxiangText)).getText().toString());
		home.findViewById(R.id.vipzhuanxiang).performClick();
		Intent vip = started(HuodongActivity.class);
		assertEquals(HttpUtil.baseUrl + "/mall/EmployeeSaleApp?storeId=10101", vip.getStringExtra("huodongUrl"));
		assertEquals("员工专区", vip.getStringExtra("title"));
	}
}
