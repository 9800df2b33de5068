/*
 * Runs the order-confirmation screen. It loads the order's primary address, prices, coupons,
 * points balance and line items from the store server, lets the user pick an address, invoice,
 * coupon, gift card, points and delivery date, then submits the order and opens either a payment
 * screen or a success screen. Most request methods start a worker thread, join it so the caller
 * waits, and leave the body in the shared response field, so the matching parse must run before
 * the next request overwrites it. Most parses wrap the body in a resultXml element, read its text
 * and decode that as JSON. Price parts are kept as decimal strings and summed into totalPrice
 * whenever one of them changes.
 */
package com.vallafen.activity;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.ProductAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderInfo;
import com.vallafen.model.PaymentInfo;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubmitActivity extends BaseActivity implements OnClickListener {
	/**
	 * Shared result slot for most requests. Each parse reads whatever the latest request left
	 * here. When postForm throws inside a worker thread, the field keeps the previous request's
	 * body, so a parse must follow its own request directly.
	 */
	private String response;
	/**
	 * Holds only the order-detail body, so loading line items neither depends on nor disturbs the
	 * shared response field.
	 */
	private String orderDetailResponse;
	/**
	 * The referrer row and its field are made visible by parseOrderPrice when the server asks for
	 * an employee code, and submitOrder sends the field's text as empId.
	 */
	private View referrerLayout;
	private EditText referrerInput;
	/**
	 * Set by loadPrimaryAddress or by the address-picker result. The picker result fills only the
	 * id and village, which are the parts submitOrder reads.
	 */
	private ProductInfo address;
	/**
	 * Seeded in onCreate and appended to later. The only pairs ever read back are the SendTime
	 * ones, in submitOrder.
	 */
	private List<NameValuePair> requestParams;
	/**
	 * Request codes passed to startActivityForResult by onClick and matched in onActivityResult.
	 * The three values must stay distinct.
	 */
	private int addressRequestCode = 1;
	private int receiptRequestCode = 2;
	private int couponRequestCode = 3;
	private TextView usePointsButton;
	private TextView giftCardButton;
	private EditText giftCardInput;
	private EditText pointsInput;
	private TextView availablePointsView;
	private String orderId;
	private String addressId;
	private TextView nameView;
	private TextView mobileView;
	private TextView addressView;
	private TextView receiptTypeView;
	private TextView dateView;
	private ListView itemListView;
	private List<CartItem> orderItems;
	private List<CartItem> displayItems = new ArrayList<CartItem>();
	private ProductAdapter orderItemAdapter;
	/**
	 * Text of the points field, captured on each press of the points button before validation.
	 * removePoints resets it to "0", and submitOrder sends it as point.
	 */
	private String pointsToUse;
	private String giftCardCode;
	/**
	 * Code returned by the coupon screen. When it is non-null, requestGiftCardApply copies it into
	 * couponId before sending.
	 */
	private String couponCode;
	/**
	 * Gift-card code carried by the order. It is set after an apply call, cleared to "" by a
	 * successful removal, sent as promoCode on submit and handed to the coupon screen.
	 */
	public String promotionCode;
	/**
	 * Price parts stored as decimal strings and parsed back whenever totalPrice is rebuilt. Each
	 * starts at "0.0", so the total is 0.0 until a price load succeeds. The parts are added, so
	 * discounts carry their own sign; pointsPrice, for one, is stored negative.
	 */
	private String giftCardPrice = "0.0";
	private String couponsPrice = "0.0";
	private String pointsPrice = "0.0";
	private String shippingPrice = "0.0";
	private String orderTotal = "0.0";
	/**
	 * Sent as couponId on submit and on gift-card apply. It stays "" until a coupon is chosen or
	 * found already applied.
	 */
	private String couponId = "";
	private String couponName;
	/**
	 * Starts from preferences and is replaced by parseHubStoreId with the server's value.
	 */
	private String cmdStoreId;
	private String storeId;
	private TextView productPriceView;
	private TextView feePriceView;
	private TextView promotionPriceView;
	private TextView couponsPriceView;
	private TextView pointsPriceView;
	private TextView totalPayView;
	private EditText remarkInput;
	private String remark;
	/**
	 * Amount due, rebuilt as orderTotal + totalAdjustment + couponsPrice + giftCardPrice +
	 * pointsPrice + shippingPrice. It also caps the points that may be redeemed and is passed to
	 * the payment screens.
	 */
	private double totalPrice;
	/**
	 * Replaced by the receipt screen's result. Its invoice type decides which invoice fields
	 * submitOrder sends.
	 */
	private PaymentInfo invoiceInfo = new PaymentInfo();
	/**
	 * This one pattern both shows the delivery date and parses it back when the date picker opens,
	 * so the two uses must agree.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * Applied-discount flags. They choose what the gift-card and points buttons do, and whether
	 * parseOrderPrice derives the coupon and gift-card parts or resets them to "0.0".
	 */
	private boolean couponUsed = false;
	private boolean pointsUsed = false;
	private boolean giftCardUsed = false;
	/**
	 * Status from the order-detail reply. checkPriceAndPay opens the success screen when it equals
	 * "C" and the payment screen otherwise.
	 */
	private String orderStatus;
	private TextView couponView;
	/**
	 * Coupons built from the coupon reply. The list is appended to, never cleared, and passed to
	 * the coupon screen as an extra.
	 */
	private List<OrderInfo> coupons;
	private int availablePoints;
	/**
	 * Adjustment totals from the coupon screen and from the gift-card reply. parseOrderPrice
	 * subtracts the order-wide totalAdjustment from them to get each discount's own share.
	 */
	private double couponAdjustment;
	private double giftCardAdjustment;
	private String totalAdjustment = "0.0";
	private String cityId;
	private String employeeId;
	private LoadingDialog loadingDialog;

	/**
	 * Reads the points reply left in response. Wrapping the body in a resultXml element lets
	 * nextText return it whole; that text is decoded as JSON and its useravailPoints string
	 * becomes availablePoints. A JSON error is printed and leaves the balance unchanged.
	 */
	private void parsePointsInfo() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject dataJson = new JSONObject(result);
							availablePoints = Integer.parseInt(dataJson
									.getString("useravailPoints"));
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Turns each entry of order.orderItems into a CartItem: the name comes from the entry, while
	 * quantity, part number, price and product id come from its orderItemInfo, and isEnough is set
	 * only when present. Items are appended, so a reload must clear orderItems first. A missing
	 * key throws, which ends the loop but keeps the items already added.
	 */
	private void parseOrderItems() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + orderDetailResponse + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject jsonObj = new JSONObject(result);
							JSONArray list = jsonObj.getJSONObject("order")
									.getJSONArray("orderItems");
							for (int i = 0; i < list.length(); i++) {
								CartItem item = new CartItem();
								JSONObject temp = list.getJSONObject(i);
								JSONObject info = temp
										.getJSONObject("orderItemInfo");
								item.setProductName(temp.getString("productName"));
								item.setQuantity(info.getString("QUANTITY"));
								item.setPartNumber(info.getString("partNumber"));
								item.setPrice(info.getString("PRICE"));
								item.setProductId(info.getString("productId"));
								if (temp.has("isEnough")) {
									item.setIsEnough(temp.getString("isEnough"));
								}
								orderItems.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Posts the first page of the points query. Calling start and then join runs postForm on a
	 * worker thread while the caller waits for it to end, so the result is in response when this
	 * returns.
	 */
	private void requestPointsInfo() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileUserPointInfoCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("nowPage", "1"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Fetches the order's details into orderDetailResponse, blocking like the other request
	 * methods. The order id and storeId come from the fields set in onCreate.
	 */
	private void requestOrderItemInfo() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileGetOrderinfoByorderIdCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					orderDetailResponse = HttpUtils.postForm(url, postParams);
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

	/**
	 * Runs the ship-info update and parses its reply. A failed request shows the connection-error
	 * toast through runOnUiThread, and an empty body is skipped silently.
	 */
	private void updateShipInfo() {
		requestShipInfoUpdate();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseShipInfoUpdate();
			}
		}
	}

	/**
	 * Reads the ship-info reply. A reply without an errorMessage key shows a success toast; a
	 * reply with that key shows nothing.
	 */
	private void parseShipInfoUpdate() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							if (object.has("errorMessage")) {
								object.getString("errorMessage");
							} else {
								HttpUtil.showToast(this, "修改收货地址成功");
							}
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Sends the ship-info update with both store ids and a fixed calculationUsage list, and blocks
	 * until the reply is in response.
	 */
	private void requestShipInfoUpdate() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceShipInfoUpdate";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("originalStoreId", storeId));
		postParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		postParams
				.add(new BasicNameValuePair("calculationUsage", "-1,-2,-5,-6,-7"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Asks the server to recalculate the order for the chosen address and city, sending the empty
	 * item-id lists and type "2" as fixed values. The caller waits for the reply, which is read as
	 * plain JSON rather than wrapped in resultXml. A toast appears only when the request itself
	 * fails, whatever the body says.
	 */
	private void calculateOrder() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLOrderCalculateCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("originalStoreId", storeId));
		postParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		postParams.add(new BasicNameValuePair("cityId", cityId));
		postParams.add(new BasicNameValuePair("addressId", addressId));
		postParams.add(new BasicNameValuePair("type", "2"));
		postParams.add(new BasicNameValuePair("internalItemIds", ""));
		postParams.add(new BasicNameValuePair("discountItemIds", ""));
		postParams.add(new BasicNameValuePair("nonDiscountItemIds", ""));
		postParams.add(new BasicNameValuePair("leaderItemIds", ""));
		postParams.add(new BasicNameValuePair("leaderNames", ""));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				try {
					JSONObject object = new JSONObject(response);
					if (object.has("errorMessage")) {
						object.getString("errorMessage");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reloads the order details and, when a body came back, parses the status into orderStatus.
	 * checkPriceAndPay calls this from a background task and reads orderStatus afterwards.
	 */
	private void refreshOrderStatus() {
		requestOrderDetails();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseOrderStatus();
			}
		}
	}

	/**
	 * Stores order.orderInfos.status in orderStatus. An errorCode of "2500" instead shows the
	 * relogin dialog on the UI thread and returns, leaving orderStatus as it was, so the caller
	 * then opens the payment screen unless the status was already "C".
	 */
	private void parseOrderStatus() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							if (object.has("errorCode")
									&& "2500".equals(object
											.getString("errorCode"))) {
								runOnUiThread(new Runnable() {
									public void run() {
										HttpUtil.showReloginDialog(SubmitActivity.this);
									}
								});
								return;
							}
							JSONObject orderInfo = object.getJSONObject(
									"order").getJSONObject("orderInfos");
							orderStatus = orderInfo.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Posts the order id taken from the launching intent, which is the same extra onCreate copies
	 * into orderId, and waits for the reply in response.
	 */
	private void requestOrderDetails() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileOrderDetailsCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", getIntent()
				.getStringExtra("orderId")));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Loads the points balance off the UI thread, then updates its label in onPostExecute on the
	 * UI thread. The three null arguments are not used by doInBackground.
	 */
	private void loadUserPoints() {
		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				loadPointsInfo();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showAvailablePoints();
			}

		}.execute(null, null, null);
	}

	/**
	 * Must run after onCreate has found the gift-card and points views and created requestParams,
	 * because it registers listeners on those views and adds the default SendTime pair. The
	 * loading dialog can be dismissed with back but not by touching outside it.
	 */
	private void initViews() {
		loadingDialog = LoadingDialog.createDialog(SubmitActivity.this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
		nameView = (TextView) findViewById(R.id.tv_name);
		mobileView = (TextView) findViewById(R.id.tv_mobile);
		addressView = (TextView) findViewById(R.id.tv_address);
		receiptTypeView = (TextView) findViewById(R.id.tv_receipt_type);
		itemListView = (ListView) findViewById(R.id.submitlistview);
		remarkInput = (EditText) findViewById(R.id.et_remark);
		orderItemAdapter = new ProductAdapter(displayItems, this);
		itemListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		itemListView.setAdapter(orderItemAdapter);
		dateView = (TextView) findViewById(R.id.tv_date);
		// The default delivery date is two days ahead. 1000*60*60*24*2 gives 172,800,000 ms, which
		// still fits in an int, and is added to the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000 * 60 * 60
				* 24 * 2);
		dateView.setText(dateFormat.format(calendar.getTime()));
		// Calendar.MONTH counts from 0, so 1 is added before formatting the SendTime value; month
		// index 0 is sent as 1.
		requestParams.add(new BasicNameValuePair("SendTime", getString(
				R.string.test_date, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar
						.get(Calendar.DAY_OF_MONTH))));
		receiptTypeView.setText(getString(R.string.no_receipt));
		findViewById(R.id.address_layout).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.layout_receipt).setOnClickListener(this);
		findViewById(R.id.layout_coupons).setOnClickListener(this);
		findViewById(R.id.layout_time).setOnClickListener(this);
		// The gift-card button toggles. With no card applied, it checks the field and applies the
		// code synchronously on the UI thread; with a card applied, it removes it on a worker
		// thread.
		giftCardButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				giftCardCode = giftCardInput.getText().toString();
				if (!giftCardUsed) {
					if (HttpUtil.isEmpty(giftCardCode)) {
						HttpUtil.showToast(SubmitActivity.this, "礼品卡不能为空");
					} else {
						applyGiftCard(giftCardCode);
						// promotionCode takes the entered code after the apply call returns.
						// submitOrder sends it as promoCode, and the coupon screen receives it.
						promotionCode = giftCardCode;
					}
				} else {
					// The Handler is created here on the UI thread, so refreshTask runs there. It
					// is posted only when the removal cleared giftCardUsed, which
					// parseGiftCardRemoval does when the reply has no errorMessage.
					final Handler handler = new Handler();
					final Runnable refreshTask = new Runnable() {
						public void run() {
							onGiftCardRemoved();
						}
					};
					// join() comes before start(), so the removal runs in the
					// background and the UI is updated through the handler once the card is off
					Thread thread = new Thread(new Runnable() {
						public void run() {
							removeGiftCard(giftCardCode);
							if (!giftCardUsed) {
								handler.post(refreshTask);
							}
						}
					});
					try {
						thread.join();
						thread.start();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		// The points button toggles. With no points applied, it checks the entry and applies it;
		// otherwise it removes the points.
		usePointsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				pointsToUse = pointsInput.getText().toString();
				if (!pointsUsed) {
					if (HttpUtil.isEmpty(pointsToUse)) {
						HttpUtil.showToast(SubmitActivity.this, "积分不能为空");
					} else {
						// The pattern accepts digit-only strings with at least one non-zero digit.
						// "150" and "0150" pass; "0", "000", "-5" and "1.5" fail.
						Pattern pattern = Pattern.compile("^[0-9]*[1-9][0-9]*$");
						Matcher matcher = pattern.matcher(pointsToUse);
						if (!matcher.find()) {
							HttpUtil.showToast(SubmitActivity.this, "积分只能输入正整数");
							return;
						}
						// 100 points are worth one currency unit, and the cap is totalPrice
						// rounded half-up to two places. For example, 250 points make 2.5; with
						// totalPrice 2.499 the cap rounds to 2.50, so 250 points pass while 251
						// points (2.51) are refused.
						double price = Double.parseDouble(pointsToUse) / 100;
						BigDecimal bd = new BigDecimal(totalPrice);
						bd = bd.setScale(2, RoundingMode.HALF_UP);
						double maxValue = bd.doubleValue();
						if (price > maxValue) {
							HttpUtil.showToast(SubmitActivity.this, "积分抵现金额超过订单的最多金额");
						} else {
							applyPoints(pointsToUse);
						}
					}
				} else {
					// Removal only resets local state and prices; no request is sent for it.
					removePoints();
				}

			}
		});
	}

	/**
	 * Runs on the worker thread started by the gift-card button. It sends the removal, shows the
	 * connection-error toast through runOnUiThread if the request failed, and otherwise parses the
	 * reply.
	 */
	private void removeGiftCard(String giftCardCode) {
		requestGiftCardRemoval(giftCardCode);
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseGiftCardRemoval();
			}
		}
	}

	/**
	 * This runs on the UI thread through the handler posted from the removal thread, after the
	 * server has taken the card off.
	 */
	private void onGiftCardRemoved() {
		HttpUtil.showToast(SubmitActivity.this, "移除成功");
		giftCardInput.setEnabled(true);
		giftCardButton.setText("使  用");
	}

	/**
	 * Posts the code with taskType "R" to the promotion-code endpoint and blocks until the reply
	 * is in response. Applying a card goes to a different endpoint with taskType "A".
	 */
	private void requestGiftCardRemoval(String giftCardCode) {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/AjaxPromotionCodeManage";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		postParams.add(new BasicNameValuePair("promoCode", giftCardCode));
		postParams.add(new BasicNameValuePair("taskType", "R"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Runs inside onCreate's background task and calls postForm directly, without a thread of its
	 * own. A failed request throws, which makes that task skip the store, price and coupon loads.
	 * The reply is plain JSON: every addressList entry with isPrimary "1" is copied into a new
	 * ProductInfo, so the last such entry wins, and if there is none, address stays null.
	 */
	private void loadPrimaryAddress() throws Exception {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileFindUserAddressCmd";
		response = HttpUtils.postForm(url, null);
		if (HttpUtil.requestFailed) {
			throw new Exception("网络错误");
		} else {
			if (!HttpUtil.isEmpty(response)) {
				try {
					JSONObject dataJson = new JSONObject(response);
					JSONArray temp = dataJson.getJSONArray("addressList");
					for (int i = 0; i < temp.length(); i++) {
						JSONObject object = temp.getJSONObject(i);
						if ("1".equals(object.getString("isPrimary"))) {
							// Every key is read with getString, so one missing key throws and ends the loop.
							address = new ProductInfo();
							address.setProvince(object.getString("province"));

							address.setMobile(object.getString("celphone"));
							address.setRegion(object.getString("region"));
							address.setCity(object.getString("city"));
							address.setSmallAddress(object.getString("smallAddress"));
							address.setAddressId(object.getString("addressId"));
							address.setConsignee(object.getString("consignee"));
							address.setIsPrimary(object.getString("isPrimary"));
							address.setZipCode(object.getString("zipcode"));
							address.setProvinceId(object.getString("provinceId"));
							address.setCityId(object.getString("cityId"));
							address.setRegionId(object.getString("regionId"));
							address.setVillage(object.getString("village"));
							address.setVillageId(object.getString("villageId"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called on the UI thread from the gift-card button. It waits for the apply request, then
	 * parses the reply or shows the connection-error toast.
	 */
	private void applyGiftCard(String giftCardCode) {
		requestGiftCardApply(giftCardCode);
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseGiftCardApply();
			}
		}
	}

	/**
	 * Runs after a successful submit. A background task posts the order id to the price-compare
	 * endpoint, and any exception becomes a toast of its message. With status "1", a second task
	 * reloads the order status, opens the success screen for "C" or the payment screen otherwise
	 * with orderId and totalPrice, and finishes this screen. Any other status shows
	 * errorMessageKey only when both it and errorMessage are non-empty.
	 */
	private void checkPriceAndPay() {
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {
			private String priceResponse;

			@Override
			protected String doInBackground(String... params) {
				String result = "success";
				final String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/GLOrderPriceCompareCmd";
				final List<NameValuePair> postParams = new ArrayList<NameValuePair>();

				postParams.add(new BasicNameValuePair("orderId", orderId));
				try {
					priceResponse = HttpUtils.postForm(url, postParams);
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}

			@Override
			public void onPostExecute(String result) {
				// The dialog is dismissed here and shown again by the nested task's onPreExecute
				// while the status reloads.
				loadingDialog.dismiss();
				if (!"success".equals(result)) {
					HttpUtil.showToast(SubmitActivity.this, result);
				} else {
					try {
						JSONObject object = new JSONObject(priceResponse);
						if ("1".equals(object.getString("status"))) {
							new AsyncTask<String, Void, String>() {
								@Override
								protected String doInBackground(
										String... params) {
									refreshOrderStatus();
									return "";
								}

								@Override
								protected void onPostExecute(String result) {
									loadingDialog.dismiss();
									if ("C".equals(orderStatus)) {
										Intent intent = new Intent(
												SubmitActivity.this,
												PaySuccessActivity.class);
										intent.putExtra("orderId", getIntent()
												.getStringExtra("orderId"));
										intent.putExtra("totalPrice",
												totalPrice);
										finish();
										startActivity(intent);
									} else {
										Intent intent = new Intent(
												SubmitActivity.this,
												PayActivity.class);
										intent.putExtra("orderId", getIntent()
												.getStringExtra("orderId"));
										intent.putExtra("totalPrice",
												totalPrice);
										finish();
										startActivity(intent);
									}
								};

								@Override
								protected void onPreExecute() {
									loadingDialog.show();
								};
							}.execute();
						} else {
							if (object.has("errorMessage")
									&& !HttpUtil.isEmpty(object
											.getString("errorMessage"))) {
								if (object.has("errorMessageKey")
										&& !HttpUtil.isEmpty(object
												.getString("errorMessageKey"))) {
									HttpUtil.showToast(SubmitActivity.this,
											object.getString("errorMessageKey"));
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * Called on the UI thread once the amount has passed validation. It waits for the request,
	 * then parses the reply or shows the connection-error toast.
	 */
	private void applyPoints(String pointsToUse) {
		requestPointsApply(pointsToUse);
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parsePointsApply();
			}
		}
	}

	/**
	 * Checks run in order: an address must be chosen, the remark must be at most 45 characters,
	 * and the address must have a village. The first check that fails shows a toast and stops the
	 * submit. addressId is only ever assigned together with address, so once addressId is
	 * non-empty, address is non-null. storeId is re-read from preferences before the request is
	 * built.
	 */
	private void submitOrder() {
		remark = remarkInput.getText().toString();
		if (HttpUtil.isEmpty(addressId)) {
			HttpUtil.showToast(this, "请选择地址");
			return;
		}
		if (remark.length() > 45) {
			HttpUtil.showToast(this, "您输入的备注信息大于45个字");
			return;
		} else if (HttpUtil.isEmpty(address.getVillage())) {
			HttpUtil.showToast(this,
					"星辰购物新增了乡镇街道选择功能，请修改您的收货地址，完善乡镇街道信息。");
			return;
		}
		// The referrer field is shown only when parseOrderPrice reveals it; empId is sent only
		// when its text is non-empty.
		employeeId = referrerInput.getText().toString();
		storeId = (String) SharedPrefs.getPreference(SubmitActivity.this,
				"storeId", "10151");
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {
			private String submitResponse = null;

			@Override
			protected String doInBackground(String... params) {
				String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/AjaxOrderProcessServiceOrderSubmit";
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new BasicNameValuePair("addressId", addressId));
				postParams.add(new BasicNameValuePair("orderId", orderId));
				postParams.add(new BasicNameValuePair("catalogId", "10001"));
				postParams.add(new BasicNameValuePair("langId", "-7"));
				postParams.add(new BasicNameValuePair("storeId", storeId));
				postParams.add(new BasicNameValuePair("message", remark));
				postParams.add(new BasicNameValuePair("originalStoreId",
						storeId));
				postParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
				if (!HttpUtil.isEmpty(employeeId)) {
					postParams.add(new BasicNameValuePair("empId", employeeId));
				}
				postParams.add(new BasicNameValuePair("productType", "1"));
				postParams.add(new BasicNameValuePair("ordersource", "3"));
				// pointsToUse holds whatever the last points press captured, or "0" after a
				// removal. couponId and promotionCode carry the applied coupon and gift card.
				postParams.add(new BasicNameValuePair("point", pointsToUse));
				postParams
						.add(new BasicNameValuePair("promoCode", promotionCode));
				postParams.add(new BasicNameValuePair("couponId", couponId));
				// The delivery date is the last SendTime pair in requestParams, the latest pick.
				for (int i = requestParams.size() - 1; i >= 0; i--) {
					if ("SendTime".equals(requestParams.get(i).getName())) {
						postParams.add(requestParams.get(i));
						break;
					}
				}
				// Invoice pairs are inserted at index 0, so they come before the other pairs in
				// reverse order of insertion. An empty invoiceType sends every invoice field blank. "11"
				// and "12" fill different subsets from PaymentInfo. Any other invoiceType sends no
				// invoice fields.
				if (HttpUtil.isEmpty(invoiceInfo.getInvoiceType())) {
					postParams.add(0, new BasicNameValuePair("needInvoice",
							invoiceInfo.getInvoiceType()));
					postParams.add(0, new BasicNameValuePair(
							"PersonOrCompany", ""));
					postParams
							.add(0, new BasicNameValuePair("InvoiceContent", ""));
					postParams.add(0, new BasicNameValuePair("CompanyName", ""));
					postParams.add(0, new BasicNameValuePair("UserNumber", ""));
					postParams.add(0, new BasicNameValuePair("RegistAddress",
							""));
					postParams.add(0, new BasicNameValuePair("RegistTel", ""));
					postParams.add(0, new BasicNameValuePair("BankName", ""));
					postParams.add(0, new BasicNameValuePair("BankNum", ""));
				} else if ("11".equals(invoiceInfo.getInvoiceType())) {
					postParams.add(0, new BasicNameValuePair("needInvoice",
							invoiceInfo.getInvoiceType()));
					postParams.add(0, new BasicNameValuePair(
							"PersonOrCompany", invoiceInfo.getPersonOrCompany()));
					postParams.add(0, new BasicNameValuePair("InvoiceContent",
							invoiceInfo.getContent()));
					postParams.add(0, new BasicNameValuePair("CompanyName", ""));
					postParams.add(0, new BasicNameValuePair("UserNumber",
							invoiceInfo.getTaxNumber()));
					postParams.add(0, new BasicNameValuePair("RegistAddress",
							""));
					postParams.add(0, new BasicNameValuePair("RegistTel", ""));
					postParams.add(0, new BasicNameValuePair("BankName", ""));
					postParams.add(0, new BasicNameValuePair("BankNum", ""));
				} else if ("12".equals(invoiceInfo.getInvoiceType())) {
					postParams.add(0, new BasicNameValuePair("needInvoice",
							invoiceInfo.getInvoiceType()));
					postParams.add(0, new BasicNameValuePair(
							"PersonOrCompany", ""));
					postParams
							.add(0, new BasicNameValuePair("InvoiceContent", ""));
					postParams.add(0, new BasicNameValuePair("CompanyName",
							invoiceInfo.getCompanyName()));
					postParams.add(0, new BasicNameValuePair("UserNumber",
							invoiceInfo.getTaxNumber()));
					postParams.add(0, new BasicNameValuePair("RegistAddress",
							invoiceInfo.getRegistAddress()));
					postParams.add(0, new BasicNameValuePair("RegistTel",
							invoiceInfo.getRegistTel()));
					postParams.add(0, new BasicNameValuePair("BankName",
							invoiceInfo.getBankName()));
					postParams.add(0, new BasicNameValuePair("BankNum",
							invoiceInfo.getBankAccount()));
				}
				try {
					submitResponse = HttpUtils.postForm(url, postParams);
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
				if (HttpUtil.requestFailed) {
					return "网络错误";
				} else {
					return "success";
				}
			}

			// Any result other than "success", including an exception message or the network-error
			// text, only dismisses the dialog here; nothing else is shown for it.
			@Override
			public void onPostExecute(String result) {
				loadingDialog.dismiss();
				if ("success".equals(result)) {
					try {
						JSONObject object = new JSONObject(submitResponse);
						// A non-empty errorMessage fails the submit: the toast shows errorMessageKey
						// when that is non-empty too, else errorMessage. Otherwise the submit is
						// treated as successful and the price check follows.
						if (object.has("errorMessage")
								&& !HttpUtil.isEmpty(object
										.getString("errorMessage"))
								&& object.has("errorMessageKey")
								&& !HttpUtil.isEmpty(object
										.getString("errorMessageKey"))) {
							HttpUtil.showToast(SubmitActivity.this,
									object.getString("errorMessageKey"));
						} else if (object.has("errorMessage")
								&& !HttpUtil.isEmpty(object
										.getString("errorMessage"))) {
							HttpUtil.showToast(SubmitActivity.this,
									object.getString("errorMessage"));
						} else {
							HttpUtil.showToast(SubmitActivity.this, "提交成功");
							checkPriceAndPay();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}

	/**
	 * Posts the code with taskType "A" and type "promotion" together with the current couponId,
	 * and waits for the reply in response. When the coupon screen has supplied a couponCode, that
	 * code first overwrites couponId, and the change stays in the field for later submits.
	 */
	private void requestGiftCardApply(String giftCardCode) {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLOrderCouponCmd";
		if (couponCode != null) {
			couponId = couponCode;
		}
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		postParams.add(new BasicNameValuePair("promoCode", giftCardCode));
		postParams.add(new BasicNameValuePair("taskType", "A"));
		postParams.add(new BasicNameValuePair("couponId", couponId));
		postParams.add(new BasicNameValuePair("type", "promotion"));
		postParams.add(new BasicNameValuePair("usedPoint", ""));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Re-posts the order's items with the full calculationUsage list. If a body comes back, it is
	 * passed to showPriceBreakdown, which reloads the price figures. Unlike the other wrappers,
	 * this one shows its failure toast directly rather than through runOnUiThread.
	 */
	private void refreshPrices() {
		requestItemUpdate();
		if (HttpUtil.requestFailed) {
			HttpUtil.showToast(SubmitActivity.this, getResources().getString(
					R.string.connection_error));
		} else {
			if (!HttpUtil.isEmpty(response)) {
				showPriceBreakdown();
			}
		}
	}

	/**
	 * Posts the amount with type "add" under the /mall path rather than the servlet path, and
	 * waits for the reply in response.
	 */
	private void requestPointsApply(String pointsToUse) {
		final String url = HttpUtil.baseUrl
				+ "/mall/GLOrderPointCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("point", pointsToUse));
		postParams.add(new BasicNameValuePair("type", "add"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Clears orderItems and refreshes the list on the UI thread, then loads the order details in
	 * the background and hands the filled list to the adapter. The clear must come first because
	 * parseOrderItems only appends.
	 */
	private void loadOrderItems() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				loadOrderItemInfo();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				orderItemAdapter.setProducts(orderItems);
				orderItemAdapter.notifyDataSetChanged();
			}

			@Override
			protected void onPreExecute() {
				orderItems.clear();
				orderItemAdapter.notifyDataSetChanged();
			}
		}.execute(null, null, null);
	}

	/**
	 * Reads the item-update reply left in response, and a non-empty errorMessage is shown and ends
	 * the update. Otherwise a task reloads the price figures in the background and fills the views
	 * on the UI thread. The coupon line shows couponsPrice and giftCardPrice added together.
	 */
	private void showPriceBreakdown() {
		try {
			JSONObject object = new JSONObject(response);
			if (object.has("errorMessage")
					&& !HttpUtil.isEmpty(object.getString("errorMessage"))) {
				HttpUtil.showToast(this, object.getString("errorMessage"));
			} else {
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						loadOrderPrice();
						return "";
					}

					@Override
					protected void onPreExecute() {
					}

					@Override
					protected void onPostExecute(String result) {
						productPriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(orderTotal))));
						feePriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(shippingPrice))));
						couponsPriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(couponsPrice)
										+ Double.parseDouble(giftCardPrice))));
						pointsPriceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(pointsPrice))));
						promotionPriceView
								.setText(getString(R.string.rmb,Double.parseDouble(totalAdjustment)));
						// Example: orderTotal 100, totalAdjustment -10, couponsPrice 0,
						// giftCardPrice 0, pointsPrice -2.5 and shippingPrice 8 give a totalPrice
						// of 95.5.
						totalPrice = Double.parseDouble(orderTotal)
								+ Double.parseDouble(totalAdjustment)
								+ Double.parseDouble(couponsPrice)
								+ Double.parseDouble(giftCardPrice)
								+ Double.parseDouble(pointsPrice)
								+ Double.parseDouble(shippingPrice);
						System.out.println("各种影响最终价格的数据：");
						System.out.println("totalprice:" + orderTotal);
						System.out.println("totaladjument:" + totalAdjustment);
						System.out.println("giftCardPrice:" + giftCardPrice);
						System.out.println("couponsPrice:" + couponsPrice);
						System.out.println("totalPointsAdj:" + pointsPrice);
						System.out.println("totalshipping:" + shippingPrice);
						totalPayView.setText(getString(R.string.rmb,HttpUtil.formatPrice(totalPrice)));
					}
				}.execute(null, null, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the order id from the launching intent and the wider calculationUsage list, and blocks
	 * until the reply is in response.
	 */
	private void requestItemUpdate() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceItemUpdate";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();

		postParams.add(new BasicNameValuePair("orderId", getIntent()
				.getStringExtra("orderId")));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("calculationUsage",
				"-1,-2,-3,-4,-5,-6,-7"));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		postParams.add(new BasicNameValuePair("originalStoreId", storeId));
		postParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Fetches and parses the hub store id. onCreate's background task calls this just before the
	 * price load, so later requests send the server's cmdStoreId instead of the preference value.
	 */
	private void refreshHubStore() {
		requestHubStoreId();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseHubStoreId();
			}
		}
	}

	/**
	 * Replaces cmdStoreId with the reply's value. A JSON error leaves the preference value from
	 * onCreate in place.
	 */
	private void parseHubStoreId() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							cmdStoreId = object.getString("cmdStoreId");
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Unlike the other requests, this is a GET through fetchString with the catalog, language and
	 * store ids in the query string. It still blocks until the worker thread ends.
	 */
	private void requestHubStoreId() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLMobileGetOrderHubStoreIdCmd"
				+ "?catalogId=10001&langId=-7" + "&storeId=" + storeId;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on background threads, from onCreate's task and from showPriceBreakdown's task, so its
	 * failure toast goes through runOnUiThread. A JSON error in the reply is printed and leaves
	 * the price strings unchanged.
	 */
	private void loadOrderPrice() {
		requestOrderPrice();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				try {
					parseOrderPrice();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only a reply with status "1" updates anything; otherwise every price string keeps its
	 * earlier value. totalAdjustment is read from the key totaladjument, not the totalAdjustment
	 * key that the gift-card reply uses.
	 */
	private void parseOrderPrice() throws JSONException {
		JSONObject object = new JSONObject(response);
		if ("1".equals(object.getString("status"))) {
			totalAdjustment = object.getString("totaladjument");
			// Each discount's share is its own adjustment minus the order-wide one. With
			// giftCardAdjustment -30 and totalAdjustment -10, giftCardPrice becomes "-20.0". A
			// discount that is not applied is reset to "0.0".
			if (giftCardUsed) {
				giftCardPrice = ""
						+ (giftCardAdjustment - Double
								.parseDouble(totalAdjustment));
			} else {
				giftCardPrice = "0.0";
			}
			if (couponUsed) {
				couponsPrice = ""
						+ (couponAdjustment - Double
								.parseDouble(totalAdjustment));
			} else {
				couponsPrice = "0.0";
			}
			shippingPrice = object.getString("totalshipping");
			orderTotal = object.getString("totalprice");
			// When showEmployeeCode is "YES", the referrer row is shown on the UI thread and
			// prefilled from ProfileActivity.employeeNumber.
			if (object.has("showEmployeeCode")) {
				if ("YES".equals(object.get("showEmployeeCode"))) {
					runOnUiThread(new Runnable() {
						public void run() {
							referrerInput.setVisibility(View.VISIBLE);
							referrerLayout.setVisibility(View.VISIBLE);
							referrerInput.setText(ProfileActivity.employeeNumber);
						}
					});
					
				}
			}
		}
	}

	/**
	 * Posts the order, store, language and city ids, and waits for the price reply in response.
	 */
	private void requestOrderPrice() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/MobileGetOrderPriceByOrderIdCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderId", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		postParams.add(new BasicNameValuePair("cityId", cityId));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Only a successful, non-empty reply is logged to standard output and parsed. A failure shows
	 * no toast here.
	 */
	private void loadCoupons() {
		requestCouponInfo();
		if (!HttpUtil.requestFailed && !HttpUtil.isEmpty(response)) {
			System.out.println("优惠券返回信息：" + response);
			parseCouponInfo();
		}
	}

	/**
	 * Builds OrderInfo entries from couponInfo and restores any discounts already on the order. A
	 * coupon whose type is "useed" becomes the applied coupon. A promocodesize of exactly 1
	 * restores the gift card: its code goes into the now-disabled field and the button switches to
	 * removal. UI changes go through runOnUiThread because this runs in onCreate's background
	 * task.
	 */
	private void parseCouponInfo() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							final JSONArray list = object
									.getJSONArray("couponInfo");
							// The loop stops one short of list.length(), so the final element is
							// never read. With three elements only two entries are built, and with
							// one element or none, no coupon is added. Entries without a couponID
							// are still added, with their fields unset.
							for (int i = 0; i < list.length() - 1; i++) {
								JSONObject temp = list.getJSONObject(i);
								OrderInfo couponItem = new OrderInfo();
								if (temp.has("couponID")) {
									couponItem.setCouponId(temp.getString("couponID"));
									couponItem.setCouponName(temp.getString("couponName"));
									String type = temp.getString("type");
									couponItem.setType(type);
									if ("useed".equals(type)) {
										couponId = temp.getString("couponID");
										couponName = temp
												.getString("couponName");
										couponUsed = true;
										runOnUiThread(new Runnable() {
											public void run() {
												couponView.setText(couponName);
											}
										});
									}
								}
								coupons.add(couponItem);
							}
							// getInt throws when promocodesize is missing. That skips the
							// gift-card restore but keeps the coupons already added.
							int count = object.getInt("promocodesize");
							if (1 == count) {
								giftCardCode = object
										.getString("promocodesinfo");
								runOnUiThread(new Runnable() {
									public void run() {
										giftCardInput.setText(giftCardCode);
										giftCardInput.setEnabled(false);
										giftCardButton.setText("移  除");
									}
								});
								giftCardUsed = true;
							}
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Sends the order id under the lowercase key orderid, unlike the orderId key used by the other
	 * requests, and waits for the reply in response.
	 */
	private void requestCouponInfo() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLOrderCouponOrPromoCodeInfoCmd";
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("orderid", orderId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, postParams);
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

	/**
	 * Undoes applied points locally. The amount goes back to availablePoints, pointsToUse becomes
	 * "0" so the recomputed pointsPrice is zero, and totalPrice is rebuilt. On entry pointsToUse
	 * still holds the applied amount, because the field stays disabled, with its text, while
	 * points are applied.
	 */
	private void removePoints() {
		HttpUtil.showToast(SubmitActivity.this, "移除成功");
		pointsUsed = false;
		pointsInput.setEnabled(true);
		usePointsButton.setText("使  用");
		// The compound assignment narrows the sum back to an int: 500 available plus "200"
		// returned gives 700.
		availablePoints += Double.parseDouble(pointsToUse);
		pointsToUse = "0";
		pointsInput.setText("");
		pointsPrice = HttpUtil.formatPrice(-Double.parseDouble(pointsToUse)/100).toString();
		pointsPriceView.setText(getString(R.string.rmb, Double.parseDouble(pointsPrice)));
		promotionPriceView.setText(getString(R.string.rmb, Double.parseDouble(totalAdjustment)));
		showAvailablePoints();
		totalPrice=Double.parseDouble(orderTotal)
				+ Double.parseDouble(totalAdjustment)
				+ Double.parseDouble(giftCardPrice)
				+ Double.parseDouble(couponsPrice)
				+ Double.parseDouble(pointsPrice)
				+ Double.parseDouble(shippingPrice);
		totalPayView.setText(getString(R.string.rmb,HttpUtil.formatPrice(totalPrice)));
	}

	/**
	 * Runs on the removal worker thread. A non-empty errorMessage is shown and leaves the card
	 * applied. Otherwise giftCardUsed and promotionCode are cleared and prices are reloaded;
	 * clearing the flag is what lets the button handler post the UI reset.
	 */
	private void parseGiftCardRemoval() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							if (object.has("errorMessage")
									&& !HttpUtil.isEmpty(object
											.getString("errorMessage"))) {
								HttpUtil.showToast(SubmitActivity.this,
										object.getString("errorMessage"));
							} else {
								giftCardUsed = false;
								promotionCode = "";
								refreshPrices();
							}
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Reads the apply reply as plain JSON. On success, it marks the card applied, locks the field,
	 * stores the reply's totalAdjustment as giftCardAdjustment and reloads prices. A non-empty
	 * errorMessage is shown and nothing changes.
	 */
	private void parseGiftCardApply() {
		try {
			JSONObject object = new JSONObject(response);
			if (object.has("errorMessage")
					&& !HttpUtil.isEmpty(object.getString("errorMessage"))) {
				HttpUtil.showToast(SubmitActivity.this,
						object.getString("errorMessage"));
			} else {
				giftCardUsed = true;
				giftCardInput.setEnabled(false);
				runOnUiThread(new Runnable() {
					public void run() {
						HttpUtil.showToast(SubmitActivity.this, "使用成功");
						giftCardButton.setText("移  除");
					}
				});

				giftCardAdjustment = Double.parseDouble(object
						.getString("totalAdjustment"));
				// This adjustment lasts only until the reload: a price reply with status "1" makes
				// parseOrderPrice recompute giftCardPrice from giftCardAdjustment.
				if (couponUsed) {
					giftCardPrice = ""
							+ (Double.parseDouble(giftCardPrice) - Double
									.parseDouble(couponsPrice));
				}
				refreshPrices();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on the UI thread from applyPoints. With status "1", it deducts the points from the
	 * balance, locks the field, switches the button to removal and sets pointsPrice to minus the
	 * points over 100 (250 points give -2.5) before rebuilding totalPrice. Any other status shows
	 * the reply's message, or a fixed failure text when that key is missing.
	 */
	private void parsePointsApply() {
		XmlPullParser parser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = parser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							if ("1".equals(object.getString("status"))) {
								HttpUtil.showToast(SubmitActivity.this, "使用成功");
								availablePoints -= Double
										.parseDouble(pointsToUse);
								showAvailablePoints();
								pointsUsed = true;
								pointsInput.setEnabled(false);
								usePointsButton.setText("移  除");
								pointsPrice = HttpUtil.formatPrice(-Double.parseDouble(pointsToUse)/100).toString();
								pointsPriceView.setText(getString(R.string.rmb, Double.parseDouble(pointsPrice)));
								promotionPriceView.setText(getString(R.string.rmb, Double.parseDouble(totalAdjustment)));
								totalPrice=Double.parseDouble(orderTotal)
										+ Double.parseDouble(totalAdjustment)
										+ Double.parseDouble(giftCardPrice)
										+ Double.parseDouble(couponsPrice)
										+ Double.parseDouble(pointsPrice)
										+ Double.parseDouble(shippingPrice);
								totalPayView.setText(getString(R.string.rmb,HttpUtil.formatPrice(totalPrice)));
							} else {
								try {
									HttpUtil.showToast(SubmitActivity.this,
											object.getString("message"));
								} catch (Exception e) {
									HttpUtil.showToast(SubmitActivity.this,
											"使用失败。");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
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

	/**
	 * Background half of loadUserPoints. It requests the balance, parses a non-empty reply, and
	 * posts the connection-error toast to the UI thread on failure.
	 */
	private void loadPointsInfo() {
		requestPointsInfo();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parsePointsInfo();
			}
		}
	}

	/**
	 * Background half of both item loads. It checks orderDetailResponse rather than response,
	 * because the detail request writes there.
	 */
	private void loadOrderItemInfo() {
		requestOrderItemInfo();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(SubmitActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(orderDetailResponse)) {
				parseOrderItems();
			}
		}
	}

	/**
	 * Sets the label directly, so callers must be on the UI thread, as onPostExecute, the points
	 * button and parsePointsApply are.
	 */
	private void showAvailablePoints() {
		availablePointsView.setText("你有:" + availablePoints);
	}

	/**
	 * Handles results from the receipt, address and coupon screens by request code. resultCode is
	 * not checked, and a null data intent is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			if (requestCode == receiptRequestCode) {
				invoiceInfo = (PaymentInfo) data
						.getSerializableExtra("receipt");
				// An invoice type other than empty, "11" or "12" leaves the label as it was.
				if (HttpUtil.isEmpty(invoiceInfo.getInvoiceType())) {
					receiptTypeView.setText("不开发票");
				} else if ("11".equals(invoiceInfo.getInvoiceType())) {
					receiptTypeView.setText("普通发票");
				} else if ("12".equals(invoiceInfo.getInvoiceType())) {
					receiptTypeView.setText("增值税发票");
				}
			} else if (requestCode == addressRequestCode) {
				// For a new address, only the id and village are kept on address; the name, phone
				// and address shown come straight from the extras.
				if (data.hasExtra("addressId")&& !HttpUtil.isEmpty(data.getStringExtra("addressId"))) {
					address = new ProductInfo();
					address.setAddressId(data.getStringExtra("addressId"));
					address.setVillage(data.getStringExtra("village"));
					addressId = data.getStringExtra("addressId");
					requestParams.add(new BasicNameValuePair("addressId",addressId));
					nameView.setText(data.getStringExtra("consignee"));
					mobileView.setText(data.getStringExtra("celphone"));
					addressView.setText(data.getStringExtra("address"));
				}
				// These run even when no address id came back. They run on the UI thread in order:
				// recalculate, update ship info, reload prices, then reload items. Each of the
				// first three waits for its request.
				calculateOrder();
				updateShipInfo();
				refreshPrices();
				loadOrderItems();
			} else if (requestCode == couponRequestCode) {
				if (data.hasExtra("isSuccess")
						&& data.getBooleanExtra("isSuccess", false)) {
					couponName = data.getStringExtra("couponName");
					couponId = data.getStringExtra("couponId");
					couponCode = data.getStringExtra("couponCode");
					couponView.setText(couponName);
					couponUsed = true;
					// couponAdjustment comes from the screen's totalAdjustment extra. With a gift
					// card applied, giftCardPrice is first subtracted from couponsPrice. The total
					// is rebuilt at once, before the reload replaces the parts.
					couponAdjustment = Double.parseDouble(data
							.getStringExtra("totalAdjustment"));
					if (giftCardUsed) {
						couponsPrice = ""
								+ (Double.parseDouble(couponsPrice) - Double
										.parseDouble(giftCardPrice));
					}
					couponsPriceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(Double
									.parseDouble(couponsPrice)
									+ Double.parseDouble(giftCardPrice))));
					totalPrice=Double.parseDouble(orderTotal)
							+ Double
									.parseDouble(couponsPrice)
							+ Double
									.parseDouble(giftCardPrice)
							+ Double
									.parseDouble(totalAdjustment)
							+ Double
									.parseDouble(pointsPrice)
							+ Double
									.parseDouble(shippingPrice);
					totalPayView.setText(getString(R.string.rmb,HttpUtil.formatPrice(totalPrice)));
					// As after a gift card: the reload derives couponsPrice from couponAdjustment.
					refreshPrices();
				} else {
					// A failed or cleared coupon result drops the coupon, but couponId is still
					// taken from the result before prices are reloaded.
					couponView.setText("");
					couponUsed = false;
					couponCode = null;
					couponId=data.getStringExtra("couponId");
					refreshPrices();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dispatches by view id to the address picker, the receipt screen, submit, the coupon screen
	 * or the delivery-date picker.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.address_layout:
			Intent intent = new Intent(SubmitActivity.this,
					AddressListActivity2.class);
			intent.putExtra("type", "choose");
			// The current address id is passed only when one is set.
			if (!HttpUtil.isEmpty(addressId)) {
				intent.putExtra("addressId", addressId);
			}
			startActivityForResult(intent, addressRequestCode);
			break;
		case R.id.layout_receipt:
			Intent receipt = new Intent(this, ReceiptInfoActivity.class);
			startActivityForResult(receipt, receiptRequestCode);
			break;
		case R.id.btn_submit:
			submitOrder();
			break;
		case R.id.layout_coupons:
			Intent i = new Intent(SubmitActivity.this,
					PreferentialActivity.class);
			i.putExtra("orderId", getIntent().getStringExtra("orderId"));
			i.putExtra("couponsUsed", couponUsed);
			i.putExtra("couponId", couponId);
			i.putExtra("couponName", couponName);
			i.putExtra("promotion",promotionCode);
			// The cast relies on coupons being an ArrayList, which is Serializable.
			i.putExtra("coupons", (Serializable) coupons);
			startActivityForResult(i, couponRequestCode);
			break;
		case R.id.layout_time:
			final Calendar today = Calendar.getInstance();
			final Calendar selected = Calendar.getInstance();
			// If the shown date cannot be parsed, the picker opens on today.
			try {
				selected.setTime(dateFormat.parse(dateView.getText()
						.toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			DatePickerDialog picker = new DatePickerDialog(this,
					new OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The chosen day keeps the current time of day, so outside
							// daylight-saving changes its distance from today is whole days plus
							// the milliseconds since the click. Picking two days ahead passes,
							// while picking thirty days ahead is refused, leaving 2 to 29 days
							// selectable.
							Calendar selected = Calendar.getInstance();
							selected.set(Calendar.YEAR, year);
							selected.set(Calendar.MONTH, monthOfYear);
							selected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							long selectedTime = selected.getTimeInMillis();
							long todayTime = today.getTimeInMillis();
							// The 1L keeps the arithmetic in long: 1000*60*60*24*30 is
							// 2,592,000,000, which is above the int maximum of 2,147,483,647.
							if ((selectedTime - todayTime) >= (1000L * 60 * 60 * 24 * 2)
									&& (selectedTime - todayTime) < (1000L * 60 * 60 * 24 * 30)) {
								dateView.setText(dateFormat.format(selected
										.getTime()));
								// Each accepted pick appends another SendTime pair instead of
								// replacing the old one.
								requestParams
										.add(new BasicNameValuePair("SendTime",
												getString(
														R.string.test_date,
														year,
														monthOfYear == 12 ? 1
																: monthOfYear + 1,
														dayOfMonth)));
								view.setFocusable(false);
							} else {
								HttpUtil.showToast(SubmitActivity.this,
										"配送日期只能选择在未来2天和30天之间");
							}
						}
					}, selected.get(Calendar.YEAR), selected
							.get(Calendar.MONTH), selected
							.get(Calendar.DAY_OF_MONTH));
			picker.show();
			break;
		}
	}

	/**
	 * Order matters here. Ids and lists are set before initViews, which uses requestParams and the
	 * views found above. The background task then loads the address, the hub store id, the prices
	 * and the coupons in turn, each parse reading response before the next request replaces it. If
	 * the address load throws, the rest are skipped and the price views show the "0.0" defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_layout);
		setActionBarTitle(getString(R.string.fillout_order));
		// The preference defaults apply when nothing has been saved: storeId "10151", cmdStoreId
		// "10653" and cityId "110".
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cmdStoreId = (String) SharedPrefs.getPreference(this, "cmdStoreId",
				"10653");
		orderItems = new ArrayList<CartItem>();
		requestParams = new ArrayList<NameValuePair>();
		orderId = getIntent().getStringExtra("orderId");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		coupons = new ArrayList<OrderInfo>();
		requestParams.add(new BasicNameValuePair("orderId", orderId));
		requestParams.add(new BasicNameValuePair("catalogId", "10001"));
		requestParams.add(new BasicNameValuePair("langId", "-7"));
		requestParams.add(new BasicNameValuePair("storeId", storeId));
		requestParams.add(new BasicNameValuePair("originalStoreId", storeId));
		requestParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		productPriceView = (TextView) findViewById(R.id.tv_productprice);
		feePriceView = (TextView) findViewById(R.id.tv_feeprice);
		couponsPriceView = (TextView) findViewById(R.id.tv_couponsprice);
		pointsPriceView = (TextView) findViewById(R.id.tv_pointsprice);
		promotionPriceView = (TextView) findViewById(R.id.tv_promotionprice);
		totalPayView = (TextView) findViewById(R.id.tv_totalpay);

		couponView = (TextView) findViewById(R.id.tv_coupons);
		giftCardButton = (TextView) findViewById(R.id.use_gift_card);
		giftCardInput = (EditText) findViewById(R.id.card);
		usePointsButton = (TextView) findViewById(R.id.usePoints);
		pointsInput = (EditText) findViewById(R.id.points);
		availablePointsView = (TextView) findViewById(R.id.availablePoints);
		referrerInput = (EditText) findViewById(R.id.tv_tuijianren);
		referrerLayout=findViewById(R.id.line_tuijianren);
		initViews();
		loadUserPoints();
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					loadPrimaryAddress();
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
				refreshHubStore();
				loadOrderPrice();
				loadCoupons();
				return "success";
			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(String result) {
				// With a primary address, the id is recorded, and the order is recalculated and
				// its ship info updated on the UI thread. The prices shown below come from the
				// load in doInBackground.
				if (address != null) {
					nameView.setText(address.getConsignee());
					mobileView.setText(address.getMobile());
					// The village is included only when it is non-empty.
					addressView.setText(address.getProvince()
							+ address.getCity() + address.getRegion()
							+ (HttpUtil.isEmpty(address.getVillage()) ? "" : address.getVillage())
							+ address.getSmallAddress());
					addressId = address.getAddressId();
					requestParams.add(new BasicNameValuePair("addressId",
							addressId));
					calculateOrder();
					updateShipInfo();
				} else {
					nameView.setText("请选择地址");
				}
				double productSubtotal = 0.0;
				if (orderTotal != null) {
					productSubtotal = Double.parseDouble(orderTotal);
				}
				productPriceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(productSubtotal)));
				feePriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice(Double.parseDouble(shippingPrice))));
				couponsPriceView.setText(getString(R.string.rmb,HttpUtil.formatPrice((Double.parseDouble(couponsPrice) + Double.parseDouble(giftCardPrice)))));
				pointsPriceView.setText(getString(R.string.rmb, Double.parseDouble(pointsPrice)));
				promotionPriceView.setText(getString(R.string.rmb, Double.parseDouble(totalAdjustment)));
				totalPrice=Double.parseDouble(orderTotal)
						+ Double.parseDouble(totalAdjustment)
						+ Double.parseDouble(giftCardPrice)
						+ Double.parseDouble(couponsPrice)
						+ Double.parseDouble(pointsPrice)
						+ Double.parseDouble(shippingPrice);
				System.out.println("各种影响最终价格的数据：");
				System.out.println("totalprice:" + orderTotal);
				System.out.println("totaladjument:" + totalAdjustment);
				System.out.println("giftCardPrice:" + giftCardPrice);
				System.out.println("couponsPrice:" + couponsPrice);
				System.out.println("totalPointsAdj:" + pointsPrice);
				System.out.println("totalshipping:" + shippingPrice);
				totalPayView.setText(getString(R.string.rmb,HttpUtil.formatPrice(totalPrice)));
				// Line items load in a further task after the prices are shown. orderItems is
				// still the empty list created in onCreate, so no clear is needed.
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						loadOrderItemInfo();
						return null;
					}
					@Override
					protected void onPostExecute(String result) {
						orderItemAdapter.setProducts(orderItems);
						orderItemAdapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			}
		}.execute(null, null, null);
	}

	/**
	 * Reports pause, and onResume reports resume, to the MobclickAgent analytics session.
	 */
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
