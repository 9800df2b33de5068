/*
 * Shows a bundled HTML page from the app's assets in a WebView under a fixed action-bar title,
 * with JavaScript, DOM storage and an app cache in the app's cache directory enabled.
 */
package com.vallafen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.myview.MyActionBar;

@SuppressLint("SetJavaScriptEnabled")
public class XiaoNengKFActivity extends Activity {
    private WebView webView;

	private TextView loadingView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xiaonengkf);
		webView = (WebView) findViewById(R.id.xiaonengkfWebView);
		webView.loadUrl("file:///android_asset/xiaonengkf/index.html");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// File access stays on for the asset page, but scripts in pages loaded from file URLs may
		// not reach other files or other origins.
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		
		String cacheDirPath = getApplicationContext().getCacheDir().getAbsolutePath();
		webView.getSettings().setAppCachePath(cacheDirPath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setVisibility(View.VISIBLE);
		MyActionBar actionBar = (MyActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("在线客服");
		
		loadingView=(TextView)findViewById(R.id.tv_loading);
		// The loading text is hidden immediately, without waiting for the page.
		loadingView.setVisibility(View.GONE);
		
	}


}
