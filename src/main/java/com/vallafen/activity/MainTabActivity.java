/*
 * Hosts the app's five-tab main screen: home, search, category, cart and profile. The category tab
 * shows a ListView from this layout rather than an activity. On create it reads the store and city
 * from preferences and may log in through two chained requests: a cloud OAuth exchange, then an
 * OpenID logon on the store server. It may also refresh the stored cart count, builds the tabs,
 * schedules a version check and starts a heartbeat thread. Each network helper runs its request on
 * a new thread and joins it, leaving the raw body in a field that a parser reads. The parser wraps
 * that body in a resultXml element and reads its text as JSON.
 */
package com.vallafen.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.CategoryAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.model.CategoryGroup;
import com.vallafen.model.CategoryItem;
import com.vallafen.update.UpdateDialog;
import com.vallafen.utils.HeartbeatThread;
import com.vallafen.utils.HttpClientWrapper;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.TabItemView;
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

public class MainTabActivity extends TabActivity {
	/**
	 * Static so other screens can call setCartCount and switchTab; both fields are set in
	 * setupTabs, which must run before either call.
	 */
	private static TabHost tabHost;
	private static TabItemView cartTab;
	private static TabItemView categoryTab;

	// 单实例
	private static MainTabActivity activeInstance;
	// 分类列表
	private ListView categoryList;
	// 分类适配器
	private CategoryAdapter categoryAdapter;
	// 商品分类列表
	private List<CategoryGroup> categories;
	// 总的分类XML格式字符串
	private String categoryXml;
	// 购物车返回
	private String cartXml;
	// 总的实体订单项
	private List<CartItem> orderItems;
	// 当前订单ID
	private String orderId;
	// 背景进程
	private HeartbeatThread backgroundThread;
	// ACTIONBAR对象
	private View actionbarLayout;
	// 上次退出按钮按下时间
	private long lastBackPressTime = 0;
	// 店面的商场
	private String storeId;
	// 城市
	private String cityId;
	// 云平台登录返回
	private String loginResponse;
	// OPEN ID登录返回
	private String logonResult;
	// 用户名
	private String userName;
	// 验证CODE
	private String oauthCode;
	private PackageInfo packageInfo;

	/**
	 * Kept in a field so the worker thread in requestCloudLogin can read the body built just
	 * before it starts.
	 */
	private String loginRequestBody;

	// 设置购物车数量
	public static void setCartCount(int count) {
		// The badge takes text, so the count is turned into a string; for example, 3 shows as "3".
		cartTab.setCornerNumber(count + "");
	}

	// 选择指定TAB
	public static void switchTab(String tabSpec) {
		// The tag must be one of those registered in setupTabs: tab_home, tab_search,
		// tab_category, tab_cart or tab_profile. A change of tab fires the listener installed
		// there.
		tabHost.setCurrentTabByTag(tabSpec);
	}

