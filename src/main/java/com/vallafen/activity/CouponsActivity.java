/*
 * Shows the user's coupons in three tabbed, paged lists and, when launched with fromSubmit,
 * applies a tapped unused coupon to an order. Status "0" feeds the unused list, "2" the used list
 * and "3" the expired list. onCreate starts background tasks that call loadCoupons, which posts a
 * page request on a worker thread, waits for it, and hands the shared response field to
 * parseCoupons, which appends parsed items to the matching list on the UI thread. Scroll listeners
 * ask for the next page when an idle stop leaves the footer row on screen. A coupon tap runs
 * useCoupon, requestUseCoupon and handleUseResponse, then finishes with a result.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.android.geliapp.R;
import com.vallafen.adapter.CouponAdapter;
import com.vallafen.model.OrderInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.TabIndicatorView;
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

public class CouponsActivity extends BaseActivity implements TabHost.OnTabChangeListener {

	private ListView unuseListView;
	private ListView usedListView;
	private ListView expiredListView;
	/**
	 * Each adapter is built over the matching list below; parseCoupons grows that list and then
	 * notifies its adapter.
	 */
	private CouponAdapter unuseAdapter, usedAdapter, expiredAdapter;
	/**
	 * Lists grow by whole pages appended in parseCoupons on the UI thread.
	 */
	private ArrayList<OrderInfo> unuseCoupons = new ArrayList<OrderInfo>();
	private ArrayList<OrderInfo> usedCoupons = new ArrayList<OrderInfo>();
	private ArrayList<OrderInfo> expiredCoupons = new ArrayList<OrderInfo>();
	/**
	 * Next page numbers per status start at 1. A scroll listener increments one before its
	 * request, and loadCoupons decrements it on failure. lastVisibleIndex is shared by all three
	 * scroll listeners, and each onScroll overwrites it with its own list's last visible position.
	 */
	private int unusePage = 1, usedPage = 1, expiredPage = 1, lastVisibleIndex;
	private View footerView, noContentView;
	/**
	 * response holds the latest raw server body, written by the worker thread in requestCoupons or
	 * requestUseCoupon and read after join; storeId comes from preferences with 10151 as default.
	 */
	private String response, storeId;
	/**
	 * sessionExpired, once set by handleUseResponse, makes every later use response return before
	 * any toast; fromSubmit mirrors the launch extra.
	 */
	private boolean sessionExpired, fromSubmit;

	/**
	 * Builds the three tabs and their lists, so it must run after setContentView; the tab ids
	 * left, center and right are what onTabChanged matches on.
	 */
	private void initViews() {
		TabHost tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		TabIndicatorView unusedTab = new TabIndicatorView(this);
		unusedTab.setGravity(RelativeLayout.ALIGN_PARENT_LEFT);
		unusedTab.setResource(R.string.not_use);
		TabIndicatorView usedTab = new TabIndicatorView(this);
		usedTab.setGravity(RelativeLayout.CENTER_IN_PARENT);
		usedTab.setResource(R.string.used);
		TabIndicatorView expiredTab = new TabIndicatorView(this);
		expiredTab.setGravity(RelativeLayout.ALIGN_PARENT_RIGHT);
		expiredTab.setResource(R.string.expired);
		// 使用ListView来添加TabIndicator和TabContent
		tabHost.addTab(tabHost.newTabSpec("left").setIndicator(unusedTab)
				.setContent(R.id.listview_unuse));
		tabHost.addTab(tabHost.newTabSpec("center").setIndicator(usedTab)
				.setContent(R.id.listview_used));
		tabHost.addTab(tabHost.newTabSpec("right").setIndicator(expiredTab)
				.setContent(R.id.listview_expired));
		tabHost.setOnTabChangedListener(this);
		noContentView = findViewById(R.id.no_content_layout);
		
		// 未使用优惠券列表
		unuseAdapter = new CouponAdapter(unuseCoupons, this);
		unuseListView = (ListView) findViewById(R.id.listview_unuse);
		unuseListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Shown while the next unused page loads and hidden again in onLoaded.
		footerView = getLayoutInflater().inflate(R.layout.listview_loading, null);
		// Not selectable, so a tap on the loading row reaches no item click.
		unuseListView.addFooterView(footerView, null, false);
		unuseListView.setAdapter(unuseAdapter);
		unuseListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// the footer sits at the index equal to the number of coupons
				int size = unuseCoupons.size();
				// With 10 coupons, first visible 3 and 8 visible, onScroll gives 3 + 8 - 1 = 10,
				// the footer's index, so stopping there loads the next page.
				if (lastVisibleIndex == size && scrollState == SCROLL_STATE_IDLE) {
					footerView.setVisibility(View.VISIBLE);
					// Bumped before the request so requestCoupons sends the new page; loadCoupons
					// undoes it if the request fails.
					unusePage = unusePage + 1;
					new AsyncTask<String, Integer, String>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected String doInBackground(String... params) {
							// Runs off the UI thread; parseCoupons posts the list update back to
							// it, so onLoaded may notify before that post runs.
							loadCoupons("0");
							return "";
						}

						@Override
						protected void onPostExecute(String result) {
							onLoaded(result);
						}

						private void onLoaded(String result) {
							footerView.setVisibility(View.GONE);
							unuseAdapter.notifyDataSetChanged();
						}
					}.execute(new String[] { null, null, null });
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Index of the last row on screen, counting the footer.
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

		// 已使用优惠券列表
		usedAdapter = new CouponAdapter(usedCoupons, this);
		usedListView = (ListView) findViewById(R.id.listview_used);
		usedListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final View usedFooter = getLayoutInflater().inflate(R.layout.listview_loading, null);
		// Unlike the unused list, this footer is added with default selectability; no item click
		// listener is set on this list.
		usedListView.addFooterView(usedFooter);
		usedListView.setAdapter(usedAdapter);
		usedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int size = usedCoupons.size();
				if (lastVisibleIndex == size && scrollState == SCROLL_STATE_IDLE) {
					usedFooter.setVisibility(View.VISIBLE);
					usedPage = usedPage + 1;
					new AsyncTask<String, Integer, String>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected String doInBackground(String... params) {
							// Status "2" selects used coupons in requestCoupons.
							loadCoupons("2");
							return "";
						}

						@Override
						protected void onPostExecute(String result) {
							onLoaded(result);
						}

						private void onLoaded(String result) {
							usedFooter.setVisibility(View.GONE);
							usedAdapter.notifyDataSetChanged();
						}
					}.execute(new String[] { null, null, null });
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});

		// 过期优惠券列表
		expiredAdapter = new CouponAdapter(expiredCoupons, this);
		expiredListView = (ListView) findViewById(R.id.listview_expired);
		expiredListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		final View expiredFooter = getLayoutInflater().inflate(R.layout.listview_loading, null);
		expiredListView.addFooterView(expiredFooter);
		expiredListView.setAdapter(expiredAdapter);
		expiredListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int size = expiredCoupons.size();
				if (lastVisibleIndex == size && scrollState == SCROLL_STATE_IDLE) {
					expiredFooter.setVisibility(View.VISIBLE);
					expiredPage = expiredPage + 1;
					new AsyncTask<String, Integer, String>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected String doInBackground(String... params) {
							// Status "3" selects expired coupons in requestCoupons.
							loadCoupons("3");
							return "";
						}

						@Override
						protected void onPostExecute(String result) {
							onLoaded(result);
						}

						private void onLoaded(String result) {
							expiredFooter.setVisibility(View.GONE);
							expiredAdapter.notifyDataSetChanged();
						}
					}.execute(new String[] { null, null, null });
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		// Only when this extra is true can a tap on an unused coupon apply it.
		fromSubmit = getIntent().getBooleanExtra("fromSubmit", false);
		if (fromSubmit) {
			// 如果是从提交订单页面启动的，已要用优惠券
			unuseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The order comes from the launching intent; position indexes unuseCoupons
					// directly because the only extra row is the footer at the end.
					String orderId = getIntent().getStringExtra("orderId");
					String couponId = unuseCoupons.get(position).getCouponId();
					useCoupon(orderId, couponId);
					// Called after useCoupon returns, so any result set in handleUseResponse goes
					// back to the caller.
					finish();
				}
			});
		}
	}

	/**
	 * Runs on the main thread from the click handler, so toasts are shown directly. Synchronized
	 * with loadCoupons, as both go through the response field.
	 */
	private synchronized void useCoupon(String orderId, String couponId) {
		// Blocks until the worker thread ends, so response holds this request's body or, if the
		// post threw, the earlier value.
		requestUseCoupon(orderId, couponId);
		if (HttpUtil.requestFailed) {
			HttpUtil.showToast(this, getResources().getString(R.string.connection_error));
			return;
		}
		if (!HttpUtil.isEmpty(response))
			handleUseResponse();
	}

	/**
	 * Reads the add-coupon reply: error code 2500 marks the session expired and opens the relogin
	 * dialog, a non-empty errorMessage is toasted, and anything else counts as success.
	 */
	private void handleUseResponse() {
		XmlPullParser pullParser = Xml.newPullParser();
		// The raw body is wrapped unescaped, so nextText on resultXml returns it as text for
		// JSONObject.
		String input = "<resultXml>" + response + "</resultXml>";
		try {
			pullParser.setInput(new StringReader(input));
			for (int type = pullParser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = pullParser
					.next()) {
				switch (type) {
					case XmlPullParser.START_TAG:
						String tagName = pullParser.getName();
						if (null != tagName && "resultXml".equals(tagName)) {
							String data = pullParser.nextText();
							try {
								JSONObject jsonObject = new JSONObject(data);
								// After one 2500 reply, each later reply ends here with no toast.
								if (sessionExpired)
									return;
								if (jsonObject.has("errorCode")
										&& "2500".equals(jsonObject.getString("errorCode"))) {
									// Set before the dialog is posted so repeated replies open it
									// only once.
									sessionExpired = true;
									// session过期处理
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											HttpUtil.showReloginDialog(CouponsActivity.this);
										}
									});
									return;
								}
								if (jsonObject.has("errorMessage")
										&& !HttpUtil.isEmpty(jsonObject.getString("errorMessage"))) {
									HttpUtil.showToast(this, jsonObject.getString("errorMessage"));
								} else {
									HttpUtil.showToast(this, "使用成功");
									Intent resultIntent = new Intent();
									resultIntent.putExtra("isSuccess", true);
									// The caller gets result code 0 with isSuccess true once
									// finish runs in the click handler.
									setResult(0, resultIntent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so tasks from onCreate and the scroll listeners take turns on response and the
	 * page counters; an empty response skips parsing.
	 */
	private synchronized void loadCoupons(String status) {
		requestCoupons(status);
		if (HttpUtil.requestFailed) {
			// The page is asked for again on the next scroll.
			if ("0".equals(status)) {
				// The page goes back to its old value, so the same page is asked for again on the
				// next scroll.
				unusePage--;
			} else if ("2".equals(status)) {
				usedPage--;
			} else if ("3".equals(status)) {
				expiredPage--;
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(CouponsActivity.this, getResources().getString(
							R.string.connection_error));
				}
			});
			return;
		}
		if (!HttpUtil.isEmpty(response))
			parseCoupons(status);
	}

	private void requestUseCoupon(String orderId, String couponId) {
		// Posts the add-coupon form with fixed catalog and language values, the preference store
		// id and taskType A.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxCouponsAddRemove";
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("orderId", orderId));
		nvps.add(new BasicNameValuePair("catalogId", "10001"));
		nvps.add(new BasicNameValuePair("storeId", storeId));
		nvps.add(new BasicNameValuePair("langId", "-7"));
		nvps.add(new BasicNameValuePair("couponId", couponId));
		nvps.add(new BasicNameValuePair("taskType", "A"));
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, nvps);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		try {
			thread.start();
			// Waiting here makes the call synchronous for its caller, which reads response right
			// after.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns one page reply into OrderInfo items for the given status, or stops paging for that
	 * status when the server sends an error code.
	 */
	private void parseCoupons(String status) {
		XmlPullParser pullParser = Xml.newPullParser();
		// The body is HTML-escaped before wrapping so quotes, ampersands and angle brackets in the
		// JSON don't break the XML; nextText turns them back.
		String input = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			pullParser.setInput(new StringReader(input));
			for (int type = pullParser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = pullParser
					.next()) {
				switch (type) {
					case XmlPullParser.START_TAG:
						String tagName = pullParser.getName();
						if (null != tagName && "resultXml".equals(tagName)) {
							String data = pullParser.nextText();
							try {
								JSONObject jsonObject = new JSONObject(data);
								// 2500 and CMN1039E both lead to the relogin dialog and leave the
								// lists unchanged.
								if (jsonObject.has("errorCode")
										&& ("2500".equals(jsonObject.getString("errorCode")) || "CMN1039E"
												.equals(jsonObject.getString("errorCode")))) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											HttpUtil.showReloginDialog(CouponsActivity.this);
										}
									});
									return;
								} else if (jsonObject.has("errorCode")) {
									if ("0".equals(status)) {
										// 没有更多的优惠券了，去除滑动监听器
										unuseListView.setOnScrollListener(null);
										return;
									} else if ("2".equals(status)) {
										// 没有更多的优惠券了，去除滑动监听器
										usedListView.setOnScrollListener(null);
										return;
									} else if ("3".equals(status)) {
										// 没有更多的优惠券了，去除滑动监听器
										expiredListView.setOnScrollListener(null);
										return;
									}
									return;
								}
								// A missing coupon array or field throws JSONException, which
								// drops the whole page.
								JSONArray jsonArray = jsonObject.getJSONArray("coupon");
								ArrayList<OrderInfo> coupons = new ArrayList<OrderInfo>();
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject couponObj = jsonArray.getJSONObject(i);
									OrderInfo couponInfo = new OrderInfo();
									couponInfo.setCouponName(couponObj.getString("couponName"));
									couponInfo.setCouponId(couponObj.getString("couponId"));
									couponInfo.setExpireTime(couponObj.getString("expireTime"));
									couponInfo
											.setDescription(couponObj.getString("couponDescription"));
									couponInfo.setStartTime(couponObj.getString("startTime"));
									// Each item keeps the status it was loaded under.
									couponInfo.setStatus(status);
									coupons.add(couponInfo);
								}
								// Items are appended to the adapter's backing list on the UI
								// thread, together with the adapter's notification.
								if ("0".equals(status)) {
									runOnUiThread(() -> { unuseCoupons.addAll(coupons); unuseAdapter.notifyDataSetChanged(); });
								} else if ("2".equals(status)) {
									runOnUiThread(() -> { usedCoupons.addAll(coupons); usedAdapter.notifyDataSetChanged(); });
								} else if ("3".equals(status)) {
									runOnUiThread(() -> { expiredCoupons.addAll(coupons); expiredAdapter.notifyDataSetChanged(); });
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void requestCoupons(String status) {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileGetCouponsCmd";
		// A status other than 0, 2 or 3 falls back to page 1.
		int page = 1;
		if ("0".equals(status)) {
			page = unusePage;
		} else if ("2".equals(status)) {
			page = usedPage;
		} else if ("3".equals(status)) {
			page = expiredPage;
		}
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// nowPage and status are the only form fields sent for a page.
		nvps.add(new BasicNameValuePair("nowPage", page + ""));
		nvps.add(new BasicNameValuePair("status", status));
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, nvps);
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupons_layout);
		setActionBarTitle(getString(R.string.my_coupons));
		// Read once here; requestUseCoupon sends it with each coupon use.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		// Replaced before initViews builds unuseAdapter over it.
		unuseCoupons = new ArrayList<OrderInfo>();
		// 加载未使用优惠券列表数据
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				loadCoupons("0");
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				onLoaded(result);
			}

			private void onLoaded(String result) {
				unuseAdapter.notifyDataSetChanged();
				// The empty view appears only when the first unused page brought no coupons.
				if (unuseCoupons.size() == 0) {
					noContentView.setVisibility(View.VISIBLE);
				} else {
					noContentView.setVisibility(View.GONE);
				}
			}
		}.execute(new String[] { null, null, null });
		// 加载已使用过期优惠券列表数据
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				// The used and expired first pages load one after the other in this single task.
				loadCoupons("2");
				loadCoupons("3");
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				onLoaded(result);
			}

			private void onLoaded(String result) {
				usedAdapter.notifyDataSetChanged();
				expiredAdapter.notifyDataSetChanged();
			}
		}.execute(new String[] { null, null, null });
		initViews();
	}
	
	@Override
	protected void onPause() {
		// Paired with onResume so the analytics session matches the activity's visible time.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onTabChanged(String tabId) {
		// One noContentView serves all tabs, so it is shown or hidden again for the list of each
		// newly selected tab.
		if (tabId.equals("left") && unuseCoupons.size() == 0) {
			noContentView.setVisibility(View.VISIBLE);
		} else if (tabId.equals("center") && usedCoupons.size() == 0) {
			noContentView.setVisibility(View.VISIBLE);
		} else if (tabId.equals("right") && expiredCoupons.size() == 0) {
			noContentView.setVisibility(View.VISIBLE);
		} else {
			noContentView.setVisibility(View.GONE);
		}
	}
}
