package com.vallafen.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.geliapp.R;
import com.vallafen.adapter.PresaleAdapter;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PresaleCommodityListActivity extends BaseActivity{
	/**
	 * 商品列表、商品列表预约商品的ListView
	 */
	private ListView listView;
	/**
	 * 商品列表、商品列表预约商品的适配器
	 */
	private PresaleAdapter adapter;
	private List<UserProfile> products;
	/** Parsed off the UI thread; moved into products on it. */
	private List<UserProfile> loaded = new ArrayList<UserProfile>();
	private View loadingFooter;
	private int lastVisibleIndex;
	private ProgressBar progressBar;
	private String response;
	private String storeId;
	private String cityId;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist_layout);
		setActionBarTitle(getString(R.string.air_condition));
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The stored value is used if present, otherwise "10151".
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		// This must be created before initViews, because the adapter is built on this same list
		// and later only notified.
		products = new ArrayList<UserProfile>();
		initViews();//初始化listview
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(String... params) {
				loadData();
				return "";
			}

			@Override
			protected void onPostExecute(String uri) {
				progressBar.setVisibility(View.INVISIBLE);
				products.addAll(loaded);
				// Runs on the UI thread after loadData. An empty list covers a failed request, an
				// empty body and a parse error alike.
				if(products.size()==0){
					HttpUtil.showToast(PresaleCommodityListActivity.this,"抱歉，没有相关搜索结果");
					findViewById(R.id.no_content_layout).setVisibility(View.VISIBLE);
				}
				adapter.notifyDataSetChanged();
			}
		}.execute(null, null, null);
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
	/**
	 * 请求数据
	 */
	private void loadData() {
		fetchProducts();
		// requestFailed is a static flag on HttpUtil, set by the fetch just made. The toast is
		// posted to the UI thread because loadData runs in doInBackground.
		if (HttpUtil.requestFailed){
			runOnUiThread(new Runnable(){
				public void run(){
					HttpUtil.showToast(PresaleCommodityListActivity.this, getResources().getString(R.string.connection_error));	
				}
			});					
		}else{
			if (!HttpUtil.isEmpty(response))
				parseProducts(); //解析产品列表
		}	
	}
	/**
	 * 解析产品列表
	 */
	private void parseProducts() {
		// Wraps the body in a resultXml root so the pull parser sees one element. nextText below
		// then returns the whole body, which is read as JSON. The body must contain no tags, or
		// nextText throws and the outer catch drops the whole list.
		String str = "<resultXml>" + response + "</resultXml>";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(str));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (null != name && name.equals("resultXml")) {
						String content = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(content);
							JSONArray presaleLists = jsonObject.getJSONArray("preSaleList"); // 获取特卖商品
							for(int i=0;i<presaleLists.length();i++){
								UserProfile productPro = new UserProfile();
								JSONObject subObject = presaleLists.getJSONObject(i);
								String buyerCount = subObject.getString("buyerCount");
								productPro.setBuyerCount(buyerCount);
								String preSaleId = subObject.getString("preSaleId");
								productPro.setPreSaleId(preSaleId);
								Double prePrice = subObject.getDouble("prePrice");//预订价
								Double price = subObject.getDouble("price");
								// Concatenating a Double always yields at least one decimal digit,
								// so 100 is stored as "100.0".
								productPro.setPrePrice("" + prePrice);
								productPro.setPrice(""+price);
								productPro.setCatentryId(subObject.getString("catentryId"));
								// Both prices are summed as doubles before being turned into text.
								// For example, 100.0 + 2999.0 gives "3099.0".
								productPro.setTotalPrice(""+(prePrice+price));
								productPro.setOfferPrice(subObject.getString("offerPrice"));
								productPro.setName(subObject.getString("name"));//商品名
								productPro.setPartNumber(subObject.getString("partnumber"));
								loaded.add(productPro);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				event = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 抓取预约商品列表
	 */
	private void fetchProducts() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getMobilePreSaleListByConditions?catalogId=10001&langId=-7&storeId=10151&page=1&size=5&nowCity="+cityId+"&cityInventory="+cityId;
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});
		try {
			th.start();
			// join makes the fetch synchronous, so loadData reads response only after the request
			// thread has finished. This runs inside doInBackground.
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 初始化控件
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		findViewById(R.id.actionbar).setVisibility(View.VISIBLE);
		findViewById(R.id.sort_bar).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.listview);
		// A transparent selector, so pressed rows show no highlight.
		listView.setSelector(new ColorDrawable(0));
		adapter = new PresaleAdapter(products,PresaleCommodityListActivity.this);
		loadingFooter = getLayoutInflater().inflate(R.layout.listview_loading,
				null);
		listView.addFooterView(loadingFooter);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Index of the last visible row, with the footer counted as a row. For example,
				// first 0 with 5 visible gives 4.
				lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
				
			}
		});
		findViewById(R.id.actionbar_grid).setVisibility(View.GONE);
		findViewById(R.id.actionbar_back).setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击底部加载视图时不跳转
				if (position >= products.size()) {
					return;
				}
				Intent intent = new Intent(PresaleCommodityListActivity.this,ProductDetailActivity.class);
				intent.putExtra("catentryId", products.get(position).getCatentryId());
				intent.putExtra("isPresale", true);
				startActivity(intent);				
			}
		});
	}
}
