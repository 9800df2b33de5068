/*
 * Applies one coupon, chosen from the list passed in the intent, to an order, or removes the
 * coupon already applied. The couponsUsed extra picks the mode: if set, the list is hidden and the
 * applied coupon is shown with a remove link. Applying and removing each post a form on a worker
 * thread and join it, leaving the reply in responseXml. The reply is then parsed as JSON wrapped
 * in a resultXml element. Outcomes reach the caller through resultIntent extras and the static
 * couponChanged flag.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.PreferentialAdapter;
import com.vallafen.model.OrderInfo;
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

/**
 * 使用优惠券
 */
public class PreferentialActivity extends BaseActivity {

	/** 显示列表的控件以及相关信息 */
	private ListView listView;
	/**
	 * The adapter receives the same coupons list that the right button scans for isChosen.
	 */
	private PreferentialAdapter couponAdapter;
	private View footerView;
	private List<OrderInfo> coupons;
	private int page = 1;
	private int lastVisibleItem;

	/**
	 * 已经选中的优惠券相关
	 */
	private boolean couponsUsed;
	private RelativeLayout removeLayout;
	private TextView couponText;
	private TextView removeText;
	private String couponName;
	private String couponId;
	/**
	 * Set to the coupon id when applying and cleared to an empty string when removing. It is
	 * returned to the caller as the couponCode extra.
	 */
	public String couponCode;

	/**
	 * 活动促销劵
	 */
	public String promoCode;

	private String storeId;
	private String orderId;

