/*
 * Shows a promotion web page in a WebView and turns the page's links into app navigation. onCreate
 * works out the URL from the intent and copies matching cookies from the shared HTTP cookie store
 * into the WebView's cookie manager. It then loads the page. The inner client intercepts every
 * link: product links open the product screen, and area channel links save the chosen store and
 * city in preferences and open another instance of this activity. Any other link does nothing. The
 * saved storeId and cityId feed the query string and the cookie of later openings.
 */
package com.vallafen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import org.apache.http.cookie.Cookie;

import java.util.List;

/**
 * Needed because onCreate turns on JavaScript for the page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class HuodongActivity extends Activity implements View.OnClickListener {
	private WebView webView;
	private TextView loadingText;
	private MyActionBar actionBar;
	
	/**
	 * Returns the value of the first query parameter whose text contains key, with "key="
	 * stripped, or "" when none does; for "...?productId=42&x=1" and key "productId" it yields
	 * "42". Without a "?", indexOf gives -1, so the whole URL is split as the query.
	 */
	public static String getQueryParam(String url, String key) {
		String query = url.substring(url.indexOf("?") + 1);
		String[] params = query.split("&");
		String value = "";
		for (String param : params) {
			if (param.contains(key)) {
				value = param.replace(key + "=", "");
				break;
			}
		}
		return value;
	}
	
	/**
	 * Decides whether a cookie set for domain applies to url's host, ignoring case and one leading
	 * dot. Host "a.b.c" matches domain ".b.c" through the suffix test and "b.c" by equality, while
	 * "xb.c" does not, because the suffix must begin with a dot. Null or empty domains and URLs
	 * without a host never match.
	 */
	private static boolean cookieDomainMatches(String url, String domain) {
		if (domain == null) return false;
		String host = Uri.parse(url).getHost();
		if (host == null) return false;
		host = host.toLowerCase();
		String d = domain.toLowerCase();
		if (d.startsWith(".")) d = d.substring(1);
		if (d.length() == 0) return false;
		return host.equals(d) || host.endsWith("." + d);
	}
	
	/**
	 * Stores the store and city selection under the keys that onCreate reads back as the storeId
	 * query value and the WC_cityId cookie on later openings.
	 */
	public static void saveStoreInfo(Context ctx, String storeId, String cityId, String cityName) {
		SharedPrefs.putPreference(ctx, "cityId", cityId);
		SharedPrefs.putPreference(ctx, "cityName", cityName);
		SharedPrefs.putPreference(ctx, "storeId", storeId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong);
		
		// The URL is required; without it the activity closes before touching any view.
		String huodongUrl = getIntent().getStringExtra("huodongUrl");
		if (huodongUrl == null) {
			finish();
			return;
		}
		
		actionBar = (MyActionBar)findViewById(R.id.actionbar);
		String title = getIntent().getStringExtra("title");
		if (title == null) title = "";
		actionBar.setTitle(title);
		
		findViewById(R.id.actionbar_back).setOnClickListener(this);
		
		// Falls back to store "10101" when the user has not picked one yet.
		String storeId = (String)SharedPrefs.getPreference(this, "storeId", "10101");
		
		webView = (WebView)findViewById(R.id.mainWebView);
		loadingText = (TextView)findViewById(R.id.tv_loading);
		
		webView.setVisibility(View.VISIBLE);
		loadingText.setVisibility(View.GONE);
		
		// Relative paths get the secure base URL plus a fixed query of store, language and
		// catalog; absolute URLs are loaded as given.
		if (!huodongUrl.startsWith("http"))
			huodongUrl = HttpUtil.secureBaseUrl + huodongUrl + "?storeId=" + storeId
				+ "&langId=-7&catalogId=10101";
		System.out.println(huodongUrl);
		
		webView.getSettings().setJavaScriptEnabled(true);
		// When the intent carries no title, the page's own title replaces the empty action bar
		// title once it arrives.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (getIntent().getStringExtra("title") == null)
					actionBar.setTitle(title);
			}
		});
		webView.setWebViewClient(new HuodongWebViewClient());
		webView.getSettings().setAllowFileAccess(true);
		// Cookies are copied only when the shared HTTP client has a cookie store, so the page
		// shares the session of the app's own requests.
		if (HttpUtils.cookieStore != null) {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			// Clears leftover session cookies first, so they are not sent alongside the fresh
			// ones.
			cookieManager.removeSessionCookie();
			List<Cookie> cookies = HttpUtils.cookieStore.getCookies();
			for (Cookie cookie : cookies) {
				// Only cookies whose domain covers the page host are copied; each is rebuilt as a
				// Set-Cookie style string with its domain and path.
				if (!cookieDomainMatches(huodongUrl, cookie.getDomain())) continue;
				String curCookie = cookie.getName() + "=" + cookie.getValue()
						+ "; domain=" + cookie.getDomain() + "; path="
						+ cookie.getPath();
				cookieManager.setCookie(huodongUrl, curCookie);
			}
			// Area channel pages also get the city, taken from preferences with "110" as the
			// default.
			if (huodongUrl.contains("AreaActivityChannelWap")) {
				cookieManager.setCookie(huodongUrl, "WC_cityId=" + SharedPrefs.getPreference(this, "cityId", "110"));
			}
			// Syncing before loadUrl flushes the cookies, so the page's first request carries
			// them.
			CookieSyncManager.getInstance().sync();
		}
		webView.loadUrl(huodongUrl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_back:
			finish();
			break;
		}
	}
	
	/**
	 * Reveals the page once loading ends and routes link taps to screens of the app; the null
	 * check guards the loading text view.
	 */
	private class HuodongWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			view.setVisibility(View.VISIBLE);
			if (loadingText != null) loadingText.setVisibility(View.GONE);
		}
		
		/**
		 * Returning true for every URL means the WebView itself never follows a link. Only the two
		 * recognised kinds lead anywhere, and all other taps are dropped.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			System.out.println(url);
			// Product links pass their productId to the product detail screen.
			if (url.contains("ProductDisplayWap?")) {
				String productId = getQueryParam(url, "productId");
				Intent intent = new Intent(HuodongActivity.this, ProductDetailActivity.class);
				intent.putExtra("productId", productId);
				startActivity(intent);
			} else if (url.contains("AreaActivityChannelWap")) {
				// A known storeId rewrites the saved store, city code and city name in one step;
				// an unknown or missing one leaves the preferences unchanged.
				String storeId = getQueryParam(url, "storeId");
				if ("10651".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "10651", "110", "北京市");
				} else if ("10652".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "10652", "310", "上海市");
				} else if ("10654".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "10654", "120", "天津市");
				} else if ("10655".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "10655", "500", "重庆市");
				} else if ("11151".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11151", "1301", "石家庄市");
				} else if ("11152".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11152", "1401", "太原市");
				} else if ("11153".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11153", "2101", "沈阳市");
				} else if ("11154".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11154", "3701", "济南市");
				} else if ("11155".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11155", "3205", "苏州市");
				} else if ("11156".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11156", "3401", "合肥市");
				} else if ("11157".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11157", "4101", "郑州市");
				} else if ("11158".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11158", "6101", "西安市");
				} else if ("11159".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11159", "5101", "成都市");
				} else if ("11160".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11160", "4201", "武汉市");
				} else if ("11161".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11161", "4301", "长沙市");
				} else if ("11162".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11162", "4501", "南宁市");
				} else if ("11163".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11163", "3601", "南昌市");
				} else if ("11164".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11164", "3301", "杭州市");
				} else if ("11165".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11165", "3501", "福州市");
				} else if ("11166".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11166", "4601", "海口市");
				} else if ("11167".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11167", "4401", "广州市");
				} else if ("11168".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11168", "4419", "东莞市");
				} else if ("11169".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11169", "4406", "佛山市");
				} else if ("11170".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11170", "4403", "深圳市");
				} else if ("11171".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11171", "4404", "珠海市");
				} else if ("11172".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11172", "4405", "汕头市");
				} else if ("11173".equals(storeId)) {
					saveStoreInfo(HuodongActivity.this, "11173", "3502", "厦门市");
				}
				
				// The child page is asked to hide its header unless the link already has hideHead;
				// for example "...?storeId=10651" becomes "...?storeId=10651&hideHead=true".
				String hideHead = getQueryParam(url, "hideHead");
				String newUrl = url;
				if (HttpUtil.isEmpty(hideHead))
					newUrl += "&hideHead=true";
				
				// The area page opens as a new instance of this activity on top of the current
				// one, which stays in the back stack.
				Intent intent = new Intent(HuodongActivity.this, HuodongActivity.class);
				intent.putExtra("huodongUrl", newUrl);
				startActivity(intent);
			}
			return true;
		}
	}
}
