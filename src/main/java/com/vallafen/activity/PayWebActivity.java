/*
 * Opens the order's payment page in a WebView with JavaScript on. The URL is built from the intent
 * extras on the secure base URL. When HttpUtils holds a cookie store, its cookies are copied into
 * the WebView's cookie manager before the page loads.
 */
package com.vallafen.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.cookie.Cookie;

/**
 * 网页支付：在 WebView 中打开订单的支付页面（extras orderId, isPresaleOrder, payType = WapNet 或 WapAlipay）
 */
@SuppressLint("SetJavaScriptEnabled")
public class PayWebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		setActionBarTitle(getString(R.string.pay_online));
		// Example: orderId 123, payType WapAlipay and no presale extra give
		// ...GLMobileOrderPayWap?orderId=123&payType=WapAlipay&isPresaleOrder=false.
		String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLMobileOrderPayWap?orderId="
				+ getIntent().getStringExtra("orderId") + "&payType=" + getIntent().getStringExtra("payType")
				+ "&isPresaleOrder=" + getIntent().getBooleanExtra("isPresaleOrder", false);
		// 支付页面需要登录状态，把会话 cookie 复制到 WebView
		if (HttpUtils.cookieStore != null) {
			// createInstance has to run before CookieSyncManager.getInstance() is called below.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			for (Cookie cookie : HttpUtils.cookieStore.getCookies()) {
				cookieManager.setCookie(url, cookie.getName() + "=" + cookie.getValue() + "; domain="
						+ cookie.getDomain() + "; path=" + cookie.getPath());
			}
			// The cookies are flushed before loadUrl, so the first request already carries them.
			CookieSyncManager.getInstance().sync();
		}
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link and redirect navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
