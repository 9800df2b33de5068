/*
 * Signs in with a typed username and password: the password is MD5-hashed, put with the username
 * into a JSON string, AES-encrypted, and posted with fixed store parameters to a login servlet
 * from an AsyncTask. The reply lands in the shared field loginResponse, which parseLoginResponse
 * wraps in an XML root to pull out the JSON text and read its status. On status "1" it saves the
 * username, sets the static loginSucceeded flag, returns result code 2 to the caller and finishes.
 * onCreate must have run first, since requestLogin reads the storeId and packageInfo it loads.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.geliapp.R;
import com.vallafen.crypto.CryptoUtil;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 账号登录页
 */
public class GreeAccountLoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText usernameView, codeView;
	private LoadingDialog loadingDialog;
	private String storeId;
	/**
	 * Static, so other classes can read it; it is only ever set to true here, on status "1".
	 */
	public static boolean loginSucceeded;
	/**
	 * Written by the worker thread in requestLogin and read after the join; it is not cleared
	 * between attempts, so a request that throws leaves the earlier value in place.
	 */
	private String loginResponse;
	private PackageInfo packageInfo;
	/**
	 * username is kept as a field because parseLoginResponse stores it on success; encryptedBody
	 * is read later by the AsyncTask.
	 */
	private String username, password, encryptedBody;

	private void initViews() {
		usernameView = (EditText) findViewById(R.id.et_greeaccount_username);
		codeView = (EditText) findViewById(R.id.et_greeaccount_code);
		codeView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		findViewById(R.id.btn_login).setOnClickListener(this);
		loadingDialog = LoadingDialog.create(this);
		// Cancelling the dialog only hides it; the running task and request carry on.
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setCancelable(true);
	}

	private void attemptLogin() {
		username = usernameView.getText().toString().trim();
		password = codeView.getText().toString().trim();

		// Both values are trimmed first, so input of only spaces reaches this check as an empty
		// string.
		if (HttpUtil.isEmpty(username) || HttpUtil.isEmpty(password)) {
			HttpUtil.showToast(this, "用户名或密码不能为空");
			return;
		}

		CryptoUtil cryptoUtil = new CryptoUtil();
		String md5password = cryptoUtil.md5Hex(password);

		// Example: user "a" with password "p" gives {"UserName":"a","Password":"<md5 hex of p>"},
		// and only this string is encrypted.
		String jsonString = "{\"UserName\":\"" + username + "\"" + "," + "\"Password\":\"" + md5password + "\"}";
		try {
			// If encryption throws, encryptedBody keeps its previous value (null on the first
			// attempt) and the request below is still sent.
			encryptedBody = cryptoUtil.aesEncrypt(jsonString, "AES_KEY_16_BYTES");
		} catch (Exception e) {
			e.printStackTrace();
		}

		new AsyncTask<String, Object, String>() {

			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				// requestLogin joins its own thread, so loginResponse is already set when it
				// returns.
				requestLogin(encryptedBody, packageInfo.versionName);
				return loginResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				if (HttpUtil.isEmpty(result)) {
					HttpUtil.showToast(GreeAccountLoginActivity.this, getResources().getString(R.string.login_faild));
				}

				// Reads the field instead of result; both hold the same string, so a non-empty
				// reply always reaches the parser.
				if (!HttpUtil.isEmpty(loginResponse)) {
					parseLoginResponse();
				}

				loadingDialog.dismiss();
			}

		}.execute(null, null, null);

	}

	private void parseLoginResponse() {
		XmlPullParser xmlParser = Xml.newPullParser();
		// 包一层resultXml根标签，再取出其中的JSON文本
		String xmlData = "<resultXml>" + loginResponse + "</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlData));
			int eventType = xmlParser.getEventType();
			// The only start tag that matters is the added root; nextText returns its text, and an
			// XmlPullParserException thrown from there ends parsing and is caught below.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = xmlParser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String json = xmlParser.nextText();
						try {
							JSONObject data = new JSONObject(json);
							if (data.has("status")) {
								String status = data.getString("status");
								if ("1".equals(status)) {
									SharedPrefs.putPreference(GreeAccountLoginActivity.this, "logonId", username);
									loginSucceeded = true;
									final Intent intent = new Intent(this, LoginActivity.class);
									intent.putExtra("greeAccountLoginResult", true);
									// Result code 2 with the extra "greeAccountLoginResult" set to
									// true is what the calling activity receives.
									setResult(2, intent);
									finish();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											HttpUtil.showToast(GreeAccountLoginActivity.this, "登录成功");
										}
									});
								} else if ("0".equals(status)) {
									// Any status other than "1" or "0" falls through without a
									// message.
									HttpUtil.showToast(this, "用户名或密码错误");
								}
							} else {
								HttpUtil.showToast(GreeAccountLoginActivity.this, "服务器未知错误");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void requestLogin(String postData, String androidAppVersion) {
		final String URL = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLUserLogonOpenIDForGreeCloudManualCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("logonWay", "consumer"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("reLogonURL", "LogonForm"));
		params.add(new BasicNameValuePair("fromOrderId", "*"));
		params.add(new BasicNameValuePair("toOrderId", "."));
		params.add(new BasicNameValuePair("deleteIfEmpty", "*"));
		params.add(new BasicNameValuePair("continue", "1"));
		params.add(new BasicNameValuePair("createIfEmpty", "1"));
		params.add(new BasicNameValuePair("calculationUsageId", "-1"));
		params.add(new BasicNameValuePair("updatePrices", "0"));
		params.add(new BasicNameValuePair("URL",
				"OrderItemMove?page=&URL=OrderCalculate?URL=AjaxLogonForm&calculationUsageId=-1&calculationUsageId=-2&calculationUsageId=-7&storeId=10151&catalogId=10001"));
		params.add(new BasicNameValuePair("PostData", postData));
		params.add(new BasicNameValuePair("androidAppVersion", androidAppVersion));

		// Started and joined at once, so the caller, here the AsyncTask worker, blocks until
		// postForm returns or throws.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					loginResponse = HttpUtils.postForm(URL, params);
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

	public void setupActionBar() {
		setActionBarTitle(getString(R.string.login));
		ImageView gridView = (ImageView) findViewById(R.id.actionbar_grid);
		gridView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			attemptLogin();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.greeaccount_login_layout);
		setupActionBar();
		// Falls back to "10151" when no store has been saved; requestLogin sends this value as
		// storeId.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");

		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		initViews();
	}
	
	@Override
	protected void onPause() {
		// Keeps MobclickAgent session tracking paired with onResume below.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
