/*
 * Lets the user change their password. The button handler trims and validates the three fields,
 * then submitPasswordChange posts them and reads the reply. The POST runs on a worker thread, but
 * the caller joins it, so response is filled in before it is checked. The reply is wrapped in a
 * resultXml element and its text parsed as JSON. A missing or empty errorCode counts as success: a
 * toast is shown and the screen closes. Otherwise the server's errorMessage is shown.
 */
package com.vallafen.activity;

import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.EditText;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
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

public class ChangeCodeActivity extends BaseActivity {

	/**
	 * These hold the trimmed values from the last click and are read later by sendPasswordRequest
	 * when it builds the form.
	 */
	private String oldPassword;
	private String newPassword;
	private String confirmPassword;
	private EditText oldCodeInput, newCodeInput, confirmCodeInput;
	private String response;
	private String storeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changecode_layout);
		setActionBarTitle(getString(R.string.modify_code));
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		oldCodeInput = (EditText) findViewById(R.id.et_oldcode);
		newCodeInput = (EditText) findViewById(R.id.et_newcode);
		confirmCodeInput = (EditText) findViewById(R.id.et_confirmcode);
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				oldPassword = oldCodeInput.getText().toString().trim();
				newPassword = newCodeInput.getText().toString().trim();
				confirmPassword = confirmCodeInput.getText().toString().trim();
				// Checks run in order and only the first failure is shown. For example, "abc123"
				// passes the character check but fails the 8–12 length, and "abcdefgh" fails the
				// digit-and-letter check.
				if (HttpUtil.isEmpty(oldPassword) || HttpUtil.isEmpty(newPassword) || HttpUtil.isEmpty(confirmPassword)) {
					HttpUtil.showToast(ChangeCodeActivity.this, "密码不能为空");
				} else if (!newPassword.matches(HttpUtil.alphanumRegex) || !confirmPassword.matches(HttpUtil.alphanumRegex)) {
					HttpUtil.showToast(ChangeCodeActivity.this, "密码只能包含字母和数字");
				} else if (newPassword.length() < 8 || newPassword.length() > 12) {
					HttpUtil.showToast(ChangeCodeActivity.this, "密码长度为8~12位");
				} else if (!newPassword.matches(".*\\d.*") || !newPassword.matches(".*[a-zA-Z]+.*")) {
					HttpUtil.showToast(ChangeCodeActivity.this, "密码必须同时包含数字和字母");
				} else {
					submitPasswordChange();
				}
			}
		});
	}

	private void submitPasswordChange() {
		sendPasswordRequest();
		// Reads the static HttpUtil.requestFailed flag once the joined request thread has
		// finished.
		if (HttpUtil.requestFailed)
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		else if (!HttpUtil.isEmpty(response))
			parseResponse();
	}

	private void parseResponse() {
		XmlPullParser pullParser = Xml.newPullParser();
		String xmlFormatString = "<resultXml>" + response + "</resultXml>";
		try {
			pullParser.setInput(new StringReader(xmlFormatString));
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String nodeName = pullParser.getName();
						if (nodeName != null && "resultXml".equals(nodeName)) {
							String jsonString = pullParser.nextText();
							JSONObject object;
							try {
								object = new JSONObject(jsonString);
								// Success when the errorCode key is absent or its value is empty.
								// If an error reply has no errorMessage, getString throws; the
								// exception is caught and no toast appears.
								if (!object.has("errorCode") || HttpUtil.isEmpty(object.getString("errorCode"))) {
									HttpUtil.showToast(this, "修改成功");
									finish();
								}
								else
									HttpUtil.showToast(this, object.getString("errorMessage"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
				}
				eventType = pullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void sendPasswordRequest() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLResetPasswordCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		// langId and catalogId are fixed values sent with every request; only the store and the
		// three passwords vary.
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("oldPassword", oldPassword));
		params.add(new BasicNameValuePair("newPassword", newPassword));
		params.add(new BasicNameValuePair("newPasswordVerify", confirmPassword));
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If postForm throws, the exception is printed and response is not assigned on
					// this attempt.
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			requestThread.start();
			// Waits for the POST to complete so submitPasswordChange can read response straight
			// after this method returns.
			requestThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
