package com.vallafen.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

/**
 * 空调安装收费标准（extra partNumber）
 */
public class InstallChargeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webpage);
		setActionBarTitle(getString(R.string.install_charge));
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/InstallChargeWap?partNumber="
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
