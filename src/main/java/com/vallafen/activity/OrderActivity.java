/*
 * Shows the user's orders, either as four status tabs sharing one adapter or, when the launching
 * intent sets isPresaleOrder, as a single presale list. onResume and tab changes call loadOrders,
 * which resets to page 1, clears the shown list and fetches in an AsyncTask. Scrolling a list onto
 * its loading footer fetches the next page of five. Background fetches parse the server JSON into
 * the loaded buffer, and addLoaded moves it into orders or presellOrders on the UI thread.
 * pageNumber, loadingMore, lastVisibleItem and loginExpired are shared by every list and task.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.OrderAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderDetail;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.vallafen.view.TabIndicatorView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements
		OnTabChangeListener {

	private ListView allListView, payListView, receiveListView, repayListView;
	private OrderAdapter allAdapter, presellAdapter;
	/**
	 * orders backs the four status lists and presellOrders backs the presale list; loadOrders
	 * empties the active one before each fresh load, and only addLoaded grows either of them.
	 */
	private ArrayList<OrderDetail> orders = new ArrayList<OrderDetail>(), presellOrders = new ArrayList<OrderDetail>(), initialPresellOrders = new ArrayList<OrderDetail>();
	private View emptyView;
	private AdapterView.OnItemClickListener itemClickListener;
	private LoadingDialog loadingDialog;
	/**
	 * lastVisibleItem is the adapter index of the last row on screen, written by whichever list
	 * scrolled last. pageNumber is the 1-based page the next fetch asks for; it is reset to 1
	 * before each fresh load and incremented before each next-page fetch.
	 */
	private int lastVisibleItem, pageNumber = 1;
	private View loadingFooter;
	/**
	 * loadingMore blocks a second next-page fetch while one runs. loginExpired is set once on
	 * errorCode 2500 and nothing in this class resets it, so every later response is dropped
	 * unparsed. presellMode comes from the intent and decides which list, adapter and endpoint
	 * every method uses.
	 */
	private boolean loginExpired, loadingMore = false, presellMode;
	private String storeId;
	private TextView emptyText;
	private ArrayList<OrderDetail> loaded = new ArrayList<OrderDetail>(); // a page, parsed off the UI thread
	private AsyncTask<String, Void, String> loadTask; // the last load started by loadOrders

	TabHost tabHost = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_layout);
		// Back can cancel the dialog but a touch outside cannot; otherwise loadOrders'
		// onPostExecute dismisses it.
		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		emptyView = findViewById(R.id.no_content_layout);

		allListView = (ListView) findViewById(R.id.listview_all);
		allListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// A single footer view, attached to allListView in both modes. Its adapter index equals
		// the row count, which is what the scroll checks compare against.
		loadingFooter = getLayoutInflater().inflate(R.layout.listview_loading,
				null);
		emptyText = (TextView) findViewById(R.id.order_relative_des);

		Intent defaultIntent = getIntent();
		presellMode = defaultIntent.getBooleanExtra("isPresaleOrder", false);
		if (presellMode) {
			presellAdapter = new OrderAdapter(presellOrders, this);
			// The footer goes in before setAdapter, as in initTabs' other branch.
			allListView.addFooterView(loadingFooter);
			allListView.setAdapter(presellAdapter);
			setActionBarTitle(getString(R.string.tab_presale_order));
		} else {
			setActionBarTitle(getString(R.string.tab_myorder));
		}

		// Falls back to 10151 when no storeId preference is saved; fetchOrders sends this value.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		initTabs();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Reloads from page 1 each time the activity comes to the front, including right after
		// onCreate. Tab indexes map to the same status codes that onTabChanged uses for the tab
		// tags: 0 all, 1 M, 2 S, 3 G.
		if (!presellMode) {
			TabHost localTabHost = (TabHost) findViewById(R.id.tabhost);
			pageNumber = 1;
			switch (localTabHost.getCurrentTab()) {
			case 0:
				loadOrders("all");
				break;
			case 1:
				loadOrders("M");
				break;
			case 2:
				loadOrders("S");
				break;
			case 3:
				loadOrders("G");
				break;
			}
		} else {
			pageNumber = 1;
			// The presale fetch takes no status, so null is passed.
			loadOrders(null);
		}
		super.onResume();
	}

	/**
	 * 初始化各个tab，注册事件
	 * */
	private void initTabs() {
		this.tabHost = ((TabHost) findViewById(R.id.tabhost));
		this.tabHost.setup();

		TabIndicatorView allOrdersView = new TabIndicatorView(this);
		allOrdersView.setGravity(RelativeLayout.ALIGN_PARENT_LEFT);
		allOrdersView.setResource(R.string.all);

		TabIndicatorView waitPayView = new TabIndicatorView(this);
		waitPayView.setGravity(RelativeLayout.CENTER_IN_PARENT);
		waitPayView.setResource(R.string.wait_pay);

		TabIndicatorView waitReceiptView = new TabIndicatorView(this);
		waitReceiptView.setGravity(RelativeLayout.ALIGN_PARENT_RIGHT);
		waitReceiptView.setResource(R.string.wait_receive);

		TabIndicatorView waitRepayView = new TabIndicatorView(this);
		waitRepayView.setGravity(RelativeLayout.ALIGN_PARENT_RIGHT);
		waitRepayView.setResource(R.string.wait_repay);

		// onTabChanged matches on the tags left, center, right and last, and the order of these
		// addTab calls fixes the indexes that onResume switches on.
		this.tabHost.addTab(this.tabHost.newTabSpec("left")
				.setIndicator(allOrdersView).setContent(R.id.listview_all));
		this.tabHost.addTab(this.tabHost.newTabSpec("center")
				.setIndicator(waitPayView).setContent(R.id.listview_pay));
		this.tabHost.addTab(this.tabHost.newTabSpec("right")
				.setIndicator(waitReceiptView)
				.setContent(R.id.listview_receive));
		this.tabHost.addTab(this.tabHost.newTabSpec("last")
				.setIndicator(waitRepayView).setContent(R.id.listview_repay));
		this.tabHost.setOnTabChangedListener(this);

		// In presale mode only the first indicator stays visible, so the user cannot leave the
		// presale list.
		if (presellMode) {
			allOrdersView.setVisibility(View.VISIBLE);
			waitPayView.setVisibility(View.GONE);
			waitReceiptView.setVisibility(View.GONE);
			waitRepayView.setVisibility(View.GONE);
		}

		this.itemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> listView,
					View itemView, int position, long id) {
				OrderDetail order = (OrderDetail) ((ListView) listView)
						.getAdapter().getItem(position);
				Intent intent = new Intent(OrderActivity.this,
						OrderDetailActivity.class);
				intent.putExtra("status", order.getPreTime());
				intent.putExtra("orderId", order.getOrderId());
				intent.putExtra("time", order.getTime());
				intent.putExtra("totalAdjust", order.getTotalAdjust());
				intent.putExtra("totalProduct", order.getTotalProduct());
				intent.putExtra("orderItems",
						(Serializable) order.getItems());
				OrderActivity.this.startActivity(intent);
			}
		};

		if (presellMode) {
			initPresellScroll();
		} else {
			// All four lists share allAdapter over the same orders list, so each tab shows
			// whatever the latest load for its status fetched.
			allAdapter = new OrderAdapter(orders, this);
			allListView.addFooterView(loadingFooter);
			allListView.setAdapter(allAdapter);
			initAllListScroll();

			payListView = (ListView) findViewById(R.id.listview_pay);
			payListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			payListView.addFooterView(getLayoutInflater().inflate(R.layout.listview_loading, null));
			payListView.setAdapter(allAdapter);
			initPayListScroll();

			receiveListView = (ListView) findViewById(R.id.listview_receive);
			receiveListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			receiveListView.addFooterView(getLayoutInflater().inflate(R.layout.listview_loading, null));
			receiveListView.setAdapter(allAdapter);
			initReceiveListScroll();
			repayListView = (ListView) findViewById(R.id.listview_repay);
			repayListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			repayListView.addFooterView(getLayoutInflater().inflate(R.layout.listview_loading, null));
			repayListView.setAdapter(allAdapter);
			initRepayListScroll();
		}
	}

	/**
	 * 滚动到底部时异步加载下一页
	 * */
	private void initAllListScroll() {
		allListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Records the index of the last visible row, footer included. Example: with 5
				// orders the footer sits at index 5, and showing rows 2 through 5 gives 2 + 4 - 1
				// = 5.
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				// A next page is requested only when no page load is running, the footer (index
				// orders.size()) is on screen and scrolling has stopped. pageNumber goes up before
				// the fetch so the request asks for the following page.
				if (!loadingMore) {
					int size = orders.size();
					if (lastVisibleItem == size && scrollState == SCROLL_STATE_IDLE) {
						loadingFooter.setVisibility(View.VISIBLE);
						pageNumber++;
						loadingMore = true;
						// Tabs are disabled so that a tab change, which resets pageNumber and
						// clears orders, cannot overlap this fetch; onPostExecute enables them
						// again.
						setTabsEnabled(false);
						new AsyncTask<String, Void, String>() {

							protected void onPreExecute() {
							}

							// The error message is returned as the result, but onPostExecute does
							// not read it, so a failed page simply adds no rows.
							protected String doInBackground(String... params) {
								String result = "success";
								try {
									fetchOrders("all");
								} catch (Exception e) {
									result = e.getMessage();
									e.printStackTrace();
								}
								return result;
							}

							protected void onPostExecute(String result) {
								// This runs on the UI thread, so the shown list is only changed
								// here and never from doInBackground.
								addLoaded();
								loadingFooter.setVisibility(View.GONE);
								setTabsEnabled(true);
								loadingMore = false;
								allAdapter.notifyDataSetChanged();
							}

						}.execute(null, null, null);
					}
				}
			}
		});
	}

	/**
	 * 滚动到底部时异步加载下一页
	 * */
	private void initPayListScroll() {
		// Same next-page flow as initAllListScroll, but it requests status M and still compares
		// against orders.size(), the list allAdapter shows on this tab as well.
		payListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!loadingMore) {
				int size = orders.size();
					if (lastVisibleItem == size && scrollState == SCROLL_STATE_IDLE) {
						loadingFooter.setVisibility(View.VISIBLE);
						pageNumber++;
						loadingMore = true;
						setTabsEnabled(false);
						new AsyncTask<String, Void, String>() {

							protected void onPreExecute() {
							}

							protected String doInBackground(String... params) {
								String result = "success";
								try {
									fetchOrders("M");
								} catch (Exception e) {
									result = e.getMessage();
									e.printStackTrace();
								}
								return result;
							}

							protected void onPostExecute(String result) {
								addLoaded();
								loadingFooter.setVisibility(View.GONE);
								setTabsEnabled(true);
								loadingMore = false;
							}

						}.execute(null, null, null);
					}
				}
			}
		});
	}

	/**
	 * 滚动到底部时异步加载下一页
	 * */
	private void initReceiveListScroll() {
		// Same next-page flow, requesting status S.
		receiveListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!loadingMore) {
					int size = orders.size();
					if (lastVisibleItem == size && scrollState == SCROLL_STATE_IDLE) {
						loadingFooter.setVisibility(View.VISIBLE);
						pageNumber++;
						loadingMore = true;
						setTabsEnabled(false);
						new AsyncTask<String, Void, String>() {

							protected void onPreExecute() {
							}

							protected String doInBackground(String... params) {
								String result = "success";
								try {
									fetchOrders("S");
								} catch (Exception e) {
									result = e.getMessage();
									e.printStackTrace();
								}
								return result;
							}

							protected void onPostExecute(String result) {
								addLoaded();
								setTabsEnabled(true);
								loadingMore = false;
								loadingFooter.setVisibility(View.GONE);
							}
						}.execute(null, null, null);
					}
				}
			}
		});
	}

	/**
	 * 滚动到底部时异步加载下一页
	 * */
	private void initRepayListScroll() {
		// Same next-page flow, requesting status G.
		repayListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!loadingMore) {
					int size = orders.size();
					if (lastVisibleItem == size && scrollState == SCROLL_STATE_IDLE) {
						loadingFooter.setVisibility(View.VISIBLE);
						pageNumber++;
						loadingMore = true;
						setTabsEnabled(false);
						new AsyncTask<String, Void, String>() {

							protected void onPreExecute() {
							}

							protected String doInBackground(String... params) {
								String result = "success";
								try {
									fetchOrders("G");
								} catch (Exception e) {
									result = e.getMessage();
									e.printStackTrace();
								}
								return result;
							}

							protected void onPostExecute(String result) {
								addLoaded();
								loadingFooter.setVisibility(View.GONE);
								setTabsEnabled(true);
								loadingMore = false;
							}

						}.execute(null, null, null);
					}
				}
			}
		});
	}

	/**
	 * 请求订单列表
	 * */
	private void fetchOrders(String status) throws Exception {
		// Runs on a background thread. It posts a form for one page of five orders and appends the
		// parsed orders to loaded rather than to the shown list, which only the UI thread changes.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileMyOrderListCmd";
		List<NameValuePair> para = new ArrayList<NameValuePair>();
		para.add(new BasicNameValuePair("storeId", storeId));
		para.add(new BasicNameValuePair("catalogId", "10001"));
		para.add(new BasicNameValuePair("langId", "-7"));
		para.add(new BasicNameValuePair("pageSize", "5"));
		para.add(new BasicNameValuePair("page", "" + pageNumber));
		para.add(new BasicNameValuePair("status", status));
		String response = null;
		try {
			// Any network exception is replaced by a plain Exception with a fixed message, which
			// every caller catches.
			response = HttpUtils.postForm(url, para);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络错误");
		}
		// An empty response adds nothing and throws nothing.
		if (!HttpUtil.isEmpty(response)) {
			try {
				JSONObject responseObj = new JSONObject(response);
				// errorCode 2500 is checked before status, so a 2500 response yields no rows. The
				// relogin dialog is posted to the UI thread because this code runs in the
				// background.
				if (!loginExpired) {
					if (responseObj.has("errorCode")
							&& "2500".equals(responseObj.getString("errorCode"))) {
						loginExpired = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									HttpUtil.showReloginDialog(OrderActivity.this);
								} catch (Exception e) {
								}
							}
						});
					} else if (responseObj.has("status")
							&& "1".equals(responseObj.getString("status"))) {
						JSONArray orderArray = responseObj
								.getJSONArray("orderList");
						for (int i = 0; i < orderArray.length(); i++) {
							JSONObject orderItem = orderArray.getJSONObject(i);
							OrderDetail myOrder = new OrderDetail();
							JSONObject orderInfo = orderItem
									.getJSONObject("orderInfos");
							myOrder.setOrderId(orderInfo.getString("orderId"));
							myOrder.setCreatedAt(orderInfo.getString("TIMEPLACED"));
							myOrder.setTotalPrice(orderInfo.getDouble("TOTALPRODUCT"));
							myOrder.setTotalAdjust(orderInfo
									.getDouble("TOTALADJUSTMENT"));
							myOrder.setStatus(orderInfo.getString("status"));

							// The order-item keys productName, partNumber, QUANTITY, PRICE and
							// productId feed the CartItem setters in the order shown, and code
							// reading these items must use the same key-to-setter mapping.
							JSONArray items = orderItem.getJSONArray("orderItems");
							List<CartItem> cartItems = new ArrayList<CartItem>();
							for (int j = 0; j < items.length(); j++) {
								JSONObject goodItem = items.getJSONObject(j);
								CartItem cartItem = new CartItem();
								cartItem.setThumbnail(goodItem.getString("productName"));
								JSONObject goodInfo = goodItem.getJSONObject("orderItemInfo");
								cartItem.setSpec(goodInfo.getString("partNumber"));
								cartItem.setImageUrl(goodInfo.getString("QUANTITY"));
								cartItem.setDetail(goodInfo.getString("PRICE"));
								cartItem.setUnit(goodInfo.getString("productId"));
								cartItems.add(cartItem);
							}
							myOrder.setItems(cartItems);
							loaded.add(myOrder);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 滚动到底部时异步加载下一页预售订单
	 * */
	private void initPresellScroll() {
		allListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView listView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}

			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				// This listener compares against presellOrders, the list the presell adapter
				// shows.
				int size = presellOrders.size();
				// Presale paging leaves the tabs enabled, since presale mode hides every indicator
				// but the first.
				if (!loadingMore && lastVisibleItem == size && scrollState == SCROLL_STATE_IDLE) {
					loadingFooter.setVisibility(View.VISIBLE);
					pageNumber++;
					loadingMore = true;
					new AsyncTask<String, Void, String>() {

						protected void onPreExecute() {
						}

						protected String doInBackground(String... params) {
							String result = "success";
							try {
								fetchPresellOrders();
							} catch (Exception e) {
								result = e.getMessage();
								e.printStackTrace();
							}
							return result;
						}

						// addLoaded appends to presellOrders here because presellMode is true.
						protected void onPostExecute(String result) {
							addLoaded();
							loadingFooter.setVisibility(View.GONE);
							loadingMore = false;
							presellAdapter.notifyDataSetChanged();
						}

					}.execute(null, null, null);
				}
			}
		});
	}

	/**
	 * 获取预售列表
	 * */
	private void fetchPresellOrders() throws Exception {
		// Pages the same way as fetchOrders, but on the presale endpoint, sending the page as
		// nowPage and no status.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileUserPresellListCmd";
		List<NameValuePair> para = new ArrayList<NameValuePair>();
		para.add(new BasicNameValuePair("storeId", "10151"));
		para.add(new BasicNameValuePair("catalogId", "10001"));
		para.add(new BasicNameValuePair("langId", "-7"));
		para.add(new BasicNameValuePair("pageSize", "5"));
		para.add(new BasicNameValuePair("nowPage", "" + pageNumber));
		String response = null;
		try {
			response = HttpUtils.postForm(url, para);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络错误");
		}
		if (!HttpUtil.isEmpty(response)) {
			try {
				JSONObject responseObj = new JSONObject(response);
				if (!loginExpired) {
					if (responseObj.has("errorCode")
							&& "2500".equals(responseObj.getString("errorCode"))) {
						loginExpired = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								HttpUtil.showReloginDialog(OrderActivity.this);
							}
						});
					} else {
						// There is no status check here: a response without presellList throws
						// JSONException, which the catch below rethrows.
						JSONArray orderArray = responseObj
								.getJSONArray("presellList");
						for (int i = 0; i < orderArray.length(); i++) {
							JSONObject orderItem = orderArray.getJSONObject(i);
							OrderDetail myOrder = new OrderDetail();
							// Each presale entry becomes an order with exactly one CartItem.
							// prePrice fills both totals and the item's detail, and the setter
							// that gets QUANTITY in fetchOrders gets the constant 1 here.
							myOrder.setOrderId(orderItem.getString("preOrderId"));
							myOrder.setTotalAdjust(orderItem.getDouble("prePrice"));
							myOrder.setTotalPrice(orderItem.getDouble("prePrice"));
							myOrder.setPreTime(orderItem.getString("preTime"));
							myOrder.setStatus(orderItem.getString("status"));
							myOrder.setPromotionId(orderItem.getString("pxPromotionId"));
							myOrder.setCreatedAt(orderItem.getString("openTime"));
							myOrder.setHasOpened(orderItem.getString("hasOpened"));
							myOrder.setStoreEntId(orderItem.getString("storeentId"));
							myOrder.setPresale(true);
							List<CartItem> cartItems = new ArrayList<CartItem>();
							CartItem cartItem = new CartItem();
							cartItem.setThumbnail(orderItem.getString("catentryName"));
							cartItem.setSpec(orderItem.getString("partNum"));
							cartItem.setImageUrl("1");
							cartItem.setDetail(orderItem.getString("prePrice"));
							cartItem.setUnit(orderItem.getString("productId"));
							cartItems.add(cartItem);
							myOrder.setItems(cartItems);
							loaded.add(myOrder);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Unlike fetchOrders, a parse failure is rethrown, but entries added before it
				// are still shown.
				throw new Exception("系统错误，json解析失败");
			}
		}
	}

	/**
	 * 异步请求网络
	 * */
	private void loadOrders(String status) {
		// A load still running is superseded: its rows are not shown.
		if (loadTask != null)
			loadTask.cancel(false);
		// loadTask is replaced before the new task runs, so a later call cancels this one; a
		// cancelled AsyncTask skips onPostExecute, which is how superseded rows stay hidden.
		loadTask = new AsyncTask<String, Void, String>() {

			// Runs on the UI thread before the fetch. The shown list is emptied at once, so rows
			// from the previous tab do not stay visible under the dialog.
			protected void onPreExecute() {
				loadingDialog.show();
				(presellMode ? presellOrders : orders).clear();
				(presellMode ? presellAdapter : allAdapter).notifyDataSetChanged();
			}

			protected String doInBackground(String... params) {
				String result = "success";
				try {
					loaded.clear(); // rows of a superseded load
					if (presellMode) {
						fetchPresellOrders();
					} else {
						// params[0] is the status handed to execute: all, M, S or G.
						fetchOrders(params[0]);
					}
				} catch (Exception e) {
					result = e.getMessage();
					e.printStackTrace();
				}
				return result;
			}

			protected void onPostExecute(String result) {
				addLoaded();
				loadingDialog.dismiss();
				// When nothing came back, the non-presale branch shows the empty view with the
				// no-order text and the presale branch sets only the text; when rows exist, both
				// branches hide the empty view.
				if (presellMode) {
					if (presellOrders.isEmpty()) {
						emptyText.setText(getResources().getString(
								R.string.no_relative_order));
					} else {
						emptyView.setVisibility(View.GONE);
					}
					presellAdapter.notifyDataSetChanged();
				} else {
					if (!orders.isEmpty()) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						emptyText.setText(getResources().getString(
								R.string.no_relative_order));
					}
					allAdapter.notifyDataSetChanged();
				}
			}

		}.execute(status, null, null);
	}

	/**
	 * Moves the page parsed off the UI thread into the shown list.
	 */
	private void addLoaded() {
		(presellMode ? presellOrders : orders).addAll(loaded);
		// Clearing loaded right after the copy stops the same page from being added twice.
		loaded.clear();
		(presellMode ? presellAdapter : allAdapter).notifyDataSetChanged();
	}

	/**
	 * 让tab可用与否
	 * */
	private void setTabsEnabled(boolean enabled) {
		// Sets both flags on the tab widget, the container that holds every indicator.
		tabHost.getTabWidget().setClickable(enabled);
		tabHost.getTabWidget().setEnabled(enabled);

	}

	@Override
	public void onTabChanged(String tab) {
		// Every tab switch restarts at page 1; this tag-to-status map matches the index map in
		// onResume.
		pageNumber = 1;
		if (tab.equals("left")) {
			loadOrders("all");
		} else {
			if (tab.equals("center")) {
				loadOrders("M");
			} else {
				if (tab.equals("right")) {
					loadOrders("S");
				} else if (tab.equals("last")) {
					loadOrders("G");
				}
			}
		}
	}
}
