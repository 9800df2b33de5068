/*
 * Receives WeChat payment results and, after a payment response, asks the store server for the
 * order's status, opening PaySuccessActivity when that status is "C". onCreate copies the order
 * id, store id and total price from PayActivity's static fields, then passes the intent to
 * wxApi.handleIntent, which calls onResp. For type 5 responses onResp starts queryOrder.
 * queryOrder's background task calls fetchOrderDetails, which stores the server reply in the
 * orderResult field; onPostExecute then hands that field to parseOrderStatus, which sets
 * orderStatus. These fields are the state shared between the steps, so each step depends on the
 * one before it having written its field.
 */
package com.android.geliapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;

import com.vallafen.activity.PayActivity;
import com.vallafen.activity.PaySuccessActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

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

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI wxApi;
	
	//支付完成后获取支付状态:orderId ,storeId totalPrice
	private String orderId;
	private String storeId;
	/**
	 * Set only by parseOrderStatus from orderInfos.status; stays null when the reply cannot be
	 * parsed, so no success page opens.
	 */
	private String orderStatus;
	private double totalPrice;
	/**
	 * Raw reply written by the worker thread in fetchOrderDetails; null means the post threw or
	 * has not run.
	 */
	private String orderResult;
	
	private void queryOrder() {
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				fetchOrderDetails();
				// onPostExecute reads the orderResult field directly, so result and orderResult
				// carry the same value.
				return orderResult;
			}

			@Override
			protected void onPostExecute(String result) {
				// Null here means the post failed; the activity then stays open and shows only
				// this toast.
				if(orderResult == null){
					HttpUtil.showToast(WXPayEntryActivity.this, "连接服务器失败，请检查您的网络或稍候重试");
				} else {
					parseOrderStatus(orderResult);
					// finish comes before the status check, so the activity closes for any
					// non-null reply, paid or not, and the success page is started from the
					// finishing activity.
					WXPayEntryActivity.this.finish();
					if("C".equals(orderStatus)){
						//如果支付成功,弹出下单成功的界面,显示本次交易的金额
						Intent intent = new Intent(WXPayEntryActivity.this,PaySuccessActivity.class);
						intent.putExtra("totalPrice", totalPrice);
						intent.putExtra("orderId", orderId);
						startActivity(intent);
					}
				}
			}
		}.execute(null, null, null);
	}
	
	private void parseOrderStatus(String xmlString) {
		XmlPullParser pullParser = Xml.newPullParser();
		// Wraps orderResult, the same string the caller passes in, in a resultXml element so that
		// the whole reply is read as that element's text.
		String testString = "<resultXml>"+ orderResult + "</resultXml>";
		try {
			pullParser.setInput(new StringReader(testString));
			int eventType = pullParser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = pullParser.getName();
					if(tagName != null && "resultXml".equals(tagName)) {
						// nextText returns the text up to the matching end tag, which here is the
						// full JSON reply.
						String nextText = pullParser.nextText();
						try {
							JSONObject order = new JSONObject(nextText);
							
							// errorCode "2500" shows the relogin dialog on the UI thread and
							// returns early, leaving orderStatus unset so no success page opens.
							if(order.has("errorCode") && "2500".equals(order.getString("errorCode"))){
								this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										HttpUtil.showReloginDialog(WXPayEntryActivity.this);
									}
								});
								return;
							}
							
							// Expects order.orderInfos.status; a missing key throws JSONException,
							// which is printed and leaves orderStatus unchanged.
							JSONObject result = order.getJSONObject("order");
							JSONObject orderInfo = result.getJSONObject("orderInfos");
							orderStatus = orderInfo.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				default:
					break;
				}
				eventType = pullParser.next();
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts storeId, orderId and the fixed catalogId and langId values to the order-details
	 * servlet, running the post on its own thread.
	 */
	private void fetchOrderDetails(){
		String URL_ORDER_RECORDS = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileOrderDetailsCmd";
		final String url = URL_ORDER_RECORDS;

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderId", orderId));

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					orderResult = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			// join blocks the calling background thread until the post ends, so orderResult holds
			// the reply, or its earlier value if the post threw, before doInBackground returns it.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PayActivity's static fields are read once at creation and are not re-read in
		// onNewIntent.
		orderId = PayActivity.lastOrderId;
		storeId = PayActivity.lastStoreId;
		totalPrice = PayActivity.lastTotalPrice;
		
		//获取IWXAPI
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		//处理微信请求
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the newest payment callback when this instance is reused.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: 微信支付的返回
		if (resp.getType() == 5) {
			queryOrder();
		}
	}
}
