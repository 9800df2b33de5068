/*
 * Shows the user's points records one page at a time. onCreate loads page 1 in an AsyncTask and
 * then builds the list. Stopping a scroll with the footer as the last visible row loads the next
 * page the same way. loadData posts nowPage on a worker thread, waits for it, and hands the reply
 * to parseScoreXml. The parser adds each record to pointList on the UI thread, shows the relogin
 * dialog for the logged-out error codes, and removes the scroll listener once a page comes back
 * empty.
 */
package com.vallafen.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.ScoreAdapter;
import com.vallafen.model.ShippingInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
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

//我的积分页面

public class ScoreActivity extends BaseActivity{

	/**
	 * Page last requested, starting at 1. It goes up before each scroll load and back down when
	 * that request fails.
	 */
	private int nowPage = 1;
	private String response;
	private ArrayList<ShippingInfo> pointList = new ArrayList<ShippingInfo>();
	private ScoreAdapter adapter;
	private ListView listView;
	private LinearLayout noContentLayout;
	private View footerView;
	/**
	 * Index of the last row on screen, kept up to date by onScroll.
	 */
	private int lastVisibleItem;

	//初始化ListView
	private void initListView() {
		listView = (ListView) findViewById(R.id.listview_score); //获取ListView
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ScoreAdapter(pointList, this); //创建Adapter
		footerView = getLayoutInflater().inflate(R.layout.listview_loading,
				null); 
		listView.addFooterView(footerView); 
		listView.setAdapter(adapter); 
		// listView滑动到底部自动加载数据
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer row sits right after the records. With 20 records it is at index 20,
				// so a load starts only when the footer is the last visible row and scrolling has
				// stopped.
				int itemsLastIndex = pointList.size(); // 底部加载视图所在的位置
				if (lastVisibleItem == itemsLastIndex && scrollState == SCROLL_STATE_IDLE) {
					
					footerView.setVisibility(View.VISIBLE); 
					
					new AsyncTask() {

						@Override
						protected Object doInBackground(Object[] params) {
							return loadInBackground((String[]) params);
						}

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected void onPostExecute(Object result) {
							onLoaded((String) result);
						}

						@SuppressWarnings("unused")
						protected String loadInBackground(
								String... uri) {
							

							// Advanced on the task's own turn, so each queued load asks for the page
							// after the one before it.
							nowPage++; 
							// 发起请求，刷新界面，并显示结果
							loadData(); 

							return "";
						}

						@SuppressWarnings("unused")
						protected void onLoaded(String data) {
							footerView.setVisibility(View.GONE); 
							adapter.notifyDataSetChanged();
						}

					}.execute(
							new String[]{null, null, null});
					

				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Rows 12 to 20 visible gives 12 + 9 - 1 = 20.
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1; 
	          
			}
		});
	}

	//请求数据
	private void loadData() {
        // Called from an AsyncTask worker thread, so waiting on the request below blocks that
        // thread rather than the UI.
        String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileUserPointInfoCmd";
        
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nowPage", "" + nowPage));

		//发起请求
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// If postForm throws, response keeps the previous page's reply.
					response = HttpUtils.postForm(url, params);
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

		//检测请求响应码，判断连接状态
		if (HttpUtil.requestFailed) {
			// The page is asked for again on the next scroll.
			nowPage--;
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ScoreActivity.this, getResources().getString(R.string.connection_error));
				}

			});

		} else if (!HttpUtil.isEmpty(response)) { //判断返回的数据是否为空
			//解析xml
			parseScoreXml();
			
		}
	}
	
	// 解析Xml，提取数据
	private void parseScoreXml() {
		XmlPullParser parser = Xml.newPullParser(); 
		// Escaped and wrapped so nextText() returns the whole reply body.
		String xml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			parser.setInput(new StringReader(xml));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
	
					if (tag != null && "resultXml".equals(tag)) {
						String json = parser.nextText();
						try {
							JSONObject object = new JSONObject(json);
							if (object.has("errorCode") && //判断是否处于未登录状态
									("2500".equals(object.getString("errorCode")) ||
									"CMN1039E".equals(object.getString("errorCode")))) {
								runOnUiThread(new Runnable() {
									public void run() {
										HttpUtil.showReloginDialog(ScoreActivity.this);
									}
						
								});
		
								// Returning stops the parse without adding any records.
								return;
							}

							// 提取积分记录列表
							JSONArray array = object.getJSONArray("userPointsInfoList");

							// An empty page means every record is loaded. The toast shows, and
							// removing the scroll listener stops further loads.
							if (array.length() <= 0) { 
								// 全部加载完使最后出现的提示
								runOnUiThread(new Runnable() {
									public void run() {
										HttpUtil.showToast(ScoreActivity.this,
												"已全部加载");
									}
								});
								listView.setOnScrollListener(null);
							}
							
							for (int i = 0; i < array.length(); i++) {
								JSONObject userPointsInfoObj = array.getJSONObject(i);
								// Each record's point, couponId, orderId, type, description and
								// time go into the receiver, phone, province, address, postcode
								// and note setters, in that order.
								ShippingInfo shippingInfo = new ShippingInfo();
								shippingInfo.setReceiver(userPointsInfoObj.getString("point"));
								shippingInfo.setPhone(userPointsInfoObj.getString("couponId"));
								shippingInfo.setProvince(userPointsInfoObj.getString("orderId"));
								shippingInfo.setAddress(userPointsInfoObj.getString("type"));
								shippingInfo.setPostcode(userPointsInfoObj.getString("description"));
								shippingInfo.setNote(userPointsInfoObj.getString("time"));
								// Rows are added on the UI thread because pointList backs the
								// adapter and is read by the scroll check.
								runOnUiThread(() -> { pointList.add(shippingInfo); adapter.notifyDataSetChanged(); });
							}

						} catch (JSONException e1) {
							e1.printStackTrace();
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_layout);
		setActionBarTitle(getString(R.string.tab_myscore));
		noContentLayout = (LinearLayout) findViewById(R.id.no_content_layout);
		
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {
				return loadInBackground((String[]) params);
			}

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(Object result) {
				onLoaded((String) result);
			}

			@SuppressWarnings("unused")
			protected String loadInBackground(
					String... uri) {

				// 发起请求，刷新界面，并显示结果
				loadData(); 

				return "";
			}

			@SuppressWarnings("unused")
			protected void onLoaded(String data) {
				adapter.notifyDataSetChanged();
				if (pointList.size() == 0) {
					noContentLayout.setVisibility(View.VISIBLE);
				} else {
					noContentLayout.setVisibility(View.GONE);
				}
			}

		}.execute(
				new String[]{null, null, null});

		// adapter is first used by UI-thread posts and onPostExecute, which run after onCreate
		// returns, so creating it here is soon enough.
		initListView();
	}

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
