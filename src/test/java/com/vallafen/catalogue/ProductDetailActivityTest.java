/*
 * Exercises the product detail screen and the screens it opens, against the test server. It covers
 * product data, browsing history, cart and buy-now, favourites, the comment list with paging, city
 * changes and failed loads. The helpers open a product and wait for its description, press views
 * past the screen's double-click guard, and read the next started activity. Failed loads are made
 * by pointing HttpUtil.baseUrl at a refusing local port. The URL is restored in a finally block so
 * that later requests reach the server again.
 */
package com.vallafen.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.android.geliapp.R;
import com.vallafen.activity.AfterServiceActivity;
import com.vallafen.activity.InstallChargeActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.PicTextActivity;
import com.vallafen.activity.ProductCommentActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.SpecificationActivity;
import com.vallafen.activity.XiaoNengKFActivity;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HistoryStore;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.ImageGalleryDialog;
import com.vallafen.view.NumberView;
import com.vallafen.view.ShowView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ProductDetailActivityTest extends CatalogueTest {

	static ProductDetailActivity open(Intent intent) {
		ProductDetailActivity a = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		// The description is filled from the server reply, so a non-empty text means the product
		// has loaded.
		idleUntil(() -> text(a, R.id.tv_description).length() > 0);
		return a;
	}

	static ProductDetailActivity open(String productId) {
		return open(new Intent().putExtra("productId", productId));
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A click as the user makes it; the screen ignores clicks within 500 ms of the last one. */
	static void click(ProductDetailActivity a, int id) {
		// Setting lastClickTime to 0 makes the last click look long past, so every call here
		// counts as a fresh click.
		a.lastClickTime = 0;
		a.findViewById(id).performClick();
	}

	static String started(android.app.Activity a) {
		// Takes the next started Intent, so each call sees the start that follows the previous
		// one.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void theDetailShowsTheProductAndSavesTheHistory() {
		signIn();
		// History is stored per logonId, so one is set before opening the product and the same id
		// reads the history back.
		SharedPrefs.putPreference(org.robolectric.RuntimeEnvironment.getApplication(), "logonId", "test@example.com");
		ProductDetailActivity a = open("20001");
		assertEquals("品圆 大1匹 变频冷暖挂式空调", text(a, R.id.tv_description));
		assertEquals("一级能效 静音运行", text(a, R.id.tv_adv));
		assertEquals("￥3499.00", text(a, R.id.tv_price));
		assertEquals("￥2999.00", text(a, R.id.tv_mall_price));
		assertEquals("北京市", text(a, R.id.tv_sendto));
		assertEquals("有货", text(a, R.id.tv_stock));
		assertEquals(4.3f, ((RatingBar) a.findViewById(R.id.ratingbar_comment)).getRating(), 0.3f);
		assertEquals("(6)", text(a, R.id.tv_comment_number));
		assertEquals("356台", text(a, R.id.tv_sales_amount));
		assertEquals(View.VISIBLE, a.findViewById(R.id.id_product_buy).getVisibility());
		// Product 20001 sells normally: the buy bar and the install-charge link show, and the
		// presale order bar does not.
		assertEquals(View.VISIBLE, a.findViewById(R.id.air_condition_install_charge).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.id_layout_presale_ordernow).getVisibility());

		// Index 0 holds this product with part number KFR-26GW-A1, the same number the
		// after-service link passes on.
		List<UserProfile> history = HistoryStore.loadHistory(a, "test@example.com");
		assertEquals("20001", history.get(0).getProductId());
		assertEquals("KFR-26GW-A1", history.get(0).getPartNumber());

		// a pager image opens the gallery
		ShowView pager = a.findViewById(R.id.showview);
		idleUntil(() -> pager.getViewPager().getChildCount() > 0);
		// The pager fills its pages after loading, so the test waits for a child page before
		// clicking it.
		pager.getViewPager().getChildAt(0).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageGalleryDialog);
	}

	@Test
	public void aProductWithoutAPriceCannotBeBought() {
		ProductDetailActivity a = open("20004");
		// 20004 has no price in the city in use, so both prices show the quote text and the buy
		// bar is hidden.
		assertEquals("据实报价", text(a, R.id.tv_price));
		assertEquals("据实报价", text(a, R.id.tv_mall_price));
		assertEquals(View.GONE, a.findViewById(R.id.id_product_buy).getVisibility());
		// Not signed in, nothing is saved under an empty logonId.
		assertTrue("no history without a logonId", HistoryStore.loadHistory(a, "").isEmpty());
		signIn();
		// The button on the hidden bar still takes a click, and the click is refused with a
		// cannot-buy toast.
		click(a, R.id.btn_addcart);
		assertEquals("本商品暂时不能购买", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addToCartAndBuyNow() throws Exception {
		Robolectric.buildActivity(MainTabActivity.class).setup();
		ProductDetailActivity a = open("20002");
		// Signed out, adding to the cart opens LoginActivity instead.
		click(a, R.id.btn_addcart);
		assertEquals(LoginActivity.class.getName(), started(a));

		signIn();
		((NumberView) a.findViewById(R.id.numberview)).setNumber(0);
		// A quantity of 0 is refused with a prompt to enter a quantity.
		click(a, R.id.btn_addcart);
		assertEquals("请输入数量", ShadowToast.getTextOfLatestToast());

		((NumberView) a.findViewById(R.id.numberview)).setNumber(2);
		click(a, R.id.btn_addcart);
		idleUntil(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity());
		// Adding started no screen, and the server's cart now holds product 20002 with quantity 2.
		String cartBody = HttpUtils.postForm(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getShoppingCartCmd", new java.util.ArrayList<>());
		assertTrue(cartBody, cartBody.contains("\"parentProductId\":\"20002\",\"quantity\":\"2\""));

		((NumberView) a.findViewById(R.id.numberview)).setNumber(1);
		click(a, R.id.btn_buy);
		// Buy-now opens MainTabActivity only after the server answers, so the test waits for the
		// start.
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(MainTabActivity.class.getName(), started(a));

		// more than the stock: the server's message
		((NumberView) a.findViewById(R.id.numberview)).setNumber(1000);
		click(a, R.id.btn_addcart);
		idleUntil(() -> "商品库存不足".equals(ShadowToast.getTextOfLatestToast()));

		// an expired session signs the user out and opens the login screen
		server.reset();
		((NumberView) a.findViewById(R.id.numberview)).setNumber(1);
		click(a, R.id.btn_addcart);
		// An expired session clears HttpUtils.cookieStore, which is what the test waits on. The
		// stored logonId is then emptied, and the fallback x tells an emptied value apart from a
		// missing key.
		idleUntil(() -> HttpUtils.cookieStore == null);
		assertEquals(LoginActivity.class.getName(), started(a));
		assertEquals("", SharedPrefs.getPreference(a, "logonId", "x"));
	}

	@Test
	public void favouriteOnAndOff() throws Exception {
		ProductDetailActivity a = open("20005");
		click(a, R.id.cb_favorite);
		// Signed out, the checkbox change is undone and LoginActivity opens.
		assertFalse(((CheckBox) a.findViewById(R.id.cb_favorite)).isChecked());
		assertEquals(LoginActivity.class.getName(), started(a));

		signIn();
		click(a, R.id.cb_favorite);
		idleUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(((CheckBox) a.findViewById(R.id.cb_favorite)).isChecked());

		// A fresh screen for 20005 reads the favourite state from the server and starts checked.
		ProductDetailActivity again = open("20005");
		assertTrue(((CheckBox) again.findViewById(R.id.cb_favorite)).isChecked());
		click(again, R.id.cb_favorite);
		idleUntil(() -> "取消收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(((CheckBox) again.findViewById(R.id.cb_favorite)).isChecked());

		// the favourite went away meanwhile: the server's error text
		click(a, R.id.cb_favorite);
		// The first screen still shows the box checked, so its click tries to remove a favourite
		// the second screen already removed.
		idleUntil(() -> "该商品未收藏".equals(ShadowToast.getTextOfLatestToast()));

		// signed out on the server: adding asks to sign in
		server.reset();
		// After reset(), the second screen's unchecked box tries to add the favourite and gets the
		// sign-in prompt.
		click(again, R.id.cb_favorite);
		idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theDetailLinksOpenTheirScreens() throws Exception {
		ProductDetailActivity a = open("20001");
		click(a, R.id.layout_comment);
		// Each link is clicked, and the Intent it started is built into its activity to check what
		// that screen loads.
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductCommentActivity.class.getName(), comments.getComponent().getClassName());
		ProductCommentActivity c = Robolectric.buildActivity(ProductCommentActivity.class, comments).setup().get();
		ListView list = c.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter() != null);
		// The first page holds five comments, and the adapter reports one entry more than that.
		assertEquals(5 + 1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The poster's name is masked, keeping only its first and last character.
		assertEquals("z***a", ((TextView) row.findViewById(R.id.tv_mobile)).getText().toString());
		assertEquals("2016-06-06 15:00:00", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
		assertEquals("遥控器有点小", ((TextView) row.findViewById(R.id.tv_comment)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.id_layout_callcenter_reply).getVisibility());
		// With lastVisibleIndex at 5 and an idle scroll state, the list's scroll listener loads
		// the next page. That page holds the sixth comment, the only one with a service reply.
		ReflectionHelpers.setField(c, "lastVisibleIndex", 5);
		android.widget.AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil(() -> list.getAdapter().getCount() == 6 + 1);
		View oldest = list.getAdapter().getView(5, null, list);
		assertEquals("感谢您的支持", ((TextView) oldest.findViewById(R.id.id_callcenter_reply_comment)).getText().toString());
		assertEquals(View.VISIBLE, oldest.findViewById(R.id.id_layout_callcenter_reply).getVisibility());

		click(a, R.id.layout_specification);
		SpecificationActivity spec = Robolectric.buildActivity(SpecificationActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// For this product the specification table has 3 rows and the after-service table has 4.
		assertEquals(3, ((TableLayout) spec.findViewById(R.id.table_layout)).getChildCount());

		click(a, R.id.layout_afterservice);
		Intent after = shadowOf(a).getNextStartedActivity();
		// The after-service screen is keyed by the part number, not by the product id.
		assertEquals("KFR-26GW-A1", after.getStringExtra("partNumber"));
		AfterServiceActivity as = Robolectric.buildActivity(AfterServiceActivity.class, after).setup().get();
		assertEquals(4, ((TableLayout) as.findViewById(R.id.after_service)).getChildCount());

		click(a, R.id.layout_pictext);
		PicTextActivity pt = Robolectric.buildActivity(PicTextActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) pt.findViewById(R.id.webview)).getLastLoadedUrl();
		// The picture-text and install-charge pages are WebViews whose URLs carry the part number.
		// Fetching each URL checks the page the server returns.
		assertTrue(url.contains("ProductPicTextWap?partNumber=KFR-26GW-A1"));
		assertTrue(HttpUtil.fetchString(url).contains("品圆 大1匹"));

		click(a, R.id.air_condition_install_charge);
		InstallChargeActivity ic = Robolectric.buildActivity(InstallChargeActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		url = shadowOf((WebView) ic.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url.contains("InstallChargeWap?partNumber=KFR-26GW-A1"));
		assertTrue(HttpUtil.fetchString(url).contains("加长铜管"));

		click(a, R.id.cb_customerServiceStaff);
		Intent kf = shadowOf(a).getNextStartedActivity();
		assertEquals(XiaoNengKFActivity.class.getName(), kf.getComponent().getClassName());
		// Customer service opens XiaoNengKFActivity with has_back set.
		assertTrue(kf.getBooleanExtra("has_back", false));
	}

	@Test
	public void theCommentListMasksShortNamesAndRetriesAFailedPage() {
		ProductCommentActivity c = Robolectric.buildActivity(ProductCommentActivity.class, new Intent().putExtra("skuId", "20011")).setup().get();
		ListView list = c.findViewById(R.id.listview);
		idleUntil(() -> list.getAdapter() != null);
		// Two masked forms appear: the first and last characters kept around the stars, or only
		// the first character followed by them.
		assertEquals("王***五", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_mobile)).getText().toString());
		assertEquals("李***", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_mobile)).getText().toString());

		ProductCommentActivity p = Robolectric.buildActivity(ProductCommentActivity.class, new Intent().putExtra("skuId", "20001")).setup().get();
		ListView pages = p.findViewById(R.id.listview);
		idleUntil(() -> pages.getAdapter() != null);
		android.widget.AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(pages, "mOnScrollListener");
		String base = HttpUtil.baseUrl;
		// The next page is requested from a local port that refuses the connection, which gives
		// the network-failure toast.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			ReflectionHelpers.setField(p, "lastVisibleIndex", 5);
			scroll.onScrollStateChanged(pages, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUtil.baseUrl = base;
		}
		// After the URL is restored, the same trigger loads the page that failed and the count
		// reaches 6 + 1, so the failure did not move the page on.
		ReflectionHelpers.setField(p, "lastVisibleIndex", 5);
		scroll.onScrollStateChanged(pages, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // the failed page again
		idleUntil(() -> pages.getAdapter().getCount() == 6 + 1);
	}

	@Test
	public void anotherCityReloadsTheProduct() {
		ProductDetailActivity a = open("20001");
		a.findViewById(R.id.change_city).performClick();
		// The city picker is started for a result. Replying with code 2 and city 310 reloads the
		// product for that city.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ProvinceSelectActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, 2, new Intent().putExtra("cityId", "310").putExtra("cityName", "上海市").putExtra("storeId", "10151"));
		idleUntil(() -> "上海市".equals(text(a, R.id.tv_sendto)));
		// The stock changes with the city, and the new cityId is kept in SharedPrefs.
		assertEquals("无货", text(a, R.id.tv_stock));
		assertEquals("310", SharedPrefs.getPreference(a, "cityId", ""));
	}

	/**
	 * Picks a city the same way anotherCityReloadsTheProduct does: start the picker, then reply
	 * with code 2 and the city's extras.
	 */
	static void pickCity(ProductDetailActivity a, String cityId, String cityName, String storeId) {
		a.findViewById(R.id.change_city).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, 2, new Intent().putExtra("cityId", cityId).putExtra("cityName", cityName).putExtra("storeId", storeId));
	}

	@Test
	public void aCityWithAPriceLetsAQuotedProductBeBought() {
		ProductDetailActivity a = open("20004");
		pickCity(a, "4401", "广州市", "11167");
		// In city 4401 with store 11167, product 20004 has a price, so the buy bar shows again.
		idleUntil(() -> "￥24999.00".equals(text(a, R.id.tv_mall_price)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.id_product_buy).getVisibility());
		for (int id : new int[] { R.id.btn_addcart, R.id.btn_buy }) {
			View button = a.findViewById(id);
			assertTrue(button.isEnabled() && button.isClickable());
			// Both buttons must be enabled and clickable, and neither may have a plain
			// ColorDrawable as its background.
			assertFalse(button.getBackground() instanceof android.graphics.drawable.ColorDrawable);
		}
	}

	@Test
	public void anotherCityLoadsAPresaleThatFailedToLoad() {
		String base = HttpUtil.baseUrl;
		// The presale product's first load fails. The URL is restored only after the failure
		// toast, so the later city pick reaches the server.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		ProductDetailActivity a = Robolectric.buildActivity(ProductDetailActivity.class,
				new Intent().putExtra("isPresale", true).putExtra("catentryId", "20003")).setup().get();
		try {
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			HttpUtil.baseUrl = base;
		}
		pickCity(a, "4401", "广州市", "11167");
		idleUntil(() -> text(a, R.id.tv_description).length() > 0);
		// Picking a city reloads the presale product even though its first load failed.
		assertEquals("i酷 3匹 变频立柜式空调", text(a, R.id.tv_description));
	}

	@Test
	public void aFailedLoadSaysSo() {
		String base = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			ProductDetailActivity a = Robolectric.buildActivity(ProductDetailActivity.class, new Intent().putExtra("productId", "20001")).setup().get();
			idleUntil(() -> "网络连接失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
			// After a failed load the buy bar stays hidden and the after-service link starts
			// nothing.
			assertEquals(View.GONE, a.findViewById(R.id.id_product_buy).getVisibility());
			click(a, R.id.layout_afterservice);
			assertNull(shadowOf(a).getNextStartedActivity());
		} finally {
			HttpUtil.baseUrl = base;
		}
	}
}
