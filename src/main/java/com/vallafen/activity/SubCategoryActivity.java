/*
 * Lists the child categories of the category passed as parentId, headed by an entry for all of the
 * parent's products, and opens the product list for the tapped entry. An AsyncTask worker calls
 * requestCategories, which waits for a fetching thread to fill response and then parses it. The
 * parsed items reach categories on the UI thread, and onPostExecute refreshes the adapter once
 * more.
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
import com.vallafen.adapter.CategorySubAdapter;
import com.vallafen.activity.product.ProductListActivity;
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

public class SubCategoryActivity extends BaseActivity {

	private ListView categoryList;
	private CategorySubAdapter adapter;
	private String storeId;
	private List<CategoryItem> categories;
	private String parentId;
	/**
	 * Raw reply body, written by the fetching thread and read by the parser after the join.
	 */
	private String response;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_category_layout);
		
		setActionBarTitle(getString(R.string.c_sub_title));
		
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		categories = new ArrayList<CategoryItem>();
		
		parentId = getIntent().getStringExtra("parentId");
		
		// adapter is created in initViews after this call, but onPostExecute runs on the UI thread
		// only after onCreate returns, so it is set by then.
		new AsyncTask<String, Integer, String>(){

			@Override
			protected void onPreExecute() {
				
			}

			@Override
			protected String doInBackground(String... params) {
				
				requestCategories();
				
				return "";
			}

			@Override
			protected void onPostExecute(String results) {
				adapter.notifyDataSetChanged();
			}
			
		}.execute(null,null,null);
		initViews();
	}
	
	private void initViews() {
		categoryList = (ListView) findViewById(R.id.category_list);
		adapter = new CategorySubAdapter(categories, this);
		categoryList.setAdapter(adapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(SubCategoryActivity.this, ProductListActivity.class);
				intent.putExtra("has_back", true);
				// getName holds the uniqueID read from the reply, or parentId for the first entry,
				// and is sent as categoryId.
				intent.putExtra("categoryId", categories.get(position).getName());
				SubCategoryActivity.this.startActivity(intent);
			}
		});
	}
	
	private void requestCategories() {
		fetchCategories();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					HttpUtil.showToast(SubCategoryActivity.this, getResources().getString(R.string.connection_error));
				}
				
			});
		} else if (!HttpUtil.isEmpty(response)) {
			parseCategories();
		}
		
	}
	
	private void parseCategories() {
		XmlPullParser parser = Xml.newPullParser();
		// Wrapping the reply in one element lets nextText return the JSON as that element's text.
		String xml = "<resultXml>" + response + "</resultXml>";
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
						JSONObject jo = null;
						try {
							jo = new JSONObject(entry);
							jo = jo.getJSONObject("result");
							JSONArray ja = jo.getJSONArray("catalogGroupView");
							int size = ja.length();
							final List<CategoryItem> items = new ArrayList<CategoryItem>();
							for (int i = 0; i < size; i++) {
								jo = ja.getJSONObject(i);
								CategoryItem category = new CategoryItem();
								// The fields are filled crosswise: the reply's name goes into id,
								// uniqueID into name and parentCatalogGroupID into icon, and the
								// click handler reads name accordingly.
								category.setId(jo.getString("name"));
								category.setName(jo.getString("uniqueID"));
								category.setIcon(jo.getString("parentCatalogGroupID"));
								items.add(category);
							}
							CategoryItem allProductsItem;
							allProductsItem = new CategoryItem();
							allProductsItem.setId("全部商品");
							allProductsItem.setName(parentId);
							allProductsItem.setIcon("-1");
							// The extra entry goes in at index 0 so the first row opens the parent
							// category itself; its icon is -1 and its label is fixed text.
							items.add(0, allProductsItem);
							// The list is built locally and added on the UI thread, so the
							// adapter's list only changes there.
							runOnUiThread(() -> { categories.addAll(items); adapter.notifyDataSetChanged(); });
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
	
	private void fetchCategories() {
		
		// storeId and parentId are concatenated into the query as they are; depthAndLimit is fixed
		// at -1.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getStoreCatalogCmd?method=byParentCategory"
						 + "&storeId=" + storeId + "&parentCategoryId=" + parentId + "&depthAndLimit=-1";
		
		// join blocks the AsyncTask worker until the fetch ends, so response is set before
		// requestCategories checks it.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});
		
		try {
			t.start();
			t.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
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
