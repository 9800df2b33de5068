/*
 * Shows the user's favorites as a paged list with editable rows, loading each page from the
 * store's collection servlet when the footer row scrolls into view. onCreate builds the views and
 * calls loadData for the first page; the activity itself serves as the scroll listener and as the
 * adapter's empty-list listener. Each page load is an AsyncTask whose background step calls
 * requestPage, which posts the form and hands the body to parseCollection. The result code then
 * becomes a list refresh, a relogin dialog or an end-of-list message, while request errors travel
 * as exception messages and undo the page increment.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.FavoriteEditAdapter;
import com.vallafen.model.ShopProfile;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteActivity2 extends BaseActivity 
	implements 	AbsListView.OnScrollListener, FavoriteEditAdapter.OnListEmptyListener
{

	private String storeId;
	private LinearLayout noContentLayout;
	private ListView listView;
	private View footerView;
	private ArrayList<ShopProfile> items;
	private FavoriteEditAdapter adapter;
	private MyActionBar actionBar;
	private int lastVisibleIndex;

	/**
	 * Starts at 0 because loadNextPage raises it before each request, which makes the first
	 * request page 1.
	 */
	private int page = 0;
	private String response;

	/**
	 * Registers this activity as both the scroll listener and the adapter's empty-list listener.
	 */
	protected void initViews() {
		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		noContentLayout = (LinearLayout) findViewById(R.id.no_content_layout);
		listView = (ListView) findViewById(R.id.listview);
		footerView = getLayoutInflater().inflate(R.layout.listview_loading, null);
		// Not selectable, so a tap on the loading row reaches no item click.
		listView.addFooterView(footerView, null, false);
		items = new ArrayList<ShopProfile>();
		adapter = new FavoriteEditAdapter(items, this);
		adapter.setOnListEmptyListener(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(this);
		setupItemClick();
	}

	private void setupItemClick() {
		Log.e("detail..", " setItemClickListener");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Log.e("detail..", position + " ee");
				Intent intent = new Intent(FavoriteActivity2.this, ProductDetailActivity.class);
				intent.putExtra("productId", items.get(position).getProductId());
				startActivity(intent);

			}
		});
	}

	/**
	 * The result string carries the outcome: success refreshes the list, error passes resultCode
	 * to handleResult, and any other string is an exception message from requestPage.
	 */
	private void loadNextPage() {
		new AsyncTask<String, Void, String>() {
			
			// Set in the background step and read in onPostExecute.
			private int resultCode; 

			@Override
			protected void onPreExecute() {
				footerView.setVisibility(View.VISIBLE);
				// Raised on the main thread before doInBackground runs, so requestPage sends the
				// new page number.
				page++;
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					resultCode = requestPage();
				} catch (Exception e) {
					return e.getMessage();
				}
				return resultCode == 0 ? "success" : "error";
			}

			@Override
			protected void onPostExecute(String result) {
				footerView.setVisibility(View.GONE);
				if (result.equals("success")) {
					adapter.notifyDataSetChanged();
				} else if (result.equals("error")) {
					handleResult(resultCode);
				} else {
					// The page was not loaded, so the next scroll asks for it again.
					page--;
					HttpUtil.showToast(FavoriteActivity2.this, result);
				}
			}

		}.execute(null, null, null);
	}

	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_NEED_RELOGIN = 1001;
	private static final int RESULT_NO_ITEM = 1002;
	/**
	 * An empty first page means there are no favorites at all, so the list is swapped for the
	 * empty layout. An empty later page only reports that all are loaded. Other codes do nothing.
	 */
	private void handleResult(int resultCode) {
		switch (resultCode) {
		case RESULT_NEED_RELOGIN:
			HttpUtil.showReloginDialog(this);
			break;
		case RESULT_NO_ITEM:
			if (page == 1) {
				listView.setVisibility(View.GONE);
				noContentLayout.setVisibility(View.VISIBLE);
			} else {
				HttpUtil.showToast(FavoriteActivity2.this, "已全部加载");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 请求一页
	 */
	private int requestPage() throws Exception {
		// Runs on the background thread, so postForm can block here. A thrown request and a set
		// HttpUtil.requestFailed flag both become an exception whose message is shown as a toast.
		// An empty body counts as success with nothing added.
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileGetUserCollectionCmd";
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("storeId", storeId));
		nvps.add(new BasicNameValuePair("nowPage", page + ""));
		
		try {
			response = HttpUtils.postForm(url, nvps);
		} catch (Exception e) {
			throw new Exception("网络异常，请检查是否已连接网络");
		}
		
		if (HttpUtil.requestFailed) {
			throw new Exception(getResources().getString(R.string.connection_error));
		}
		if (!HttpUtil.isEmpty(response)) {
			return parseCollection(response);
		}
		return 0;
	}
	   
	
	
	/**
	 * Returns RESULT_NEED_RELOGIN for codes 2500 and CMN1039E and RESULT_NO_ITEM for an empty
	 * page. Otherwise it adds each item on the main thread and returns RESULT_SUCCESS. A missing
	 * key throws JSONException, which loadNextPage shows as a toast and treats as a failed page.
	 */
	public int parseCollection(String data) throws JSONException {

		JSONObject jsonObject = new JSONObject(data);
		if (jsonObject.has("errorCode")) {
			String errorCode = jsonObject
					.getString("errorCode");
			if ("2500".equals(errorCode)
					|| "CMN1039E".equals(errorCode)) {
				return RESULT_NEED_RELOGIN;
			}
		}

		String currentPage = jsonObject
				.getString("currentPage");
		JSONArray jsonArray = jsonObject
				.getJSONArray("collectionItems");

		if (jsonArray.length() <= 0) {
			// Removing the listener ends paging, so no later scroll asks for more.
			listView.setOnScrollListener(null);
			return RESULT_NO_ITEM;
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray
					.getJSONObject(i);
			ShopProfile sp = new ShopProfile();
			// collectionId is stored in shopName, time in shopLogo and the page number in
			// shopAddress.
			sp.setShopName(obj.getString("collectionId"));
			sp.setProductId(obj.getString("productId"));
			sp.setParentPartNumber(obj.getString("parentPartNumber"));
			sp.setCatentryId(obj.getString("catentryId"));
			sp.setName(obj.getString("name"));
			sp.setShopLogo(obj.getString("time"));
			sp.setPrice(obj.getString("price"));
			sp.setShopAddress(currentPage);
			// The list is only changed on the main thread, where the adapter reads it.
			runOnUiThread(() -> { items.add(sp); adapter.notifyDataSetChanged(); });
		}
		return RESULT_SUCCESS;
	}

	protected void loadData() {
		actionBar.setTitle(getString(R.string.my_favorite));
		loadNextPage();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 10 items the footer is position 10. For example, a first visible row of 4 and 7
		// visible rows give 4 + 7 - 1 = 10.
		lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
    	int size = items.size();
		// Starts the next page only when the footer is the last visible row and scrolling has
		// stopped.
		if (lastVisibleIndex == size && scrollState == SCROLL_STATE_IDLE) {
			loadNextPage();
		}		
	}

	@Override
	public void onListEmpty() {
		listView.setVisibility(View.GONE);
		noContentLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite_layout2);		
		// initViews must come before loadData, which uses the action bar and footer set up there.
		initViews();
		loadData();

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
