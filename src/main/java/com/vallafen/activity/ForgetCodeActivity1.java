/*
 * Runs the first step of password recovery: the user types an email or phone number, and the first
 * press of the next button picks the matching verification panel. Later presses check the input,
 * start an account-existence check once, and either post an emailed-code request guarded by a
 * picture captcha or verify an SMS code. The fields logonId, type, verifyCode and storeId are
 * written on the UI thread in the click handler before the background tasks read them. A passed
 * SMS check opens ForgetCodeActivity3 with type and tokenid, and a successful email request shows
 * a dialog that closes this screen. onRestart finishes the screen once
 * ForgetCodeActivity3.passwordChanged is set.
 */
package com.vallafen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.geliapp.R;
import com.vallafen.utils.HttpClientWrapper;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetCodeActivity1 extends BaseActivity {

	private EditText et_logonid;
	/**
	 * Written by checkAccountTask on its background thread and returned from it as well.
	 */
	private String lastResponse;
	private Button btn_next;
	/**
	 * 1 for a phone number, 2 for an email, and 0 until the first press picks a channel; passed on
	 * to ForgetCodeActivity3.
	 */
	private int type;
	/** 忘记密码，第一步， 布局文件code_layout1 **/
	private LinearLayout layout_email_verify, verifycode_layout;
	/**
	 * Trimmed input, read again on each press of the button and then read by the background tasks.
	 */
	private String logonId;
	private View phone_lineview, email_lineview;
	/**
	 * Taken from a successful SMS check response and forwarded in the intent.
	 */
	private String tokenid;
	private String verifyCode;
	/**
	 * Sent with the email and SMS requests, while the account check sends a fixed "10101" instead.
	 */
	private String storeId;
	private EditText et_pictureverifycode, et_verifycode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.code_layout1);
		setActionBarTitle(getString(R.string.find_code));
		et_logonid = (EditText) findViewById(R.id.et_logonid);
		layout_email_verify = (LinearLayout) findViewById(R.id.layout_email_verify);
		verifycode_layout = (LinearLayout)findViewById(R.id.verifycode_layout);
		phone_lineview = findViewById(R.id.phone_lineview);
		email_lineview = findViewById(R.id.email_lineview);
		btn_next = (Button) findViewById(R.id.btn_next);
		et_pictureverifycode = (EditText) findViewById(R.id.et_pictureverifycode);
		et_verifycode = (EditText)findViewById(R.id.et_verifycode);
		// Falls back to "10151" when no storeId preference exists.
		storeId = (String)SharedPrefs.getPreference(this, "storeId", "10151");
		btn_next.setOnClickListener(new View.OnClickListener() {
			// Belongs to this listener only and is used only in the confirm branch.
			private long lastClickTime = 0;
			
			@Override
			public void onClick(View v) {
				// The button label holds the state: "下一步" means no channel is chosen yet, and once
				// a valid choice sets "确 认" every later press takes the else branch, so the two
				// label strings must stay in step.
				if("下一步".equals(btn_next.getText().toString().trim())){
					logonId = et_logonid.getText().toString().trim();
					// Email is tested first, so input that matches both patterns is treated as an
					// email.
					if(logonId.matches(HttpUtil.emailRegex)){
						type = 2;
						verifycode_layout.setVisibility(View.GONE);
						phone_lineview.setVisibility(View.GONE);
						layout_email_verify.setVisibility(View.VISIBLE);
						email_lineview.setVisibility(View.VISIBLE);
						et_pictureverifycode.requestFocus();
						// The refresh button is bound first and a captcha is fetched right away,
						// so the image shows without a tap.
						bindRefreshButton();
						refreshPictureCode();
					}else if (logonId.matches(HttpUtil.phoneRegex)){
						type = 1;
						layout_email_verify.setVisibility(View.GONE);
						email_lineview.setVisibility(View.GONE);
						verifycode_layout.setVisibility(View.VISIBLE);
						phone_lineview.setVisibility(View.VISIBLE);
						et_verifycode.requestFocus();
						// No SMS is sent here; the user must tap btn_resend to request one.
						bindResendButton();
					}else{
						HttpUtil.showToast(ForgetCodeActivity1.this, "请填入正确的邮箱账号或手机号");
						// Returns before the label changes, so the next press runs this branch
						// again.
						return;
					}
					btn_next.setText("确 认");
				}else{
					long currentTime = new Date().getTime();
					// Presses within 1000 ms of the previous one are dropped and still move the
					// timer, e.g. presses at 0, 600 and 1300 ms: 600 is dropped, then 1300 is
					// dropped too because 1300 - 600 = 700 < 1000.
					if ((currentTime - lastClickTime) < 1000l) {
						lastClickTime = currentTime;
						return;
					}
					lastClickTime = currentTime;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
					if(getCurrentFocus()!=null){
						imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken() , InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Read again because the field may have been edited, but type keeps the
					// channel chosen on the first press.
					logonId = et_logonid.getText().toString().trim();
					if(HttpUtil.isEmpty(logonId)){
						HttpUtil.showToast(ForgetCodeActivity1.this, "请输入邮箱或手机号");
						return;
					} else if(!logonId.matches(HttpUtil.emailRegex) && !logonId.matches(HttpUtil.phoneRegex)){
						HttpUtil.showToast(ForgetCodeActivity1.this, "请输入正确的邮箱或手机号");
						return;
					}
					showLoading();
					// an AsyncTask instance can only be executed once
					if(checkAccountTask.getStatus() == AsyncTask.Status.PENDING){
						// Because of this check, only the first confirm press runs the account
						// check; later presses send only the verification request.
						checkAccountTask.execute();
					}
					// The verification request starts at once and runs alongside the account check
					// without waiting for its result.
					if(2 == type){
						sendEmailCode();
					}else if (1 == type){
						verifyCode = et_verifycode.getText().toString().trim();
						if(HttpUtil.isEmpty(verifyCode)){
							// Loading is hidden here because no request is made on this path.
							hideLoading();
							HttpUtil.showToast(ForgetCodeActivity1.this, "请输入验证码");
							return;
						}
						verifySmsCode();
					}
				 }
				}
			});
		}

	/**
	 * Swaps the content view for the loading view; hideLoading does the reverse.
	 */
	private void showLoading(){
		findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
		findViewById(R.id.contentView).setVisibility(View.GONE);
	}
	
	private void hideLoading(){
		findViewById(R.id.loadingView).setVisibility(View.GONE);
		findViewById(R.id.contentView).setVisibility(View.VISIBLE);
	}
	/**
	 * Reads the captcha text and, if it is not empty, posts it with the email address as params[0]
	 * to ask for an emailed code.
	 */
	private void sendEmailCode(){
		EditText editText = (EditText) findViewById(R.id.et_pictureverifycode);
		String code = editText.getText().toString().trim();
		if("".equals(code)){
			hideLoading();
			HttpUtil.showToast(ForgetCodeActivity1.this,"请输入验证码");
		}else{					
			new AsyncTask<String, String, String>() {
				@Override
				protected String doInBackground(String... params) {
					String path = HttpUtil.secureBaseUrl+"/webapp/wcs/stores/servlet/SendEmailCmd";
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("email",logonId));
					pairs.add(new BasicNameValuePair("storeId",storeId));
					pairs.add(new BasicNameValuePair("catalogId","10001"));
					pairs.add(new BasicNameValuePair("langId","-7"));
					pairs.add(new BasicNameValuePair("code",params[0]));
					String response = null;
					try{
						// Any failure leaves response null, which onPostExecute reports as a
						// network error.
						response = HttpUtils.postForm(path, pairs);
					}catch(Exception e){
						e.printStackTrace();
					}
					return response;
				}

				@Override
				protected void onPostExecute(String result) {
					hideLoading();
					if(result == null){
						HttpUtil.showToast(ForgetCodeActivity1.this, "网络错误");
					}else{
						try {
							JSONObject jsonObject = new JSONObject(result);
							// getString throws JSONException when "status" is missing, which leads
							// to the system error toast.
							if("1".equals(jsonObject.getString("status"))){
								showEmailVerifyDialog();
							}else{
								if(jsonObject.has("message")){
									HttpUtil.showToast(ForgetCodeActivity1.this,jsonObject.getString("message"));
								}else{
									HttpUtil.showToast(ForgetCodeActivity1.this,"发送失败");
								}
							}
						} catch (JSONException e) {
							HttpUtil.showToast(ForgetCodeActivity1.this, "系统错误");
							e.printStackTrace();
						}
					}
				}
			}.execute(code);			
		}
	}
	/**验证手机验证码**/
	private void verifySmsCode(){
		// Posts the SMS code saved in verifyCode together with the phone number and reads a
		// tokenid back on success.
		new AsyncTask<String, String, String>(){
			@Override
			protected String doInBackground(String... params) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("SMSCode",verifyCode));
				pairs.add(new BasicNameValuePair("phone",logonId));
				pairs.add(new BasicNameValuePair("storeId",storeId));
				pairs.add(new BasicNameValuePair("catalogId","10001"));
				pairs.add(new BasicNameValuePair("langId","-7"));
				String path = HttpUtil.secureBaseUrl+"/webapp/wcs/stores/servlet/GLCheckSeismoscopeCmd";
				String result = null;
				try{
					result = HttpUtils.postForm(path, pairs);
				}catch(Exception e){
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				hideLoading();
				if(result == null){
					HttpUtil.showToast(ForgetCodeActivity1.this, "网络错误");
				}else{
					try {
						JSONObject jsonObject = new JSONObject(result);
						if("1".equals(jsonObject.getString("status"))){
							HttpUtil.showToast(ForgetCodeActivity1.this, "验证成功");
							// A missing tokenid throws here, so the catch shows a system error
							// after the success toast has already appeared.
							tokenid = jsonObject.getString("tokenid");
							Intent intent = new Intent(ForgetCodeActivity1.this,ForgetCodeActivity3.class);
							intent.putExtra("type", type);
							intent.putExtra("tokenid", tokenid);
							// This activity is not finished and stays on the back stack, so
							// onRestart can close it once the password has changed.
							startActivity(intent);
						}else{
							if(jsonObject.has("message")){
								HttpUtil.showToast(ForgetCodeActivity1.this, "验证失败:"+jsonObject.getString("message"));
							}else{
								HttpUtil.showToast(ForgetCodeActivity1.this, "验证失败");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();		
						HttpUtil.showToast(ForgetCodeActivity1.this, "系统错误");
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * 检查登录名是否存在
	 * **/
	private AsyncTask<String, String, String> checkAccountTask = new AsyncTask<String, String, String>() {
		
		// Uses baseUrl and a fixed storeId; an exception returns null, which onCheckResult reports
		// as a network failure.
		@Override
		protected String doInBackground(String... params) {
			String path = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/CheckLogonIdCmd";

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("logonId", logonId));
			pairs.add(new BasicNameValuePair("storeId", "10101"));
			pairs.add(new BasicNameValuePair("catalogId", "10001"));
			pairs.add(new BasicNameValuePair("langId", "-7"));

			try {
				lastResponse = HttpClientWrapper.createInstance().post(path, pairs);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return lastResponse;
		}
		
		@Override
		protected void onPostExecute(String result) {
			onCheckResult(result);
		}

		// Handles only the failures: a null result, status "0" or bad JSON hide loading and show a
		// toast, and any other status does nothing, leaving the verification task to hide loading.
		protected void onCheckResult(String result) {
			if (result == null) {
				hideLoading();
				HttpUtil.showToast(ForgetCodeActivity1.this, "网络请求错误，请检查网络连接，或稍后重试");
			} else {
				try {
					JSONObject jsonObj = new JSONObject(result);
					String status = jsonObj.getString("status");
					if (status.equals("0")) {
						hideLoading();
						HttpUtil.showToast(ForgetCodeActivity1.this, "该用户名不存在");
					}
				} catch (JSONException e) {
					hideLoading();
					HttpUtil.showToast(ForgetCodeActivity1.this, "系统错误");
				}
			}
		}
	};
	
	
	
	@Override
	protected void onResume() {
		// Reports the resume and pause to the Umeng analytics agent, paired with onPause below.
		MobclickAgent.onResume(this);
		super.onResume();
		
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Closes this step when the user comes back after ForgetCodeActivity3 has set passwordChanged.
		if(ForgetCodeActivity3.passwordChanged)
			this.finish();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**刷新图片验证码**/
	private void refreshPictureCode(){
		// The refresh button stays unclickable until the download ends, so two fetches cannot
		// overlap.
		findViewById(R.id.btn_refresh_pictureverifycode).setClickable(false);
		new AsyncTask<String, Integer, byte[]>(){
			@Override
			protected byte[] doInBackground(String... params) {
				// The timestamp makes each URL distinct, so no cached image is served again.
				String path = HttpUtil.baseUrl+"/webapp/wcs/stores/Kaptcha.jpg?d="+System.currentTimeMillis();
				byte[] result = null;
				try{
					result = HttpUtils.downloadBytes(path);
				}catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(byte[] result) {
				findViewById(R.id.btn_refresh_pictureverifycode).setClickable(true);
				if(result == null){
					HttpUtil.showToast(ForgetCodeActivity1.this,"网络错误");
				}else{
					// decodeByteArray returns null for bytes it cannot decode, and
					// setImageBitmap(null) then clears the image.
					Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
					ImageView imageView = (ImageView) findViewById(R.id.iv_pictureverifycode);
					imageView.setImageBitmap(bm);
				}
				
			}
			
		}.execute();
	}
	/**绑定刷新按钮**/
	protected void bindRefreshButton(){
		// Setting a listener replaces the earlier one, so repeated first presses do not stack
		// handlers; bindResendButton below works the same way.
		findViewById(R.id.btn_refresh_pictureverifycode).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				refreshPictureCode();
			}
		});
	}
	protected void bindResendButton(){
		findViewById(R.id.btn_resend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard before resending, as the confirm branch does.
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				if(getCurrentFocus()!=null){
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				resendSmsCode();
			}
		});
	}
	/**手机验证码重发**/
	private void resendSmsCode(){
		
		Runnable runnable = new Runnable() {
			// Each resend makes a new runnable with its own counter starting at 60.
			private int time = 60;
			@Override
			public void run() {
				// Trace: the first run at 1 s shows 59, and the run at 60 s shows 0; one more run
				// at 61 s finds 0, restores the label and makes the button clickable again.
				if(time > 0){
					time--;
					Button button = ((Button)findViewById(R.id.btn_resend));
					button.setText(time+"秒重新获取");
					handler.postDelayed(this, 1000);
				}else{
					((Button)findViewById(R.id.btn_resend)).setText("获取验证码");
					findViewById(R.id.btn_resend).setClickable(true);
				}
			}
		};
		handler.postDelayed(runnable, 1000);
		// Disabled before the request starts and re-enabled only when the countdown ends, whatever
		// the request returns.
		findViewById(R.id.btn_resend).setClickable(false);
		new AsyncTask<String, Void, String>(){

			@Override
			protected String doInBackground(String... params) {
				// Sends only the phone number, to baseUrl.
				String path = HttpUtil.baseUrl+"/webapp/wcs/stores/servlet/GLSendSeismoscopeToAPPCmd";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("phoneNumber",logonId));
				String result = null;
				try{
					// Exceptions are dropped without logging, leaving null for the network error
					// toast.
					result = HttpUtils.postForm(path, pairs);
				}catch(Exception e){
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				Log.d("DuanxinCode",String.valueOf(result));
				if(result == null){
					HttpUtil.showToast(ForgetCodeActivity1.this, "网络错误，请检查网络连接");
				}else{
					try {
						JSONObject jsonObject = new JSONObject(result);
						if("1".equals(jsonObject.getString("status"))){
							HttpUtil.showToast(ForgetCodeActivity1.this, "获取成功");
						}else{
							// Appends errorInfo and then message to the text when the response
							// holds them.
							String message =  "发送失败。";
							if(jsonObject.has("errorInfo"))
								message+=jsonObject.getString("errorInfo");
							if(jsonObject.has("message"))
								message += jsonObject.getString("message");
							HttpUtil.showToast(ForgetCodeActivity1.this, message);
						}
					} catch (JSONException e) {
						// A JSON error is only logged; the user sees no toast.
						e.printStackTrace();
					}
				}
				
			}
		}.execute();
	}
	/**
	 * Created while the activity is built, so it uses the main thread's looper and the countdown
	 * runnables update views on the UI thread.
	 */
	private Handler handler = new Handler();
	
	private void showEmailVerifyDialog(){
		// The dialog cannot be dismissed by an outside tap; its button closes it and finishes this
		// activity.
		final AlertDialog alertDialog = new AlertDialog.Builder(ForgetCodeActivity1.this).create();
		alertDialog.setCanceledOnTouchOutside(false);
		View view = View.inflate(ForgetCodeActivity1.this, R.layout.email_vertify_dialog, null);
		// Zero spacing lets the inflated layout fill the dialog.
		alertDialog.setView(view,0,0,0,0);
		Button button = (Button) view.findViewById(R.id.btn_backTologon);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				ForgetCodeActivity1.this.finish();
			}
		});
		alertDialog.show();
	}
	
}
