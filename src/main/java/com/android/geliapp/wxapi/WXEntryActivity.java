/*
 * Receives WeChat SDK callbacks and, when an authorization succeeds, exchanges the returned code
 * for a login at the store server. onCreate and onNewIntent pass each incoming intent to
 * wxApi.handleIntent, which calls onResp. onResp starts logonWithCode for a non-empty code, then
 * opens MainTabActivity and finishes. logonWithCode runs requestUnionLogon on a background
 * AsyncTask, posting the code with the saved storeId. handleLogonResult then parses the JSON reply
 * on the UI thread, saves the login id, shows a toast and broadcasts the nickname.
 */
package com.android.geliapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.vallafen.activity.MainTabActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;

	/**
	 * Read from preferences in onCreate and sent with every login request; null until onCreate
	 * runs.
	 */
	private String storeId = null;

	/**
	 * 微信联合登录请求
	 * 
	 * @param code
	 */
	private void logonWithCode(String code) {
		// The network call runs in doInBackground off the UI thread, while onPostExecute runs on
		// the UI thread where toasts and broadcasts are made; only params[0], the code, is read.
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				return requestUnionLogon(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				System.out.println("执行GLMobileWxUnionLogonCmd收到的结果为" + result);
				// requestUnionLogon returns null when the post throws, and an empty or null result
				// skips handling with no toast.
				if (!HttpUtil.isEmpty(result)) {
					handleLogonResult(result);
				}
			}
		}.execute(code, null, null);
	}

	/**
	 * 处理联合登录结果,如果联合登录成功，发个广播给主页面，然后关闭本页面
	 * 
	 * @param result
	 */
	private void handleLogonResult(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// A missing status becomes null, which fails the "1" check and falls to the failure
			// toast.
			String status = json.has("status") ? json.getString("status")
					: null;
			if ("1".equals(status)) { // 成功
				// A status of "1" without logonId does nothing here: no toast, no broadcast, no
				// finish.
				if (json.has("logonId")) {
					String nikename = "";
					if (json.has("nikename")) {
						// The nickname arrives URL-encoded and is decoded as UTF-8; UTF-8 is
						// always supported, so the catch below exists only for the checked
						// exception.
						nikename = URLDecoder.decode(json.getString("nikename"),
								"UTF-8");
					}
					// "logonId" keeps the reply's login id; the decoded nickname, or "" when the
					// reply has none, is only shown.
					SharedPrefs.putPreference(this, "logonId", json.getString("logonId"));

					HttpUtil.showToast(WXEntryActivity.this, "登录成功");

					// 发送广播
					Intent broadcast = new Intent(
							"com.android.geliapp.WXEntryActivity");
					// Receivers of this action get flag 1 and the nickname to show.
					broadcast.putExtra("flag", 1);
					broadcast.putExtra("nickname", nikename);
					sendBroadcast(broadcast);

					finish();
				}
			} else {
				HttpUtil.showToast(WXEntryActivity.this, "登录失败");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts code and storeId as form fields to the union-logon servlet and returns the response
	 * body, or null if the post throws, since the exception is only printed.
	 */
	private String requestUnionLogon(String code) {
		String logonUrl = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLMobileWxUnionLogonCmd";
		String result = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("storeId", storeId));

			result = HttpUtils.postForm(logonUrl, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to "10151" when no storeId is saved; the cast expects the stored value to be
		// a String.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		// 获取IWXAPI
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// 处理微信请求
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() pointing at the latest callback intent when this activity
		// instance is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Only ERR_OK starts a login; a cancel, denial or other error code goes straight on to the
		// main tab.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// The cast expects every successful response handled here to be a SendAuth.Resp.
			String code = ((SendAuth.Resp) resp).code;
			if (!HttpUtil.isEmpty(code)) {
				logonWithCode(code);
			}
			break;
		}
		// Runs for every response, success or not; the login task started above keeps running, and
		// its onPostExecute handles the reply after this activity has been asked to finish.
		startActivity(new Intent(this, MainTabActivity.class));
		this.finish();
	}
}
