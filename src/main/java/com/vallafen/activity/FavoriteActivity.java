/*
 * Shows the user's favorites as a paged list, fetched from the store's collection servlet one page
 * at a time. onCreate builds the views and starts a background task for the first page. A scroll
 * listener starts the next page when the footer row comes into view and scrolling stops. Each load
 * runs loadFavorites off the main thread: requestFavorites fills the shared response field, and
 * parseResponse turns it into ShopProfile rows that are added on the main thread. The action-bar
 * button switches every row between level 1 and level 2, and removes the item click while the rows
 * are at level 2.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.FavoriteAdapter;
import com.vallafen.model.ShopProfile;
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

public class FavoriteActivity extends BaseActivity {

	/**
	 * Read from preferences in onCreate before the first load, and sent with every request.
	 */
	private String storeId;
	private LinearLayout noContentLayout;
	private ListView listView;
	private View footerView;
	private ArrayList<ShopProfile> items;
	private FavoriteAdapter adapter;
	/**
	 * Adapter position of the last visible row, updated by onScroll and read when scrolling stops.
	 */
	private int lastVisibleIndex;

	/**
	 * Page number sent as nowPage. It is 1 for the onCreate load, is raised before each scroll
	 * load, and is lowered again when the request fails.
	 */
	private int page = 1;
	/**
	 * Body of the latest request, written by the request thread and read by parseResponse after
	 * join returns.
	 */
	private String response;
	private Button rightButton;

	/**
	 * Installs the modify handler. Tapping it sets every item to level 2, drops the item click so
	 * rows no longer open details, and swaps in a finish handler. Finish sets every item back to
	 * level 1, restores the item click and calls this method again, so the button alternates
	 * between the two states.
	 */
	private void setupModifyButton() {
		rightButton.setText(R.string.modify);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int size = items.size();
				for (int i = 0; i < size; i++) {
					items.get(i).setShopLevel(2);
				}
				listView.setOnItemClickListener(null);
				adapter.notifyDataSetChanged();
				rightButton.setText(R.string.finish);
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int size = items.size();
						for (int i = 0; i < size; i++) {
							items.get(i).setShopLevel(1);
						}
						adapter.notifyDataSetChanged();
						setupItemClick();
						setupModifyButton();
					}
				});
			}

		});
	}

	private void initViews() {
		rightButton = (Button) findViewById(R.id.actionbar_right);
		rightButton.setVisibility(View.VISIBLE);
		setupModifyButton();
		listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		items = new ArrayList<ShopProfile>();
		adapter = new FavoriteAdapter(items, this);
		footerView = getLayoutInflater().inflate(
				R.layout.listview_loading, null);
		// Not selectable, so a tap on the loading row reaches no item click.
		listView.addFooterView(footerView, null, false);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With N items the footer sits at position N. For example, with 10 items, a first
				// visible row of 3 and 8 visible rows give 3 + 8 - 1 = 10, which is the footer.
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				int size = items.size();
				// A load starts only when the footer is the last visible row and the list has come
				// to rest.
				if (lastVisibleIndex == size && scrollState == SCROLL_STATE_IDLE) {
					footerView.setVisibility(View.VISIBLE);
					// Raised before the task runs, so loadFavorites requests the new page number.
					page++;
					new AsyncTask<String, Void, String>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected String doInBackground(String... params) {
							loadFavorites();
							return "";
						}

						@Override
						protected void onPostExecute(String result) {
							// Hides the loading row once the page is done; parseResponse has
							// already added the rows on the main thread.
							footerView.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}

					}.execute(null, null, null);
				}
			}
		});
		setupItemClick();
	}

	private void setupItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FavoriteActivity.this, ProductDetailActivity.class);
				// Item positions match list indices because the only extra row is the footer,
				// which comes after all items and takes no clicks.
				intent.putExtra("productId", items.get(position).getProductId());
				startActivity(intent);

			}
		});
	}

	/**
	 * Runs on a background thread. On failure a toast is posted to the main thread; an empty body
	 * is skipped without parsing.
	 */
	private void loadFavorites() {
		requestFavorites();
		if (HttpUtil.requestFailed) {
			// The page is asked for again on the next scroll.
			page--;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(FavoriteActivity.this, getResources()
							.getString(R.string.connection_error));
				}

			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseResponse();
			}
		}
	}

	private void parseResponse() {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// Wraps the escaped body in a single root element so nextText returns the whole body,
		// which is then parsed as JSON.
		String responseXml = "<resultXml>" + TextUtils.htmlEncode(response) + "</resultXml>";
		try {
			xmlPullParser.setInput(new StringReader(responseXml));
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = xmlPullParser.getName();
					if (null != nodeName) {
						if ("resultXml".equals(nodeName)) {
							String json = xmlPullParser.nextText();
							try {
								JSONObject jsonObject = new JSONObject(json);
								// Codes 2500 and CMN1039E show the relogin dialog and return
								// before any item of this page is added.
								if (jsonObject.has("errorCode")) {
									String errorCode = jsonObject
											.getString("errorCode");
									if ("2500".equals(errorCode)
											|| "CMN1039E".equals(errorCode)) {
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												HttpUtil
														.showReloginDialog(FavoriteActivity.this);
											}
										});
										return;
									}
								}

								String currentPage = jsonObject
										.getString("currentPage");
								JSONArray jsonArray = jsonObject
										.getJSONArray("collectionItems");

								// An empty page ends paging: the toast reports that everything is
								// loaded, and removing the scroll listener means no later scroll
								// starts a load.
								if (jsonArray.length() <= 0) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											HttpUtil.showToast(
													FavoriteActivity.this,
													"已全部加载");
										}
									});
									listView.setOnScrollListener(null);
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject obj = jsonArray
											.getJSONObject(i);
									// ShopProfile fields carry the favorite: collectionId goes in
									// shopName, time in shopLogo and the page number in
									// shopAddress.
									ShopProfile sp = new ShopProfile();
									sp.setShopName(obj.getString("collectionId"));
									sp.setProductId(obj.getString("productId"));
									sp.setParentPartNumber(obj.getString("parentPartNumber"));
									sp.setCatentryId(obj.getString("catentryId"));
									sp.setName(obj.getString("name"));
									sp.setShopLogo(obj.getString("time"));
									sp.setPrice(obj.getString("price"));
									sp.setShopAddress(currentPage);
									// The list is only changed on the main thread, where the
									// adapter reads it. Each item is posted as its own task.
									runOnUiThread(() -> { items.add(sp); adapter.notifyDataSetChanged(); });
								}
							} catch (JSONException e) {
								// A malformed body or a missing key stops the page here; items
								// posted before the error stay in the list.
								e.printStackTrace();
							}
						}
					}
					break;
				default:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Called only from background tasks, so the join below does not hold up the main thread. After
	 * it returns, loadFavorites reads response and the shared HttpUtil.requestFailed flag.
	 */
	private void requestFavorites() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileGetUserCollectionCmd";
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("storeId", storeId));
		nvps.add(new BasicNameValuePair("nowPage", page + ""));
		// the request runs on its own thread, but the caller waits for it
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
		setContentView(R.layout.favorite_layout);
		setActionBarTitle(getString(R.string.my_favorite));
		initViews();
		// Falls back to 10151 when no store id is saved. It is read before the task below starts,
		// because every request sends it.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		noContentLayout = (LinearLayout) findViewById(R.id.no_content_layout);
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				loadFavorites();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				// The item posts from parseResponse were queued on the main thread before this
				// callback, so items.size() already counts the first page. Zero items shows the
				// empty layout.
				adapter.notifyDataSetChanged();
				if (items.size() == 0) {
					noContentLayout.setVisibility(View.VISIBLE);
				} else {
					noContentLayout.setVisibility(View.GONE);
				}
			}

		}.execute(null, null, null);
	}

	@Override
	protected void onPause() {
		// Reports this screen's pause and resume to Umeng analytics.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
