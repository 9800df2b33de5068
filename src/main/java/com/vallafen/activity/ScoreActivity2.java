/*
 * Shows the user's point totals and a paged list of point records. onCreate sets the page to 1
 * with an empty list, builds the views, then loads the first page. Each load posts the page number
 * on a background thread, then parses the JSON reply on the UI thread. It updates the two totals,
 * appends that page's records to the list the adapter reads, and refreshes the view. When the list
 * comes to rest with its last row visible, the next page is requested; an empty page removes that
 * scroll trigger.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.view.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreActivity2 extends Activity {
	private TextView availablePointsView, usedPointsView;
	/**
	 * One-based page number sent as nowPage; it is raised before each follow-up load and lowered
	 * again if that load fails.
	 */
	private int pageIndex;
	private BaseAdapter adapter;
	/**
	 * Filled only by appending, page after page, and never cleared; the adapter and the scroll
	 * listener both read its size.
	 */
	private List<PointRecord> pointList;
	private ListView listView;
	private LoadingDialog loadingDialog;
	
	private class PointRecord {
		String point, orderId, type, description, time, couponId;
	}
	
	private void loadPoints() {
		new AsyncTask<String, String, String>() {
			// Written on the background thread and read in onPostExecute; it is left null when the
			// fetch throws.
			private String responseBody;

			@Override
			protected String doInBackground(String... params) {
				try {
					responseBody = fetchPointPage(pageIndex);
					return "success";
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
			}

			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			protected void handleResult(String result) {
				System.out.println(responseBody);
				loadingDialog.dismiss();
				// Any other result is the failure's message, which is shown; the page number goes
				// back, so the next scroll asks for the same page again.
				if ("success".equals(result)) {
					try {
						JSONObject resultJsonObject = new JSONObject(responseBody);
						// For these errorCode values the relogin dialog opens, but parsing still
						// goes on with the same response.
						if (resultJsonObject.has("errorCode") && ("2500".equals(resultJsonObject.getString("errorCode")) || "CMN1039E".equals(resultJsonObject.getString("errorCode")))) {
							HttpUtil.showReloginDialog(ScoreActivity2.this);
						}
						// Each total sits in its own try block, so a missing key keeps the old
						// text and does not stop the list from loading.
						try {
							availablePointsView.setText(resultJsonObject.getString("useravailPoints"));
						} catch (Exception ex) {
						}
						try {
							usedPointsView.setText(resultJsonObject.getString("usedpoints"));
						} catch (Exception ex) {
						}

						JSONArray array = resultJsonObject.getJSONArray("userPointsInfoList");
						if (array.length() <= 0) {
							listView.setOnScrollListener(null);
							HttpUtil.showToast(ScoreActivity2.this, "已全部加载");
						}
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							PointRecord record = new PointRecord();
							// A missing key throws JSONException and ends the loop with the
							// parse-error toast; records added before it stay in the list.
							record.point = object.getString("point");
							record.couponId = object.getString("couponId");
							record.orderId = object.getString("orderId");
							record.type = object.getString("type");
							record.description = object.getString("description");
							record.time = object.getString("time");
							pointList.add(record);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						HttpUtil.showToast(ScoreActivity2.this, "数据解析错误");
					}
				} else {
					pageIndex--;
					HttpUtil.showToast(ScoreActivity2.this, result);
				}
			}
		}.execute();
	}
	
	/**
	 * Runs on the background thread and posts only the page number. Failure is read from the
	 * shared HttpUtil.requestFailed flag after the call and turned into an IOException carrying
	 * the connection-error text.
	 */
	private String fetchPointPage(int currentPage) throws IOException {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileUserPointInfoCmd";
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("nowPage", currentPage + ""));
		String body = HttpUtils.postForm(url, params);
		if (HttpUtil.requestFailed) {
			throw new IOException(getString(R.string.connection_error));
		}
		return body;
	}

	private void initViews() {
		((MyActionBar) findViewById(R.id.actionbar)).setTitle("我的积分");
		listView = (ListView) findViewById(R.id.lv_score_detail);
		availablePointsView = (TextView) findViewById(R.id.tv_availablepoint);
		usedPointsView = (TextView) findViewById(R.id.tv_usedpoint);
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null)
					convertView = LayoutInflater.from(ScoreActivity2.this).inflate(R.layout.layout_score_listitem_detail, parent, false);
				PointRecord record = pointList.get(position);
				((TextView) convertView.findViewById(R.id.tv_description)).setText(record.description);
				((TextView) convertView.findViewById(R.id.tv_point)).setText(record.point);
				((TextView) convertView.findViewById(R.id.tv_orderId)).setText(record.orderId);
				try {
					((TextView) convertView.findViewById(R.id.tv_time1)).setText(record.time.substring(0, 10));
					((TextView) convertView.findViewById(R.id.tv_time2)).setText(record.time.substring(11, 19));
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				return convertView;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return pointList.get(position);
			}

			@Override
			public int getCount() {
				// Returns 0 when the list is null, so the adapter can be queried before the list
				// is created.
				return pointList == null ? 0 : pointList.size();
			}
		};
		listView.setAdapter(adapter);
		listView.setDividerHeight(3);
		listView.setEmptyView(findViewById(R.id.lv_score_detail_empty));
		// onScroll stores the index of the last visible row, and onScrollStateChanged compares it
		// once scrolling stops. For example, with 20 records, first visible row 15 and 5 rows on
		// screen, the index is 19, which equals size minus 1, so page 2 becomes 3 and loads.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastVisibleIndex;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (lastVisibleIndex == pointList.size() - 1 && scrollState == SCROLL_STATE_IDLE) {
					pageIndex++;
					loadPoints();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}
		});
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		loadingDialog = LoadingDialog.create(ScoreActivity2.this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	private void initState() {
		pageIndex = 1;
		pointList = new LinkedList<PointRecord>();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score2);
		// initState must run first because the adapter and the scroll listener read pointList;
		// loadPoints needs the dialog and views that initViews creates.
		initState();
		initViews();
		loadPoints();
	}
}
