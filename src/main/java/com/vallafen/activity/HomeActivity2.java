/*
 * Runs the home screen. It fetches a banner list from a CMS endpoint on a background task and
 * shows it in a ViewPager that advances every three seconds. It loads two WebViews, one remote
 * page and one bundled asset page, and intercepts their link taps to open native activities
 * instead. Fixed tiles and floating buttons go through onClick. State is shared through the
 * banners list, which the adapter and the banner click listener both index by page position.
 * Static flags on ProfileActivity and HttpUtils.cookieStore decide, in onResume, the VIP label
 * text and whether the login button shows.
 */
package com.vallafen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.activity.product.ProductListActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.talveren.push.PushService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both WebViews enable JavaScript, so the lint warning for that is suppressed for the class.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HomeActivity2 extends Activity implements View.OnClickListener {

	/**
	 * Starts empty in onCreate and is later replaced as a whole by BannerLoadTask on the main
	 * thread, never filled in place.
	 */
	private List<Banner> banners;
	private ViewPager bannerPager;
	private WebView homeWebView;
	private WebView quyuWebView;
	/**
	 * Created in onCreate to run the banner rotation; onDestroy clears every callback posted to
	 * it.
	 */
	private Handler handler = null;
	View.OnClickListener bannerClickListener;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private PagerAdapter bannerAdapter;
	/**
	 * Uses the blank drawable while loading, for an empty URI and on failure, with memory and disk
	 * caching; the loader config also uses these options as its defaults.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.blank)
			.showImageForEmptyUri(R.drawable.blank)
			.showImageOnFail(R.drawable.blank).cacheInMemory(true)
			.cacheOnDisk(true).build();

	/**
	 * Appends emsName to the query without encoding. After the fetch it checks
	 * HttpUtil.requestFailed and turns a set flag into an exception, whose message later becomes
	 * the toast text.
	 */
	private String fetchCmsData(String emsName) throws Exception {
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getMobileCMSByConditions?storeId=10101&langId=-7&catalogId=10001&emsName="
				+ emsName;
		String json = HttpUtil.fetchString(url);
		if (HttpUtil.requestFailed) {
			throw new Exception("访问数据失败，请检查网络连接");
		}
		return json;
	}

	/**
	 * Takes the text after the first '?', splits it on '&', and returns the first pair containing
	 * paramName with "paramName=" removed, or "" if none matches. Example: "a?x=1&productId=55"
	 * with "productId" gives "55". Without a '?', indexOf is -1, so the whole URL is scanned. The
	 * value is not URL-decoded, so callers decode it themselves.
	 */
	public static String getQueryParam(String url, String paramName) {
		int idx = url.indexOf("?");
		String queryString = url.substring(idx + 1);
		String[] pairs = queryString.split("&");
		String value = "";
		for (String p : pairs) {
			if (p.contains(paramName)) {
				value = p.replace(paramName + "=", "");
				break;
			}
		}
		return value;
	}

	private void initCityStoreDefaults(){
		String cityId = (String)SharedPrefs.getPreference(this, "cityId", "");
		String storeId = (String)SharedPrefs.getPreference(this, "storeId", "");
		String cityName = (String)SharedPrefs.getPreference(this, "cityName", "");
		// If any one of the three values is empty, all three are overwritten together, so a
		// partial set is never kept.
		if("".equals(cityId) || "".equals(storeId) || "".equals(cityName)){
			SharedPrefs.putPreference(this, "cityId", "4404");
			SharedPrefs.putPreference(this, "storeId", "11171");
			SharedPrefs.putPreference(this, "cityName", "珠海");
		}
	}
	
	/**
	 * Expects a JSON object whose "result" array holds objects with string type, value and
	 * pictureUrl. A missing key makes getString throw, which drops the whole list. An empty array
	 * yields an empty list, and an empty response throws.
	 */
	private List<Banner> loadBanners() throws Exception {
		List<Banner> banners = new ArrayList<Banner>(10);
		String json = fetchCmsData("HomePageMobileBanner");
		if(HttpUtil.isEmpty(json)){
			throw new Exception("没有从服务器获取到任何数据");
		}
		else {
			JSONObject jsonObject = new JSONObject(json.trim());
			JSONArray dataItems = jsonObject.getJSONArray("result");
			for(int i=0; i < dataItems.length(); ++i){
				Banner banner = new Banner();
				JSONObject jobject = dataItems.getJSONObject(i);
				banner.type = jobject.getString("type");
				banner.value = jobject.getString("value");
				banner.pictureUrl = jobject.getString("pictureUrl");
				Log.d("DEV-TEST", "banner URL:"+banner.pictureUrl);
				banners.add(banner);
			}
		}
		return banners;
	}

	/**
	 * Raw AsyncTask: doInBackground and onPostExecute only cast and delegate to the typed helpers.
	 * The list is held in this task until onPostExecute, so the activity's list is never seen
	 * half-filled.
	 */
	private class BannerLoadTask extends AsyncTask {
		private List<Banner> banners;

		/**
		 * Runs on the worker thread and returns either "success" or the exception message, which
		 * onBannersLoaded shows as a toast.
		 */
		protected String loadBannersInBackground(String... urls) {
			String msg;
			try {
				banners = loadBanners();
				msg = "success";
			} catch (Exception ex) {
				msg = ex.getMessage();
			}
			return msg;
		}

		public void onBannersLoaded(String result) {
			if(result.equals("success")){
				HomeActivity2.this.banners = banners;
				HomeActivity2.this.updateBannerView();
			}
			else {
				HttpUtil.showToast(HomeActivity2.this, result);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBannersInBackground((String[]) params);
		}

		@Override
		public void onPostExecute(Object result) {
			onBannersLoaded((String) result);
		}
	}

	/**
	 * 更新轮播图内容
	 */
	private void updateBannerView() {
		// An empty list hides the pager, but the adapter is notified in every case so its count
		// matches the new list.
		if (banners == null || banners.isEmpty()) {
			bannerPager.setVisibility(View.GONE);
		}
		bannerAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
		case R.id.btn_login:
			// Clears the cookie store, both ProfileActivity flags and the saved logonId before
			// opening login; onResume shows the login button again while cookieStore is null.
			HttpUtils.cookieStore = null;
			ProfileActivity.employeeMode = false;
			ProfileActivity.showWelfareEntrance = false;
			SharedPrefs.putPreference(this, "logonId", "");
			intent = new Intent(this, LoginActivity.class);
			startActivity(intent);

			break;
		case R.id.gerenzhongxin:
			MainTabActivity.switchTab("tab_profile");
			break;
		case R.id.float_cart_btn:
			MainTabActivity.switchTab("tab_cart");
			break;
		case R.id.iv_custumerServiceStaff:
		case R.id.float_kefu_btn:
			intent = new Intent(this, XiaoNengKFActivity.class);
			intent.putExtra("has_back", true);
			startActivity(intent);
			break;
		case R.id.float_top_btn:
			ScrollView sview = (ScrollView) this
					.findViewById(R.id.mainScrollView);
			// Scrolls the main ScrollView back to near its top-left.
			sview.scrollTo(10, 10);
			break;
		case R.id.jiayongkongtiao:
			intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("has_back", true);
			intent.putExtra("categoryId", "10005");
			startActivity(intent);
			break;
		case R.id.shenghuodianqi:
			intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("has_back", true);
			intent.putExtra("categoryId", "10009");
			startActivity(intent);
			break;
		case R.id.bingxiang:
			intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("has_back", true);
			intent.putExtra("categoryId", "10001");
			startActivity(intent);
			break;
		case R.id.reshuiqi:
			intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("has_back", true);
			intent.putExtra("categoryId", "10502");
			startActivity(intent);
			break;
		case R.id.shouji:
			intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("has_back", true);
			intent.putExtra("categoryId", "16001");
			startActivity(intent);
			break;
		case R.id.zhongyangkongtiao:
			intent = new Intent(this, ProductListActivity.class);
			intent.putExtra("has_back", true);
			intent.putExtra("categoryId", "10505");
			startActivity(intent);
			break;
		case R.id.vipzhuanxiang:
			// employeeMode is a static flag on ProfileActivity. Only when it is true does this
			// open the employee page; otherwise a toast is shown.
			if (ProfileActivity.employeeMode) {
				intent = new Intent(this, HuodongActivity.class);
				String vipUrl = HttpUtil.baseUrl
						+ "/mall/EmployeeSaleApp?storeId=10101";
				intent.putExtra("huodongUrl", vipUrl);
				intent.putExtra("title", "员工专区");
				startActivity(intent);
			} else {
				HttpUtil.showToast(this, "非常抱歉，您还不是VIP尊享会员");
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_activty2);
		
		// The loader is initialised here before the adapter asks it to display images. Disk cache
		// file names are MD5 hashes of the image URLs.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.defaultDisplayImageOptions(displayOptions).threadPriority(3)
				.denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator()).build();
		imageLoader.init(config);

		findViewById(R.id.jiayongkongtiao).setOnClickListener(this);
		findViewById(R.id.shenghuodianqi).setOnClickListener(this);
		findViewById(R.id.bingxiang).setOnClickListener(this);
		findViewById(R.id.reshuiqi).setOnClickListener(this);
		findViewById(R.id.shouji).setOnClickListener(this);
		findViewById(R.id.zhongyangkongtiao).setOnClickListener(this);
		findViewById(R.id.gerenzhongxin).setOnClickListener(this);
		findViewById(R.id.vipzhuanxiang).setOnClickListener(this);
		findViewById(R.id.iv_custumerServiceStaff).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.float_top_btn).setOnClickListener(this);
		findViewById(R.id.float_cart_btn).setOnClickListener(this);
		findViewById(R.id.float_kefu_btn).setOnClickListener(this);

		// Starts with an empty list so getCount returns 0 until the task delivers data.
		banners = new ArrayList<Banner>();
		bannerPager = (ViewPager) this.findViewById(R.id.homeBanner);
		this.bannerClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// The tag is the page position set in instantiateItem, used to index the current
				// list.
				int position = (Integer) v.getTag();
				Intent intent;
				Banner banner = banners.get(position);
				// The type picks the target. "url" opens HuodongActivity; "product" opens the
				// detail page with value as productId; "search" opens search with value as the
				// term; "preSale" opens the presale list. Any other type does nothing.
				if ("url".equals(banner.type)) {
					String bannerUrl = banner.value;
					intent = new Intent(HomeActivity2.this, HuodongActivity.class);
					String hideHead = HomeActivity2.getQueryParam(bannerUrl, "hideHead");
					if(HttpUtil.isEmpty(hideHead)){
						// Appended with '&', which presumes the URL already has a query: "x?id=1"
						// becomes "x?id=1&hideHead=true".
						bannerUrl = bannerUrl + "&hideHead=true";
					}
					intent.putExtra("huodongUrl", bannerUrl);
					startActivity(intent);
				} else if ("product".equals(banner.type)) {
					intent = new Intent(HomeActivity2.this,
							ProductDetailActivity.class);
					intent.putExtra("productId", banner.value);
					startActivity(intent);
				} else if ("search".equals(banner.type)) {
					intent = new Intent(HomeActivity2.this, SearchActivity.class);
					intent.putExtra("has_back", true);
					intent.putExtra("fromHome", true);
					intent.putExtra("searchTerm", banner.value);
					startActivity(intent);
				} else if ("preSale".equals(banner.type)) {
					intent = new Intent(HomeActivity2.this,
							PresaleCommodityListActivity.class);
					startActivity(intent);
				}
			}
		};
		bannerAdapter = new PagerAdapter() {
			@Override
			public int getItemPosition(Object object) {
				// POSITION_NONE makes the pager drop and rebuild every page on
				// notifyDataSetChanged, which matches replacing the whole list.
				return POSITION_NONE;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imgView = new ImageView(HomeActivity2.this);
				imgView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				imgView.setOnClickListener(bannerClickListener);
				imgView.setAdjustViewBounds(true);
				// Stores the position for bannerClickListener to read back.
				imgView.setTag(position);
				Banner banner = banners.get(position);
				imageLoader.displayImage(banner.pictureUrl, imgView,
						displayOptions);
				container.addView(imgView);
				return imgView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return banners.size();
			}
		};
		bannerPager.setAdapter(bannerAdapter);
		// Keeps pages within ten positions of the current one instantiated.
		bannerPager.setOffscreenPageLimit(10);
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Moves to the next page and wraps with modulo: with three banners on item 2,
				// (2+1)%3 gives 0. The move is skipped while the count is 0, but the runnable
				// reposts itself either way.
				if (bannerPager.getAdapter().getCount() != 0) {
					// 实现轮播效果
					bannerPager.setCurrentItem((bannerPager.getCurrentItem() + 1)
							% bannerPager.getAdapter().getCount(), true);
				}
				// 每3秒钟滚动一次
				handler.postDelayed(this, 3000);
			}
		}, 3000);

		homeWebView = (WebView) this.findViewById(R.id.homeWebView);
		// All cookies are removed before the home page loads, so the request carries none from
		// earlier sessions.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		// Falls back to "10101" when no storeId is saved; initCityStoreDefaults only runs at the
		// end of onCreate, after this read.
		Object storeId = SharedPrefs.getPreference(this, "storeId", "10101");
		String homeUrl = HttpUtil.secureBaseUrl
				+ "/mall/HomePageForApp?catalogId=10001&langId=-7&storeId="+storeId+"&hideHead=true";
		Log.d("DEV-TEST", "homeWebView URL:" + homeUrl);
		homeWebView.loadUrl(homeUrl);
		homeWebView.getSettings().setJavaScriptEnabled(true);
		homeWebView.setWebViewClient(new HomeWebViewClient());

		quyuWebView = (WebView) this.findViewById(R.id.quyuzhuanquWebView);
		quyuWebView.loadUrl("file:///android_asset/QuyuzhuanquForHomePage/quyuzhuanqu.html");
		quyuWebView.getSettings().setJavaScriptEnabled(true);
		quyuWebView.setWebViewClient(new QuyuWebViewClient());

		ScrollView mainScrollView = (ScrollView) this
				.findViewById(R.id.mainScrollView);
		mainScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					ScrollView sView = (ScrollView) HomeActivity2.this
							.findViewById(R.id.mainScrollView);
					// Counts the view as at the bottom when scrollY plus height plus 10 pixels
					// reaches the child's bottom; this only logs. Returning false lets the
					// ScrollView still handle the touch.
					if (sView.getScrollY() + sView.getHeight() + 10 >= sView
							.getChildAt(0).getBottom()) {
						System.out.println("首页滑动到底部了");
					}
				}
				return false;
			}
		});
		// Started after the adapter is attached, so the loaded list lands on a configured pager.
		new BannerLoadTask().execute(new String[0]);

		startService(new Intent(this, PushService.class));
		
		initCityStoreDefaults();
	}

	private class HomeWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// On a load error the WebView's content is replaced with empty data.
			view.loadData("", "UTF-8", "text/html");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("DEV-TEST", "shouldOverrideUrlLoading URL:" + url);
			Intent intent;
			if (url.contains("ProductDisplayWap?")) {
				String productId = HomeActivity2.getQueryParam(url, "productId");
				intent = new Intent(HomeActivity2.this, ProductDetailActivity.class);
				intent.putExtra("productId", productId);
				startActivity(intent);
			} else {
				intent = new Intent(HomeActivity2.this, HuodongActivity.class);
				String hideHead = HomeActivity2.getQueryParam(url, "hideHead");
				String categoryName = HomeActivity2.getQueryParam(url, "categoryName");
				if(HttpUtil.isEmpty(hideHead)){
					url = url + "&hideHead=true";
				}
				String title = "商品列表";
				if(!HttpUtil.isEmpty(categoryName)){
					try {
						title = URLDecoder.decode(categoryName, "UTF-8");
					} catch (Exception ex) {
					}
				}
				intent.putExtra("huodongUrl", url);
				intent.putExtra("title", title);
				startActivity(intent);
			}
			return true;
		}
	}

	private class QuyuWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			view.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent;
			url = url.replace("file://", HttpUtil.baseUrl);
			if (url.contains("ProductDisplayWap?")) {
				String productId = HomeActivity2.getQueryParam(url, "productId");
				intent = new Intent(HomeActivity2.this, ProductDetailActivity.class);
				intent.putExtra("productId", productId);
				startActivity(intent);
			} else if (url.contains("AreaActivityChannelWap")) {
				try {
					String storeId = HomeActivity2.getQueryParam(url, "storeId");
					String cityId = HomeActivity2.getQueryParam(url, "cityId");
					String cityName = HomeActivity2.getQueryParam(url, "cityName");
					cityName = URLDecoder.decode(cityName, "utf-8");
					SharedPrefs.putPreference(HomeActivity2.this,
							"cityName", cityName);
					SharedPrefs.putPreference(HomeActivity2.this,
							"storeId", storeId);
					SharedPrefs.putPreference(HomeActivity2.this,
							"cityId", cityId);
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				intent = new Intent(HomeActivity2.this, HuodongActivity.class);
				intent.putExtra("huodongUrl", url);
				startActivity(intent);
			} else {
				intent = new Intent(HomeActivity2.this, HuodongActivity.class);
				intent.putExtra("huodongUrl", url);
				startActivity(intent);
			}
			return true;
		}
	}

	/**
	 * One CMS banner: type selects the action, value holds the URL, product id or search term for
	 * it, and pictureUrl is the image shown.
	 */
	private class Banner {
		public String type;
		public String value;
		public String pictureUrl;
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending rotation runnable so it stops reposting once the activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-read on every resume, because other screens change these static flags while this one
		// is paused.
		if (ProfileActivity.showWelfareEntrance) {
			TextView text = (TextView) this.findViewById(R.id.vipzhuanxiangText);
			text.setText("员工专区");
		} else {
			TextView text = (TextView) this.findViewById(R.id.vipzhuanxiangText);
			text.setText("VIP");
		}

		// The login button shows only while no cookie store is set.
		if (HttpUtils.cookieStore == null) {
			View loginBtn = this.findViewById(R.id.btn_login);
			loginBtn.setVisibility(View.VISIBLE);
		} else {
			View loginBtn = this.findViewById(R.id.btn_login);
			loginBtn.setVisibility(View.GONE);
		}
	}
}
