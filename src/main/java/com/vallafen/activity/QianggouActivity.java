/*
 * Shows a flash-sale product list with a countdown to the sale's end. On create, an AsyncTask
 * downloads the recommendation response in the background and parses its JSON body into the loaded
 * list and the endTime field. Then, on the UI thread, it copies the items into products, refreshes
 * the adapter and starts the countdown. Tapping a row opens the product detail screen, flagged as
 * a flash-sale item.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.geliapp.R;
import com.vallafen.adapter.FlashSaleAdapter;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.CountdownView;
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

public class QianggouActivity extends BaseActivity {

	private ProgressBar progressBar;
	private List<UserProfile> products;
	/** Parsed off the UI thread; moved into products on it. */
	private List<UserProfile> loaded = new ArrayList<UserProfile>();
	private FlashSaleAdapter adapter;
	private String storeId;
	private String responseXml;
	private CountdownView countdownView;
	private long endTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qianggou_layout);
		setActionBarTitle(getString(R.string.qianggou));
		products = new ArrayList<UserProfile>();
		// The store id selects which store's sale is requested; "10151" is used when no id has
		// been saved.
		storeId = (String) SharedPrefs.getPreference(this, "storeId",
				"10151");
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		// initViews runs after execute, but onPostExecute is delivered later on the UI thread,
		// after onCreate returns, so adapter and countdownView are set by then.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				loadData();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			protected void showResult(String result) {
				progressBar.setVisibility(View.INVISIBLE);
				products.addAll(loaded);
				adapter.notifyDataSetChanged();
				// Remaining time in whole seconds: for example, an endTime 90,500 ms after now
				// gives 90. If nothing was parsed, endTime keeps its default of zero.
				long time = (endTime - System.currentTimeMillis()) / 1000;
				countdownView.setTime((int)time);
				countdownView.startCountdown();
			}

		}.execute(null,null,null);
		initViews();
	}

	private void initViews() {
		countdownView = (CountdownView) findViewById(R.id.countdownview);
		ListView listView = (ListView) findViewById(R.id.listview);
		adapter = new FlashSaleAdapter(products, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(QianggouActivity.this,
						ProductDetailActivity.class);
				// Tells the detail screen that this product comes from the flash sale.
				intent.putExtra("is_qianggou", true);
				intent.putExtra("productId", products.get(position).getProductId());
				startActivity(intent);
			}
		});
	}

	private void loadData() {
		fetchData();
		// requestFailed is a static flag on HttpUtil, read right after the fetch. On failure the
		// toast is posted to the UI thread because this runs in doInBackground, and nothing is
		// parsed, so loaded stays empty.
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					HttpUtil.showToast(QianggouActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(responseXml))
				parseXml();
		}
	}

	private void parseXml() {
		XmlPullParser parser = Xml.newPullParser();
		// Wrap the response so the parser sees a single root element
		StringBuilder builder = new StringBuilder();
		builder.append("<resultXml>").append(responseXml).append("</resultXml>");
		try {
			parser.setInput(new StringReader(builder.toString()));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						// nextText returns the wrapper's text, so the whole response is read as
						// one JSON object. If the response holds child elements, nextText throws,
						// the catch below handles it, and loaded stays empty.
						String content = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray jsonArray = jsonObject
									.getJSONArray("results");
							JSONObject endTimeObject = jsonObject
									.getJSONObject("endTime");
							// endTime is read before the rows, so it is kept even if a later row
							// fails.
							endTime = endTimeObject.getLong("time");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject row = jsonArray.getJSONObject(i);
								UserProfile product = new UserProfile();
								product.setListPrice(row.getString("xlistprice"));
								product.setOfferPrice(row.getString("xofferprice"));
								product.setVip(row.getBoolean("hasSingleSKU"));
								product.setName(row.getString("name"));
								product.setPartNumber(row.getString("partNumber"));
								product.setProductId(row.getString("uniqueID"));
								// A row missing any of these keys throws JSONException, which ends
								// the loop; rows added before it stay in loaded.
								loaded.add(product);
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

	
	private void fetchData() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getRecommendedDataByConditions?langId=-7&catalogId=10001"
				+ "&emsName=HomePagePanicMobileRecommend&storeId="
				+ storeId;
		// The request runs on its own thread, and join blocks the calling background thread until
		// it finishes, so responseXml is set when loadData reads it. If the wait is interrupted,
		// responseXml may not yet hold the new response.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				responseXml = HttpUtil.fetchString(url);
			}
		});
		try {
			t.start();
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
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