	/**
	 * The worker thread writes this field, and the main thread reads it after join. If the request
	 * throws, the previous reply stays here.
	 */
	private String responseXml;
	/**
	 * Created once in onCreate, so extras from an earlier removal or apply stay on it for later
	 * results.
	 */
	private Intent resultIntent;
	/**
	 * Static flag. It is reset to false when the screen opens in apply mode and set to true as
	 * soon as a removal is attempted, whatever the outcome.
	 */
	public static boolean couponChanged = false;
	private Button rightButton;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferential_layout);
		setActionBarTitle("使用优惠");
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		orderId = getIntent().getStringExtra("orderId");
		couponsUsed = getIntent().getBooleanExtra("couponsUsed", false);
		// May be null. requestApplyCoupon sends an empty promoCode in that case.
		promoCode = getIntent().getStringExtra("promotion");

		resultIntent = new Intent();
		// Unchecked cast. The list must not be null, because both the adapter and the right button
		// read it.
		coupons = (List<OrderInfo>) getIntent().getSerializableExtra("coupons");
		initViews();
	}

	/**
	 * 
	 * @Title: initViews
	 * @Description: 初始化界面元素
	 */
	private void initViews() {

		rightButton = (Button) findViewById(R.id.actionbar_right);
		// In remove mode the button shows no text but stays visible and clickable.
		if (couponsUsed) {
			rightButton.setText("");
		} else {
			rightButton.setText("确定");
			couponChanged = false;
		}
		rightButton.setVisibility(View.VISIBLE);
		backButton = (Button) findViewById(R.id.actionbar_back);
		removeLayout = (RelativeLayout) findViewById(R.id.coupons_remove);
		couponText = (TextView) findViewById(R.id.coupons_text);
		removeText = (TextView) findViewById(R.id.remove_text);
		removeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In remove mode couponId comes from the intent. After a successful apply it comes
				// from the chosen coupon.
				removeCoupon(couponId);
			}
		});
		listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		footerView = getLayoutInflater().inflate(R.layout.listview_loading,
				null);
		// The footer is added before setAdapter, the order older ListView versions require for
		// footers.
		listView.addFooterView(footerView);
		couponAdapter = new PreferentialAdapter(coupons, PreferentialActivity.this);
		listView.setAdapter(couponAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// This includes the footer row. For example, first visible item 3 with 5 visible
				// rows gives 7.
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}
		});

		// 查看优惠券是否已经选中
		if (couponsUsed) {
			listView.setVisibility(View.GONE);
			// The applied coupon's id and name are read only in remove mode.
			couponId = getIntent().getStringExtra("couponId");
			couponName = getIntent().getStringExtra("couponName");
			couponText.setText(couponName);
		} else {
			couponChanged = false;
			removeLayout.setVisibility(View.GONE);
		}

		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OrderInfo coupon = null;
				// The loop stops at the first chosen coupon, so i ends below size only when one
				// was found. With three coupons and the second chosen, i is 1 and that coupon's id
				// is applied.
				int i = 0;
				for (i = 0; i < coupons.size(); i++) {
					coupon = coupons.get(i);
					if (coupon.isChosen()) {
						couponName = coupon.getCouponName();
						couponId = coupon.getCouponId();
						break;
					}
				}
				if (i < coupons.size()) {
					applyCoupon(orderId, coupon.getCouponId());
				} else {
					// Nothing chosen: the caller gets isSuccess false and the screen closes.
					resultIntent.putExtra("isSuccess", false);
					setResult(RESULT_CANCELED, resultIntent);
					finish();
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void applyCoupon(final String orderId, final String couponId) {
		// The request call returns only after its worker thread ends, so responseXml is ready
		// here. HttpUtil.requestFailed is a shared static flag read after the request. couponCode
		// is set before that check either way.
		requestApplyCoupon(orderId, couponId);
		this.couponCode = couponId;
		if (HttpUtil.requestFailed) {
			HttpUtil.showToast(PreferentialActivity.this,
					getResources().getString(R.string.connection_error));
		} else if (!HttpUtil.isEmpty(responseXml)) {
			handleApplyResponse();
		}
	}

	private void handleApplyResponse() {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// The raw reply is wrapped in a resultXml root so nextText returns the whole JSON body.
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
								// Success means errorMessage is missing or empty.
								if (jsonObject.has("errorMessage")
										&& !HttpUtil.isEmpty(jsonObject
												.getString("errorMessage"))) {
									HttpUtil.showToast(
											PreferentialActivity.this,
											jsonObject.getString("errorMessage"));
								} else {
									HttpUtil.showToast(
											PreferentialActivity.this, "使用成功");
									// totalAdjustment is required. If it is missing, getString
									// throws, the exception is only logged, and no result is set.
									String adjustment = jsonObject
											.getString("totalAdjustment");
									resultIntent.putExtra("isSuccess", true);
									resultIntent.putExtra("couponName",
											couponName);
									resultIntent.putExtra("couponId", couponId);
									resultIntent.putExtra("couponCode",
											couponCode);
									resultIntent.putExtra("totalAdjustment",
											adjustment);
									// Both outcomes use RESULT_CANCELED, so the caller must read
									// the isSuccess extra rather than the result code.
									setResult(RESULT_CANCELED, resultIntent);
									finish();
								}
							} catch (JSONException e) {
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
	 * 
	 * @Title: removeCoupon
	 * @Description: 移除优惠券
	 * @param couponId
	 */
	private void removeCoupon(final String couponId) {
		// Set before the request, so the caller sees a change even if the removal fails.
		couponChanged = true;
		requestRemoveCoupon(couponId);
		this.couponCode = "";
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(PreferentialActivity.this,
							getResources().getString(R.string.connection_error));
				}
			});
		} else if (!HttpUtil.isEmpty(responseXml)) {
			handleRemoveResponse();
		}
	}

	/**
	 * 
	 * @Title: requestApplyCoupon
	 * @Description: 发出请求使用优惠券
	 * @param orderId
	 * @param couponId
	 */
	private void requestApplyCoupon(final String orderId, final String couponId) {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLOrderCouponCmd";
		// A null promotion code is sent as an empty string.
		final String proCode = (this.promoCode != null ? this.promoCode : "");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("couponId", couponId));
		params.add(new BasicNameValuePair("taskType", "A"));
		params.add(new BasicNameValuePair("promoCode", proCode));
		params.add(new BasicNameValuePair("type", "coupon"));
		// start then join blocks the calling thread until the POST finishes, so the caller can
		// read responseXml right away. An interruption is only logged.
		Thread getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					responseXml = HttpUtils.postForm(url,
							params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			getThread.start();
			getThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @Title: handleRemoveResponse
	 * @Description: 处理移除优惠券的返回结果
	 */
	private void handleRemoveResponse() {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// Same wrapping as the apply reply: the JSON body is read as the text of a resultXml
		// element.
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
								if (jsonObject.has("errorMessage")
										&& !HttpUtil.isEmpty(jsonObject
												.getString("errorMessage"))) {
									HttpUtil.showToast(
											PreferentialActivity.this,
											jsonObject.getString("errorMessage"));
								} else {
									HttpUtil.showToast(
											PreferentialActivity.this, "移除成功");
									// After a successful removal the screen returns to list mode
									// instead of finishing. The result is set to isSuccess false,
									// so the caller sees no coupon if the user leaves now.
									couponsUsed = false;
									rightButton.setText("确定");
									resultIntent.putExtra("isSuccess", false);
									setResult(RESULT_CANCELED, resultIntent);
									listView.setVisibility(View.VISIBLE);
									removeLayout.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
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
	 * 
	 * @Title: requestRemoveCoupon
	 * @Description: 请求移除优惠券
	 * @param couponId
	 */
	private void requestRemoveCoupon(final String couponId) {
		// Same join pattern as requestApplyCoupon, but with a different endpoint, taskType R, and
		// no promoCode or type fields.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/AjaxCouponsAddRemove";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("couponId", couponId));
		params.add(new BasicNameValuePair("taskType", "R"));
		Thread getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					responseXml = HttpUtils.postForm(url,
							params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			getThread.start();
			getThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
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

}
