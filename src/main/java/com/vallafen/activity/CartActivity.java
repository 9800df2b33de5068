/*
 * Shows the signed-in user's shopping cart, keeps the total for the selected items, and turns a
 * checkout into an order that opens in SubmitActivity3. loadCart fetches the cart in a background
 * task, refills the shared cartItems list and stores the cart's orderId. updateSummary then
 * recomputes the total, the pay-button count, the cart badge and the select-all box. Checkout
 * takes one of two paths: with every item selected, calculateOrder recalculates the existing cart
 * order; otherwise insertSameOrderItems puts the selected items into a new order. Both paths end
 * in updateShipInfo, and an errorCode of 2500 or CMN1039E clears the session and opens
 * LoginActivity.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.CartAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.utils.HttpClientWrapper;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks for the delete action, the pay button, the toBuy link and the login link;
 * see onClick.
 */
public class CartActivity extends BaseActivity implements View.OnClickListener {

	private ListView listView;
	private CartAdapter adapter;

	/**
	 * Built in onCreate; updateSummary writes the latest selected total into it as the totalMoney
	 * extra.
	 */
	private Intent submitIntent;
	private String cityId;
	private String storeId;
	/**
	 * The cart's order id from the last successful loadCart; checkout recalculates this order when
	 * every item is selected.
	 */
	private String orderId;
	/**
	 * Starts with this default and is replaced by the server's value once refreshCmdStoreId gets a
	 * reply; every order request sends the current value.
	 */
	private String cmdStoreId = "10653";

	private TextView totalPriceText;
	private Button goPayButton;

	private LinearLayout cartLayout;
	private RelativeLayout emptyCartLayout;
	private LinearLayout loginLayout;
	private TextView loginText;

	private CheckBox selectAllCheckBox;

	private LoadingDialog loadingDialog;

	/**
	 * Created once in onCreate and handed to the adapter; loadCart clears and refills this same
	 * list rather than assigning a new one.
	 */
	private List<CartItem> cartItems;

