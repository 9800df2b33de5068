/*
 * Drives the shop's home screen: a looping banner carousel, a grid of subject tiles, a grid of
 * recommended products, a promotion countdown, coupon claiming and a silent logon from cached
 * credentials. Network calls run in AsyncTask background steps, which hand their lists to the UI
 * thread; there the adapter contents are swapped and the adapters notified. Banner data goes
 * through the SharedPreferences key "bannerOffLine": fetching only stores the JSON array, and
 * loadBanners or rebuildBanners later read it back to build the page views, so cached banners
 * still show when offline. The logon and coupon requests share the serverResponse field: their
 * worker threads write it, and the XML-wrapped JSON parsers read it afterwards.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.adapter.HomeGridAdapter;
import com.vallafen.adapter.ThemeGridAdapter;
import com.vallafen.model.ContactInfo;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.BannerViewFactory;
import com.vallafen.view.CountdownView;
import com.vallafen.view.CycleViewPager;
import com.vallafen.view.LoadingDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnClickListener so that one onClick handles, by view id, the top button, the
 * promotion tiles, the error view and the customer-service icon.
 */
public class HomeActivity extends Activity implements View.OnClickListener {
	private GridView productGrid;
	private GridView themeGrid;

	/**
	 * Carousel fragment, looked up in loadBanners' onPreExecute. execute runs that step at once on
	 * the calling thread, so this is set as soon as onCreate has called loadBanners, and
	 * rebuildBanners relies on it.
	 */
	private CycleViewPager cyclePager;
	private CycleViewPager.CyclePagerAdapter cyclePagerAdapter;

	private HomeGridAdapter productAdapter; // 推荐商品列表适配器
	private ThemeGridAdapter subjectAdapter; // 专题适配器
	private ImageButton topButton; // 回到顶部的按钮

	private ScrollView scrollView;
	private View contentView;

	private PullToRefreshScrollView refreshView; // 下拉刷新

	private LinearLayout promoLayout; // 限时促销

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions; // 图片加载属性
	private ImageView activityImage1, activityImage2, activityImage3; // 活动中的三个图片
	private ImageView serviceImage; // 在线客服图标
	private CountdownView countdownView;

	private ArrayList<View> pageViews;
	/**
	 * Page views handed to the pager. Each banner build fills it with bannerItems.size() + 2
	 * views.
	 */
	private List<ImageView> bannerViews = new ArrayList<ImageView>();
	/**
	 * Each banner entry reuses ContactInfo: name holds the type ("url", "product", "search",
	 * "preSale"), phone holds the value (a link, a product id or a search term) and email holds
	 * the picture URL.
	 */
	private ArrayList<ContactInfo> bannerItems = new ArrayList<ContactInfo>();// 轮播图片数据集合
	private List<ContactInfo> activityBanners;
	private List<ContactInfo> subjects;
	/**
	 * Entries carry product fields (name, offer price, product id, part number). The list object
	 * is shared with the product adapter, so it is only cleared or refilled in place and never
	 * reassigned after onCreate.
	 */
	private List<UserProfile> products;// 推荐商品列表

	/**
	 * Written by the logon and coupon worker threads and read after the join by handleLogonResult
	 * and showCouponResult. A failed post leaves the previous value in place.
	 */
	private String serverResponse;
	private LoadingDialog loadingDialog;
	private String promotionId;
	private String cityName;
	private String serviceUrl = null;
	private String storeId;
	private boolean bannerReady = false;
	private boolean productsLoaded = false;

	/**
	 * Promotion end as epoch milliseconds, compared with System.currentTimeMillis to get the
	 * seconds left.
	 */
	private long countdownEnd; // 倒计时的最后时间
	/**
	 * Cleared once subjects load, so later refreshes skip the subject request until onRestart sets
	 * it again.
	 */
	private boolean refreshSubjects = true;// 是否刷新专题
	/**
	 * Read by loadSubjects for its versionCode check. Stays null if the package lookup in onCreate
	 * fails.
	 */
	private PackageInfo packageInfo; // 用于获取安装软件的信息

