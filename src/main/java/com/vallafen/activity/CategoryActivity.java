/*
 * Shows the top-level catalog groups for the store saved in preferences, and opens
 * SubCategoryActivity with the code of the tapped group. loadCategories starts an AsyncTask. Its
 * background step downloads the reply on a separate thread and waits for it. Unless
 * HttpUtil.requestFailed is set or the text is empty, it then reads the reply as JSON and builds
 * CategoryGroup objects, each with its CategoryItem list. The finished groups are swapped into the
 * categories list, which the adapter shares, on the UI thread. onRestart repeats the whole load
 * while that list is still empty.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.CategoryAdapter;
import com.vallafen.model.CategoryGroup;
import com.vallafen.model.CategoryItem;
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

public class CategoryActivity extends BaseActivity {

	private String xmlResult;
	private List<CategoryGroup> categories;
	private CategoryAdapter adapter;
	private String storeId;
	private ListView categoryList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_layout);
		setActionBarTitle(getString(R.string.category));
		// Falls back to store "10151" when no storeId preference has been saved.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		categories = new ArrayList<>();
		initViews();
		loadCategories();
	}

	private void initViews() {
		findViewById(R.id.actionbar_back).setVisibility(View.GONE);
		categoryList = (ListView) findViewById(R.id.category_list);
		// The adapter holds this same list object, so later loads must clear and refill categories
		// in place rather than assign a new list to the field.
		adapter = new CategoryAdapter(categories, this);
		categoryList.setAdapter(adapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Intent intent = new Intent(CategoryActivity.this, SubCategoryActivity.class);
				// position indexes categories directly because the adapter is built on that list.
				intent.putExtra("parentId", categories.get(position).getCode());
				startActivity(intent);
			}
		});
	}

	private void loadCategories() {
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				return fetchInBackground(params);
			}

			@Override
			protected void onPostExecute(String result) {
				updateAdapter(result);
			}

			// Always returns an empty string, which onPostExecute ignores; the data arrives
			// through xmlResult and the UI-thread update in parseCategories.
			protected String fetchInBackground(String... params) {
				fetchCategories();
				return "";
			}

			protected void updateAdapter(String result) {

				// Runs on the UI thread after parsing, once every group has been handed over.
				adapter.notifyDataSetChanged();
			}

		}.execute(null, null, null);

	}

	/**
	 * Runs on the AsyncTask worker thread, so the error toast has to be posted to the UI thread.
	 */
	private void fetchCategories() {
		downloadCategoryXml();
		if (HttpUtil.requestFailed)
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(CategoryActivity.this, getResources().getString(R.string.connection_error));
				}
			});
		else if (!HttpUtil.isEmpty(xmlResult))
			parseCategories();
	}

	private void parseCategories() {
		XmlPullParser pullParser = Xml.newPullParser();
		// Wrapping the reply gives the pull parser a single root element, so nextText returns the
		// whole body; for example {"result":...} becomes <resultXml>{"result":...}</resultXml>. If
		// the reply contains markup characters, the parser throws; the exception is caught and the
		// list is left as it was.
		String xmlFormatString = "<resultXml>" + xmlResult + "</resultXml>";
		try {
			pullParser.setInput(new StringReader(xmlFormatString));
			int eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = pullParser.getName();
					if (nodeName != null && "resultXml".equals(nodeName)) {
						// nextText moves to the closing tag, so the following next() call reaches
						// END_DOCUMENT and the loop ends after one pass.
						String jsonString = pullParser.nextText();
						JSONArray categoryGroups;
						try {
							JSONObject obj = new JSONObject(jsonString);
							// Expected shape: result.catalogGroupView is an array of groups, each
							// with name, uniqueID and its own nested catalogGroupView array of
							// children.
							categoryGroups = obj.getJSONObject("result").getJSONArray("catalogGroupView");
							final List<CategoryGroup> groups = new ArrayList<>();
							for (int i = 0; i < categoryGroups.length(); i++) {
								// The per-group try skips only the bad group. If group 2 of 5
								// lacks "name", four groups are shown. A single bad child also
								// drops its whole group, because groups.add is never reached.
								try {
									JSONObject object = categoryGroups.getJSONObject(i);
									CategoryGroup category = new CategoryGroup();
									category.setTitle(object.getString("name"));
									category.setCode(object.getString("uniqueID"));
									JSONArray itemsJson = object.getJSONArray("catalogGroupView");
									List<CategoryItem> items = new ArrayList<>();

									for (int j = 0; j < itemsJson.length(); j++) {
										CategoryItem item = new CategoryItem();
										JSONObject itemJson = itemsJson.getJSONObject(j);
										item.setId(itemJson.getString("name"));
										item.setName(itemJson.getString("uniqueID"));
										item.setIcon(itemJson.getString("parentCatalogGroupID"));
										items.add(item);
									}
									category.setItems(items);
									groups.add(category);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							// Groups are built in a local list off the UI thread and swapped in on
							// the UI thread, so the adapter never sees a half-built list. If the
							// outer JSON fails, this line is not reached and the old contents
							// stay.
							runOnUiThread(() -> { categories.clear(); categories.addAll(groups); adapter.notifyDataSetChanged(); });
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
				}
				eventType = pullParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * join makes the download synchronous for the calling AsyncTask thread, so xmlResult has been
	 * assigned before fetchCategories checks it.
	 */
	private void downloadCategoryXml() {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getStoreCatalogCmd?method=top&storeId="
				+ storeId + "&depthAndLimit=-1";
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				xmlResult = HttpUtil.fetchString(url);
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
	protected void onRestart() {
		super.onRestart();
		// Retries only if nothing was loaded.
		if (categories.isEmpty()) {
			loadCategories();
		}
	}

	@Override
	protected void onResume() {
		// Analytics session start, paired with MobclickAgent.onPause below.
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
