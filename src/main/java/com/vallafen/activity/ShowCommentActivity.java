/*
 * Shows items from orders with their review state in a list that loads ten more entries each time
 * the user scrolls to the end. Every load is an AsyncTask whose worker calls requestComments,
 * which waits for a posting thread and then parses the reply into loaded. onPostExecute then moves
 * those items into comments on the UI thread and refreshes the adapter. Tapping a row opens the
 * product detail screen.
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

import com.android.geliapp.R;
import com.vallafen.adapter.CommentAdapter;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ShowCommentActivity extends BaseActivity {

	private CommentAdapter adapter;
	/**
	 * Backing list of the adapter; it grows only on the UI thread, in each onPostExecute, and its
	 * indexes match list positions because the footer comes after all rows.
	 */
	private List<CartItem> comments;
	private List<CartItem> loaded = new ArrayList<CartItem>(); // a page, parsed off the UI thread
	private ListView listView;
	/**
	 * Body of the latest reply, reset to an empty string before each fetch and written by the
	 * posting thread in fetchComments.
	 */
	protected String response;
	private String storeId;
	/**
	 * Page number sent with the next request; the scroll listener raises it before each further
	 * load.
	 */
	private int page=1;
	private View footerView;
	private int lastVisibleItem;
	private int selectedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showcomment_layout);
		
		setActionBarTitle(getString(R.string.judge_order));

		
		
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		comments = new ArrayList<CartItem>();
		// The task starts before initViews, yet adapter is set by the time onPostExecute uses it,
		// because that callback runs on the UI thread only after onCreate has returned.
		new AsyncTask<String, Integer, String>(){

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected String doInBackground(String... params) {
				
				requestComments();
				
				return "";
			}

			@Override
			protected void onPostExecute(String results) {
				// Moving and then clearing loaded hands the parsed page to the adapter's list on
				// the UI thread and leaves loaded empty for the next request.
				comments.addAll(loaded);
				loaded.clear();
				adapter.notifyDataSetChanged();
			}
			
		}.execute(null,null,null);
		
		initViews();
	}
	
	private void initViews() {
		listView =  (ListView) findViewById(R.id.listview);
		adapter = new CommentAdapter(comments, this);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		footerView = getLayoutInflater().inflate(R.layout.listview_loading, null);
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer sits at index comments.size(), so this fires when the footer is the
				// last visible row and scrolling has stopped; with 10 rows, firstVisibleItem 3 and
				// 8 visible items give 3 + 8 - 1 = 10, which matches and loads the next page.
				if (lastVisibleItem == comments.size() && 
						scrollState == SCROLL_STATE_IDLE) { 
					footerView.setVisibility(View.VISIBLE);
					page++;
					new AsyncTask<String, Integer, String>(){

						@Override
						protected void onPreExecute() {
							
						}

						@Override
						protected String doInBackground(String... params) {
							
							requestComments();
							
							return "";
						}

						@Override
						protected void onPostExecute(String results) {
							footerView.setVisibility(View.GONE);
							comments.addAll(loaded);
							loaded.clear();
							adapter.notifyDataSetChanged();
						}
						
					}.execute(null,null,null);
				}
            }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ShowCommentActivity.this, ProductDetailActivity.class);
				intent.putExtra("productId", comments.get(position).getUnit());
				startActivity(intent);
			}
		});
	}

	
	/**
	 * Runs on the AsyncTask's worker thread, so the error toast is posted with runOnUiThread, and
	 * parsing only happens when a reply arrived and is non-empty.
	 */
	private void requestComments() {
		response = "";
		
		fetchComments();
		if (HttpUtil.requestFailed) {
			page--; // the next scroll asks for the page that failed again
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(ShowCommentActivity.this, getResources().getString(R.string.connection_error));
				}
				
			});
		} else if (!HttpUtil.isEmpty(response)) {
			parseComments();
		}
		
	}
	
	private void parseComments() {
		XmlPullParser parser = Xml.newPullParser();
		// Escaping the JSON with htmlEncode and wrapping it in one element makes the whole reply
		// that element's text, which nextText hands back with the entities decoded.
		String xml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		StringReader input = new StringReader(xml);
		try {
			parser.setInput(input);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String entry = parser.nextText();
						JSONObject json = null;;
						try {
							json = new JSONObject(entry);
							// Either of these error codes shows the re-login dialog and returns
							// from parseComments at once, so nothing from this reply is added.
							if (json.has("errorCode")) {
								if ("2500".equals(json.getString("errorCode")) || "CMN1039E".equals(json.getString("errorCode"))) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											HttpUtil.showReloginDialog(ShowCommentActivity.this);
										}
										
									});
									return;
								}
							}
							if ("0".equals(json.getString("status"))) {
								JSONArray orders = json.getJSONArray("orders");
								for (int i = 0; i < orders.length(); i++) {
									JSONObject order = orders.getJSONObject(i);
									// Orders whose orderType is EmpWelfare contribute no rows.
									if (order.has("orderType") && "EmpWelfare".equals(order.getString("orderType"))) {
										continue;
									}
									JSONArray orderItems = order.getJSONArray("orderItems");
									for (int j = 0; j < orderItems.length(); j++) {
										JSONObject orderItem = orderItems.getJSONObject(j);
										CartItem item = new CartItem();
										// An item with no comments object is disabled; otherwise
										// it is enabled only when comment_time is non-empty and
										// marked replied only when replyContent is non-empty.
										if (orderItem.isNull("comments")) {
											item.setEnabled(false);
										} else {
											JSONObject commentsObj = orderItem.getJSONObject("comments");
											String time = commentsObj.getString("comment_time");
											
											String replyContent = commentsObj.getString("replyContent");
											if (HttpUtil.isEmpty(replyContent)) {
												item.setReplied(false);
											} else {
												item.setReplied(true);
											}
											
											if (HttpUtil.isEmpty(time)) {
												item.setEnabled(false);
											} else {
												item.setEnabled(true);
											}
										}
										
										item.setProductName(orderItem.getString("productName"));
										JSONObject orderItemInfo = orderItem.getJSONObject("orderItemInfo");
										item.setPartNumber(orderItemInfo.getString("partNumber"));
										item.setOrderItemId(orderItemInfo.getString("orderitemsId"));
										item.setProductId(orderItemInfo.getString("productId"));
										loaded.add(item);
									}
								}
							} else if ("1".equals(json.getString("status"))) {
								//请求无到无信息或者到了最后一页
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										HttpUtil.showToast(ShowCommentActivity.this, "已全部加载");
										// Without the listener no further scroll can trigger a
										// load, so paging ends here.
										listView.setOnScrollListener(null);
									}
									
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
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
	
	private void fetchComments() {
		
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileCommentOrderListCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		// Each request asks for at most ten entries of the page held in page at call time.
		params.add(new BasicNameValuePair("pageSize","10"));
		params.add(new BasicNameValuePair("page", page + ""));
		
		// The post runs on its own thread and join blocks the calling worker until it ends, so
		// response is filled in, or still empty after an exception, when fetchComments returns.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the returned position extra picks the row to enable, and the list is
		// redrawn at once.
		if (resultCode == RESULT_OK) {
			selectedPosition = data.getIntExtra("position",0);
			comments.get(selectedPosition).setEnabled(true);
			adapter.notifyDataSetChanged();
		}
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
