/*
 * Shows the submitted order's number and amount and lets the user pay by one of three routes. Each
 * pay button stores its route in payType and posts an inventory check. handlePayResponse reads the
 * reply and, on status 1, either opens PayWebActivity with a web pay type or, for route 2, calls
 * requestPrepay, which fetches prepay fields and passes a signed PayReq to the WeChat SDK. Network
 * calls run in AsyncTasks that share loadingDialog, showing it before the request and dismissing
 * it first when the reply arrives.
 */
package com.vallafen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.Md5Util;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 支付界面
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 发出支付请求时的链接 http 请求参数
	 */
	String storeId;
	String cityId;
	String orderId;
	/**
	 * Defaults to 0 when the caller omits the totalPrice extra. It is shown formatted on screen
	 * and copied to lastTotalPrice.
	 */
	double totalPrice;
	/**
	 * 以下参数向对应界面传递信息
	 */
	public static String lastOrderId = "";
	/**
	 * These are written only in startWeixinPay, right before finish(). Being static, they keep the
	 * values of the last WeChat request after this activity is gone, and this class never resets
	 * them.
	 */
	public static double lastTotalPrice = 0D;
	public static String lastStoreId = "";

	/** 微信api */
	private IWXAPI wxApi;

	/**
	 * Both AsyncTasks use this one dialog. Back can cancel it, but a touch outside cannot.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * 0 代表网银支付 1代表支付宝支付 2代表微信支付
	 */
	int payType = 0;

	/** 是否为预售商品 */
	boolean presaleOrder = false;

	/** 判断网页判断标识 */
	boolean payWebOpened = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_layout);
		// The API object is created here, but the app id is registered only in startWeixinPay,
		// just before sendReq.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		setActionBarTitle(getString(R.string.submit_success));
		// These fall back to fixed defaults when nothing is saved. Every request URL in this class
		// includes both.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		// If the extra is missing this is null, and string concatenation then puts the text "null"
		// into the request URLs.
		orderId = getIntent().getStringExtra("orderId");
		totalPrice = getIntent().getDoubleExtra("totalPrice", 0);
		// The dialog must exist before initViews attaches the click listeners, because every click
		// path ends in a task that shows it.
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		initViews();
	}

	/**
	 * 
	 * @Title: initViews
	 * @Description: 初始化界面元素
	 */
	private void initViews() {
		TextView numberText = (TextView) findViewById(R.id.tv_order_number);
		TextView accountText = (TextView) findViewById(R.id.tv_order_account);
		numberText.setText(getIntent().getStringExtra("orderId"));
		// The total is formatted by HttpUtil.formatPrice and then inserted into the rmb string
		// resource.
		accountText.setText(getString(R.string.rmb,
				HttpUtil.formatPrice(totalPrice)));

		findViewById(R.id.btn_pay).setOnClickListener(this);
		findViewById(R.id.btn_alipay).setOnClickListener(this);
		findViewById(R.id.btn_wenxin_pay).setOnClickListener(this);

		// This flag chooses between the GLPrePayCmd and GLPayCmd endpoints and is forwarded to
		// PayWebActivity.
		presaleOrder = getIntent().getBooleanExtra("isPresaleOrder", false);
	}

	/**
	 * 
	 * @Title: fetchString
	 * @Description: 返回请求的内容
	 * @param url
	 * @return
	 */
	private String fetchString(String url) {
		// Returns null when the GET throws. requestPrepay treats null as a connection failure.
		String response = null;
		try {
			response = HttpUtils.getWithParams(url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * 
	 * @Title: requestPrepay
	 * @Description: 请求预支付返回异步任务
	 */
	private void requestPrepay() {
		// Presale orders use GLPrePayCmd and all other orders use GLPayCmd. Both send the same
		// query parameters and payType=Weixin_App.
		String url = null;
		if (presaleOrder) {
			url = HttpUtil.baseUrl
					+ "/webapp/wcs/stores/servlet/GLPrePayCmd?catalogId=10001&langId=-7&storeId="
					+ storeId
					+ "&ordersId="
					+ orderId
					+ "&cityId="
					+ cityId
					+ "&payType=Weixin_App";
		} else {
			url = HttpUtil.baseUrl
					+ "/webapp/wcs/stores/servlet/GLPayCmd?catalogId=10001&langId=-7&storeId="
					+ storeId
					+ "&ordersId="
					+ orderId
					+ "&cityId="
					+ cityId
					+ "&payType=Weixin_App";
		}

		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

			protected void onPreExecute() {
				loadingDialog.show();
			};

			@Override
			protected String doInBackground(String... params) {
				return fetchString(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected void handleResult(String result) {
				loadingDialog.dismiss();
				// Null means the request threw and produces a toast. An empty body is ignored with
				// no message, and any other body is parsed as prepay JSON.
				if (result == null) {
					HttpUtil.showToast(PayActivity.this,
							"连接服务器失败，请检查您的网络或稍候重试");
				} else if (!HttpUtil.isEmpty(result)) {
					startWeixinPay(result);
				}
			};
		};
		// Only the first argument is read, as params[0]. The two nulls are ignored.
		task.execute(url, null, null);

	}

	/**
	 * 
	 * @Title: checkInventory
	 * @Description: 检查库存返回异步任务
	 */
	private void checkInventory() {
		// All values go in the query string, and the POST carries no form parameters. Note that
		// this endpoint names the parameter orderId, while the prepay endpoints use ordersId.
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLOrderPayCheckInventoryCmd?catalogId=10001&langId=-7&storeId="
				+ storeId + "&orderId=" + orderId + "&cityId=" + cityId;
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				// fetchPostString returns null when the POST throws.
				return fetchPostString(params[0]);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected void handleResult(String result) {
				loadingDialog.dismiss();
				// Any reply that HttpUtil.isEmpty rejects shows the network toast. Only other
				// replies reach handlePayResponse.
				if (HttpUtil.isEmpty(result)) {
					HttpUtil.showToast(PayActivity.this,
							"连接服务器失败，请检查您的网络或稍候重试");
				} else {
					handlePayResponse(result);
				}
			};

		};

		task.execute(url, null, null);
	}

	/**
	 * 开始微信支付
	 */
	private void startWeixinPay(String result) {
		try {
			// Each field is copied only when the JSON has it. A missing field keeps the PayReq
			// default, and the signing step below then appends the text "null" for it.
			JSONObject preJson = new JSONObject(result);
			PayReq request = new PayReq();

			if (preJson.has("appid")) {
				request.appId = preJson.getString("appid");
			}
			if (preJson.has("partnerid")) {
				request.partnerId = preJson.getString("partnerid");
			}
			if (preJson.has("package")) {
				request.packageValue = preJson.getString("package");
			} else {
				request.packageValue = "Sign=WXPay";
			}
			if (preJson.has("noncestr")) {
				request.nonceStr = preJson.getString("noncestr");
			}
			if (preJson.has("timestamp")) {
				request.timeStamp = preJson.getString("timestamp");
			}
			if (preJson.has("sign")) {
				// The server's sign is kept only when there is no prepayid. Whenever prepayid is
				// present, it is replaced by the locally built signature.
				request.sign = preJson.getString("sign");
			}
			if (preJson.has("prepayid")) {
				request.prepayId = preJson.getString("prepayid");
			}
			// The keys are added in ascending order (appid, noncestr, package, partnerid,
			// prepayid, timestamp) because buildSign joins them in list order. Changing the order
			// changes the digest.
			List<NameValuePair> signParams = new LinkedList<NameValuePair>();
			signParams.add(new BasicNameValuePair("appid", request.appId));
			signParams.add(new BasicNameValuePair("noncestr", request.nonceStr));
			signParams
					.add(new BasicNameValuePair("package", request.packageValue));
			signParams.add(new BasicNameValuePair("partnerid",
					request.partnerId));
			signParams.add(new BasicNameValuePair("prepayid", request.prepayId));
			signParams.add(new BasicNameValuePair("timestamp",
					request.timeStamp));
			// Without a prepayid nothing is sent, the activity stays open, and the user sees no
			// message.
			if (preJson.has("prepayid")) {
				request.sign = buildSign(signParams);
				wxApi.registerApp("YOUR_WX_APP_ID");
				wxApi.sendReq(request);
				// These static copies are made before finish() so the order details outlive this
				// activity.
				lastOrderId = orderId;
				lastStoreId = storeId;
				lastTotalPrice = totalPrice;
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String buildSign(List<NameValuePair> params) {// 生成签名
		// The result is built as name=value& for each pair, then key= plus the API key. This
		// string is hashed as MD5 over its default-charset bytes and returned as uppercase hex.
		// For example, pairs appid=a and noncestr=n give "appid=a&noncestr=n&key=…".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append("key=");
		sb.append("YOUR_WX_API_KEY");
		return Md5Util.md5Hex(sb.toString().getBytes()).toUpperCase();
	}

	/**
	 * 获取HTTP 请求 ，两个方法类同一致
	 * 
	 * 获取返回结果
	 */
	private String fetchPostString(String url) {
		String response = null;
		try {
			// Same as fetchString but uses postForm with no form parameters. Returns null when the
			// request throws.
			response = HttpUtils.postForm(url, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * 
	 * @Title: handlePayResponse
	 * @Description: 处理库存检查结果并进入对应的支付方式
	 */
	private void handlePayResponse(String responseXml) {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// The raw reply is wrapped in a resultXml root so the pull parser sees one element, and
		// nextText returns the whole body. The body must be JSON with no markup. A '<' or '&' in
		// it breaks parsing, which is only logged.
		String xmlString = "<resultXml>" + responseXml + "</resultXml>";
		try {
			xmlPullParser.setInput(new StringReader(xmlString));
			int event = xmlPullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG: {
					String nodeName = xmlPullParser.getName();
					if ((nodeName != null)) {
						if ("resultXml".equals(nodeName)) {
							String resultJsonObject = xmlPullParser.nextText();
							try {
								JSONObject jsonObject = new JSONObject(
										resultJsonObject);
								if (jsonObject.has("status")) {
									int status = jsonObject.getInt("status");
									// Status 1 continues to payment, and status 0 shows the
									// server's message. Any other status does nothing.
									if (status == 1) {
										Intent intent = new Intent(
												PayActivity.this,
												PayWebActivity.class);
										intent.putExtra("orderId", orderId);
										intent.putExtra("isPresaleOrder",
												presaleOrder);
										// This reads the payType from the most recent click.
										// Routes 0 and 1 open PayWebActivity with WapNet or
										// WapAlipay. Route 2 starts the WeChat prepay request
										// instead.
										switch (payType) {
										case 0: {
											intent.putExtra("payType",
													"WapNet");
											startActivity(intent);
										}
											break;
										case 1: {
											intent.putExtra("payType",
													"WapAlipay");
											startActivity(intent);
										}
											break;
										case 2: {
											requestPrepay();
										}
											break;
										}
										payWebOpened = true;
									} else if (status == 0) {
										String errorMsg = jsonObject
												.getString("message");
										HttpUtil.showToast(PayActivity.this,
												errorMsg);
									}
								} else {
									// A reply with no status field shows a generic server-error
									// toast.
									HttpUtil.showToast(PayActivity.this,
											"服务器出错");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
				}
				event = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回消息后处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only runs when result data is present. pay_result is compared case-insensitively against
		// success, fail and cancel. Any other value leaves the message empty, but the dialog is
		// still shown.
		if (data != null) {
			Bundle bundle = data.getExtras();
			String str = bundle.getString("pay_result");
			String resultTitle = "";
			if (str.equalsIgnoreCase("success")) {
				resultTitle = "支付成功！";
				finish();
			} else if (str.equalsIgnoreCase("fail")) {
				resultTitle = "支付失败！";
			} else if (str.equalsIgnoreCase("cancel")) { // 放弃支付
				resultTitle = "用户取消了支付";
			}
			// The ContextThemeWrapper gives the dialog the Holo light dialog theme.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
					android.R.style.Theme_Holo_Light_Dialog));
			builder.setTitle("支付结果通知");
			builder.setMessage(resultTitle);
			builder.setInverseBackgroundForced(true);
			builder.setNegativeButton("确定",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	@Override
	public void onClick(View v) {
		Intent payIntent = null;
		payIntent = new Intent(PayActivity.this, PayWebActivity.class);
		payIntent.putExtra("orderId", orderId);
		payIntent.putExtra("isPresaleOrder", presaleOrder);
		// Each button sets payType before calling checkInventory, because handlePayResponse reads
		// payType only when the reply arrives.
		switch (v.getId()) {
		case R.id.btn_pay: {
			payType = 0;
			checkInventory();
		}
			break;
		case R.id.btn_alipay: {
			payType = 1;
			checkInventory();
		}
			break;
		case R.id.btn_wenxin_pay: {
			payType = 2;
			// 如果检测安装了微信，就发出支付请求
			if (wxApi.isWXAppInstalled()) {
				checkInventory();
			} else {
				HttpUtil.showToast(PayActivity.this, "请先安装微信！");
			}
		}
			break;
		}
	}

	@Override
	protected void onPause() {
		// Umeng session tracking, paired with the call in onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	/**
	 * 获取支付参数返回任务
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A null or empty message shows a network error dialog. Otherwise the string is passed
			// as the payment data to UPPayAssistEx.startPayByJAR, together with the UnionPay
			// PayActivity class.
			if ((msg.obj == null) || ((String) msg.obj).length() == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PayActivity.this);
				builder.setTitle("错误提示");
				builder.setMessage("网络连接失败,请重试!");
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				String uppayReq = (String) msg.obj;
				// 调用PayActivity开始支付
				UPPayAssistEx.startPayByJAR(PayActivity.this,
						com.unionpay.uppay.PayActivity.class, null, null,
						uppayReq, "01");

			}
		}

	};
}
