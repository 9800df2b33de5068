/*
 * Shows the order form for reserving one presale product and submits the reservation. onCreate
 * reads the product's id, part number, prices and name from the launching Intent, and wraps them
 * in a single CartItem for the list. It also seeds params with fixed catalog, language and store
 * fields and looks up the views before initViews fills them. Pressing submit checks the phone and
 * remark; if a cookie store exists, submitOrder posts the form on a worker thread it waits for,
 * and parseSubmitResult reads the JSON status. Success opens PayActivity unless the reservation
 * price is zero, a failure shows a message chosen by error code, and without cookies LoginActivity
 * opens instead.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.ProductAdapter;
import com.vallafen.model.CartItem;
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

public class PresaleSubmitActivity extends BaseActivity implements View.OnClickListener{
	private String storeId;
	private String cityId;
	private String cmdStoreId;
	private String productId;
	private String partNumber;
	/**
	 * Reservation price from the Intent as a decimal string; shown as unit price, sum and total,
	 * and passed to PayActivity as a double.
	 */
	private String orderPrice;
	/**
	 * Product price from the Intent; shown in priceView and stored as the CartItem's detail.
	 */
	private String price;
	private String payPrice;
	private String productName;
	
	private TextView numberView;//商品数量
	private TextView priceView;//商品单价
	private TextView sumPriceView;//商品合计
	private TextView orderPriceView;//预约商品的预约价
	private TextView totalPayView;
	private TextView totalPriceView;
	private String phone;
	private String remark;

	private List<CartItem> items;
	/**
	 * Base form fields added once in onCreate; postOrder sends a copy with the order fields
	 * appended.
	 */
	private List<NameValuePair> params;
	private ListView listView;
	private EditText phoneInput;
	private EditText remarkInput;
	private ProductAdapter adapter;
	/**
	 * Quantity shown on the form; it is never changed, so the form always shows one item.
	 */
	private String quantityText = "1";
	/**
	 * Reply from the last post, written by the worker thread in postOrder and read after join.
	 */
	private String response;
	private int count = 2;
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.id_presale_submitlistview);
		remarkInput = (EditText) findViewById(R.id.id_presale_et_remark);
		// price and orderPrice must be decimal strings, since Double.parseDouble throws on null or
		// other text. The views must already be looked up, which onCreate does before calling
		// this.
		priceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(price))));
		orderPriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(orderPrice))));
		numberView.setText(quantityText);
		// With the quantity fixed at 1, the sum and the total both show the same formatted
		// orderPrice as the unit reservation price.
		sumPriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(orderPrice))));
		totalPriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(orderPrice))));
		//listview和listview的监听
		adapter = new ProductAdapter(items,PresaleSubmitActivity.this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Any row opens the detail page of this product, since the list holds only the one
				// CartItem.
				Intent intent = new Intent(PresaleSubmitActivity.this,ProductDetailActivity.class);
				intent.putExtra("isPresale", true);
				intent.putExtra("catentryId", productId);
				startActivity(intent);	
			}
		});
		findViewById(R.id.id_presale_btn_submit_order).setOnClickListener(this);
	}
	
	private void submitOrder() {
		// onClick calls this on the UI thread, and postOrder joins the network thread, so the
		// screen waits until the post ends. requestFailed is the static HttpUtil flag, read right
		// after the post.
		postOrder();
		if (HttpUtil.requestFailed)
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
		else if (!HttpUtil.isEmpty(response))
			parseSubmitResult();
	}
	
	/**
	 * 解析预约提交结果
	 */
	private void parseSubmitResult() {
		XmlPullParser parser = Xml.newPullParser();
		// Wrapping the reply in a resultXml element makes the whole JSON body the text of that
		// element, which nextText returns.
		String str = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(str));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (null != name && "resultXml".equals(name)) {
						String content = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(content);
							String result = jsonObject.getString("status");
							// Status "1" means the reservation was stored; any other value is
							// handled as a failure that carries an errorCode.
							if (result.equals("1")) {
								String presaleOrderId = jsonObject.getString("preOrderId");
								HttpUtil.showToast(PresaleSubmitActivity.this, "提交预约成功");
								double totalPrice = Double.parseDouble(orderPrice);
								// A zero reservation price needs no payment. return ends parsing,
								// and the user stays on this screen after the success toast.
								if(totalPrice == 0){
									return;
								}
								Intent intent = new Intent(PresaleSubmitActivity.this,PayActivity.class);
								intent.putExtra("orderId", presaleOrderId);
								intent.putExtra("totalPrice", totalPrice);
								intent.putExtra("isPresaleOrder", true);
								// The form finishes before PayActivity starts, so going back from
								// payment does not return to it.
								finish();
								startActivity(intent);
								
							} else {
								String errorCode = jsonObject.getString("errorCode");
								// Codes 0002, 0003, 0005 and 0006 each set their own message; any
								// other code keeps this unknown-error text.
								String errorMessage ="未知错误!";
								if(errorCode.equals("0003")){
									errorMessage = "商品无效!";
								}
								if(errorCode.equals("0002")){
									errorMessage = "商品已经预约过了!";
								}
								if(errorCode.equals("0005")){
									errorMessage = "sql异常!";
								}
								if(errorCode.equals("0006")){
									errorMessage = "预约已结束!";
								}								
								HttpUtil.showToast(
										PresaleSubmitActivity.this, errorMessage);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 使用HttpUtils提交预约订单
	 */
	private void postOrder() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLAjaxSubmitPreOrderCmd";
		// catalogId, langId and storeId are already in params from onCreate. These three fields
		// are sent together with them, on a copy, so a later submit sends them only once.
		final List<NameValuePair> form = new ArrayList<NameValuePair>(params);
		form.add(new BasicNameValuePair("productId", productId));
		form.add(new BasicNameValuePair("phone", phone));
		form.add(new BasicNameValuePair("remark", remark));
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, form);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			th.start();
			// join blocks the caller until the worker has finished, so response is set when
			// submitOrder checks it.
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_presale_btn_submit_order:
			remark = remarkInput.getText().toString();
			// The phone is trimmed before it is matched against HttpUtil.phoneRegex. The remark is
			// kept as typed and limited to 45 characters, so a 46-character remark is refused with
			// a toast.
			phone = phoneInput.getText().toString().trim();
			if (!phone.matches(HttpUtil.phoneRegex))
				HttpUtil.showToast(this, "预约电话输入有误");
			else if (remark.length() > 45)
				HttpUtil.showToast(this, "您输入的备注信息大于45个字");
			else{
				// A non-null cookieStore is taken as a signed-in session. Otherwise LoginActivity
				// opens and this form stays open, so the user can submit again after returning.
				if (HttpUtils.cookieStore != null) 
					submitOrder();
				else 
					startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presale_submit_layout);
		setActionBarTitle(getString(R.string.fillout_order));
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cmdStoreId = (String) SharedPrefs.getPreference(this, "cmdStoreId",
				"10653");
		items = new ArrayList<CartItem>();
		params = new ArrayList<NameValuePair>();
		// The Intent must carry catentryId, partnumber, price, orderPrice and presaleProductName;
		// price and orderPrice are parsed as numbers in initViews.
		productId = getIntent().getStringExtra("catentryId");
		partNumber = getIntent().getStringExtra("partnumber");
		price = getIntent().getStringExtra("price");
		orderPrice = getIntent().getStringExtra("orderPrice");
		payPrice = getIntent().getStringExtra("payPrice");
		productName = getIntent().getStringExtra("presaleProductName");
		// The single CartItem carries display values: spec holds the part number, detail the
		// price, and thumbnail the product name.
		CartItem item = new CartItem();
		item.setSpec(partNumber);
		item.setImageUrl("1");
		item.setDetail(price);
		item.setThumbnail(productName);
		items.add(item);
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("storeId", "10151"));		
		priceView = (TextView) findViewById(R.id.id_presale_tv_price);
		orderPriceView = (TextView) findViewById(R.id.id_tv_order_price);
		totalPayView = (TextView) findViewById(R.id.tv_totalpay);
		numberView = (TextView) findViewById(R.id.id_presale_number);
		sumPriceView = (TextView) findViewById(R.id.id_presale_sum_price);
		totalPriceView = (TextView) findViewById(R.id.id_presale_tv_totalprice);
		phoneInput = (EditText) findViewById(R.id.id_presale_phone_number);
		// Runs last because it writes into the views looked up just above.
		initViews();//初始化listview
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
