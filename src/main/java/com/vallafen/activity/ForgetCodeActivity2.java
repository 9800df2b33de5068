/*
 * Runs the second step of password recovery for the username passed in by the previous screen. A
 * username containing "@" takes the email path: an image captcha is shown and a send-email request
 * is posted. Any other username takes the mobile path: an SMS code can be re-requested behind a
 * 60-second countdown, then checked by the server. Each request runs in an AsyncTask, posts form
 * fields built from the shared fields and parses a JSON "status". A status of "1" opens
 * ForgetCodeActivity3 with verifyType, plus the token for SMS. onRestart closes this screen once
 * ForgetCodeActivity3 has set its static passwordChanged flag.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetCodeActivity2 extends BaseActivity {
	/**
	 * Read from the launching intent; sent as "email", "phone" or "phoneNumber" depending on the
	 * request.
	 */
	private String username;
	private String storeId;
	/**
	 * 2 for the email path, 1 for the mobile path; stays 0 when username is empty, so the next
	 * button then matches neither branch and does nothing.
	 */
	private int verifyType;
	/**
	 * Created on the main thread, so the countdown runnable it posts may update the resend button.
	 */
	private Handler handler = new Handler();
	private TextView mobileView;
	private TextView verifyCodeView;
	/**
	 * Set by the next-button handler just before verifySmsCode, whose background task reads it.
	 */
	private String verifyCode;
	private String tokenId;
	
	
	/**
	 * Each showLoading before a request is undone by showContent at the start of that request's
	 * onPostExecute.
	 */
	private void showLoading() {
		findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
		findViewById(R.id.contentView).setVisibility(View.GONE);
	}
	
	private void showContent() {
		findViewById(R.id.loadingView).setVisibility(View.GONE);
		findViewById(R.id.contentView).setVisibility(View.VISIBLE);
	}
	
	private void setupViews() {
		// Must run after onCreate has read storeId, because the tasks started from here read
		// storeId.
		username = getIntent().getStringExtra("username");
		Button nextBtn = (Button) findViewById(R.id.btn_next);
		if (!TextUtils.isEmpty(username)) {
			if (username.contains("@")) {
				findViewById(R.id.layout_email).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_refresh_pictureverifycode).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						refreshCaptcha();
					}
				});
				TextView emailView = (TextView) findViewById(R.id.tv_email);
				nextBtn.setText(R.string.send_verify_email);
				verifyType = 2;
				emailView.setText(username.substring(0, 1) + "*****" + username.substring(username.indexOf("@") -1));
				// Fetches the first captcha right away, so an image is shown before the user
				// types.
				refreshCaptcha();
			} else {//手机验证
				findViewById(R.id.layout_mobile).setVisibility(View.VISIBLE);
				mobileView = (TextView) findViewById(R.id.tv_mobile);
				// Assigned only on the mobile path and read only when verifyType is 1.
				verifyCodeView = (TextView) findViewById(R.id.et_verifycode);
				nextBtn.setText(R.string.verify);
				verifyType = 1;
				String mobile = "";
				if (username.length() > 5) {
					// For a username of 6 or more characters, "12345678901" becomes "123*****901";
					// shorter ones leave the view blank.
					mobile = username.substring(0, 3) + "*****" + username.substring(username.length() - 3);
				}
				mobileView.setText(mobile);
				
				findViewById(R.id.btn_resend).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						if (ForgetCodeActivity2.this.getCurrentFocus() != null) {
							imm.hideSoftInputFromWindow(ForgetCodeActivity2.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘 
						}
						resendSmsCode();
					}
				});
			}
		}
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (ForgetCodeActivity2.this.getCurrentFocus() != null) { 
					imm.hideSoftInputFromWindow(ForgetCodeActivity2.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘 
				}
				if (2 == verifyType) {//邮箱验证
					sendEmailCode();
				} else if (1 == verifyType) {
					// Trimmed input; a blank code shows a toast and sends no request.
					verifyCode = verifyCodeView.getText().toString().trim();
					if (HttpUtil.isEmpty(verifyCode)) {
						HttpUtil.showToast(ForgetCodeActivity2.this, "请输入验证码");
						return;
					}
					verifySmsCode();
				}
			}
		});
	}
	
	/**
	 * 发送邮件验证码
	 */
	private void sendEmailCode() {
		// Captcha text typed by the user; only a blank entry after trimming is rejected here.
		String code = ((EditText) findViewById(R.id.et_pictureverifycode)).getText().toString().trim();
		if ("".equals(code)) {
			HttpUtil.showToast(this, "请输入验证码");
		} else {
			AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... code) {
					String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/SendEmailCmd";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", username));
					params.add(new BasicNameValuePair("storeId", storeId));
					params.add(new BasicNameValuePair("catalogId", "10001"));
					params.add(new BasicNameValuePair("langId", "-7"));
					// code[0] is the captcha text handed to execute below.
					params.add(new BasicNameValuePair("code", code[0]));
					String response = null;
					try {
						response = HttpUtils.postForm(url, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return response;
				}

				@Override
				public void onPostExecute(String result) {
					// Restores the content first, so every outcome, failures included, leaves the
					// loading view.
					showContent();
					if (result == null) {
						HttpUtil.showToast(ForgetCodeActivity2.this, "网络错误");
					} else {
						try {
							JSONObject json = new JSONObject(result);
							// Only status "1" moves on; finish closes this screen so back
							// navigation skips it.
							if ("1".equals(json.getString("status"))) {
								HttpUtil.showToast(ForgetCodeActivity2.this, "发送成功");
								Intent intent = new Intent(ForgetCodeActivity2.this, ForgetCodeActivity3.class);
								intent.putExtra("type", verifyType);
								startActivity(intent);
								finish();
							} else {
								// Non-"1" replies are printed and the server's message is
								// preferred over the generic toast.
								System.out.println(result);
								if (json.has("message")) {
									HttpUtil.showToast(ForgetCodeActivity2.this, json.getString("message"));
								} else {
									HttpUtil.showToast(ForgetCodeActivity2.this, "发送失败");
								}
							}
						} catch (JSONException e) {
							// Reached for malformed JSON or a reply without a "status" key.
							HttpUtil.showToast(ForgetCodeActivity2.this, "系统错误");
							e.printStackTrace();
						}
					}
				}
			};
			showLoading();
			task.execute(code);
		}
	}
	
	/**
	 * 验证短信验证码
	 */
	private void verifySmsCode() {
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				formParams.add(new BasicNameValuePair("SMSCode", verifyCode));
				formParams.add(new BasicNameValuePair("phone", username));
				formParams.add(new BasicNameValuePair("storeId", storeId));
				formParams.add(new BasicNameValuePair("catalogId", "10001"));
				formParams.add(new BasicNameValuePair("langId", "-7"));
				String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLCheckSeismoscopeCmd";
				String response = null;
				try {
					response = HttpUtils.postForm(url, formParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return response;
			}

			@Override
			public void onPostExecute(String result) {
				showContent();
				if (result == null) {
					HttpUtil.showToast(ForgetCodeActivity2.this, "网络错误");
				} else {
					try {
						JSONObject json = new JSONObject(result);

						if ("1".equals(json.getString("status"))) {
							HttpUtil.showToast(ForgetCodeActivity2.this, "验证成功");
							// A success reply without "tokenid" throws here and falls to the error
							// toast instead of opening the next screen.
							tokenId = json.getString("tokenid");
							Intent intent = new Intent(ForgetCodeActivity2.this, ForgetCodeActivity3.class);
							intent.putExtra("type", verifyType);
							intent.putExtra("tokenid", tokenId);
							// Unlike the email path, this screen stays open; onRestart closes it
							// after the password change.
							startActivity(intent);
						} else {
							if (json.has("message")) {
								HttpUtil.showToast(ForgetCodeActivity2.this, "验证失败:" + json.getString("message"));
							} else {
								HttpUtil.showToast(ForgetCodeActivity2.this, "验证失败");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtil.showToast(ForgetCodeActivity2.this, "系统错误");
					}
				}
			}
		};
		showLoading();
		task.execute();
	}
	
	private void resendSmsCode() {
		Runnable task = new Runnable() {
			// Seconds left; starts at 60. Each run decrements it and reposts itself: 60→59 shows
			// "59秒…" and so on down to "0秒…", then the next run restores the text and
			// clickability, about 61 seconds in all.
			private int count;
			
			{
				count = 60;
			}
			
			@Override
			public void run() {
				if (count > 0) {
					count--;
					Button resendBtn = (Button) findViewById(R.id.btn_resend);
					resendBtn.setText(count + "秒重新获取");
					handler.postDelayed(this, 1000);
				} else {
					((Button) findViewById(R.id.btn_resend)).setText("获取验证码");
					findViewById(R.id.btn_resend).setClickable(true);
				}
			}
		};
		
		// First tick comes after one second.
		handler.postDelayed(task, 1000);
		// Disabled at once so it can't be pressed again until the countdown ends.
		findViewById(R.id.btn_resend).setClickable(false);
		
		AsyncTask<String, Integer, String> resendSmsCodeTask = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLSendSeismoscopeToAPPCmd";
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				formParams.add(new BasicNameValuePair("phoneNumber", username));
				
				String response = null;
				try {
					response = HttpUtils.postForm(url, formParams);
				} catch (Exception e) {
				}
				return response;
			}

			@Override
			public void onPostExecute(String result) {
				if (result == null) {
					HttpUtil.showToast(ForgetCodeActivity2.this, "网络错误，请检查网络连接");
				} else {
					try {
						JSONObject json = new JSONObject(result);
						if ("1".equals(json.getString("status"))) {
							HttpUtil.showToast(ForgetCodeActivity2.this, "获取成功");
						} else {
							String msg = "发送失败。";
							if (json.has("errorInfo")) {
								// "errorInfo" and then "message" are appended after the fixed
								// prefix when present.
								msg += json.getString("errorInfo");
							}
							if (json.has("message")) {
								msg += json.getString("message");
							}
							HttpUtil.showToast(ForgetCodeActivity2.this, msg);
						}
					} catch (JSONException e) {
						// A malformed reply is only logged; no toast is shown.
						e.printStackTrace();
					}
				}
			}
		};
		resendSmsCodeTask.execute();
	}
	
	private void refreshCaptcha() {
		// Blocks overlapping downloads; the button is re-enabled in onPostExecute whatever the
		// result.
		findViewById(R.id.btn_refresh_pictureverifycode).setClickable(false);
		AsyncTask<String, Integer, byte[]> task = new AsyncTask<String, Integer, byte[]>() {

			@Override
			protected byte[] doInBackground(String... params) {
				byte[] data = null;

				try {
					// The timestamp query value makes each URL distinct, so a cached image isn't
					// returned again.
					data = HttpUtils.downloadBytes(HttpUtil.baseUrl + "/webapp/wcs/stores/Kaptcha.jpg?d="
							+ System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}

			@Override
			public void onPostExecute(byte[] result) {
				findViewById(R.id.btn_refresh_pictureverifycode).setClickable(true);
				if (result == null) {
					HttpUtil.showToast(ForgetCodeActivity2.this, "网络错误");
				} else {
					ImageView iv = (ImageView) findViewById(R.id.iv_pictureverifycode);
					Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
					iv.setImageBitmap(bm);
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_layout2);
		setActionBarTitle(getString(R.string.find_code));
		// Read before setupViews; the given default is used when nothing is stored.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		setupViews();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// The flag is static and set by ForgetCodeActivity3, so returning here after a change
		// closes this screen too.
		if (ForgetCodeActivity3.passwordChanged) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
