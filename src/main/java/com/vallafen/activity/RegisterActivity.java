/*
 * Runs account registration by email or phone number. onCreate finds the captcha and code layouts,
 * then initViews wires the inputs and starts the first captcha download; a CaptchaLoader thread
 * stores the bytes in captchaBytes, and the handler shows them on the UI thread. The username
 * decides registerWay, once when the field loses focus (for the layout) and again on submit.
 * Register validates the inputs, calls requestRegister, which posts the form on a worker thread
 * and waits for it, then reads the JSON left in the shared response field. A phone code request
 * goes the same way through requestVerifyCode and parseVerifyResult, with a 60 second
 * CodeCountDownTimer locking its button.
 */
package com.vallafen.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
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

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	private Button btnRegister,btnGetCode;
	private String account;
	private EditText etUsername, etPassword;
	private EditText etVerifyCode; //图片验证码，邮箱验证码
	private TextView etSmsVerifyCode; //手机验证码
	private TextView tvChange, tvAgreement;
	private String storeId; //店铺id
	/**
	 * Reply text of the last request. The worker threads of requestRegister and requestVerifyCode
	 * write it, and it is read after their join. submitRegister clears it after each attempt that
	 * does not succeed.
	 */
	private String response;
	private CheckBox cbAgree;
	private View codeLine, codeLine2;
	private LinearLayout verifyCodeLayout; //验证码布局
	private LinearLayout emailVerifyLayout; //邮箱验证码布局
	/**
	 * True from a code request until CodeCountDownTimer.onFinish, so a click during the wait sends
	 * nothing.
	 */
	private boolean codeCounting = false; //验证码倒计时
	/**
	 * Either "email" or "phone", set from the account pattern; it picks the code field and the
	 * form parameters that submitRegister and requestRegister use.
	 */
	private String registerWay; 
	
	private CheckBox cbDisplayPassword;

	/**
	 * Written by the CaptchaLoader thread and read by the handler after message 1.
	 */
	private byte[] captchaBytes;
	private ImageView ivCode;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions imageOptions;

	/**
	 * Message 1 means the download ended; captchaBytes is null when it failed. The image and input
	 * are updated here because views may only be changed from the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				tvChange.setEnabled(true);
				// A failed download shows no picture; the refresh link is enabled for another try.
				if (captchaBytes == null) break;
				ivCode.setImageBitmap(BitmapFactory.decodeByteArray(captchaBytes, 0, captchaBytes.length));
				etVerifyCode.setEnabled(true);
				etVerifyCode.setHint("验证码");
				break;
			}
		}
	};

	private void initViews() {
		etUsername = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_inputcode);
		btnGetCode = (Button) findViewById(R.id.btn_getcode);
		etVerifyCode = (EditText) findViewById(R.id.et_verifycode);
		etSmsVerifyCode = (EditText) findViewById(R.id.et_sms_verifycode);
		tvAgreement = (TextView) findViewById(R.id.tv_agreement);
		cbAgree = (CheckBox) findViewById(R.id.cb);

		// Uses ivCode and tvChange, so onCreate must find those views before it calls initViews.
		refreshCaptcha();
		tvChange.setOnClickListener(this);
		tvAgreement.setOnClickListener(this);
		
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(this);
		
		//获取验证码倒计时
		btnGetCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first click sends the code request and waits for it, then disables the
				// button so no second request starts while the countdown runs.
				if(!codeCounting) {
					sendVerifyCode();
					codeCounting = true;
					btnGetCode.setEnabled(false);
				}
				
				if(codeCounting) {
					new CodeCountDownTimer(60000, 1000).start();
				}
			}
		});

		// When the field loses focus, the account picks the layout. An email hides the SMS code
		// layout and its divider and shows emailVerifyLayout; a phone number shows
		// verifyCodeLayout. Anything else only shows a toast and leaves the layouts as they were.
		etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					System.out.println("用户名检测");
					// 判断手机号或邮箱,并显示验证码布局
					account = etUsername.getText().toString().trim();
					if (account.matches(HttpUtil.emailRegex)) {
						//邮箱
						registerWay = "email";
						verifyCodeLayout.setVisibility(View.GONE);
						codeLine.setVisibility(View.GONE);
						codeLine2.setVisibility(View.VISIBLE);
						emailVerifyLayout.setVisibility(View.VISIBLE);

					} else if (account.matches(HttpUtil.phoneRegex)) { //手机
						emailVerifyLayout.setVisibility(View.GONE);
						registerWay = "phone";
						verifyCodeLayout.setVisibility(View.VISIBLE);
						
					}else {
						HttpUtil.showToast(RegisterActivity.this, "只允许使用邮箱或手机号注册");
					}

				}

			}
		});
		

	}
	
	// 发起注册请求
	private void requestRegister(final String registerWay, final String account,
			final String password, final String code) {
		// Builds the form from the arguments and storeId. Email adds emailCode; phone adds
		// phoneCode plus a URL built from baseUrl and storeId.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/XUserRegisterCmd";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("logonId", account));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("registerWay", registerWay));
		params.add(new BasicNameValuePair("logonPassword", password));
		params.add(new BasicNameValuePair("logonPasswordVerify", password));
		params.add(new BasicNameValuePair("storeId", storeId));
		if (registerWay.equals("email")) {
			params.add(new BasicNameValuePair("emailCode", code));
		} else if(registerWay.equals("phone")) {	
			params.add(new BasicNameValuePair("phoneCode",code));
			params.add(new BasicNameValuePair("URL",
					HttpUtil.baseUrl
							+ "/webapp/wcs/stores/servlet/AjaxLogonForm?catalogId=10001&langId=-7&storeId="
							+ storeId));

		}

		// The post runs on a worker thread while the caller waits in join, so response is set when
		// this method returns. A null reply or an exception becomes an empty string.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
					if (response == null) {
						response = "";
					}
				} catch (Exception e) {
					e.printStackTrace();
					response = "";
				}
			}
		};
		try {
			thread.start();
			// If the wait is interrupted, response keeps whatever value it held before.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the image and disables input until message 1 brings a picture. tvChange stays
	 * disabled until message 1, so no second load starts from it meanwhile.
	 */
	private void refreshCaptcha() {
		tvChange.setEnabled(false);
		ivCode.setImageBitmap(null);
		etVerifyCode.setEnabled(false);
		etVerifyCode.setHint("正在加载中...");
		etVerifyCode.setText("");

		// Starts a new download thread on each call.
		new CaptchaLoader().start();
	}

	private void submitRegister() {
		// 取出输入数据，并进行校验
		account = etUsername.getText().toString().trim();
		
		// registerWay is set again here because the field may still have focus, in which case the
		// focus listener has not run yet.
		if (account.matches(HttpUtil.emailRegex)) {
			// 邮箱
			registerWay = "email";
		} else if (account.matches(HttpUtil.phoneRegex)) {
			// 手机
			registerWay = "phone";
		} else {
			HttpUtil.showToast(RegisterActivity.this, "只允许使用邮箱或手机号注册");
			return;
		}

		// Trimmed, so spaces at either end do not count toward the length rules below.
		String password = etPassword.getText().toString().trim();

		if (HttpUtil.isEmpty(account)) {
			HttpUtil.showToast(RegisterActivity.this, "注册账号不能为空");
		} else if (!account.matches(HttpUtil.emailRegex) && !account.matches(HttpUtil.phoneRegex)) { //验证邮箱
			HttpUtil.showToast(RegisterActivity.this, "只允许使用邮箱或手机号注册");
		} else if (!cbAgree.isChecked()) {
			HttpUtil.showToast(RegisterActivity.this, "您还未同意注册协议");
		} else if (HttpUtil.isEmpty(password) || HttpUtil.isEmpty(password)) {
			HttpUtil.showToast(RegisterActivity.this, "密码不能为空");
		} else if (password.length() < 8 || password.length() > 12) {
			HttpUtil.showToast(RegisterActivity.this, "密码长度为8~12位");
		} else if (!password.matches(".*\\d.*")
				|| !password.matches(".*[a-zA-Z]+.*")) {
			HttpUtil.showToast(RegisterActivity.this, "密码必须同时包含数字和字母");
		} else if (!password.equals(password)) {
			HttpUtil.showToast(RegisterActivity.this, "两次密码输入不一致");
		} else {
			
			// 取出验证码
			String verifyCode;
			// Email registration takes its code from etVerifyCode and phone registration from the
			// SMS code field; only the email value is trimmed.
			if (registerWay.equals("email")) {
				verifyCode = etVerifyCode.getText().toString().trim();
			} else {
				verifyCode = etSmsVerifyCode.getText().toString();
			}
			if (HttpUtil.isEmpty(verifyCode)) {
				HttpUtil.showToast(RegisterActivity.this, "请输入验证码");
			} else {
				// The request blocks this thread, so the label is set back as soon as
				// requestRegister returns.
				btnRegister.setText("注册中。。。请稍后");
				// 尝试进行注册
				requestRegister(registerWay, account, password, verifyCode);
				btnRegister.setText("注册");
				// 处理注册请求返回值
				try {
					// An empty reply makes JSONObject throw, which lands in the catch below with
					// the contact-admin toast.
					JSONObject object = new JSONObject(response);
					
					if (object.has("errorMessage")) {  //注册返回结果中包含"
															// errorMessage"字段
						String msg = object.getString("errorMessageParam");
						Toast.makeText(RegisterActivity.this, msg,
								Toast.LENGTH_LONG).show();

					} else if (object.has("status")) {  //注册返回结果中包含
															// "status"字段
						String status = object.getString("status");
						// Only status "1" counts as success; any other value shows the failure
						// toast.
						if (status.equals("1")) { // status=1 ,注册成功
							if (registerWay.equals("email")) { //邮箱
								AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
								builder.setMessage("邮件发送成功，请查收邮件，并按邮件提示，完成邮箱激活操作。");
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
								   
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								        dialog.dismiss();
								        RegisterActivity.this.finish();
								    }
								  
								});
								builder.create().show();
								Toast.makeText(RegisterActivity.this, "邮箱注册成功。请查收激活邮件，并根据邮件提示完成激活操作", Toast.LENGTH_SHORT).show();
								// Resets the shared HttpUtils.cookieStore; the dialog's button
								// finishes the activity.
								HttpUtils.cookieStore = null;
								// Returning here skips the reply reset and captcha refresh that
								// follow each attempt that does not succeed.
								return;
							} else if(registerWay.equals("phone")){ //手机
								Toast.makeText(RegisterActivity.this, "手机注册成功", Toast.LENGTH_LONG).show();
								HttpUtils.cookieStore = null;
								finish();
								return;
							}
							
						} else {
							Toast.makeText(RegisterActivity.this, "注册失败",
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(RegisterActivity.this, "发生未知错误",
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					Toast.makeText(RegisterActivity.this, "注册失败，请联系管理员",
							Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				// Reached on every outcome except success. The reply is cleared and a new captcha
				// is loaded, so the next try uses a fresh image code.
				response = "";
				refreshCaptcha();
			}
		}

	}
	
	/**
	 * Runs on the UI thread and waits for the request. When the HttpUtil.requestFailed flag is
	 * set, the connection-error toast shows; an empty reply shows nothing; any other reply is
	 * parsed.
	 */
	private void sendVerifyCode() {
		
		// The typed number, since the field need not have lost focus yet.
		account = etUsername.getText().toString().trim();
		requestVerifyCode();
		if(HttpUtil.requestFailed) {
			
			HttpUtil.showToast(RegisterActivity.this, getResources().getString(R.string.connection_error));
			
		} else if (!HttpUtil.isEmpty(response)) {
			
			// 解析获取校验码的返回值
			parseVerifyResult();
		}
	}
	
	// 解析申请校验码的返回值
		private void parseVerifyResult() {
			// Wraps the raw reply in a resultXml element, reads it back with nextText and parses
			// that as JSON. Status 1 shows a success toast, 0 shows errorInfo, 2 shows message,
			// and any other status shows nothing. XML and JSON errors are only logged.
			XmlPullParser parser = Xml.newPullParser();
			String xml = "<resultXml>" + response + "</resultXml>";
			try {
				parser.setInput(new StringReader(xml));
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						String tag = parser.getName();
						if (tag != null && "resultXml".equals(tag)) {
							String json = parser.nextText();
							try {
								JSONObject object = new JSONObject(json);
								String status = object.getString("status");
								if ("1".equals(status))
									HttpUtil.showToast(RegisterActivity.this,
											"获取成功");
								else if ("0".equals(status))
									HttpUtil.showToast(RegisterActivity.this,
											object.getString("errorInfo"));
								else if ("2".equals(status)) {
									HttpUtil.showToast(RegisterActivity.this,
											object.getString("message"));
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						break;

					default:
						break;
					}
					eventType = parser.next();
				}

			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// 发送短信验证码请求
		private void requestVerifyCode() {
			String url = HttpUtil.secureBaseUrl
					+ "/webapp/wcs/stores/servlet/GLSendSeismoscopeToPhoneCmd?phoneNumber="
					+ account;
			url = HttpUtil.secureBaseUrl
					+ "/webapp/wcs/stores/servlet/GLSendSeismoscopeToPhoneCmd";
			// The number is sent as a form field to the secure base URL.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("phoneNumber", account));
			System.out.println("发送短信验证码的链接：" + url);
			System.out.println("发送短信验证码的号码" + account);
			final String requestUrl = url;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						System.out.println("--开始发送短信验证码--");
						// If postForm throws, response keeps its previous value.
						response = HttpUtils.postForm(requestUrl, params);
						System.out.println("--发送短信验证码结束--");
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

	@Override
	public void onClick(View v) {
		// Clicks from tvChange, btnRegister and tvAgreement arrive here; the code button has its
		// own listener in initViews.
		switch (v.getId()) {
		case R.id.tv_change:
			refreshCaptcha();
			break;
		case R.id.btn_register:
			submitRegister();
			break;
		case R.id.tv_agreement:
			startActivity(new Intent(this, AgreementActivity.class));
			break;
		default:
			break;
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		setActionBarTitle(getString(R.string.register));

		// Falls back to 10151 when no store id is saved. It feeds both the registration form and
		// the login URL sent with phone registration.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		verifyCodeLayout = (LinearLayout) findViewById(R.id.verifycode_layout);
		codeLine = findViewById(R.id.code_line);
		codeLine2 = findViewById(R.id.code_line2);
		
		emailVerifyLayout = (LinearLayout) findViewById(R.id.layout_email_verify);
		ivCode = (ImageView) findViewById(R.id.iv_code);
		tvChange = (TextView) findViewById(R.id.tv_change);
		// Sets up the image loader with its default configuration for this context.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(android.graphics.Bitmap.Config.RGB_565).build();
		// Runs after the layouts, ivCode and tvChange are found above, because refreshCaptcha and
		// the focus listener use them.
		initViews();
		
		cbDisplayPassword = (CheckBox) findViewById(R.id.cbDisplayPassword);
		// Checked shows the password as plain text; unchecked masks it again.
		cbDisplayPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) { //显示明文
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					
				}else {
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});

	}

	@Override
	protected void onPause() {
		// Reports the end of this screen's session to the analytics agent before the base class
		// pauses.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/* 加载验证码 */
	private class CaptchaLoader extends Thread {
		/**
		 * Message 1 is sent whether or not bytes arrived. Only an exception skips it, which leaves
		 * the image empty and tvChange disabled.
		 */
		public void run() {
			super.run();
			try {
				
				// The timestamp parameter gives each request a distinct URL. A failed download
				// leaves captchaBytes null.
				captchaBytes = HttpUtils.downloadBytes(HttpUtil.baseUrl
						+ "/webapp/wcs/stores/Kaptcha.jpg?d="
						+ System.currentTimeMillis());
				

				System.out.println("图片数据已经获取到" + (captchaBytes
						== null ? "null" : "" + captchaBytes.length));

				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//计时器
	class CodeCountDownTimer extends CountDownTimer {

		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			btnGetCode.setText("获取验证码");
			btnGetCode.setEnabled(true);
			codeCounting = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, rounded down: 42500 ms left shows 42.
			btnGetCode.setText(millisUntilFinished / 1000
					+ "秒后可重新获取");
		}

	}

}
