/*
 * Runs the last step of password recovery, using the "type" and "tokenid" extras from
 * ForgetCodeActivity2. For type 2 (email) the button only sets passwordChanged and closes. For
 * other types it checks the new password locally, then posts it with the token and reads the JSON
 * "status". passwordChanged is static, reset in onCreate and set on success; ForgetCodeActivity2
 * reads it in onRestart to close itself.
 */
package com.vallafen.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetCodeActivity3 extends BaseActivity {
	/**
	 * Defaults to 1 (mobile) when the intent has no "type" extra.
	 */
	private int type;
	private String tokenId;
	private EditText newPasswordView;
	private EditText confirmPasswordView;
	private String newPassword;
	private String confirmPassword;
	/**
	 * Shared with ForgetCodeActivity2 through the class; reset to false each time this screen is
	 * created.
	 */
	public static boolean passwordChanged = false;
	
	private void showLoading() {
		findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
		findViewById(R.id.contentView).setVisibility(View.GONE);
	}
	
	private void showContent() {
		findViewById(R.id.loadingView).setVisibility(View.GONE);
		findViewById(R.id.contentView).setVisibility(View.VISIBLE);
	}
	
	private void setupViews() {
		Button nextBtn = (Button) findViewById(R.id.btn_next);
		type = getIntent().getIntExtra("type", 1);
		tokenId = getIntent().getStringExtra("tokenid");
		if (type == 1) {
			nextBtn.setText(R.string.confirm_submit);
			// Only type 1 shows the password fields and the submit label.
			findViewById(R.id.layout_mobile).setVisibility(View.VISIBLE);
		}
		newPasswordView = (EditText) findViewById(R.id.et_new_code);
		confirmPasswordView = (EditText) findViewById(R.id.et_confirm_code);
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (ForgetCodeActivity3.this.getCurrentFocus() != null) { 
					imm.hideSoftInputFromWindow(ForgetCodeActivity3.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘 
				}
				
				// Type 2 asks for no input here; it marks the flow done and closes.
				if (type == 2) {
					passwordChanged = true;
					finish();
				} else {
					newPassword = newPasswordView.getText().toString().trim();
					confirmPassword = confirmPasswordView.getText().toString().trim();
					// Checks run in order and stop at the first failure, each with its own toast.
					if (HttpUtil.isEmpty(newPassword) || HttpUtil.isEmpty(confirmPassword)) {
						HttpUtil.showToast(ForgetCodeActivity3.this, "密码不能为空");
						return;
					}
					// Both fields must match HttpUtil.alphanumRegex.
					if (!newPassword.matches(HttpUtil.alphanumRegex) || !confirmPassword.matches(HttpUtil.alphanumRegex)) {
						HttpUtil.showToast(ForgetCodeActivity3.this, "密码只能包含字母和数字");
						return;
					}
					// Length is checked on the new password only: "abc1234" (7) fails, "abc12345"
					// (8) passes.
					if (newPassword.length() < 8 || newPassword.length() > 12) {
						HttpUtil.showToast(ForgetCodeActivity3.this, "密码长度为8~12位");
						return;
					}
					// Needs at least one digit and one letter, e.g. "abcdefgh" fails here while
					// "abc12345" reaches submitNewPassword.
					if (!newPassword.matches(".*\\d.*") || !newPassword.matches(".*[a-zA-Z]+.*")) {
						HttpUtil.showToast(ForgetCodeActivity3.this, "密码必须同时包含数字和字母");
						return;
					}
					
					submitNewPassword();
				}
			}
		});
	}
	
	private void submitNewPassword() {
		AsyncTask<String, Integer, String> submitTask = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				formParams.add(new BasicNameValuePair("newPassword", newPassword));
				formParams.add(new BasicNameValuePair("newPasswordVerify", confirmPassword));
				// Token from the SMS check.
				formParams.add(new BasicNameValuePair("tokenId", tokenId));
				formParams.add(new BasicNameValuePair("type", "findpassword"));
				String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/UpdatePasswordCmd";
				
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
				// Clears the loading view set before execute, whatever the outcome.
				showContent();
				if (result == null) {
					HttpUtil.showToast(ForgetCodeActivity3.this, "网络错误，请检查网络链接");
				} else {
					try {
						JSONObject json = new JSONObject(result);

						if ("1".equals(json.getString("status"))) {
							HttpUtil.showToast(ForgetCodeActivity3.this, "修改成功");
							// Lets ForgetCodeActivity2 close itself when it is restarted.
							passwordChanged = true;
							finish();
						} else {
							// A failure reply without "message" throws and shows the system-error
							// toast instead.
							HttpUtil.showToast(ForgetCodeActivity3.this, json.getString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtil.showToast(ForgetCodeActivity3.this, "系统错误");
					}
				}
			}
		};
		showLoading();
		submitTask.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_layout3);
		// Clears a flag left by an earlier pass through this flow.
		passwordChanged=false;
		setActionBarTitle(getString(R.string.find_code));
			
		setupViews();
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
