/*
 * Shows one order's details and lets the user cancel it, request a refund or go to payment,
 * depending on the order's status code. On create, the id, time, status and price figures come
 * from the launching intent. A background task then posts to the order-details servlet and parses
 * the reply into fields and a list of items, and onPostExecute copies those into the views and
 * into the adapter's list. Both network calls run on a helper thread that the caller joins, and
 * leave the body in the shared responseXml field for the matching parser to read. A successful
 * cancel or refund request reloads the order the same way, and refreshButtons then picks the
 * buttons and status label for the new status.
 */
package com.vallafen.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.OrderDetailAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.model.PaymentInfo;
import com.vallafen.model.ProductInfo;
import com.vallafen.model.SpecInfo;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OrderDetailActivity extends BaseActivity {

	/**
	 * Order id from the "orderId" intent extra. It is shown in the number view, sent with both the
	 * detail and the cancel requests, and handed to PayActivity.
	 */
	private String orderId;
	
	private String orderTime;
	
	/**
	 * Read from shared preferences, falling back to "10151" when none is stored, and sent as the
	 * storeId form field of every request.
	 */
	private String storeId;
	
    /**
     * Raw body of the latest POST. The helper thread in fetchOrderDetail or cancelOrderRequest
     * writes it, and it is read only after that thread has been joined. Both requests share it, so
     * it holds the last body either of them fetched.
     */
    private String responseXml;
    
    private Button actionButton;
    
    private Button payButton;
    
    private TextView statusText;
    
    /**
     * The order total everywhere is productTotal + totalAdjust + pointsDiscount. For example,
     * productTotal 100, totalAdjust -10 and pointsDiscount -5 give 85.
     */
    private double totalAdjust;
    
    /**
     * Stays 0 until parseOrderDetail runs, so the total shown by initViews leaves the points out
     * until onPostExecute writes it again.
     */
    private double pointsDiscount;
    
    private double productTotal;
    
    private OrderDetailAdapter productAdapter;
    
    private ProductInfo address;
    
    private PaymentInfo invoice;
    
    private TextView peopleNameText;
    private TextView mobileText;
    private TextView addressText;
    private TextView transportText;
    private TextView receiptTypeText;
    private TextView receiptTitleText;
    private TextView receiptDetailText;
    private TextView feeText;
    
    /**
     * Single-letter status code. It starts as the "status" extra and is replaced by each
     * successful parse, and refreshButtons branches on it, so it must not be null there.
     */
    private String orderStatus;
    
    /**
     * Text of the first shipping entry. It can be the string "null" when the JSON value was null.
     */
    private String shippingInfo;
    
    private String totalShipping;
    
    /**
     * Built only for a company invoice, the "12" type, and otherwise left as it was.
     */
    private StringBuffer invoiceCompanyInfo;
    
    /**
     * Set to "" when the reply has no orderType. The value "EmpWelfare" hides the refund button in
     * statuses C, D and Y.
     */
    private String orderType;
    
    private String cancelReason;
    
    /**
     * Reason key "1" to "8" from the radio group, null until a radio is checked. Both fields live
     * on the activity, so values from an earlier dialog remain until they are overwritten.
     */
    private String selectedReason = null;
    private String reasonDetail = null;
	
    /**
     * Text box of the reason dialog most recently built by showCancelDialog.
     */
    private EditText reasonEdit;
    
	/**
	 * Backing list handed to productAdapter. It is changed only in the onPostExecute callbacks,
	 * which run on the UI thread.
	 */
	private List<CartItem> orderItems = new ArrayList<CartItem>();
	private List<CartItem> loadedItems = new ArrayList<CartItem>(); // parsed off the UI thread
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_layout);
		setActionBarTitle(getString(R.string.order_detail));
		// The extras are read before initViews, which shows orderId, orderTime and the price sums
		// at once. Each double defaults to 0 when absent.
		orderStatus = getIntent().getStringExtra("status");
		orderId = getIntent().getStringExtra("orderId");
		orderTime = getIntent().getStringExtra("time");
		totalAdjust = getIntent().getDoubleExtra("totalAdjust", 0d);
		productTotal = getIntent().getDoubleExtra("totalProduct", 0d);
		
		
		// The adapter must exist before initViews attaches it to the list view. It keeps
		// orderItems, so later changes to that list appear after notifyDataSetChanged.
		productAdapter = new OrderDetailAdapter(orderItems, this);
		
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		initViews();
		// loadOrder waits on a network request, so it runs in doInBackground. onPostExecute then
		// runs on the UI thread and is the only place the parsed fields reach the views.
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				loadOrder();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				refreshButtons();
				// The first load appends to the still-empty list, while the reload in
				// handleCancelResult clears it first.
				orderItems.addAll(loadedItems);
				// The total is rewritten after the adapter refresh, now with the parsed, negative
				// pointsDiscount that initViews saw as 0.
				productAdapter.notifyDataSetChanged();
				((TextView)findViewById(R.id.tv_pointsprice)).setText(getString(R.string.rmb, HttpUtil.formatPrice(pointsDiscount)));
				((TextView)findViewById(R.id.tv_orderprice)).setText(getString((R.string.rmb), HttpUtil.formatPrice(productTotal + totalAdjust + pointsDiscount)));
				showCancelReason();
				
				// address stays null when the load failed or the parse stopped before the address
				// block, and the recipient views then keep their layout text.
				if(address != null){
					peopleNameText.setText(address.getConsignee());
					mobileText.setText(address.getMobile());
			        addressText.setText(address.getProvince()+address.getCity()
			        +address.getRegion()+address.getSmallAddress());
				}
		        // getString turns a JSON null into the text "null", which is shown as a
		        // placeholder. A value never set because the shipping array was empty goes to
		        // setText unchanged.
		        if("null".equals(shippingInfo)){
		        	transportText.setText("暂无");
		        }else{
		        	transportText.setText(shippingInfo);
		        }
		        
		        // The branches match the exact labels stored by parseOrderDetail. The no-invoice
		        // label hides title and detail, the plain label fills both through format
		        // resources, and any other label shows the multi-line company block in the title
		        // view.
		        if(invoice != null){
		        	receiptTypeText.setText(invoice.getInvoiceType());
		        	if("不要发票".equals(invoice.getInvoiceType())){
		        		receiptTitleText.setVisibility(View.GONE);
		        		receiptDetailText.setVisibility(View.GONE);
		        	}else if("普通发票".equals(invoice.getInvoiceType())){
		        		receiptTitleText.setText(getString(R.string.receipt_title,invoice.getPersonOrCompany()));
			        	receiptDetailText.setText(getString(R.string.receipt_content,invoice.getContent()));
		        	}else{
		        		receiptTitleText.setText(invoiceCompanyInfo);
			        	receiptDetailText.setVisibility(View.GONE);
		        	}
		        }
		        
		        // Without a TOTALSHIPPING value, the fee keeps the "0.00" set by initViews.
		        if(!HttpUtil.isEmpty(totalShipping)){
		        	feeText.setText(getString(R.string.rmb, totalShipping));
		        }
			}
			
		}.execute(null, null, null);
	}
	
	/**
	 * Reveals the reason row only when a non-empty cancelReason was parsed. Nothing here hides it
	 * again.
	 */
	private void showCancelReason() {
		if(!HttpUtil.isEmpty(cancelReason)){
			findViewById(R.id.layout_cancel_reason).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.tv_cancel_reason)).setText(cancelReason);
		}
	}

	/**
	 * Parses the reply to a cancel or refund request, where action 1 selects the cancel texts and
	 * 2 the refund-request texts. It runs on the thread that called cancelOrder, which for the
	 * button and dialog clicks is the UI thread, so toasts and the reload task are started
	 * directly.
	 */
	private void handleCancelResult(final int action) {
		 XmlPullParser pullParser = Xml.newPullParser();
		 // The response is escaped and wrapped in a single resultXml root so the pull parser
		 // accepts it, and nextText() then returns the body as one string to parse as JSON.
		 String newXml = "<resultXml>" + TextUtils.htmlEncode(responseXml) + "</resultXml>";
		 try {
			pullParser.setInput(new StringReader(newXml));
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name != null && "resultXml".equals(name)) {
						String result = pullParser.nextText();
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							// Error code "2500" posts the relogin dialog and ends the method. Any
							// other code falls through to the status check, whereas
							// parseOrderDetail stops on every error code.
							if(jsonObj.has("errorCode")){
								String errorCode = jsonObj.getString("errorCode");
								if("2500".equals(errorCode)){
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											HttpUtil.showReloginDialog(OrderDetailActivity.this);
										}
									});
									return;
								}
							}
							// A missing status key throws JSONException, which the catch below
							// only prints, so the user sees no message.
							String status = jsonObj.getString("status");
							String errorMsg = null;
							if (jsonObj.has("message")) {
								errorMsg = jsonObj.getString("message");
							}
							// Status "1" means success. The user gets the toast for action 1 or 2,
							// then a generic one, and the order is reloaded so the buttons and
							// items match the new status.
							if ("1".equals(status)) {
								if(action == 1){
									HttpUtil.showToast(OrderDetailActivity.this, "取消成功");
								}else if(action == 2){
									HttpUtil.showToast(OrderDetailActivity.this, "申请成功");
								}
								HttpUtil.showToast(OrderDetailActivity.this, "操作成功");
								new AsyncTask<String, Void, String>() {
									@Override
									protected String doInBackground(String... params) {
										loadOrder();
										return "";
									}
									@Override
									protected void onPostExecute(String result) {
										// refreshButtons runs again with the reloaded status and
										// replaces the listeners and the status label.
										refreshButtons();
										// A reload after a cancel or refund replaces the items.
										orderItems.clear();
										orderItems.addAll(loadedItems);
										productAdapter.notifyDataSetChanged();
									}
								}.execute(null, null, null);
							} else {
								// On failure the toast carries the server message. With no message
								// key, the toast text is empty.
								if(action == 1){
									HttpUtil.showToast(OrderDetailActivity.this, errorMsg == null ? "" : "取消失败！" + errorMsg);
								}else if(action == 2){
									HttpUtil.showToast(OrderDetailActivity.this, errorMsg == null ? "" : "申请失败！" + errorMsg);
								}
							}
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
					}
					break;

				default:
					break;
				}
				// nextText has already consumed the root's text and end tag, so this next()
				// reaches END_DOCUMENT and the loop handles a single JSON body.
				event = pullParser.next();
			}
		 } catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * cancelOrderRequest returns only after its helper thread ends, so responseXml is ready here.
	 * HttpUtil.requestFailed is then read as the outcome flag, and an empty body produces no
	 * message.
	 */
	private void cancelOrder(int action, String key, String value) {
			cancelOrderRequest(key, value);
			if (HttpUtil.requestFailed) {
				HttpUtil.showToast(OrderDetailActivity.this, getResources().getString(R.string.connection_error));
			} else {
				if (!HttpUtil.isEmpty(responseXml)) {
					handleCancelResult(action);
				}
			}
		}
	
	/**
	 * One listener serves both dialog buttons. Only the positive button sends a request, and the
	 * negative one just lets the dialog close.
	 */
	private class CancelReasonListener implements android.content.DialogInterface.OnClickListener{

		private int action;
		
		public CancelReasonListener(int type, int action) {
			this.action = action;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				// Only reason key "8" takes the typed text. For other keys reasonDetail keeps its
				// old value, but cancelOrderRequest sends it only with key "8".
				if(null!= selectedReason && selectedReason.equals("8")){
					reasonDetail = reasonEdit.getText().toString();
				}
				cancelOrder(action,selectedReason,reasonDetail);
			default:
				break;
			}
			
		}
	}
	
	/**
	 * Posts the form to the CancelOrderCmd servlet on a helper thread and joins it, so the caller
	 * blocks until a reply or an exception. catalogId and langId are fixed values that match those
	 * of the detail request.
	 */
	private void cancelOrderRequest(String key, String reason) {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/CancelOrderCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderId", orderId));
		// The reason fields are optional. The direct cancel in status M passes null and sends
		// none, and key "8" also sends the typed text as cancelReasonValue.
		if(null != key){
			params.add(new BasicNameValuePair("cancelReasonKey", key));
			if(null != key && key.equals("8")){
				params.add(new BasicNameValuePair("cancelReasonValue", reason));
			}
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// An exception is only printed, which leaves responseXml with its previous
					// content.
					responseXml = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// join makes the call synchronous for the caller while the request itself stays off the
		// calling thread. An interrupt ends the wait early, and the caller then reads responseXml
		// as it stands.
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}
	
	/**
	 * Binds the views and fills in what the intent already gives. pointsDiscount is still 0 at
	 * this point, so the order total is productTotal plus totalAdjust only.
	 */
	private void initViews(){
		actionButton = (Button) findViewById(R.id.actionbar_right);
		actionButton.setVisibility(View.VISIBLE);
		payButton = (Button) findViewById(R.id.pay_btn);
		statusText = (TextView) findViewById(R.id.tv_status);
		// Both buttons stay hidden until refreshButtons knows the status.
		actionButton.setVisibility(View.GONE);
		payButton.setVisibility(View.GONE);
		((TextView)findViewById(R.id.tv_number)).setText(orderId);
		((TextView)findViewById(R.id.tv_time2)).setText(orderTime);
		((TextView)findViewById(R.id.tv_orderprice)).setText(getString((R.string.rmb), HttpUtil.formatPrice(productTotal + totalAdjust + pointsDiscount)));
		((TextView)findViewById(R.id.tv_productprice)).setText(getString((R.string.rmb), HttpUtil.formatPrice(productTotal)));
		((TextView)findViewById(R.id.tv_discountprice)).setText(getString((R.string.rmb), HttpUtil.formatPrice(totalAdjust)));
		feeText = (TextView) findViewById(R.id.tv_feeprice);
		feeText.setText(getString((R.string.rmb), "0.00"));
		ListView productView = (ListView) findViewById(R.id.product_view);
		// A transparent selector removes the press highlight on item rows.
		productView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		productView.setAdapter(productAdapter);
		
		peopleNameText = (TextView) findViewById(R.id.people_name);
		mobileText = (TextView) findViewById(R.id.tv_mobile);
		addressText = (TextView) findViewById(R.id.tv_address);
		transportText = (TextView) findViewById(R.id.tv_transport);
		receiptTypeText = (TextView) findViewById(R.id.tv_receipt_type);
		receiptTitleText = (TextView) findViewById(R.id.tv_receipt_title);
		receiptDetailText = (TextView) findViewById(R.id.tv_receipt_detail);
	}
	
	/**
	 * Builds a fresh reason dialog on each call. The radio listener stores the chosen key, and
	 * CancelReasonListener sends the request on the positive button. Every caller passes action 2,
	 * from the refund button of statuses C, D and Y.
	 */
	private void showCancelDialog(int action){
		
		LinearLayout select_cancel_reason_layout = (LinearLayout) getLayoutInflater().
				inflate(R.layout.select_cancel_reason_layout, null);
		RadioGroup cancel_reason_group = (RadioGroup) select_cancel_reason_layout.findViewById(R.id.cancel_reasons);
		// Replaced on every call, so the listener reads the text box of the dialog that is
		// currently open.
		reasonEdit = (EditText) select_cancel_reason_layout.findViewById(R.id.select_edittext);
		cancel_reason_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Radio ids map to keys "1" to "8", and reason 8 also shows the text box. An
				// unknown id leaves selectedReason unchanged.
				switch (checkedId) {
				case R.id.cancel_reason1:
					selectedReason = "1";
					break;
				case R.id.cancel_reason2:
					selectedReason = "2";
					break;
				case R.id.cancel_reason3:
					selectedReason = "3";
					break;
				case R.id.cancel_reason4:
					selectedReason = "4";
					break;
				case R.id.cancel_reason5:
					selectedReason = "5";
					break;
				case R.id.cancel_reason6:
					selectedReason = "6";
					break;
				case R.id.cancel_reason7:
					selectedReason = "7";
					break;
				case R.id.cancel_reason8:
					reasonEdit.setVisibility(View.VISIBLE);
					selectedReason = "8";
					break;
				default:
					break;
				}
			}
		});
		
		CancelReasonListener listener = new CancelReasonListener(0,action);
		AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailActivity.this,AlertDialog.THEME_HOLO_LIGHT);
		builder.setPositiveButton(getResources().getString(R.string.confirm), listener)
		.setTitle(getResources().getString(R.string.choise_reason))
		.setNegativeButton(getResources().getString(R.string.cancel), listener)
		.setView(select_cancel_reason_layout).show();
	}
	
	
	/**
	 * 根据不同订单状态显示相应按钮
	 */
	private void refreshButtons() {
		// Both buttons start visible, and each branch hides what its status does not offer. A code
		// not listed falls to the last branch, where both are hidden and the label reads unknown.
		actionButton.setVisibility(View.VISIBLE);
		payButton.setVisibility(View.VISIBLE);
		if(orderStatus.equals("F")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("已完成");
		}else if(orderStatus.equals("M")){
			actionButton.setText(getString(R.string.cancel_order));
			// In status M, the cancel button sends the request at once with no reason and action
			// 1. The pay button opens PayActivity with the order id and the same total as the
			// order price view.
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cancelOrder(1,null,null);
				}
			});
			payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderDetailActivity.this,PayActivity.class);
					intent.putExtra("orderId", orderId);
					intent.putExtra("totalPrice", productTotal + totalAdjust + pointsDiscount);
					startActivity(intent);
				}
			});
			statusText.setText("待付款");
		}else if(orderStatus.equals("X")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("已取消");
		}else if(orderStatus.equals("Q")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("已关闭");
		}else if(orderStatus.equals("S")){
			// S and B set the cancel text but hide the button, so no listener is attached.
			actionButton.setText(getString(R.string.cancel_order));
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("已发货");
		}else if(orderStatus.equals("B")){
			actionButton.setText(getString(R.string.cancel_order));
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("已备货");
		}else if(orderStatus.equals("C")){
			// C, D and Y offer a refund request through the reason dialog, hidden for orders whose
			// orderType is "EmpWelfare".
			actionButton.setText(getString(R.string.applay_bank));
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelDialog(2);
				}
			});
			payButton.setVisibility(View.GONE);
			statusText.setText("已支付");
			if("EmpWelfare".equals(orderType)){
				actionButton.setVisibility(View.GONE);
			}else{
				actionButton.setVisibility(View.VISIBLE);
			}
		}else if(orderStatus.equals("D")){
			actionButton.setText(getString(R.string.applay_bank));
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelDialog(2);
				}
			});
			payButton.setVisibility(View.GONE);
			statusText.setText("待分配");
			if("EmpWelfare".equals(orderType)){
				actionButton.setVisibility(View.GONE);
			}else{
				actionButton.setVisibility(View.VISIBLE);
			}
		}else if(orderStatus.equals("Y")){
			actionButton.setText(getString(R.string.applay_bank));
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCancelDialog(2);
				}
			});
			payButton.setVisibility(View.GONE);
			statusText.setText("已分配");
			if("EmpWelfare".equals(orderType)){
				actionButton.setVisibility(View.GONE);
			}else{
				actionButton.setVisibility(View.VISIBLE);
			}
		}else if(orderStatus.equals("Z")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("退款审核中");
		}else if(orderStatus.equals("E")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("取消失败");
		}else if(orderStatus.equals("W")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("可退款");
		}else if(orderStatus.equals("K")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("已退款");
		}else if(orderStatus.equals("I")){
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("配送中");
		}else{
			actionButton.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			statusText.setText("未知");
		}
		// The reload path in handleCancelResult does not call showCancelReason itself, so this
		// call reveals a reason parsed during a reload.
		showCancelReason();
	}
	
	/**
	 * 加载订单数据
	 */
	private void loadOrder() {
		// Runs on an AsyncTask worker thread, so the failure toast is posted with runOnUiThread.
		// The parse runs only when the request did not fail and returned a non-empty body.
		// Otherwise every parsed field keeps its earlier value.
		fetchOrderDetail();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(OrderDetailActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(responseXml)) {
				parseOrderDetail();
			}
		}
	}
	
	/**
	 * 解析订单详情
	 */
	private void parseOrderDetail(){
		// Fills the activity fields and loadedItems on the worker thread, and AsyncTask makes
		// these writes visible to onPostExecute. A missing required key throws JSONException,
		// which is printed and ends the parse, so fields set before that point hold new values and
		// later ones keep old ones.
		XmlPullParser pullParser = Xml.newPullParser();
		String newXml = "<resultXml>" + TextUtils.htmlEncode(responseXml) + "</resultXml>";
		try {
			pullParser.setInput(new StringReader(newXml));
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = pullParser.getName();
					if (name != null && "resultXml".equals(name)) {
						String result = pullParser.nextText();
						JSONObject jsonObj;
						try {
							jsonObj = new JSONObject(result);
							if(jsonObj.has("errorCode")){
								String errorCode = jsonObj.getString("errorCode");
								if("2500".equals(errorCode)){
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											HttpUtil.showReloginDialog(OrderDetailActivity.this);
										}
									});
									return;
								}
							}
							// Any error code other than "2500" shows errorMessage, or an
							// unknown-error text when that key is absent. Both error paths return
							// before loadedItems is cleared, so a reload shows the previous items
							// again.
							if(jsonObj.has("errorCode")){
								final String errorMsg = jsonObj.has("errorMessage") ? jsonObj.getString("errorMessage") : "未知错误";
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										HttpUtil.showToast(OrderDetailActivity.this, errorMsg);
									}
								});
								return;
							}
							Log.i("OrderDetailActivity", result);
							JSONObject orderObj = jsonObj.getJSONObject("order");
							orderType = orderObj.has("orderType") ? orderObj.getString("orderType") : "";
							// useredpoints arrives as a string and is stored negated, so "3.5"
							// becomes -3.5, which onPostExecute adds into the total.
							pointsDiscount = - Double.parseDouble(jsonObj.getString("useredpoints"));
							//收货地址
							JSONObject addressObj = jsonObj.getJSONObject("address");
							// onPostExecute reads these same fields, so both places must change together.
							address = new ProductInfo();
							address.setConsignee(addressObj.getString("consignee"));//收货人
							address.setMobile(addressObj.getString("celphone"));//手机号
							address.setProvince(addressObj.getString("province"));//省
							address.setCity(addressObj.getString("city"));//城市
							address.setRegion(addressObj.getString("region"));//地区
							address.setSmallAddress(addressObj.getString("smallAddress"));
							
							//发票信息
							JSONObject invoiceObj = jsonObj.getJSONObject("invoice");
							// invoiceType holds the invoice-type label, and onPostExecute branches on
							// these exact strings. Type "11" is a plain invoice with title and
							// content, "12" is a company invoice, and anything else or a missing
							// key means no invoice.
							invoice = new PaymentInfo();
							if(invoiceObj.has("invoicetype") && "11".equals(invoiceObj.getString("invoicetype"))){
								invoice.setInvoiceType("普通发票");//发票类型
								invoice.setPersonOrCompany(invoiceObj.getString("type"));//发票抬头
								invoice.setContent(invoiceObj.getString("message"));
							}else if(invoiceObj.has("invoicetype") && "12".equals(invoiceObj.getString("invoicetype"))){
								invoice.setInvoiceType("增值发票");
								invoice.setPersonOrCompany("公司");
								invoice.setContent(invoiceObj.getString("companyName"));
								invoiceCompanyInfo = new StringBuffer();
								invoiceCompanyInfo.append("公司名称：" + invoiceObj.getString("companyName") + "\n");
								invoiceCompanyInfo.append("纳税人识别号：" + invoiceObj.getString("identificationId") + "\n");
								invoiceCompanyInfo.append("注册地址：" + invoiceObj.getString("regAdd") + "\n");
								invoiceCompanyInfo.append("注册电话：" + invoiceObj.getString("regTel") + "\n");
								invoiceCompanyInfo.append("开户银行：" + invoiceObj.getString("bank") + "\n");
								invoiceCompanyInfo.append("开户账号：" + invoiceObj.getString("bankNumber"));
							}else{
								invoice.setInvoiceType("不要发票");
								invoice.setPersonOrCompany("");
								invoice.setContent("");
							}
							
							//订单状态
							JSONObject ordObj = jsonObj.getJSONObject("order").getJSONObject("orderInfos");
							// The parsed status replaces the intent's value before refreshButtons
							// runs in onPostExecute.
							orderStatus = ordObj.getString("status");
							if(ordObj.has("cancelReason")){
								cancelReason = ordObj.getString("cancelReason");
							}
							
							//物流
							JSONArray shippingArray = jsonObj.getJSONArray("orderItemShippingInfos");
							// TOTALSHIPPING is read from orderInfos, not from the shipping array.
							if(ordObj.has("TOTALSHIPPING")){
								totalShipping = ordObj.getString("TOTALSHIPPING");
							}
							// Only the first shipping entry is used. An empty array leaves
							// shippingInfo unchanged.
							if(shippingArray.length() > 0){
								JSONObject shippingObj = (JSONObject) shippingArray.get(0);
								shippingInfo = shippingObj.getString("shippinginfo");
							}
							JSONArray itemArray = jsonObj.getJSONObject("order").getJSONArray("orderItems");
							// Cleared only after the reply has passed the error checks and the
							// address, invoice and status blocks.
							loadedItems.clear();
							for (int i = 0; i < itemArray.length(); i++) {
								JSONObject itemJson = itemArray
										.getJSONObject(i);
								// CartItem fields carry unrelated data. thumbnail is
								// the product name, spec the part number, imageUrl the quantity,
								// detail the price and unit the product id.
								CartItem item = new CartItem();
								// Every timeline text comes from order-level data: payTime,
								// TIMEPLACED and the first shipping entry. Each item therefore
								// gets the same steps.
								SpecInfo tracking = new SpecInfo();
								
								
								//显示订单的流程状态
								if(jsonObj.has("payTime") && !HttpUtil.isEmpty(jsonObj.getString("payTime"))){//支付成功
									tracking.setPaid("您于:"+jsonObj.getString("payTime")+"付款成功");
								}
								if(ordObj.has("TIMEPLACED")){//创建订单成功
									tracking.setPlaced("您于:"+ordObj.getString("TIMEPLACED")+"创建订单成功");
								}
								item.setThumbnail(itemJson.getString("productName"));
								JSONObject orderItemJson = itemJson
										.getJSONObject("orderItemInfo");
								item.setSpec(orderItemJson.getString("partNumber"));
								item.setImageUrl(orderItemJson.getString("QUANTITY"));
								item.setDetail(orderItemJson.getString("PRICE"));
								item.setUnit(orderItemJson.getString("productId"));
								// This is the same array read above as shippingArray, fetched
								// again for each item.
								JSONArray shippingInfoArray = jsonObj.getJSONArray("orderItemShippingInfos");
								if(shippingInfoArray.length()>0){
									JSONObject shippingObj = (JSONObject) shippingInfoArray.get(0);
									//等待配送
									if(shippingObj.has("prepareTime")){
										JSONObject prepareTimeObj = shippingObj.getJSONObject("prepareTime");
										if(!HttpUtil.isEmpty(prepareTimeObj.getString("lastupdate"))){
											tracking.setPacking(prepareTimeObj.getString("lastupdate")+"店家正在打包商品");
										}
									}
									if(shippingObj.has("sendTime")){
										JSONObject sendTimeObj = shippingObj.getJSONObject("sendTime");
										if(sendTimeObj.has("lastupdate")){
											if(!HttpUtil.isEmpty(sendTimeObj.getString("lastupdate"))){
												tracking.setSent(sendTimeObj.getString("lastupdate")+" 店家已发货：" +sendTimeObj.getString("field1"));
											}
										}
									}
									if(shippingObj.has("largesendingTime")){
										JSONObject largeSendingTimeObj = shippingObj.getJSONObject("largesendingTime");
										if(largeSendingTimeObj.has("lastupdate")){
											if(!HttpUtil.isEmpty(largeSendingTimeObj.getString("lastupdate"))){
												tracking.setOnTheWay(largeSendingTimeObj.getString("lastupdate")+" 您的商品正在送往您的路上："+largeSendingTimeObj.getString("field1"));
											}
										}
									}
									if(shippingObj.has("completeTime")){
										JSONObject completeTimeObj = shippingObj.getJSONObject("completeTime");
										if(completeTimeObj.has("lastupdate")){
											if(!HttpUtil.isEmpty(completeTimeObj.getString("lastupdate"))){
												tracking.setReceived(completeTimeObj.getString("lastupdate")+" 确认收货成功："+completeTimeObj.getString("field1"));
											}
										}
									}
									if(shippingObj.has("cancelingTime")){
										JSONObject applyCancelTime = shippingObj.getJSONObject("cancelingTime");
										if(applyCancelTime.has("lastupdate")){
											if(!HttpUtil.isEmpty(applyCancelTime.getString("lastupdate"))){
												tracking.setCancelRequested(applyCancelTime.getString("lastupdate")+" 您已提交申请退款，请耐心等待审核...");
											}
										}
									}
									if(shippingObj.has("applyReturnMoney")){//申请退款
										JSONObject applyReturnMoneyTime = shippingObj.getJSONObject("applyReturnMoney");
										if(applyReturnMoneyTime.has("lastupdate")){
											if(!HttpUtil.isEmpty(applyReturnMoneyTime.getString("lastupdate"))){
												tracking.setRefundApproved(applyReturnMoneyTime.getString("lastupdate")+" 您提交的申请退款,审核已通过");
											}
										}
									}
									if(shippingObj.has("returnMoney")){
										JSONObject returnMoneyTime = shippingObj.getJSONObject("returnMoney");
										if(returnMoneyTime.has("lastupdate")){
											if(!HttpUtil.isEmpty(returnMoneyTime.getString("lastupdate"))){
												tracking.setRefunded(returnMoneyTime.getString("lastupdate")+" 您的订单退款成功(7-10个工作日会到账)");
											}
										}
									}
								}
								// Each item gets its own SpecInfo, even though the texts are
								// identical across items.
								item.setProduct(tracking);
								// Items are collected here and moved to the list shared with
								// productAdapter in onPostExecute on the UI thread.
								loadedItems.add(item);
							}
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
					}
					break;
				default:
					break;
				}

				event = pullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取订单详情信息
	 */
	private void fetchOrderDetail() {
		// Posts the order id, with the same store, catalog and language fields, to the
		// order-details servlet. It is already called on the worker thread, yet it still starts a
		// helper thread and joins it, so loadOrder reads responseXml only after the post ends.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileOrderDetailsCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderId", orderId));

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// On an exception, responseXml keeps the body of the previous request.
					responseXml = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// MobclickAgent is told of each pause so that its session timing pairs with the onResume
		// call below.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
}
