/*
 * Lists group-buy items: onCreate starts an AsyncTask whose background step fetches the first page
 * of ten items, wraps the reply in an XML root, and parses its JSON tuanList into AddressInfo
 * objects appended to tuanItems. onPostExecute then tells the adapter to redraw. The adapter is
 * built in initListView on that same list right after the task starts, so the appended items show
 * up once notified. Tapping a row opens GroupDetailActivity with that item's tuanId.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.GroupBuyAdapter;
import com.vallafen.model.AddressInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 团购列表页
 * 
 */
public class GroupBuyActivity extends BaseActivity {

	private String storeId;
	/**
	 * Created in onCreate before the task starts; the adapter and the click handler read this same
	 * list.
	 */
	private List<AddressInfo> tuanItems;
	private GroupBuyAdapter adapter;
	private String tuanResponse;

	private void initListView() {
		Button rightArea = (Button) findViewById(R.id.actionbar_right);
		// The right action-bar button shows a fixed city label with an arrow drawable on its
		// right.
		rightArea.setText(R.string.zhuhai);
		Drawable drawable = getResources().getDrawable(R.drawable.location_arrow);
		rightArea.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

		View view = findViewById(R.id.sort_bar);
		view.setVisibility(View.GONE);

		final ListView listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GroupBuyAdapter(tuanItems, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GroupBuyActivity.this, GroupDetailActivity.class);
				// The position indexes tuanItems directly because the adapter was built on that
				// list.
				intent.putExtra("tuanId", tuanItems.get(position).getTuanId());
				startActivity(intent);
			}
		});
	}

	private void loadData() {
		fetchTuanList();
		// Reads the static HttpUtil.requestFailed flag after the fetch; the toast is posted to the
		// UI thread because loadData runs in doInBackground.
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String connectionError = getResources().getString(R.string.connection_error);
					HttpUtil.showToast(GroupBuyActivity.this, connectionError);
				}
			});
		} else if (!HttpUtil.isEmpty(tuanResponse)) {
			parseTuanList();
		}
	}

	private void parseTuanList() {
		XmlPullParser xmlParser = Xml.newPullParser();
		String xmlData = "<resultXml>" + tuanResponse + "</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlData));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = xmlParser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						String json = xmlParser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(json);
							// If the key is missing this throws and no items are added; a missing
							// field in item i stops the loop, keeping items 0 to i-1.
							JSONArray tuanList = jsonObject.getJSONArray("tuanList");
							for (int i = 0; i < tuanList.length(); i++) {
								AddressInfo tuanItem = new AddressInfo();
								JSONObject item = tuanList.getJSONObject(i);
								tuanItem.setTuanId(item.getString("tuanId"));
								tuanItem.setPartnumber(item.getString("partnumber"));
								tuanItem.setProductName(item.getString("productName"));
								tuanItem.setTuanPrice(item.getString("tuanPrice"));
								tuanItem.setListPrice(item.getString("listPrice"));
								tuanItem.setDiscountPercent(item.getString("discountPercent"));
								tuanItem.setBuyerCount(item.getString("buyerCount"));
								tuanItems.add(tuanItem);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				eventType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void fetchTuanList() {
		// Always asks for page 1 with size 10, so at most the first ten items are listed.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/mGetTuanList?size=10&page=1&storeId=" + storeId
				+ "&langId=-7&catalogId=10001";
		// Joined right after starting, so the AsyncTask worker waits for the reply before parsing.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				tuanResponse = HttpUtil.fetchString(url);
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
		setContentView(R.layout.productlist_layout);
		setActionBarTitle(getString(R.string.group_buy));
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		tuanItems = new ArrayList<AddressInfo>();

		new AsyncTask<String, Object, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				loadData();
				// The return value is unused; onPostExecute only refreshes the adapter.
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the UI thread after onCreate has returned, so adapter is already set by
				// initListView.
				adapter.notifyDataSetChanged();
			}

		}.execute(null, null, null);

		// Called after execute but still inside onCreate, before any onPostExecute can run.
		initListView();

	}
	
	@Override
	protected void onPause() {
		// Keeps MobclickAgent session tracking paired with onResume below.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
