/*
 * Loads a shop page for one product in a WebView. The URL is built on the plain base URL from the
 * servlet name in page, the partNumber extra and the saved storeId.
 */
package com.vallafen.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

/**
 * 商品图文详情（extra partNumber）
 */
public class PicTextActivity extends BaseActivity {

	/** The title and the shop page; InstallChargeActivity sets its own. */
	protected int titleId = R.string.pictext;
	/**
	 * InstallChargeActivity's initializer overwrites this after the field initializers run, so its
	 * value is the one onCreate reads.
	 */
	protected String page = "ProductPicTextWap";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		setActionBarTitle(getString(titleId));
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		// storeId falls back to the default given here when no preference is saved.
		webView.loadUrl(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/" + page + "?partNumber="
				+ getIntent().getStringExtra("partNumber") + "&storeId="
				+ SharedPrefs.getPreference(this, "storeId", "10151"));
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