	/**
	 * Puts the selected items into a new order, then updates its shipping
	 * info.
	 */
	private void insertSameOrderItems(List<CartItem> cartItems) {
		// The raw AsyncTask forwards doInBackground to request on a worker thread and
		// onPostExecute to onResult on the UI thread.
		AsyncTask<Object, Integer, String> task = new AsyncTask() {

			private List<CartItem> cartItems;

			protected String request(Object... params) {
				this.cartItems = (List<CartItem>) params[0];
				String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/InsertSameOrderItemsCmd";
				// Joins the items' sku values, which loadCart fills from orderItemId, e.g. skus
				// 101 and 102 give "101,102".
				StringBuffer orderItemIds = new StringBuffer();

				for (int i = 0; i < cartItems.size(); i++) {
					orderItemIds.append(cartItems.get(i).getSku() + ",");
				}

				// Drops the trailing comma. The list must not be empty, or this deletes at index
				// -1 and throws; checkout only calls this with at least one selected item.
				orderItemIds.deleteCharAt(orderItemIds.length() - 1);

				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("orderItemIds", orderItemIds
						.toString()));
				param.add(new BasicNameValuePair("catalogId", "10001"));
				param.add(new BasicNameValuePair("storeId", storeId));
				param.add(new BasicNameValuePair("originalStoreId", storeId));
				param.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
				param.add(new BasicNameValuePair("cityId", cityId));

				String jsonString = null;
				try {
					// Any exception leaves jsonString null, which onResult reports as a network
					// error.
					jsonString = HttpUtils.postForm(url, param);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				return jsonString;
			}

			public void onResult(String result) {

				// Dismisses the dialog shown before execute, whatever the outcome.
				loadingDialog.dismiss();

				JSONObject jsonObject;
				if (result == null) {
					HttpUtil.showToast(CartActivity.this, "网络错误");

				} else {
					try {
						jsonObject = new JSONObject(result);

						if (jsonObject.has("errorCode")
								&& ("2500".equals(jsonObject
										.getString("errorCode")) || "CMN1039E"
										.equals(jsonObject
												.getString("errorCode")))) {
							// Clears the session: a null cookie store is what loadCart reads as
							// logged out, and logonId is blanked before LoginActivity opens.
							HttpUtils.cookieStore = null;
							SharedPrefs.putPreference(CartActivity.this,
									"logonId", "");
							HttpUtil.showToast(CartActivity.this, "您的账号已在别处登录，请重新登录");
							startActivity(new Intent(CartActivity.this,
									LoginActivity.class));
						} else {
							// A present, non-empty orderId names the new order made from the
							// selected items, and it goes on to the shipping update; anything else
							// counts as a failure.
							if (jsonObject.has("orderId")
									&& !HttpUtil.isEmpty(jsonObject
											.getString("orderId"))) {
								updateShipInfo(jsonObject.getString("orderId"));
							} else {
								HttpUtil.showToast(CartActivity.this, "订单处理失败");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtil.showToast(CartActivity.this, "系统错误，json数据解析错误");
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return request(params);
			}

			@Override
			public void onPostExecute(Object result) {
				onResult((String) result);
			}
		};

		loadingDialog.show();
		// The list is passed as the single param and read back as params[0] in request.
		task.execute(cartItems);

	}

	/**
	 * Recalculates the existing cart order when the whole cart is checked out; on success it
	 * passes the same orderId on to updateShipInfo.
	 */
	private void calculateOrder(String orderId) {

		loadingDialog.show();

		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLOrderCalculateCmd";

		// Built on the UI thread and handed to the task with the url and orderId, which request
		// reads back by position.
		List<NameValuePair> param = new ArrayList<NameValuePair>();

		param.add(new BasicNameValuePair("orderId", orderId));
		param.add(new BasicNameValuePair("catalogId", "10001"));
		param.add(new BasicNameValuePair("storeId", storeId));
		param.add(new BasicNameValuePair("originalStoreId", storeId));
		param.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		param.add(new BasicNameValuePair("cityId", cityId));
		param.add(new BasicNameValuePair("addressId", ""));
		param.add(new BasicNameValuePair("type", "2"));
		param.add(new BasicNameValuePair("internalItemIds", ""));
		param.add(new BasicNameValuePair("discountItemIds", ""));
		param.add(new BasicNameValuePair("nonDiscountItemIds", ""));
		param.add(new BasicNameValuePair("leaderItemIds", ""));
		param.add(new BasicNameValuePair("leaderNames", ""));

		AsyncTask<Object, Integer, String> task = new AsyncTask() {

			private String orderId;

			protected String request(Object... params) {
				String url = (String) params[0];
				List<NameValuePair> param = (List<NameValuePair>) params[1];
				this.orderId = (String) params[2];

				String jsonString = null;
				try {
					jsonString = HttpUtils.postForm(url, param);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				return jsonString;
			}

			public void onResult(String result) {
				JSONObject jsonObject;
				if (result == null) {
					HttpUtil.showToast(CartActivity.this, "网络错误，请检查网络链接。");
				} else {
					try {
						jsonObject = new JSONObject(result);

						if (jsonObject.has("errorCode")
								&& ("2500".equals(jsonObject
										.getString("errorCode")) || "CMN1039E"
										.equals(jsonObject
												.getString("errorCode")))) {
							HttpUtils.cookieStore = null;
							SharedPrefs.putPreference(CartActivity.this,
									"logonId", "");
							HttpUtil.showToast(CartActivity.this,
									"你的账户已在别处登录，请重新登录");
							startActivity(new Intent(CartActivity.this,
									LoginActivity.class));
						} else if (jsonObject.has("errorMessage")
								&& (jsonObject.getString("errorMessage") != null && !"undefined"
										.equals(jsonObject
												.getString("errorMessage")))) {
							// Any errorMessage other than "undefined" is a recalculation failure. A
							// missing errorMessage or "undefined" goes on to updateShipInfo.
							HttpUtil.showToast(CartActivity.this, "重算失败");
						} else {
							updateShipInfo(this.orderId);
						}
					} catch (JSONException e) {
						// A parse failure here is only logged; no toast is shown.
						e.printStackTrace();
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return request(params);
			}

			@Override
			public void onPostExecute(Object result) {
				onResult((String) result);
			}
		};

		// The array order must match the casts in request: url, then the param list, then the
		// orderId.
		task.execute(new Object[] { url, param, orderId });

	}

	@Override
	protected void onPause() {
		// Umeng analytics pairs this with the onResume call to track the screen session.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Reloads the cart each time the screen returns, so items changed elsewhere or a new login
		// show up here.
		loadCart();
		super.onResume();
	}

	private void initViews() {
		// The cart screen has no back button in its action bar.
		findViewById(R.id.actionbar_back).setVisibility(View.GONE);
		findViewById(R.id.toBuy).setOnClickListener(this);
		TextView rightText = (TextView) findViewById(R.id.actionbar_right);
		rightText.setText(R.string.delete);
		rightText.setVisibility(View.VISIBLE);
		rightText.setOnClickListener(this);
		// The delete action is first set up with its text and listener, then hidden by this call.
		rightText.setVisibility(View.GONE);
		selectAllCheckBox = (CheckBox) findViewById(R.id.cb_all);

		listView = (ListView) findViewById(R.id.listview_cart);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Needs loadingDialog and cartItems, so onCreate creates both before calling initViews.
		adapter = new CartAdapter(cartItems, this, loadingDialog);
		adapter.setOnCartChangedListener(new CartAdapter.OnCartChangedListener() {

			@Override
			public void onCartChanged() {
				updateSummary();
			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CartActivity.this,
						ProductDetailActivity.class);
				// getUnit holds the item's parentProductId from loadCart, which is sent as the
				// productId extra.
				intent.putExtra("productId", cartItems.get(position).getUnit());
				startActivity(intent);
			}
		});

		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The box has already toggled when the click arrives, so its new state is applied
				// to each item.
				boolean checked = selectAllCheckBox.isChecked();
				for (int i = 0, l = cartItems.size(); i < l; i++) {
					cartItems.get(i).setSelected(checked);
				}
				adapter.notifyDataSetChanged();
				updateSummary();
			}
		});

		totalPriceText = (TextView) findViewById(R.id.tv_total);
		// Placeholder text until the first updateSummary.
		totalPriceText.setText(" 0");

		goPayButton = (Button) findViewById(R.id.btn_gopay);
		goPayButton.setText(getString(R.string.gopay, 0));
		goPayButton.setOnClickListener(this);
	}

	/**
	 * Last step of both checkout paths: posts the order's ship-info update and, when no error
	 * message comes back, opens SubmitActivity3 with the orderId.
	 */
	private void updateShipInfo(String orderId) {
		AsyncTask<String, Integer, String> task = new AsyncTask() {

			private String orderId;

			protected String request(Object... params) {
				// Stored on the task so onResult can put the same id in the SubmitActivity3
				// intent.
				this.orderId = (String) params[0];

				String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceShipInfoUpdate";

				List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("orderId", this.orderId));
				param.add(new BasicNameValuePair("catalogId", "10001"));
				param.add(new BasicNameValuePair("storeId", storeId));
				param.add(new BasicNameValuePair("originalStoreId", storeId));
				param.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
				param.add(new BasicNameValuePair("calculationUsage",
						"-1,-2,-5,-6,-7"));

				String jsonString = null;
				try {
					jsonString = HttpUtils.postForm(url, param);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				return jsonString;

			}

			public void onResult(String result) {

				JSONObject jsonObject;
				if (result == null) {
					HttpUtil.showToast(CartActivity.this, "网络错误");
				} else {
					try {
						jsonObject = new JSONObject(result);
						// As in calculateOrder, only an errorMessage other than "undefined" counts
						// as a failure.
						if (jsonObject.has("errorMessage")
								&& (jsonObject.getString("errorMessage") != null && !"undefined"
										.equals(jsonObject
												.getString("errorMessage")))) {
							HttpUtil.showToast(CartActivity.this, "改变调单服务失败");
						} else {

							Intent intent = new Intent(CartActivity.this,
									SubmitActivity3.class);
							intent.putExtra("orderId", this.orderId);
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtil.showToast(CartActivity.this, "系统错误，解析json失败");
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return request(params);
			}

			@Override
			public void onPostExecute(Object result) {
				onResult((String) result);
			}
		};

		task.execute(orderId);
	}

	/**
	 * 结算：检测被选中的商品
	 */
	private void checkout() {
		// Gathers the selected items; whether every item is selected decides which checkout path
		// runs.
		List<CartItem> validCartItems = new ArrayList<CartItem>();
		for (int i = 0, l = cartItems.size(); i < l; i++) {
			CartItem item = cartItems.get(i);
			if (item.isSelected()) {
				validCartItems.add(item);
			}
		}

		if (validCartItems.size() <= 0) {
			HttpUtil.showToast(this, "请选择商品");
		} else {
			// With the whole cart selected, the existing cart order is recalculated; with only
			// part of it, a new order is built from the selected items.
			if (validCartItems.size() == cartItems.size()) {
				calculateOrder(orderId);
			} else {
				insertSameOrderItems(validCartItems);
			}
		}
	}

	/**
	 * Asks the server for the cmdStoreId that belongs to the current storeId and stores it in the
	 * field and in the cmdStoreId preference that the order screens read.
	 */
	private void refreshCmdStoreId() {
		AsyncTask<String, Integer, String> task = new AsyncTask() {
			protected String request(String... params) {
				String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/GLMobileGetOrderHubStoreIdCmd?catalogId=10001&langId=-7&storeId="
						+ storeId;
				String str = null;
				try {
					// Any exception leaves str null, which onResult reports; cmdStoreId then keeps
					// its old value.
					str = HttpClientWrapper.createInstance().get(url);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return str;
			}

			public void onResult(String result) {
				if (result == null) {
					HttpUtil.showToast(CartActivity.this, "网络错误。刷新CmdStoreId失败");
				} else {
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(result);
						// A reply without cmdStoreId throws JSONException here, so neither the
						// field nor the preference changes.
						cmdStoreId = jsonObject.getString("cmdStoreId");
						SharedPrefs.putPreference(CartActivity.this, "cmdStoreId", cmdStoreId);
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtil.showToast(CartActivity.this, "系统错误，解析json失败");
					}
				}
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return request((String[]) params);
			}

			@Override
			public void onPostExecute(Object result) {
				onResult((String) result);
			}
		};
		task.execute(new String[] { storeId });
	}

	private void loadCart() {
		// A null cookie store is treated as logged out; the else branch shows the empty cart with
		// the login prompt and sends no request.
		if (HttpUtils.cookieStore != null) {

			loginLayout.setVisibility(View.GONE);

			loadingDialog.show();
			AsyncTask<String, Integer, String> task = new AsyncTask() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				protected String request(String... params) {
					String url = HttpUtil.baseUrl
							+ "/webapp/wcs/stores/servlet/getShoppingCartCmd";

					List<NameValuePair> param = new ArrayList<NameValuePair>();
					// Requests up to 100 items starting at the first, for the current storeId.
					param.add(new BasicNameValuePair("pageSize", "100"));
					param.add(new BasicNameValuePair("beginIndex", "0"));
					param.add(new BasicNameValuePair("needStoreId", storeId));

					String jsonString = null;
					try {
						jsonString = HttpUtils.postForm(url, param);
					} catch (Exception e) {
					}
					return jsonString;
				}

				protected void onResult(String result) {
					loadingDialog.dismiss();

					if (result == null) {
						HttpUtil.showToast(CartActivity.this, "网络错误");
					} else {
						try {
							// Cleared before parsing, so a JSONException partway through leaves
							// only the items added so far, and the catch block refreshes the
							// adapter with that list.
							cartItems.clear();

							JSONObject jsonObject = new JSONObject(result);

							if (jsonObject.has("errorCode")
									&& ("2500".equals(jsonObject
											.getString("errorCode")) || "CMN1039E"
											.equals(jsonObject
													.getString("errorCode")))) {
								HttpUtils.cookieStore = null;
								SharedPrefs.putPreference(CartActivity.this,
										"logonId", "");
								startActivity(new Intent(CartActivity.this,
										LoginActivity.class));
								// The list was already cleared above, so the adapter is refreshed
								// to show no items before returning.
								adapter.notifyDataSetChanged();
								return;
							} else {
								if (jsonObject.has("result")) {
									JSONObject resultJson = jsonObject
											.getJSONObject("result");

									// Kept for checkout: calculateOrder reuses this id when the
									// whole cart is selected.
									orderId = resultJson.getString("orderId");

									if (resultJson.has("orderItem")) {

										JSONArray itemArray = resultJson
												.getJSONArray("orderItem");

										for (int i = 0; i < itemArray.length(); i++) {
											JSONObject itemObj = itemArray
													.getJSONObject(i);
											CartItem item = new CartItem();
											// Fields are stored under these setters: orderItemId
											// as sku, orderItemPrice as skuName, parentPartNumber
											// as spec, parentProductId as unit, quantity as
											// imageUrl, unitPrice as detail, productName as
											// thumbnail; updateSummary reads them back the same
											// way.
											item.setSku(itemObj
													.getString("orderItemId"));
											item.setSkuName(itemObj
													.getString("orderItemPrice"));
											item.setSpec(itemObj
													.getString("parentPartNumber"));
											item.setUnit(itemObj
													.getString("parentProductId"));
											item.setImageUrl(itemObj
													.getString("quantity"));
											item.setDetail(itemObj
													.getString("unitPrice"));
											item.setThumbnail(itemObj
													.getString("productName"));
											item.setSelected(true);
											// getBoolean throws if freeGift is missing, which
											// aborts the whole load through the catch below.
											item.setFree(itemObj
													.getBoolean("freeGift"));

											// sum of all adjustment amounts of the item
											if (itemObj.has("adjustment")) {
												double adjustFee = 0.0;
												JSONArray jsonArray = itemObj
														.getJSONArray("adjustment");
												for (int j = 0; j < jsonArray
														.length(); j++) {
													// Example: adjustment amounts -10 and -5 give an
													// adjustFee of -15, stored with setWeight.
													adjustFee += jsonArray
															.getJSONObject(j)
															.getDouble("amount");
												}

												item.setWeight(adjustFee);
											} else {
												item.setWeight(0.0);
											}

											cartItems.add(item);
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							HttpUtil.showToast(CartActivity.this, "系统错误");
							adapter.notifyDataSetChanged();
							return;
						}

						if (cartItems != null && cartItems.size() > 0) {
							// A freshly loaded cart starts with every item selected, matching the
							// setSelected(true) done while parsing.
							selectAllCheckBox.setChecked(true);
							boolean checked = selectAllCheckBox.isChecked();
							for (int i = 0, l = cartItems.size(); i < l; i++) {
								cartItems.get(i).setSelected(checked);
							}

							adapter.notifyDataSetChanged();

							cartLayout.setVisibility(View.VISIBLE);
							emptyCartLayout.setVisibility(View.GONE);

						} else {
							cartLayout.setVisibility(View.GONE);
							emptyCartLayout.setVisibility(View.VISIBLE);
						}

						updateSummary();

					}
				}

				@Override
				protected Object doInBackground(Object[] arg0) {
					return request((String[]) arg0);
				}

				@Override
				protected void onPostExecute(Object result) {
					onResult((String) result);
				}

			};
			// request ignores its params, so these nulls only satisfy execute.
			task.execute(new String[] { null, null, null });

		} else {
			cartItems.clear();
			cartLayout.setVisibility(View.GONE);
			emptyCartLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.VISIBLE);
			updateSummary();
		}
	}

	/**
	 * Public entry point that lets other classes, such as the adapter, force a fresh load.
	 */
	public void reloadCart() {
		loadCart();
	}

	public void updateSummary() {
		int cartSize = 0;
		if (cartItems != null)
			cartSize = cartItems.size();
		double totalMoney = 0;
		int count = 0;

		int goPayCount = 0;
		for (int i = 0; i < cartSize; i++) {
			CartItem item = cartItems.get(i);
			if (item.isSelected()) {
				count++;
				// getImageUrl holds the quantity string; it is parsed and truncated, so "2" and
				// "2.5" both add 2 to the pay count.
				goPayCount += (int) Double.parseDouble(item.getImageUrl());

				// getDetail holds unitPrice, parsed as a double as the row does. getWeight holds the
				// summed adjustments, added once per item rather than per unit. Example: unitPrice
				// "199.00", quantity "2", adjustments -20 gives 199*2 - 20 = 378.
				totalMoney += (Double.parseDouble(item.getDetail()) * (int) Double
						.parseDouble(item.getImageUrl()) + item.getWeight());
			}
		}

		// The badge and the cartNumber preference count every item in the cart, selected or not.
		SharedPrefs.putPreference(this, "cartNumber", cartSize);
		MainTabActivity.setCartCount(cartSize);

		submitIntent.putExtra("totalMoney", totalMoney);

		totalPriceText.setText(HttpUtil.formatPrice(totalMoney));
		goPayButton.setText(getString(R.string.gopay, goPayCount));
		// Keeps the select-all box in step with the rows; an empty cart gives 0 == 0, so it shows
		// as checked.
		if (count == cartSize) {
			selectAllCheckBox.setChecked(true);
		} else {
			selectAllCheckBox.setChecked(false);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.actionbar_right:
			// 删除
			List<CartItem> validCartItems = new ArrayList<CartItem>();
			for (int i = 0, l = cartItems.size(); i < l; i++) {
				CartItem item = cartItems.get(i);
				if (item.isSelected()) {
					validCartItems.add(item);
				}
			}
			if (validCartItems.size() > 0) {
				cartItems.removeAll(validCartItems);
				adapter.notifyDataSetChanged();
			}

			updateSummary();

			break;
		case R.id.btn_gopay:
			checkout();
			break;
		case R.id.toBuy:
			// Sends the user from an empty cart to the home tab to shop.
			MainTabActivity.switchTab("tab_home");
			break;
		case R.id.to_login:
			// Clears the session the same way as the forced-logout path before opening
			// LoginActivity.
			HttpUtils.cookieStore = null;
			SharedPrefs.putPreference(this, "logonId", "");
			startActivity(new Intent(this, LoginActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart_layout);

		setActionBarTitle(getString(R.string.cart));

		// Falls back to these defaults when the preferences have not been set.
		storeId = (String) SharedPrefs
				.getPreference(this, "storeId", "10151");

		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");

		cartItems = new ArrayList<CartItem>();
		submitIntent = new Intent(this, SubmitActivity.class);

		cartLayout = (LinearLayout) findViewById(R.id.cart_layout);
		emptyCartLayout = (RelativeLayout) findViewById(R.id.empty_cart);
		loginLayout = (LinearLayout) findViewById(R.id.to_login_layout);
		loginText = (TextView) findViewById(R.id.to_login);
		loginText.setOnClickListener(this);

		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		// The back key can cancel the dialog, but a touch outside it cannot.
		loadingDialog.setCancelable(true);

		initViews();

		loadCart();

		// Runs after loadCart starts, so requests sent before its reply arrives still carry the
		// default cmdStoreId.
		refreshCmdStoreId();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loadingDialog != null) {
			// Dismisses a dialog that may still be showing so it doesn't stay attached to the
			// destroyed activity's window.
			loadingDialog.dismiss();
		}

	}
}