	/**
	 * Opens the tapped banner by its type, after a double-tap guard and a network check.
	 */
	private CycleViewPager.OnPageClickListener bannerClickListener = new CycleViewPager.OnPageClickListener() {
		// Time of the last accepted click; only accepted clicks update it. Trace: taps at 1000,
		// 1300 and 1600 ms: the tap at 1300 is dropped (300 < 500), and the tap at 1600 is
		// accepted (600 ms since 1000).
		long lastClickTime = 0;

		@Override
		public void onPageClick(int position, View imageView) {

			long currentTime = new Date().getTime();
			if (currentTime - lastClickTime < 500) {
				return;
			} else {
				lastClickTime = currentTime;
			}

			// Taps act only while the pager is in looping mode, whose view list carries padding
			// pages.
			if (cyclePager.isLooping()) {
				String bannerType = null;
				String productId = null;
				// Page positions are one ahead of bannerItems because the view list starts with an
				// extra copy, so page 1 maps to item 0. An index outside the list is caught below,
				// which leaves bannerType null so that no branch matches.
				int index = position - 1;
				try {
					bannerType = bannerItems.get(index).getName();
					productId = bannerItems.get(index).getPhone();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}

				// The network is checked before any branch, so offline taps only show a toast,
				// whatever the type.
				if (!HttpUtil.isNetworkAvailable(HomeActivity.this)) {
					HttpUtil.showToast(HomeActivity.this,
							getResources().getString(R.string.connection_error));
				} else if ("url".equals(bannerType)) {
					Uri uri = Uri.parse(productId);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if ("product".equals(bannerType)) {
					Intent intent = new Intent(HomeActivity.this,
							ProductDetailActivity.class);
					intent.putExtra("productId", productId);
					startActivity(intent);
				} else if ("search".equals(bannerType)) {

					Intent intent = new Intent(HomeActivity.this,
							SearchActivity.class);
					intent.putExtra("has_back", true);
					intent.putExtra("fromHome", true);
					intent.putExtra("searchTerm", productId);

					startActivity(intent);
				} else if ("preSale".equals(bannerType)) {
					startActivity(new Intent(HomeActivity.this,
							PresaleCommodityListActivity.class));
				}
			}
		}
	};

	/**
	 * 调用URL getMobileCMSByConditions 获取CMS网站配置的内容
	 * 
	 * @param emsName
	 *            emsName参数值
	 * @return 服务器响应的JSON字符串
	 * @throws Exception
	 */
	private String fetchCmsContent(String emsName) throws Exception {
		// Builds the CMS query for the given emsName with the stored storeId. The name is appended
		// as is, without URL encoding.
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getMobileCMSByConditions?storeId="
				+ storeId + "&langId=-7&catalogId=10001&emsName=" + emsName;
		System.out.println(url);
		String response = HttpUtil.fetchString(url);
		// The fetch reports failure through the HttpUtil.requestFailed flag rather than an
		// exception. The message thrown here becomes the result string that callers show.
		if (HttpUtil.requestFailed) {
			throw new Exception("访问数据失败，请检查网络连接");
		}
		return response;
	}

	/**
	 * Used for subject tiles. It follows the same type/value convention as banner taps, but
	 * without the double-tap guard, the network check or a "preSale" branch. Any other type does
	 * nothing.
	 */
	private void openBanner(ContactInfo info) {
		String name = info.getName();
		String productId = info.getPhone();

		if ("url".equals(name)) {
			Uri uri = Uri.parse(productId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else if ("product".equals(name)) {
			Intent intent = new Intent(HomeActivity.this,
					ProductDetailActivity.class);
			intent.putExtra("productId", productId);
			startActivity(intent);
		} else if ("search".equals(name)) {

			// For the value "手机", the search screen gets a fixed category id instead of a search
			// term. equals is called on productId, which loadSubjects always fills from "value".
			if (productId.equals("手机")) {
				Intent intent = new Intent(HomeActivity.this,
						SearchActivity.class);
				intent.putExtra("has_back", true);

				intent.putExtra("categoryId", "16001");
				System.out.println("手机的uniqueid为：16001");

				startActivity(intent);
			} else {
				Intent intent = new Intent(HomeActivity.this,
						SearchActivity.class);
				intent.putExtra("has_back", true);
				intent.putExtra("fromHome", true);

				intent.putExtra("searchTerm", productId);
				startActivity(intent);
			}
		}
	}

	/**
	 * Posts the logon form and blocks the caller until the response arrives, so it has to run off
	 * the UI thread; its only caller is the auto-logon task's doInBackground.
	 */
	private void logon(final String logonId, final String logonPassword) {

		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/XLogon";

		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
		parameters.add(new BasicNameValuePair("logonWay", "consumer"));
		parameters.add(new BasicNameValuePair("storeId", storeId));
		parameters.add(new BasicNameValuePair("catalogId", "10001"));
		parameters.add(new BasicNameValuePair("langId", "-7"));
		parameters.add(new BasicNameValuePair("reLogonURL", "LogonForm"));
		parameters.add(new BasicNameValuePair("fromOrderId", "*"));
		parameters.add(new BasicNameValuePair("toOrderId", "."));
		parameters.add(new BasicNameValuePair("deleteIfEmpty", "*"));
		parameters.add(new BasicNameValuePair("continue", "1"));
		parameters.add(new BasicNameValuePair("createIfEmpty", "1"));
		parameters.add(new BasicNameValuePair("calculationUsageId", "-1"));
		parameters.add(new BasicNameValuePair("updatePrices", "0"));
		parameters
				.add(new BasicNameValuePair(
						"URL",
						"OrderItemMove?page=&URL=OrderCalculate?URL=AjaxLogonForm&calculationUsageId=-1&calculationUsageId=-2&calculationUsageId=-7&storeId=10151&catalogId=10001"));
		parameters.add(new BasicNameValuePair("logonId", logonId));
		parameters.add(new BasicNameValuePair("logonPassword", logonPassword));

		// The post runs on its own thread and the caller joins it, so the result is in
		// serverResponse once logon returns. Any exception is printed, and the field keeps its
		// earlier value.
		Thread request = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					serverResponse = HttpUtils.postForm(url, parameters);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		try {
			request.start();
			// If the waiting thread is interrupted, join stops early and logon returns while the
			// post may still be running.
			request.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Sets the back-to-top button from the scroll position. At the bottom it is shown: content
	 * 2000 px tall, scrollY 1400 and view height 600 give 2000 <= 2000. At scrollY 0 it is hidden,
	 * past 80 px it is shown, and between 1 and 80 px it is left as it was.
	 */
	final void updateTopButton() {
		if (contentView != null
				&& contentView.getMeasuredHeight() <= scrollView.getScrollY()
						+ scrollView.getHeight()) {
			topButton.setVisibility(View.VISIBLE);
		} else if (scrollView.getScrollY() == 0) {
			topButton.setVisibility(View.GONE);
		} else if (scrollView.getScrollY() > 80) {
			topButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 刷新视图组件
	 */
	private void refreshViews() {
		// Redraws everything after the error-view retry: both adapters, the activity images, the
		// countdown and the banner carousel.
		if (subjectAdapter != null) {
			subjectAdapter.notifyDataSetChanged();
		}

		// 设置活动中三个图片的加载
		if (activityBanners != null && activityBanners.size() > 0) {
			// Expects at least three activity entries once the list is not empty.
			imageLoader.displayImage(activityBanners.get(0).getEmail(), activityImage1,
					imageOptions);
			imageLoader.displayImage(activityBanners.get(1).getEmail(), activityImage2,
					imageOptions);
			imageLoader.displayImage(activityBanners.get(2).getEmail(), activityImage3,
					imageOptions);
		}

		long nowMs = System.currentTimeMillis();

		// Integer division truncates; for example, 1999 ms left gives 1 s. A past end time gives
		// zero or a negative value, which leaves promoLayout as it was.
		long seconds = (countdownEnd - nowMs) / 1000;
		if (seconds > 0) {
			promoLayout.setVisibility(View.VISIBLE);
		}

		countdownView.setTime((int) seconds);
		countdownView.startCountdown();

		if (productAdapter != null) {
			productAdapter.notifyDataSetChanged();
		}

		// Rebuilds the carousel from the "bannerOffLine" cache, which loadBannerConfig has just
		// rewritten in the same retry.
		rebuildBanners();
	}

	/**
	 * Creates both adapters over the shared lists and wires their click handlers. The lists must
	 * already exist, which onCreate ensures by creating them first.
	 */
	private void initViews() {
		productGrid = (GridView) findViewById(R.id.gridview);
		themeGrid = (GridView) findViewById(R.id.theme_gridview);

		productAdapter = new HomeGridAdapter(products, this);
		// A transparent selector removes the default highlight on pressed cells.
		productGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		productGrid.setAdapter(productAdapter);
		productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The same 500 ms double-tap guard as the banner listener, kept separately for this
			// grid.
			long lastClickTime = 0;

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				long currentTime = new Date().getTime();
				if (currentTime - lastClickTime < 500) {
					return;
				} else {
					lastClickTime = currentTime;
				}

				Intent intent = new Intent(HomeActivity.this,
						ProductDetailActivity.class);
				// position indexes products directly, so this relies on the adapter showing that
				// same list object.
				intent.putExtra("productId", products.get(position)
						.getProductId());
				startActivity(intent);
			}
		});

		subjectAdapter = new ThemeGridAdapter(subjects, this);
		themeGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		themeGrid.setAdapter(subjectAdapter);
		themeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subject taps go through openBanner with the tile's type and value.
				openBanner(subjects.get(position));
			}
		});

		activityImage1 = (ImageView) findViewById(R.id.img_activity1);
		activityImage2 = (ImageView) findViewById(R.id.img_activity2);
		activityImage3 = (ImageView) findViewById(R.id.img_activity3);
		serviceImage = (ImageView) findViewById(R.id.clientservice_imgview);

		countdownView = (CountdownView) findViewById(R.id.coundownview1);// 时间倒计时

		serviceImage.setOnClickListener(this);

		findViewById(R.id.layout_groupbuy).setOnClickListener(this);
		findViewById(R.id.layout_coupons).setOnClickListener(this);
		findViewById(R.id.layout_qianggou).setOnClickListener(this);
		// The error view is clickable, so tapping it retries the full load in onClick.
		findViewById(R.id.errorView).setOnClickListener(this);

	}

	/**
	 * 加载图片轮播设置
	 * 
	 * @throws Exception
	 */
	private void loadBannerConfig() throws Exception {
		// Caches the "result" array as text under "bannerOffLine" and leaves bannerItems alone;
		// those are built later from the cache. An empty response returns early and keeps the
		// previous cache, and a missing "result" key fails as a JSON error.
		String bannerResponse = fetchCmsContent("HomePageMobileBanner");
		if (HttpUtil.isEmpty(bannerResponse)) {
			return;
		}

		try {
			JSONObject result = new JSONObject(bannerResponse);
			JSONArray results = result.getJSONArray("result");

			System.out.println();
			SharedPrefs.putPreference(HomeActivity.this, "bannerOffLine",
					results + "");
		} catch (JSONException e) {
			e.printStackTrace();
			// JSON failures are rethrown with a message for the user, because callers turn the
			// exception message into their result string.
			throw new Exception("系统错误，解析json失败");
		}
	}

	/**
	 * 加载专题列表
	 * 
	 * @throws Exception
	 */
	private void loadSubjects() throws Exception {
		// Loads subject tiles. Rows are parsed on the calling background thread and handed to the
		// UI thread in one swap, and the raw array is also cached under "offlineHomeSubject".
		String response = fetchCmsContent("HomePageSubjectMobile");

		if (HttpUtil.isEmpty(response)) {
			return;
		}

		try {
			JSONObject result = new JSONObject(response);
			if (result.has("result")) {
				JSONArray results = result.getJSONArray("result");
				JSONObject info;
				ContactInfo subject;

				SharedPrefs.putPreference(HomeActivity.this, "offlineHomeSubject", results.toString());
				// Set before the rows are parsed, so a JSON error in a later entry still leaves
				// subjects marked as loaded.
				refreshSubjects = false;
				final List<ContactInfo> rows = new ArrayList<ContactInfo>();
				for (int i = 0, length = results.length(); i < length; i++) {
					subject = new ContactInfo();
					info = results.getJSONObject(i);

					/**
					 * 当版本号大于20160515时采用新的方式获取数据
					 */
					if (packageInfo.versionCode > 20160515) {
						/**
						 * 判断在线客服的执行
						 */
						if (!"url".equals(info.getString("type"))) {
							subject.setName(info.getString("type"));
							subject.setPhone(info.getString("value"));
							subject.setEmail(info.getString("pictureUrl"));
							rows.add(subject);
						} else {
							// For builds above the version threshold, an entry of type "url" is
							// not a tile. Its value becomes serviceUrl and its picture is shown on
							// the customer-service icon; if there are several, the last one wins.
							serviceUrl = info.getString("value");
							imageLoader.displayImage(info.getString("pictureUrl"),
									serviceImage, imageOptions);
						}
					} else {

						// Older builds list every entry as a tile, "url" entries included.
						subject.setName(info.getString("type"));
						subject.setPhone(info.getString("value"));
						subject.setEmail(info.getString("pictureUrl"));
						rows.add(subject);
					}
				}
				// The swap runs on the UI thread because the adapter reads subjects there. Posted
				// from a background thread, it runs only after onCreate has returned, by which
				// time initViews has created subjectAdapter.
				runOnUiThread(() -> { subjects.clear(); subjects.addAll(rows); subjectAdapter.notifyDataSetChanged(); });
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("系统错误，解析json失败");
		}
	}

	/**
	 * 加载推荐商品
	 */
	private void loadRecommendedProducts() throws Exception {
		// Loads recommended products. A failure reported through requestFailed is thrown; an empty
		// response returns and leaves the list untouched.
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getRecommendedDataByConditions?storeId="
				+ storeId
				+ "&catalogId=10001&langId=-7&emsName=HomePageMobileRecommend";
		String response = HttpUtil.fetchString(url);

		if (HttpUtil.requestFailed) {
			throw new Exception("网络错误");
		}

		if (HttpUtil.isEmpty(response)) {
			return;
		}

		try {
			JSONObject result = new JSONObject(response);
			if (result.has("results")) {
				JSONArray results = result.getJSONArray("results");
				JSONObject obj;
				UserProfile product;
				final List<UserProfile> rows = new ArrayList<UserProfile>();
				for (int i = 0, length = results.length(); i < length; i++) {
					product = new UserProfile();
					obj = results.getJSONObject(i);

					// Missing fields fall back to defaults: "" for name, product id and part
					// number, and "0" for the offer price.
					product.setName(obj.has("name") ? obj.getString("name")
							: "");
					product.setOfferPrice(obj.has("xofferprice") ? obj
							.getString("xofferprice") : "0");
					product.setProductId(obj.has("uniqueID") ? obj
							.getString("uniqueID") : "");
					product.setPartNumber(obj.has("partNumber") ? obj
							.getString("partNumber") : "");
					rows.add(product);
				}
				// The same UI-thread swap as for subjects, so the adapter keeps holding the same
				// list object.
				runOnUiThread(() -> { products.clear(); products.addAll(rows); productAdapter.notifyDataSetChanged(); });
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("系统错误，json解析失败");
		}
	}

	/**
	 * 登录结果处理
	 */
	private void handleLogonResult() {

		// 解析xml节点 resultXml
		XmlPullParser parser = Xml.newPullParser();
		// Runs after logon has filled serverResponse. The response is wrapped in a resultXml
		// element so the pull parser sees one root, and the root's text is parsed as JSON. Status
		// "1" marks the user logged in and opens the main tab screen; any other status does
		// nothing.
		String xml = "<resultXml>" + serverResponse + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			String tag;
			String jsonString;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();

					if (tag != null && "resultXml".equals(tag)) {
						// nextText returns the root's text only when it holds plain text. Markup
						// inside the response makes it throw, which is caught below as a parser
						// exception.
						jsonString = parser.nextText();
						try {
							JSONObject result = new JSONObject(jsonString);
							if (result.has("status")
									&& "1".equals(result.getString("status"))) {
								LoginActivity.loggedIn = true;
								// get returns an Object, so only the string "YES" turns employee
								// mode on. A missing key throws and is caught after loggedIn has
								// already been set.
								if ("YES".equals(result.get("isEmployee"))) {
									ProfileActivity.employeeMode = true;
								}

								// 登录成功后转到主页面
								Intent intent = new Intent(HomeActivity.this,
										MainTabActivity.class);
								startActivity(intent);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// After nextText, next moves past the root's end, and the loop stops at
				// END_DOCUMENT.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 领券
	 */
	private void claimCoupon() {
		// Shows the loading dialog, posts the coupon request in the background and reports the
		// outcome. requestCoupon blocks inside doInBackground, so serverResponse is ready by the
		// time onPostExecute runs on the UI thread.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				requestCoupon();
				return serverResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				// 请求完成后再处理领券结果
				if (HttpUtil.requestFailed) {
					// onPostExecute already runs on the UI thread, so this runnable runs straight
					// away.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							HttpUtil.showToast(HomeActivity.this, getResources()
									.getString(R.string.connection_error));
						}
					});
				} else if (!HttpUtil.isEmpty(serverResponse)) {
					// An empty response shows nothing.
					showCouponResult();
				}
			}

			@Override
			protected void onPreExecute() {
				if (loadingDialog != null) {
					loadingDialog.show();
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * 显示服务器返回的领券结果
	 */
	private void showCouponResult() {

		// 解析xml，获得json结果
		XmlPullParser parser = Xml.newPullParser();
		// Uses the same resultXml wrapping as the logon parser, and the JSON errorCode picks the
		// toast; for example, "0000" reports success, and "0003" and "0004" share one message.
		// Codes outside "0000" to "0005" show no toast, and a missing errorCode throws and is
		// caught.
		String xml = "<resultXml>" + serverResponse + "</resultXml>";

		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			String jsonString;
			String tag;
			JSONObject result;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {

				case XmlPullParser.START_TAG:

					tag = parser.getName();

					if (tag != null && "resultXml".equals(tag)) {
						jsonString = parser.nextText();

						try {
							result = new JSONObject(jsonString);

							if ("0000".equals(result.getString("errorCode"))) {
								HttpUtil.showToast(HomeActivity.this, "抢券成功");
							} else if ("0001".equals(result
									.getString("errorCode"))) {
								HttpUtil.showToast(HomeActivity.this,
										"查询不到促销信息");
							} else if ("0002".equals(result
									.getString("errorCode"))) {
								HttpUtil.showToast(HomeActivity.this, "系统异常");
							} else if ("0003".equals(result
									.getString("errorCode"))) {
								HttpUtil.showToast(HomeActivity.this, "促销暂不能用");
							} else if ("0004".equals(result
									.getString("errorCode"))) {
								HttpUtil.showToast(HomeActivity.this, "促销暂不能用");
							} else if ("0005".equals(result
									.getString("errorCode"))) {
								HttpUtil.showToast(HomeActivity.this, "未传入促销信息");
							}
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 请求领券
	 */
	private void requestCoupon() {
		// Posts the promotion id on a worker thread and joins it, so it blocks its caller;
		// claimCoupon calls it from doInBackground.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/zh-CN/GLIssueCouponCmd";
		final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

		parameters
				.add(new BasicNameValuePair("px_promotion_id", promotionId));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					serverResponse = HttpUtils.postForm(url, parameters);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载图片帮助类初始化
	 */
	private void initImageLoader() {
		// Must run before any displayImage call or banner creation, which is why onCreate calls it
		// ahead of loadBanners. Loading, empty-URL and failed images all show the blank drawable,
		// and images are cached both in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.blank).showImageForEmptyUri(R.drawable.blank)
				.showImageOnFail(R.drawable.blank).cacheInMemory(true).cacheOnDisk(true).build();

		// Keeps a single in-memory size per image, runs loader threads at priority 3 and names
		// disk-cache files by an MD5 hash of the URL.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).defaultDisplayImageOptions(imageOptions).threadPriority(3).denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).build();
		imageLoader.init(config);
	}

	/**
	 * 首次启动 设置Banner
	 */
	private void loadBanners() {
		// First banner setup. With a network, the config is fetched into the cache. Without one,
		// the result stays "success" and the carousel is built from whatever the cache already
		// holds.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String response = "success";
				boolean networkAvailable = HttpUtil
						.isNetworkAvailable(HomeActivity.this);
				if (networkAvailable) {
					// Drops decoded bitmaps held in memory before the new config is fetched.
					imageLoader.clearMemoryCache();
					try {
						loadBannerConfig();
					} catch (Exception e) {
						e.printStackTrace();
						// The exception message becomes the result, which onPostExecute shows as a
						// toast along with the error view.
						response = e.getMessage();
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!result.equals("success")) {
					showErrorView();
					HttpUtil.showToast(HomeActivity.this, result);
				} else {
					hideErrorView();

					String bannerJson = (String) SharedPrefs.getPreference(
							HomeActivity.this, "bannerOffLine", "");
					JSONArray results;
					try {
						// An unparsable cache stops parsing and keeps the entries read so far.
						bannerItems.clear();
						cyclePager.getAdapter().notifyDataSetChanged();
						results = new JSONArray(bannerJson);
						JSONObject info;
						for (int i = 0, length = results.length(); i < length; i++) {
							ContactInfo item = new ContactInfo();
							info = results.getJSONObject(i);
							item.setName(info.getString("type"));
							item.setPhone(info.getString("value"));
							item.setEmail(info.getString("pictureUrl"));
							bannerItems.add(item);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A placeholder with an empty picture URL keeps at least one entry, so get(0)
					// below always has an item.
					if (bannerItems.isEmpty()) {
						ContactInfo item = new ContactInfo();
						item.setEmail("");
						bannerItems.add(item);
					}

					// The first item's view is added both before and after the full run. For items
					// A, B and C the pages are A, A, B, C, A, and the click listener subtracts one
					// from the page position.
					bannerViews
							.add(BannerViewFactory.createBanner(
									HomeActivity.this,
									bannerItems.get(0).getEmail(), imageLoader));
					for (int i = 0; i < bannerItems.size(); i++) {
						bannerViews.add(BannerViewFactory.createBanner(
								HomeActivity.this,
								bannerItems.get(i).getEmail(), imageLoader));
					}
					// 将第一个ImageView添加过来
					bannerViews
							.add(BannerViewFactory.createBanner(
									HomeActivity.this,
									bannerItems.get(0).getEmail(), imageLoader));

					cyclePagerAdapter = cyclePager.getAdapter();
					cyclePagerAdapter.setPageViews(bannerViews);

					// Handing over the adapter and the click listener starts the loop configured
					// in onPreExecute.
					cyclePager.setupPager(cyclePagerAdapter,
							bannerClickListener);
				}
			}

			@Override
			protected void onPreExecute() {
				cyclePager = (CycleViewPager) getFragmentManager()
						.findFragmentById(
								R.id.fragment_cycle_viewpager_content);
				cyclePager.setLooping(true);
				cyclePager.setAutoScrolling(true);
				cyclePager.setIntervalMillis(2000);
				cyclePager.alignIndicatorBottom();
			}
		}.execute(null, null, null);
	}

	private void showErrorView() {
		// The error view and the content layout are always toggled together, so only one of them
		// is visible at a time.
		findViewById(R.id.errorView).setVisibility(View.VISIBLE);
		findViewById(R.id.content_layout).setVisibility(View.GONE);
	}

	private void hideErrorView() {
		findViewById(R.id.errorView).setVisibility(View.GONE);
		findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
	}

	protected void loadProducts() {
		// Loads recommended products in the background. Any failure shows the error view; success
		// notifies the adapter and sets productsLoaded.
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				String response = "success";
				try {
					loadRecommendedProducts();
				} catch (Exception e) {
					e.printStackTrace();
					response = e.getMessage();
				}
				return response;
			}

			protected void onPreExecute() {
			};

			@Override
			protected void onPostExecute(String result) {
				if (!"success".equals(result)) {
					showErrorView();
				} else {
					if (productAdapter != null) {
						productAdapter.notifyDataSetChanged();
					}
					productsLoaded = true;
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * 重建图片轮播数据
	 */
	public void rebuildBanners() {
		// 清空所有的bannerViews和bannerItems
		if (bannerViews != null) {
			// Rebuilds the carousel from the "bannerOffLine" cache on the UI thread. Both lists
			// are cleared and the adapter notified first. The same padding as in loadBanners then
			// gives size() + 2 pages; for example, 4 entries make 6 views.
			bannerViews.clear();
		}
		if (bannerItems != null) {
			bannerItems.clear();
		}

		cyclePager.getAdapter().notifyDataSetChanged();

		String bannerJson = (String) SharedPrefs.getPreference(HomeActivity.this,
				"bannerOffLine", "");
		JSONArray results;
		try {
			results = new JSONArray(bannerJson);
			JSONObject info;
			for (int i = 0, length = results.length(); i < length; i++) {
				ContactInfo item = new ContactInfo();
				info = results.getJSONObject(i);
				item.setName(info.getString("type"));
				item.setPhone(info.getString("value"));
				item.setEmail(info.getString("pictureUrl"));
				bannerItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Adds the placeholder for an empty or unparsable cache, as loadBanners does.
		if (bannerItems.isEmpty()) {
			ContactInfo item = new ContactInfo();
			item.setEmail("");
			bannerItems.add(item);
		}

		bannerViews.add(BannerViewFactory.createBanner(HomeActivity.this,
				bannerItems.get(0).getEmail(), imageLoader));
		for (int i = 0; i < bannerItems.size(); i++) {
			bannerViews.add(BannerViewFactory.createBanner(HomeActivity.this,
					bannerItems.get(i).getEmail(), imageLoader));
		}
		// 将第一个ImageView添加过来
		bannerViews.add(BannerViewFactory.createBanner(HomeActivity.this,
				bannerItems.get(0).getEmail(), imageLoader));
		cyclePagerAdapter = cyclePager.getAdapter();
		cyclePagerAdapter.setPageViews(bannerViews);
		cyclePagerAdapter.notifyDataSetChanged();

		cyclePager.setLooping(true);
		cyclePager.setAutoScrolling(true);
		// Restarts the pager with looping and auto scroll, starting at position 0.
		cyclePager.setupPagerAtStart(cyclePagerAdapter, bannerClickListener, 0);

	}

	/**
	 * 重新加载首页专题数据
	 */
	protected void reloadHomeData() {

		// Reloads subjects under the loading dialog. Offline gives "网络错误", and a thrown error
		// gives its message. When refreshSubjects is false nothing is fetched, but the result is
		// still "success".
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {

				String response = "";
				boolean networkAvailable = HttpUtil
						.isNetworkAvailable(HomeActivity.this);
				if (networkAvailable) {
					try {
						if (refreshSubjects) {// 如果刷新专题
							loadSubjects();
						}
						response = "success";
					} catch (Exception e) {
						e.printStackTrace();
						response = e.getMessage();
					}
				} else {
					response = "网络错误";
				}

				return response;
			}

			protected void onPostExecute(String result) {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}

				// Success redraws the subject grid, the activity images and the countdown; any
				// other result shows the error view.
				if (!result.endsWith("success")) {
					showErrorView();
				} else {
					hideErrorView();

					if (subjectAdapter != null) {
						subjectAdapter.notifyDataSetChanged();
					}

					if (activityBanners != null && activityBanners.size() > 0) {
						imageLoader.displayImage(activityBanners.get(0).getEmail(),
								activityImage1, imageOptions);
						imageLoader.displayImage(activityBanners.get(1).getEmail(),
								activityImage2, imageOptions);
						imageLoader.displayImage(activityBanners.get(2).getEmail(),
								activityImage3, imageOptions);
					}

					long nowMs = System.currentTimeMillis();
					long second = (countdownEnd - nowMs) / 1000;
					if (second > 0) {
						promoLayout.setVisibility(View.VISIBLE);
					}
					countdownView.setTime((int) second);
					countdownView.startCountdown();

				}
			};

			protected void onPreExecute() {
				if (loadingDialog != null) {
					loadingDialog.show();
				}

			};

		}.execute(null, null, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data == null) {
			return;
		}
		String city = data.getStringExtra("city");
	}

	@Override
	public void onClick(View v) {
		// Single dispatcher for the clickable views registered in initViews and onCreate.
		switch (v.getId()) {
		// 回到顶部
		case R.id.top_btn:
			// Scrolls close to the top and hides the button. updateTopButton runs again only after
			// the next touch ends.
			scrollView.scrollTo(10, 10);
			topButton.setVisibility(View.GONE);
			break;
		case R.id.layout_groupbuy:
			startActivity(new Intent(this, GroupBuyActivity.class));
			break;
		case R.id.layout_coupons:// 领券
			// A null cookie store is taken to mean not logged in, so the logon screen opens
			// instead of a coupon claim.
			if (HttpUtils.cookieStore != null) {
				claimCoupon();
			} else {
				startActivity(new Intent(HomeActivity.this, LoginActivity.class));
			}
			break;
		case R.id.layout_qianggou:// 限时抢购
			startActivity(new Intent(this, QianggouActivity.class));
			break;
		case R.id.errorView:// 错误刷新
			// The retry clears the shown lists, keeping subjects if they are already marked
			// loaded. It then runs banner config, subjects and products one after another; the
			// first failure skips the rest and shows a toast.
			activityBanners.clear();
			if (refreshSubjects) {
				subjects.clear();
			}
			products.clear();// 商品列表置空

			// Ends any pull-to-refresh spinner so it does not spin alongside the dialog.
			refreshView.onRefreshComplete();
			loadingDialog.show();

			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					String response;
					try {
						loadBannerConfig();
						loadSubjects();
						loadRecommendedProducts();
						response = "success";
					} catch (Exception e) {
						e.printStackTrace();
						response = e.getMessage();
					}
					return response;
				}

				@Override
				public void onPostExecute(String result) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}

					if (result.equals("success")) {
						// refreshViews also rebuilds the carousel from the cache that
						// loadBannerConfig just wrote.
						refreshViews();
						hideErrorView();// 隐藏错误页面的显示
					} else {
						HttpUtil.showToast(HomeActivity.this, "加载失败，请检查网络连接");
					}
				}
			}.execute();
			break;
		case R.id.clientservice_imgview:
			// serviceUrl is set only by loadSubjects from a "url" entry; until then the icon does
			// nothing.
			if (serviceUrl != null) {
				Uri uri = Uri.parse(serviceUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here. The image loader is set up before loadBanners builds image views,
		// and the shared lists exist before reloadHomeData, loadProducts and initViews use them.
		// The tasks' onPostExecute steps run only after onCreate returns, when the adapters
		// already exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);

		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		topButton = (ImageButton) findViewById(R.id.top_btn);
		topButton.setOnClickListener(this);

		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);

		// storeId defaults to "10151" and goes into every CMS, product and logon request built
		// later.
		storeId = (String) SharedPrefs.getPreference(HomeActivity.this,
				"storeId", "10151");
		// 初始化下载图片帮助类
		initImageLoader();
		loadBanners();

		pageViews = new ArrayList<View>();
		activityBanners = new ArrayList<ContactInfo>(); // 活动图片
		subjects = new ArrayList<ContactInfo>(); // 专题集合
		products = new ArrayList<UserProfile>(); // 商品列表

		// 促销
		promoLayout = (LinearLayout) findViewById(R.id.layout_cuxiao);
		reloadHomeData();

		loadProducts();// 加载商品

		// 设置控件
		initViews();

		/**
		 * 使用缓存登录
		 */
		final String logonId = (String) SharedPrefs.getPreference(
				HomeActivity.this, "logonId", "");
		final String password = (String) SharedPrefs.getPreference(
				HomeActivity.this, "password", "");

		// Auto logon runs only when both a cached id and a cached password exist; the id is
		// lowercased before posting.
		if (!HttpUtil.isEmpty(logonId) && !HttpUtil.isEmpty(password)) {

			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					logon(logonId.toLowerCase(), password);
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					// Here handleLogonResult parses on the UI thread, so it can start the main tab
					// screen directly.
					if (!HttpUtil.isEmpty(serverResponse)) {
						handleLogonResult();
					}
				}

				protected void onPreExecute() {
				};

			}.execute(null, null, null);
		}

		// Set a listener to be invoked when the list should be refreshed.
		refreshView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		// Pull-to-refresh is allowed only from the top edge.
		refreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		PullToRefreshBase.OnRefreshListener<ScrollView> refreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A pull clears the lists, ends the spinner at once, and runs the banner, subject
				// and product reloads as three independent tasks.
				activityBanners.clear();
				if (refreshSubjects) {
					subjects.clear();
				}
				products.clear();// 商品列表置空

				HomeActivity.this.refreshView.onRefreshComplete();
				new BannerRefreshTask().execute();
				reloadHomeData();// 更新首页数据
				loadProducts();// 加载商品
			}
		};
		refreshView.setOnRefreshListener(refreshListener);
		scrollView = refreshView.getRefreshableView();
		// A finished touch starts the idle check below. Returning false leaves the touch to the
		// ScrollView, so scrolling itself is unaffected.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			int scrollY = 0;
			int lastScrollY = 0;
			// Message code for the polling messages; only its match with msg.what is checked.
			int scrollMessageWhat = -9983761;
			// 手指抬起后轮询滚动位置，直到滚动停止
			Handler scrollHandler = new Handler() {
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					View view = (View) msg.obj;
					if (msg.what == scrollMessageWhat) {
						// Polls every 50 ms until two reads match. For example, reads of 300, 420
						// and 420 settle at the third poll, and then the button is updated.
						if (lastScrollY == view.getScrollY()) {
							checkScrollIdle(view);
						} else {
							scrollHandler.sendMessageDelayed(
									scrollHandler.obtainMessage(
											scrollMessageWhat, view), 50);
							// lastScrollY is a field of the listener, so its value carries over
							// between gestures.
							lastScrollY = view.getScrollY();
						}
					}
				};

				private void checkScrollIdle(View view) {
					ScrollView scrollView = (ScrollView) view;
					scrollY = scrollView.getScrollY();
					updateTopButton();
				}
			};

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_UP:
					scrollHandler.sendMessageDelayed(scrollHandler
							.obtainMessage(scrollMessageWhat, view), 10);
					break;
				default:
					break;
				}
				return false;
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tasks check loadingDialog for null before dismissing it, so a task that finishes after
		// destroy skips that step.
		loadingDialog = null;
	};

	@Override
	protected void onPause() {
		// Reports the page pause to the analytics agent, paired with the call in onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		cityName = (String) SharedPrefs.getPreference(this, "cityName", "北京市");

		// Lets the next reload fetch subjects again after the user comes back.
		refreshSubjects = true;
	};

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * 轮播图刷新异步任务类
	 */
	private class BannerRefreshTask extends AsyncTask<Void, Void, String> {
		boolean networkAvailable;

		/**
		 * Network state is read when the task is created on the UI thread, not when the background
		 * step runs.
		 */
		BannerRefreshTask() {
			networkAvailable = HttpUtil.isNetworkAvailable(HomeActivity.this);
		}

		@Override
		protected String doInBackground(Void... params) {
			String response = "success";
			if (networkAvailable) {
				try {
					// Only writes the cache; bannerItems is untouched, so the check below looks at
					// the current carousel's entries.
					loadBannerConfig();
				} catch (Exception e) {
					e.printStackTrace();
					response = e.getMessage();
					return response;
				}

				if (bannerItems.size() > 0) {
					// Set on the background thread, then read and cleared in onPostExecute.
					bannerReady = true;
				}
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!result.endsWith("success")) {
				showErrorView();
			} else {
				hideErrorView();

				// The carousel is rebuilt from the fresh cache only when the flag is set. Offline,
				// the result stays "success" and the old carousel stays in place.
				if (bannerReady) {
					rebuildBanners();
					bannerReady = false;
				}

			}
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