	/**
	 * Second login step. doInBackground returns null, so onPostExecute reads the response from the
	 * logonResult field that postOpenIdLogon filled on the worker thread.
	 */
	private void logonOpenIdAsync(final String userName, final String oauthCode,
			final String appVersion) {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				// The parameter order matches the execute call: user name, OAuth code, app
				// version.
				postOpenIdLogon(params[0], params[1], params[2]);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// 处理返回结果
				if (!HttpUtil.isEmpty(logonResult)) {
					handleLogonResult();
				}
			}
		}.execute(userName, oauthCode, appVersion);
	}

	/**
	 * 检查网上商城安卓APK 版本
	 */
	private void checkForUpdate() {
		// Fetches version JSON from the secure base URL. Any exception leaves the result null,
		// which shows the failure toast on the UI thread.
		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				String versionInfo = null;
				String url = HttpUtil.secureBaseUrl+ "/mall/GLGetAndroidVersionInfoCmd";
				try {
					versionInfo = HttpClientWrapper.createInstance().get(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return versionInfo;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result == null){
					//如果获取APP版本信息失败
					HttpUtil.showToast(MainTabActivity.this,"检查更新失败");
				}else {
					try {
						final JSONObject jsonObject = new JSONObject(result);
						// Only the status "fail" counts as an error; any other status, or a
						// missing one, is read as version data.
						if ("fail".equals(jsonObject.get("status"))) {
							HttpUtil.showToast(MainTabActivity.this,jsonObject.getString("message"));
						} else {
							final String versionCodeName = jsonObject.getString("version_code");
							final String versionChanges = jsonObject.getString("changes");
							final int newestVersionNumber = jsonObject.getInt("version_number");
							final String downloadPath = jsonObject.getString("file_dir");
							try {
								int currentVersionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
								Log.d("SAM-TEST", "version_code:" + versionCodeName);
								Log.d("SAM-TEST", "changes:" + versionChanges);
								Log.d("SAM-TEST", "version_number:" + newestVersionNumber);
								Log.d("SAM-TEST", "currentVersionNumber:" + currentVersionNumber);

								// 显示更新提示对话框
								if (newestVersionNumber > currentVersionNumber) {
									SharedPrefs.putPreference(getApplicationContext() ,"latestVersionNumber" ,newestVersionNumber);
									UpdateDialog dialog = new UpdateDialog(MainTabActivity.this, versionCodeName,downloadPath, versionChanges);
									dialog.show();
									DisplayMetrics metrics = getResources().getDisplayMetrics();
									WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
									// The dialog is narrowed by 300 pixels; on a 1080-pixel-wide
									// screen it becomes 780 pixels wide.
									windowParams.width = metrics.widthPixels - 300;
									dialog.getWindow().setAttributes(windowParams);
								}
							} catch (PackageManager.NameNotFoundException e1) {
								e1.printStackTrace();
							}
						}
					} catch (JSONException e) {
						// Also reached when any of the four expected keys is missing, since
						// getString and getInt throw in that case.
						HttpUtil.showToast(MainTabActivity.this,"json解析错误");
					}
				}
			}
		}.execute();
	}


	//获取用户名和验证CODE 验证
	private void loginCloudAccount(final String oauthCodeData) {
		// First login step: sends the launch intent's auth data and, if the reply yields a
		// non-empty user name and OAuth code, chains to logonOpenIdAsync.
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				requestCloudLogin(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// 得到登录返回
				if (!HttpUtil.isEmpty(loginResponse)) {
					// 从登录返回得到用户名和验证码
					parseCloudUserInfo();
					// 验证用户名和验证码
					if (!HttpUtil.isEmpty(userName)
							&& !HttpUtil.isEmpty(oauthCode)) {
						logonOpenIdAsync(userName, oauthCode,
								packageInfo.versionName);
					}
				}
			}
		}.execute(oauthCodeData, null, null);
	}

	// 云平台OPEN ID登录
	private void postOpenIdLogon(final String userName, final String oauthCode,
			final String appVersion) {
		// 接口地址
		final String url = HttpUtil.secureBaseUrl
				+ "/mall/GLUserLogonOpenIDForGreeCloudCmd";
		// Form for the store server's OpenID logon. Only storeId, Name, iOAuthCode and
		// androidAppVersion vary; every other value is sent exactly as written.
		final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// 登录方式
		postParams.add(new BasicNameValuePair("logonWay", "consumer"));
		// 店面ID
		postParams.add(new BasicNameValuePair("storeId", storeId));
		postParams.add(new BasicNameValuePair("catalogId", "10001"));
		postParams.add(new BasicNameValuePair("langId", "-7"));
		postParams.add(new BasicNameValuePair("reLogonURL", "LogonForm"));
		postParams.add(new BasicNameValuePair("fromOrderId", "*"));
		postParams.add(new BasicNameValuePair("toOrderId", "."));
		postParams.add(new BasicNameValuePair("deleteIfEmpty", "*"));
		postParams.add(new BasicNameValuePair("continue", "1"));
		postParams.add(new BasicNameValuePair("createIfEmpty", "1"));
		postParams.add(new BasicNameValuePair("calculationUsageId", "-1"));
		postParams.add(new BasicNameValuePair("updatePrices", "0"));
		postParams
				.add(new BasicNameValuePair("URL",
						"OrderItemMove?page=&URL=OrderCalculate?URL=AjaxLogonForm&calculationUsageId=-1&calculationUsageId=-2&calculationUsageId=-7&storeId=10151&catalogId=10001"));
		// 用户名
		postParams.add(new BasicNameValuePair("Name", userName));
		// 认证CODE
		postParams.add(new BasicNameValuePair("iOAuthCode", oauthCode));
		// APP版本
		postParams.add(new BasicNameValuePair("androidAppVersion", appVersion));
		// The response lands in logonResult. If the request throws, the field keeps whatever value
		// it held before.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					logonResult = HttpUtils.postForm(url, postParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			// join makes this method return only after the request ends. Callers run it from
			// doInBackground, so only the AsyncTask worker waits.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute, which is why it can use this as the context for
	 * preferences and toasts. Status "1" records the login, "0" shows an error, and any other
	 * status does nothing.
	 */
	private void handleLogonResult() {
		final XmlPullParser parser = Xml.newPullParser();
		// The wrapper lets nextText return the whole body as one element's text. A body that
		// itself contains elements makes nextText throw, and the catch below ends parsing.
		final String xml = "<resultXml>" + logonResult + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String tagName = parser.getName();
					if (tagName != null && tagName.equals("resultXml")) {
						final String jsonString = parser.nextText();
						final JSONObject jsonObject = new JSONObject(jsonString);
						if (jsonObject.has("status")) {
							final String status = jsonObject
									.getString("status");
							if ("1".equals(status)) {
								// The userName field, filled by parseCloudUserInfo, is stored as
								// logonId. The profile flags are cleared and the shared logged-in
								// flag is set.
								SharedPrefs.putPreference(this, "logonId",
										userName);
								HttpUtil.showToast(this, "已使用示例云平台账号登录");
								ProfileActivity.employeeMode = false;
								ProfileActivity.showWelfareEntrance = false;
								LoginActivity.loggedIn = true;
							} else if ("0".equals(status)) {
								HttpUtil.showToast(this, "用户名或密码错误");
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the cloud login JSON: AuthType 1, empty name and password, and the launch intent's
	 * data as AuthData. It posts this to the plain base URL, unlike the secure one used for the
	 * logon, and leaves the reply in loginResponse.
	 */
	private void requestCloudLogin(final String oauthCodeData) {
		JSONObject loginInfoObj = new JSONObject();
		final String url = HttpUtil.baseUrl + "/icloudzh/api/OAuth/UserLogin";
		try {
			loginInfoObj.put("AuthType", 1);
			loginInfoObj.put("Password", "");
			loginInfoObj.put("Name", "");
			loginInfoObj.put("AuthData", oauthCodeData);
			loginRequestBody = loginInfoObj.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					loginResponse = HttpUtils.postString(url,
							loginRequestBody);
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

	// 解析云平台登录返回的用户名和验证码
	private void parseCloudUserInfo() {
		final XmlPullParser parser = Xml.newPullParser();
		final String xml = "<resultXml>" + loginResponse + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String tagName = parser.getName();
					if (tagName != null && tagName.equals("resultXml")) {
						final String jsonString = parser.nextText();
						final JSONObject jsonObject = new JSONObject(jsonString);
						// If Name or OAuthCode is missing, getString throws and the catch stops
						// parsing. userName may then already hold the new value while oauthCode
						// keeps the old one.
						userName = jsonObject.getString("Name");
						oauthCode = jsonObject.getString("OAuthCode");
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the tabs in display order, so index 0 is home and index 2 is the in-layout
	 * category list.
	 */
	private void setupTabs() {
		tabHost = getTabHost();

		final TabItemView homeTab = new TabItemView(this, R.drawable.tab_home,
				R.drawable.tab_home4, R.string.home);
		final TabItemView searchTab = new TabItemView(this,
				R.drawable.tab_search, R.drawable.tab_search4, R.string.search);
		categoryTab = new TabItemView(this, R.drawable.tab_category,
				R.drawable.tab_category4, R.string.category);
		cartTab = new TabItemView(this, R.drawable.tab_cart,
				R.drawable.tab_cart4, R.string.cart);
		final TabItemView moreTab = new TabItemView(this,
				R.drawable.tab_profile, R.drawable.tab_profile4, R.string.mygeli);

		Intent spec = new Intent(this, HomeActivity2.class);
		tabHost.addTab(tabHost.newTabSpec("tab_home").setIndicator(homeTab)
				.setContent(spec));

		spec = new Intent(this, SearchActivity.class);
		spec.putExtra("main_tab", true);
		tabHost.addTab(tabHost.newTabSpec("tab_search").setIndicator(searchTab)
				.setContent(spec));
		tabHost.addTab(tabHost.newTabSpec("tab_category")
				.setIndicator(categoryTab).setContent(R.id.category_list));
		spec = new Intent(MainTabActivity.this, CartActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab_cart").setIndicator(cartTab)
				.setContent(spec));
		spec = new Intent(this, ProfileActivity.class);
		tabHost.addTab(tabHost.newTabSpec("tab_profile").setIndicator(moreTab)
				.setContent(spec));

		// This marks the first indicator selected. The listener below resyncs every indicator on
		// each tab change, the one made by the "tab" extra included.
		tabHost.getTabWidget().getChildAt(0).setSelected(true);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The back button is hidden on every tab. The action bar, titled for categories,
				// shows only on the category tab.
				findViewById(R.id.actionbar_back).setVisibility(View.GONE);
				if (tabId.equals("tab_category")) {
					actionbarLayout.setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.actionbar_title))
							.setText("分类");
					// Loads only while the list is empty and the network is up; offline, nothing
					// loads until a later visit to the tab.
					if (categories.isEmpty()
							&& HttpUtil.isNetworkAvailable(MainTabActivity.this)) {
						// 加载分类数据
						loadCategories();
					}
				} else {
					actionbarLayout.setVisibility(View.GONE);
				}

				// Every indicator is set by index, so exactly the current tab shows as selected.
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
					final TabItemView tabView = (TabItemView) tabHost
							.getTabWidget().getChildAt(i);
					if (tabHost.getCurrentTab() == i) {
						tabView.setSelected(true);
					} else {
						tabView.setSelected(false);
					}
				}
			}
		});

		final Intent intent = getIntent();
		if (null != intent) {
			final String tabTag = intent.getStringExtra("tab");
			if (!TextUtils.isEmpty(tabTag)) {
				// Selected after the change listener is installed, so the listener runs for the
				// tab from the "tab" extra.
				tabHost.setCurrentTabByTag(tabTag);
			}
		}
		// 设置购物车数量
		setCartCount((Integer) SharedPrefs.getPreference(this, "cartNumber", 0));
	}

	// 加载购物车
	private void loadCartData() {
		// Runs on the AsyncTask worker; parsing is skipped when the fetch returned nothing.
		fetchShoppingCart();
		if (!HttpUtil.isEmpty(cartXml)) {
			parseCartItems();
		}
	}

	// 解析购物车项
	private void parseCartItems() {
		// Rebuilds orderItems from result.orderItem and records the orderId. orderItems is created
		// only in onCreate's cart branch, the only path that calls this method.
		final XmlPullParser parser = Xml.newPullParser();
		final String xml = "<resultXml>" + cartXml + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String tagName = parser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						final String jsonString = parser.nextText();
						try {
							// Cleared first so items never pile up across loads. If a JSON error
							// stops the loop, the items parsed before it stay in the list.
							orderItems.clear();
							final JSONObject json = new JSONObject(jsonString);
							if (json.has("errorCode")) {
								if ("2500".equals(json.getString("errorCode"))
										|| "CMN1039E".equals(json
												.getString("errorCode"))) {
									// A null cookie store makes onRestart show 0 and makes
									// onCreate skip loading the cart. The early return leaves the
									// cleared list empty, so the stored count becomes 0.
									HttpUtils.cookieStore = null;
									return;
								}
							}

							final JSONObject result = json
									.getJSONObject("result");
							orderId = result.getString("orderId");
							final JSONArray orderItemsArray = result
									.getJSONArray("orderItem");
							for (int i = 0; i < orderItemsArray.length(); i++) {
								final JSONObject item = orderItemsArray
										.getJSONObject(i);
								final CartItem cartItem = new CartItem();
								cartItem.setOrderItemId(item.getString("orderItemId"));
								cartItem.setOrderItemPrice(item.getString("orderItemPrice"));
								cartItem.setParentPartNumber(item.getString("parentPartNumber"));
								cartItem.setParentProductId(item.getString("parentProductId"));
								cartItem.setQuantity(item.getString("quantity"));
								cartItem.setUnitPrice(item.getString("unitPrice"));
								cartItem.setProductName(item.getString("productName"));
								cartItem.setChecked(false);
								cartItem.setFreeGift(item.getBoolean("freeGift"));
								if (item.has("adjustment")) {
									final JSONArray array = item
											.getJSONArray("adjustment");
									// Sums every adjustment amount; for example, -10.5 and -2 give
									// -12.5. An item with no adjustment key gets 0.
									double amount = 0;
									for (int j = 0; j < array.length(); j++) {
										final JSONObject objectItem = array
												.getJSONObject(j);
										amount += objectItem.getDouble("amount");
									}
									cartItem.setAdjustment(amount);
								} else {
									cartItem.setAdjustment(0);
								}
								orderItems.add(cartItem);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// 获取购物车数据
	private void fetchShoppingCart() {
		// Asks for the first page of up to 100 items from index 0 for the current store. The body
		// goes to cartXml through a joined thread.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getShoppingCartCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageSize", "100"));
		params.add(new BasicNameValuePair("beginIndex", "0"));
		params.add(new BasicNameValuePair("needStoreId", storeId));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					cartXml = HttpUtils.postForm(url, params);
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
	 * Parses the categories on a worker thread and hands them to the list on the UI thread, where
	 * they replace any groups an earlier load handed over.
	 */
	private void loadCategories() {
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				loadCategoryTree();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				// The groups reach the adapter through the runnable posted in parseCategoryTree.
				// This call runs on the UI thread once loading on the worker has ended.
				categoryAdapter.notifyDataSetChanged();
			}
		}.execute(null, null, null);
	}

	/**
	 * Parsing is skipped when the fetch returned nothing, so the list keeps its current groups.
	 */
	private void loadCategoryTree() {
		fetchCategoryTop();
		if (!HttpUtil.isEmpty(categoryXml)) {
			parseCategoryTree();
		}
	}

	/**
	 * Reads result.catalogGroupView as groups, each with its own nested catalogGroupView of
	 * children. If result or the array is missing, the outer catch leaves the list unchanged.
	 */
	private void parseCategoryTree() {
		final XmlPullParser parser = Xml.newPullParser();
		final String xml = "<resultXml>" + categoryXml + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					final String tagName = parser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						final String jsonString = parser.nextText();
						try {
							final JSONObject json = new JSONObject(jsonString);
							final JSONArray result = json
									.getJSONObject("result").getJSONArray(
											"catalogGroupView");
							final List<CategoryGroup> groups = new ArrayList<CategoryGroup>();
							for (int i = 0; i < result.length(); i++) {
								try {
									final JSONObject group = result
											.getJSONObject(i);
									final CategoryGroup categoryGroup = new CategoryGroup();
									categoryGroup.setName(group.getString("name"));
									categoryGroup.setUniqueId(group.getString("uniqueID"));
									JSONArray child = group
											.getJSONArray("catalogGroupView");
									List<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
									for (int j = 0; j < child.length(); j++) {
										final CategoryItem item = new CategoryItem();
										final JSONObject obj = child
												.getJSONObject(j);
										// The child's name field is stored through setId, while
										// uniqueID goes to setUniqueId.
										item.setId(obj.getString("name"));
										item.setUniqueId(obj.getString("uniqueID"));
										item.setParentCatalogGroupId(obj
												.getString("parentCatalogGroupID"));
										categoryItems.add(item);
									}
									categoryGroup.setChildren(categoryItems);
									// A group is added only after all of its children parse. Any
									// missing field skips that whole group through the inner
									// catch.
									groups.add(categoryGroup);
								} catch (JSONException ex) {
									// DO Nothing;
								}
							}
							// Built on the worker, but swapped into the adapter's shared list only
							// on the UI thread, so the list and the adapter change together.
							runOnUiThread(() -> { categories.clear(); categories.addAll(groups); categoryAdapter.notifyDataSetChanged(); });
						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
					break;
				}
				eventType = parser.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Requests the top catalog for the current store with depthAndLimit -1; the body goes to
	 * categoryXml through a joined thread.
	 */
	private void fetchCategoryTop() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getStoreCatalogCmd?method=top&storeId="
				+ storeId + "&depthAndLimit=-1";
		Thread thread = new Thread(new Runnable() {
			public void run() {
				categoryXml = HttpUtil.fetchString(url);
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
	 * Consumes every back-key down event. For example, a press at 10000 ms shows the toast; a
	 * second at 11500 ms (1500 ms apart, not over 2000) exits, while one at 12500 ms would toast
	 * again. Back-key up events and all other keys pass to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// 双击退出软件
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				HttpUtil.showToast(MainTabActivity.this, getResources()
						.getString(R.string.exit_system));
				lastBackPressTime = System.currentTimeMillis();
			} else { // 退出软件
				// Before finishing, it tells the analytics library the process is ending and
				// clears the profile flags.
				MobclickAgent.onKillProcess(this);
				// 重置用户状态
				ProfileActivity.employeeMode = false;
				ProfileActivity.showWelfareEntrance = false;
				finish();
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.maintab_layout);
		// The content view must be set first, because the findViewById calls below rely on it.
		activeInstance = this;
		final int shoppingCartNumber = (Integer) SharedPrefs.getPreference(
				this, "cartNumber", 0);
		final String oauthCodeData = getIntent().getStringExtra(
				"greeAccountAuthInfo");
		try {
			packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// 启动参数带有授权信息时用 oauth code 获取用户名和验证码并登录
		if (oauthCodeData != null && HttpUtil.isNetworkAvailable(this)) {
			// Login runs only when the launch intent carries the auth extra and the network is up.
			loginCloudAccount(oauthCodeData);
		}
		// 获取店面号和城市码
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		// 初始化分类相关
		categories = new ArrayList<CategoryGroup>();
		// Hidden until the tab listener shows it for the category tab.
		actionbarLayout = findViewById(R.id.actinobar_layout);
		actionbarLayout.setVisibility(View.GONE);
		categoryList = (ListView) findViewById(R.id.category_list);
		categoryAdapter = new CategoryAdapter(categories, this);
		categoryList.setAdapter(categoryAdapter);
		// 设置分类列表点击事件处理器
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Intent subCategory = new Intent(MainTabActivity.this,
						SubCategoryActivity.class);
				// Passes the tapped group's code to the subcategory screen as parentId.
				final String parentId = categories.get(position).getCode();
				subCategory.putExtra("parentId", parentId);
				startActivity(subCategory);
			}
		});
		// 如果数量为0并且已经登陆了就获取购物车数量
		if (shoppingCartNumber == 0 && HttpUtils.cookieStore != null) {
			// Created only here, in the branch where the stored count is 0 and a cookie store
			// exists; parseCartItems relies on this list.
			orderItems = new ArrayList<CartItem>();
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					loadCartData();
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					// Stores the fresh count, but the badge set in setupTabs is not touched here;
					// onRestart shows the new value later.
					SharedPrefs.putPreference(MainTabActivity.this,
							"cartNumber", orderItems.size());
				}
			}.execute(null, null, null);
		}
		// Runs after categories, the adapter and actionbarLayout are set, because the tab listener
		// uses them. A "tab" extra fires that listener straight away.
		setupTabs();
		// 检查APK版本更新
		new Handler().postDelayed(new Runnable() {
			// Posted to the main thread 2000 ms after creation.
			public void run() {
				//异步检查Android 版信息更新
				checkForUpdate();
			}
		}, 2000);

		// 启动背景线程
		backgroundThread = new HeartbeatThread();
		// Stopped from onDestroy through setStopped.
		backgroundThread.start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 退出程序后清除登录状态
		LoginActivity.loggedIn = false;
		if (backgroundThread != null) {
			backgroundThread.setStopped(true);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the analytics onResume call below.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Without a cookie store the badge shows 0, whatever count is stored.
		if (HttpUtils.cookieStore != null) {
			setCartCount((Integer) SharedPrefs.getPreference(this,
					"cartNumber", 0));
		} else {
			setCartCount(0);
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
