/*
 * Shows a product list filled from a category, from a search term passed in the intent, from a
 * keyword typed into the search bar, or, on the main tab, from a recommendation feed. Every load
 * runs in an AsyncTask. Its doInBackground starts a worker thread for the HTTP request and joins
 * it, then parses the reply. The JSON text is wrapped in one XML element, pulled back out with
 * XmlPullParser and read with org.json. Parsed items are posted to the UI thread one at a time and
 * added to list or recommendList, and onPostExecute then shows the rows or a no-results toast. The
 * paging fields pageNumber, orderBy, isLastItem and lastItem are reset by each sort or search
 * click and advanced by the scroll listener when the footer comes into view.
 */
package com.vallafen.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.ProductListAdapter;
import com.vallafen.model.Commodity;
import com.vallafen.utils.CommonUtil;
import com.vallafen.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 所有分类中的查询结果页面
 * */
public class SearchActivity extends ActionBackActivity {

	// 定义日志标签
	private static final String TAG = "SearchActivity";

	// 指定页码
	private int pageNumber = 1;
	// 标识是否到达商品列表的最后
	private boolean isLastItem = false;

	// 记录滑动到最后一个对象的位置
	private int lastItem;

	// 底部加载进度显示条
	private View loadingView;

	// 进度条
	private ProgressBar progressBar;

	// 商品列表
	private List<Commodity> list;

	// 推荐商品列表
	private List<Commodity> recommendList;

	// ListView控件
	private ListView listview;

	// 推荐列表listview
	private ListView recomendListview;

	// 商品列表注入器
	private ProductListAdapter adapter;

	// 推荐商品列表注入器
	private ProductListAdapter recomendAdapter;

	// 综合文本框
	private TextView comment;

	// 销量文本框
	private TextView amount;

	// 时间文本框
	private TextView time;

	// 价格的父容器
	private LinearLayout price;

	// 价格文本框
	private TextView priceText;

	// 价格排序方向标记
	private boolean priceUp;

	// 接口返回的JSON数据
	private String result;

	// 接口返回的JSON数据
	private String recomendResult;

	// 标记：是否带返回按钮
	private boolean has_back = false;

	// 标记 是否从主页过来
	private boolean main_tab = false;

	// 门店ID
	private String storeId;

	// 城市code
	private String cityId;

	// 排序方式
	private String orderBy = "2";

	// 分类ID
	private String categoryId;

	// 搜索actionbar
	private View search_actionbar;

	/**
	 * Tapping this view starts a keyword search rather than cancelling one, as its listener in
	 * setupViews shows.
	 */
	private TextView tv_cancel;

	// 搜索框
	private EditText et_search;

	// 搜索关键字
	private String searchTerm;

	// 排序条
	private View sort_bar;

	// actionbar
	private View actionbar;

	/**
	 * Store and city codes come from preferences, with fixed defaults. The has_back and main_tab
	 * flags are read before setupViews because it picks the bars and adapter from them. It also
	 * builds the recommendation adapter over recommendList, so that list must exist first. With
	 * has_back set, the first page loads at once; with main_tab set, recommendations load as well.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productlist_layout);
		setActionbar(getString(R.string.air_condition));
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		storeId = (String) SharedPreferencesUtils.getParam(this, "storeId",
				"10151");
		cityId = (String) SharedPreferencesUtils.getParam(this, "cityId", "110");
		// 获取是否带返回按钮
		has_back = getIntent().getBooleanExtra("has_back", false);
		// 获取是否从主页过来
		main_tab = getIntent().getBooleanExtra("main_tab", false);
		list = new ArrayList<Commodity>();
		recommendList = new ArrayList<Commodity>();
		setupViews();
		// Without has_back nothing is fetched here, so the product list stays empty until a
		// keyword is searched.
		if (has_back) {
			// 带搜索关键字过来的
			if (getIntent().hasExtra("fromHome")) {
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<String, String, String>() {

					protected void onPreExecute() {
					}

					@Override
					protected String doInBackground(String... params) {
						// Runs on a pool thread and waits until the request thread has joined, so
						// the page is parsed before onPostExecute runs.
						getCommodityList(orderBy);
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						// parseXml posts its items to the main queue before this callback is
						// queued, so list.size() already counts them and an empty first page shows
						// the toast.
						progressBar.setVisibility(View.INVISIBLE);
						if (list.size() == 0) {
							CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
						} else {
							adapter.showList(list);
						}
						adapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			} else {
				// categoryId is set before the task starts because getConnection reads it when it
				// builds the URL.
				categoryId = getIntent().getStringExtra("categoryId");
				// 商品列表
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<String, String, String>() {
					protected void onPreExecute() {
					}

					@Override
					protected String doInBackground(String... params) {
						getCommodityList(orderBy);
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						progressBar.setVisibility(View.INVISIBLE);
						if (list.size() == 0) {
							CommonUtil.toast(SearchActivity.this, "抱歉，没有相关结果");
						} else {
							adapter.showList(list);
						}
						adapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			}
		}
		// 主页推荐列表
		if (main_tab) {
			// This does not depend on has_back; the task fills recommendList, which
			// recomendAdapter already wraps.
			getRecomendList();
		}
	}

	// 初始化控件
	private void setupViews() {
		// Wires every view and listener from the has_back and main_tab fields, so onCreate must
		// read those flags before calling it.
		actionbar = findViewById(R.id.actionbar);
		search_actionbar = findViewById(R.id.search_actionbar);
		// 不带返回按钮时显示搜索栏
		if (!has_back) {
			actionbar.setVisibility(View.GONE);
			search_actionbar.setVisibility(View.VISIBLE);
		}
		// The sort bar stays hidden until a branch below or a keyword search shows it.
		sort_bar = findViewById(R.id.sort_bar);
		// 默认隐藏 由标记判断是否显示
		sort_bar.setVisibility(View.GONE);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		// 综合文本框
		comment = (TextView) findViewById(R.id.comment);
		// 销量
		amount = (TextView) findViewById(R.id.amount);
		// 价格文本
		priceText = (TextView) findViewById(R.id.priceText);
		time = (TextView) findViewById(R.id.time);
		price = (LinearLayout) findViewById(R.id.price);
		et_search = (EditText) findViewById(R.id.et_search);

		// The product adapter starts over its own empty list; rows reach it later through
		// showList(list).
		List<Commodity> tempList = new ArrayList<Commodity>();
		// 商品列表adapter
		adapter = new ProductListAdapter(tempList, this);
		loadingView = getLayoutInflater().inflate(R.layout.listview_loading,
				null);
		// 商品listview
		listview = (ListView) findViewById(R.id.listview);
		listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The footer is added before setAdapter, so the ListView wraps the adapter in a
		// HeaderViewListAdapter, and the cast in the item-click listener relies on that.
		listview.addFooterView(loadingView);
		// In main-tab mode no scroll listener is set, so that list never pages on scroll.
		if (main_tab) {
			// 推荐adapter
			recomendAdapter = new ProductListAdapter(recommendList, this);
			listview.setAdapter(recomendAdapter);
		} else {
			// 商品列表listview
			listview.setAdapter(adapter);
			// 商品列表listview滚动监听
			listview.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					Log.i(TAG, "-- enter onScrollStateChanged --");
					int count = list.size();
					// A page loads only when no empty page has come back, the list is idle, and
					// the last visible position equals list.size(), the footer's position.
					// Example: with 10 items the footer is at position 10. If rows 3 to 10 are on
					// screen, onScroll stores 3 + 8 - 1 = 10, so the next page is requested.
					if (!isLastItem && lastItem == count
							&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// 显示加载
						loadingView.setVisibility(View.VISIBLE);
						// The URL builders read pageNumber inside doInBackground, so it must rise
						// before the task starts; a failed request lowers it again.
						pageNumber++;

						new AsyncTask<String, String, String>() {

							@Override
							protected void onPreExecute() {

							}

							@Override
							protected String doInBackground(String... params) {

								getCommodityList(orderBy);
								return "";
							}

							@Override
							protected void onPostExecute(String result) {
								progressBar.setVisibility(View.INVISIBLE);
								// The footer shown when the load began is hidden once the task
								// ends, whether or not rows came back.
								loadingView.setVisibility(View.GONE);
								if (list.size() == 0) {
									CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
								} else {
									adapter.showList(list);
								}
								adapter.notifyDataSetChanged();
							}
						}.execute(null, null, null);
					}
					Log.i(TAG, "-- exit onScrollStateChanged --");
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					Log.i(TAG, "-- enter onScroll--");
					// Index of the last row on screen, footer included; only onScrollStateChanged
					// reads it.
					lastItem = firstVisibleItem + visibleItemCount - 1;
					Log.i(TAG, "lastItem is " + lastItem);
					Log.i(TAG, "-- exit onScroll--");
				}

			});
		}
		// 绑定商品综合点击事件
		comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清空列表
				list.clear();
				// Clearing list and resetting isLastItem and lastItem restarts paging for the new
				// order, and the notify refreshes the adapter before the fetch.
				isLastItem = false;
				lastItem = 0;
				adapter.notifyDataSetChanged();
				// The chosen sort label turns black and the other three turn grey.
				comment.setTextColor(Color.BLACK);
				amount.setTextColor(0xff727272);
				priceText.setTextColor(0xff727272);
				time.setTextColor(0xff727272);
				// 显示进度条
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<String, String, String>() {

					@Override
					protected void onPreExecute() {

					}

					@Override
					protected String doInBackground(String... params) {
						// 将查询条件还原
						pageNumber = 1;
						// Code "2" is also the field's initial value, so this click restores the
						// default order.
						orderBy = "2";
						getCommodityList(orderBy);
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						progressBar.setVisibility(View.INVISIBLE);
						if (list.size() == 0) {
							CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
						} else {
							adapter.showList(list);
						}
						adapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			}
		});

		// 绑定销量点击事件
		amount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清空列表
				list.clear();
				isLastItem = false;
				lastItem = 0;
				adapter.notifyDataSetChanged();
				comment.setTextColor(0xff727272);
				amount.setTextColor(Color.BLACK);
				priceText.setTextColor(0xff727272);
				time.setTextColor(0xff727272);
				// 显示进度条
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<String, String, String>() {

					@Override
					protected void onPreExecute() {

					}

					@Override
					protected String doInBackground(String... params) {
						pageNumber = 1;
						// Each sort click stores pageNumber and orderBy in the fields, so later
						// scroll pages keep the same order.
						orderBy = "1";
						getCommodityList(orderBy);
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						progressBar.setVisibility(View.INVISIBLE);
						if (list.size() == 0) {
							CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
						} else {
							adapter.showList(list);
						}
						adapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			}
		});

		// 绑定时间点击事件
		time.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				list.clear();
				isLastItem = false;
				lastItem = 0;
				adapter.notifyDataSetChanged();
				comment.setTextColor(0xff727272);
				amount.setTextColor(0xff727272);
				priceText.setTextColor(0xff727272);
				time.setTextColor(Color.BLACK);
				// 显示进度条
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<String, String, String>() {

					@Override
					protected void onPreExecute() {

					}

					@Override
					protected String doInBackground(String... params) {
						pageNumber = 1;
						orderBy = "3";
						getCommodityList(orderBy);
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						progressBar.setVisibility(View.INVISIBLE);
						if (list.size() == 0) {
							CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
						} else {
							adapter.showList(list);
						}
						adapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			}
		});

		// 绑定价格点击事件
		price.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清空列表
				list.clear();
				isLastItem = false;
				lastItem = 0;
				adapter.notifyDataSetChanged();
				comment.setTextColor(0xff727272);
				amount.setTextColor(0xff727272);
				priceText.setTextColor(Color.BLACK);
				time.setTextColor(0xff727272);
				// 显示进度条
				progressBar.setVisibility(View.VISIBLE);
				new AsyncTask<String, String, String>() {

					@Override
					protected void onPreExecute() {

					}

					@Override
					protected String doInBackground(String... params) {
						// 对价格进行升序和降序处理
						if (priceUp) {
							pageNumber = 1;
							orderBy = "4";
							getCommodityList(orderBy);
							priceUp = false;
						} else {
							pageNumber = 1;
							orderBy = "5";
							getCommodityList(orderBy);
							priceUp = true;
						}

						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						progressBar.setVisibility(View.INVISIBLE);
						if (list.size() == 0) {
							CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
						} else {
							adapter.showList(list);
						}
						adapter.notifyDataSetChanged();
					}
				}.execute(null, null, null);
			}
		});
		// 搜索按钮
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				list.clear();
				isLastItem = false;
				lastItem = 0;
				adapter.notifyDataSetChanged();
				// 获得搜索关键字
				searchTerm = et_search.getText().toString().trim();
				// pageNumber is reset even for an empty term. orderBy keeps the last sort chosen,
				// so a new search uses it.
				pageNumber = 1;
				// When CommonUtil.isEmpty accepts the trimmed term, only a prompt is shown and the
				// list stays cleared.
				if (CommonUtil.isEmpty(searchTerm)) {
					CommonUtil.toast(SearchActivity.this, "请输入关键字");
				} else {
					search_actionbar.setVisibility(View.GONE);
					actionbar.setVisibility(View.VISIBLE);
					sort_bar.setVisibility(View.VISIBLE);
					// 关掉键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// 得到InputMethodManager的实例
					if (imm.isActive()) {
						// 如果开启
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
								InputMethodManager.HIDE_NOT_ALWAYS);
						// 关闭软键盘，开启方法相同，这个方法是切换开启与关闭状态的
					}
					progressBar.setVisibility(View.VISIBLE);
					// In the search tab the results replace the recommendations on screen.
					listview.setAdapter(adapter);

					new AsyncTask<String, String, String>() {

						@Override
						protected void onPreExecute() {

						}

						@Override
						protected String doInBackground(String... params) {
							// When the intent did not set has_back, getCommodityList sends the
							// searchTerm just read from the box.
							getCommodityList(orderBy);
							return "";
						}

						@Override
						protected void onPostExecute(String result) {
							progressBar.setVisibility(View.INVISIBLE);
							if (list.size() == 0) {
								CommonUtil.toast(SearchActivity.this, "抱歉，没有相关搜索结果");
							} else {
								adapter.showList(list);
							}
							adapter.notifyDataSetChanged();
						}
					}.execute(null, null, null);
				}
			}
		});
		// Main-tab mode skips this bar setup and keeps the layout chosen at the top of setupViews.
		if (!main_tab) {
			Intent it = getIntent();
			if ((it != null)) {
				// Reads the flag from the intent again; it has the same value as the has_back
				// field set in onCreate.
				boolean has_back = it.getBooleanExtra("has_back", false);
				if (has_back) {
					// 显示返回按钮和排序条
					findViewById(R.id.actionbar_back).setVisibility(
							View.VISIBLE);
					search_actionbar.setVisibility(View.GONE);
					actionbar.setVisibility(View.VISIBLE);
					sort_bar.setVisibility(View.VISIBLE);
				} else {
					// 隐藏返回 显示搜索图标
					findViewById(R.id.actionbar_back).setVisibility(View.GONE);
					ImageView actionbar_grid = (ImageView) findViewById(R.id.actionbar_grid);
					actionbar_grid.setBackgroundResource(R.drawable.icon_search);
					actionbar_grid.setVisibility(View.VISIBLE);
					// The search icon brings back the empty search bar and hides the action bar
					// and sort bar; it does not clear list.
					actionbar_grid.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							search_actionbar.setVisibility(View.VISIBLE);
							actionbar.setVisibility(View.GONE);
							sort_bar.setVisibility(View.GONE);
							et_search.setText("");
						}
					});

				}
			} else {
				findViewById(R.id.actionbar_back).setVisibility(View.GONE);
			}
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 推荐列表和商品列表分别取数据，底部加载条不响应
				List<Commodity> items = ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter() == recomendAdapter ? recommendList : list;
				// Positions past the data are the loading footer, and tapping them does nothing.
				// The rows come from recommendList while the recommendations are shown, otherwise from list.
				if (position >= items.size()) {
					return;
				}
				// Only the chosen item's unique id is passed to the detail screen.
				Intent intent = new Intent(SearchActivity.this,
						ProductDetailActivity.class);
				// 把数据传递到详情界面
				intent.putExtra("productId", items.get(position).getUniqueId());
				startActivity(intent);
			}
		});
	}

	// 获取推荐商品列表
	private void getRecomendList() {
		// Shows the spinner before the background fetch; onPostExecute shows no_content_layout
		// when nothing was parsed.
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				getReCommendCommodities();
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				progressBar.setVisibility(View.INVISIBLE);
				// Recommendation items were posted to the UI thread ahead of this callback, so the
				// emptiness check sees them.
				if (recommendList.isEmpty()) {
					findViewById(R.id.no_content_layout).setVisibility(
							View.VISIBLE);
					CommonUtil.toast(SearchActivity.this, "抱歉，没有相关结果");
				} else {
					recomendAdapter.showList(recommendList);
				}
				recomendAdapter.notifyDataSetChanged();
			}
		}.execute(null, null, null);
	}

	// 获取推荐商品列表数据
	private void getReCommendCommodities() {
		// Blocks this background thread until the request finishes; the error flag is then tested
		// before any parsing.
		getRecomendConnection();
		if (CommonUtil.serviceIsError) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CommonUtil.toast(SearchActivity.this,
							getResources().getString(R.string.connection_error));
				}
			});
		} else {
			// An empty reply skips parsing, so no new recommendations are added.
			if (CommonUtil.isEmpty(recomendResult)) {
				return;
			} else {
				// 解析XML
				parseRecomendResult();
			}
		}
	}

	// 解析返回的XML
	private void parseRecomendResult() {
		XmlPullParser parser = Xml.newPullParser();
		// htmlEncode escapes the reply's markup characters, so the JSON becomes plain text inside
		// one element, and nextText returns it unescaped. For example, a reply containing a & b is
		// wrapped as a &amp; b and read back as a & b.
		String result_Xml = "<resultXml" + ">" + TextUtils.htmlEncode(recomendResult) + "</resultXml>";
		try {
			parser.setInput(new StringReader(result_Xml));
			int eventType = parser.getEventType();// 触发第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ((tagName != null) && ("resultXml".equals(tagName))) {
						String commodities = parser.nextText();
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(commodities);
							// Recommendations are read from a top-level results array rather than
							// from result.catalogEntryView as in parseXml, and buyable is not read
							// here.
							JSONArray commodityList = jsonObject
									.getJSONArray("results");
							// A JSONException on any entry ends the loop; entries posted before it
							// stay in recommendList.
							for (int i = 0; i < commodityList.length(); i++) {
								JSONObject comodity = commodityList
										.getJSONObject(i);
								Commodity item = new Commodity();
								item.setXlistprice(comodity
										.getString("xlistprice"));
								item.setXofferprice(comodity
										.getString("xofferprice"));
								item.setHasSingleSKU(comodity
										.getBoolean("hasSingleSKU"));
								item.setName(comodity.getString("name"));
								item.setPartNumber(comodity
										.getString("partNumber"));
								item.setUniqueId(comodity.getString("uniqueID"));
								// The shown list changes on the UI thread only, with its notify.
								runOnUiThread(new Runnable() {
									public void run() {
										// item is a new local on each pass, so each posted
										// runnable adds its own entry.
										recommendList.add(item);
										recomendAdapter.notifyDataSetChanged();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				// After nextText the parser rests on the closing tag, so next() reaches
				// END_DOCUMENT and the loop ends.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 调用接口获取推荐商品列表XML
	private void getRecomendConnection() {
		// Only storeId varies in this URL; the other query values are fixed.
		final String urlStr = CommonUtil.url
				+ "/webapp/wcs/stores/servlet/getRecommendedDataByConditions?storeId="
				+ storeId
				+ "&catalogId=10001&langId=-7&emsName=HomePageMobileRecommend";
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 调用工具类
				recomendResult = CommonUtil.fetchString(urlStr);
			}
		});
		try {
			thread.start();
			// start followed by join makes the fetch synchronous for the calling background
			// thread. If join is interrupted, recomendResult is read as it stands.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 获取商品列表
	private void getCommodityList(String orderBy) {
		// The orderBy parameter hides the field of the same name, and callers pass the field. The
		// intent flags are read again on each call, so a fromHome launch overwrites the searchTerm
		// field with the intent's term every time.
		boolean has_back = getIntent().getBooleanExtra("has_back", false);
		if (has_back) {
			// 带搜索关键字过来的
			if (getIntent().hasExtra("fromHome")) {
				searchTerm = getIntent().getStringExtra("searchTerm");
				// 获取接口返回的XML
				getConnectionSearch(orderBy);
			} else {
				// 按分类获取
				// 获取接口返回的XML
				getConnection(orderBy);
			}
		} else {
			// 按关键字搜索商品列表
			getConnectionSearch(orderBy);
		}

		// This flag is checked only after the request has returned. When set, a connection-error
		// toast is posted to the UI thread and nothing is parsed, so list keeps whatever it held.
		// The page number goes back, so the next scroll asks for the same page again.
		if (CommonUtil.serviceIsError) {
			pageNumber--;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CommonUtil.toast(SearchActivity.this,
							getResources().getString(R.string.connection_error));
				}
			});
		} else {
			// An empty reply returns without parsing and without marking the end of the list.
			if (CommonUtil.isEmpty(result)) {
				return;
			} else {
				// 解析XML
				parseXml();
			}
		}
	}

	// 解析返回的XML
	private void parseXml() {
		XmlPullParser parser = Xml.newPullParser();
		// Wrapping the escaped reply in one resultXml element makes the whole JSON text that
		// element's content. nextText() then hands it back as a single string. No other tag is
		// looked at.
		String result_xml = "<resultXml" + ">" + TextUtils.htmlEncode(result) + "</resultXml>";
		try {
			parser.setInput(new StringReader(result_xml));
			int eventType = parser.getEventType();// 触发第一个事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ((tagName != null) && ("resultXml".equals(tagName))) {
						String json = parser.nextText();
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(json);
							// Products sit in result.catalogEntryView. A missing key raises
							// JSONException, which is printed and leaves list unchanged.
							JSONObject jo = jsonObject.getJSONObject("result");
							JSONArray jaCatelog = jo
									.getJSONArray("catalogEntryView");
							// An empty page marks the end. isLastItem is set on the UI thread, and
							// the scroll listener stops asking for pages until a sort or search
							// click clears it.
							if (jaCatelog.length() <= 0) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										CommonUtil.toast(SearchActivity.this,
												"已全部加载");
										isLastItem = true;
									}
								});
							}
							// Each entry is copied into a new Commodity. A missing or mistyped
							// field throws JSONException and drops the rest of the page.
							for (int i = 0; i < jaCatelog.length(); i++) {
								JSONObject joCatelog = jaCatelog
										.getJSONObject(i);
								Commodity item = new Commodity();
								item.setBuyable(joCatelog.getBoolean("buyable"));
								item.setXlistprice(joCatelog
										.getString("xlistprice"));
								item.setXofferprice(joCatelog
										.getString("xofferprice"));
								item.setHasSingleSKU(joCatelog
										.getBoolean("hasSingleSKU"));
								item.setName(joCatelog.getString("name"));
								item.setPartNumber(joCatelog
										.getString("partNumber"));
								item.setUniqueId(joCatelog.getString("uniqueID"));
								// One runnable is posted per item, so each add and its notify run
								// together on the UI thread.
								runOnUiThread(new Runnable() {
									public void run() {
										list.add(item);
										adapter.notifyDataSetChanged();
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				case XmlPullParser.END_TAG:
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

	// 调用接口获取商品列表XML
	private void getConnection(String orderBy) {
		// The category URL combines storeId, categoryId, orderBy, cityId and pageNumber; the page
		// size is fixed at 10 in the query.
		final String urlStr = CommonUtil.url
				+ "/webapp/wcs/stores/servlet/getStoreCatentryCmd?method=byCategory&storeId="
				+ storeId
				+ "&categoryId="
				+ categoryId
				+ "&orderBy="
				+ orderBy
				+ "&nowCity="
				+ cityId
				+ "&searchSource=Q&langId=-7&currency=CNY&pageSize=10&pageNumber="
				+ pageNumber;

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 调用工具类
				result = CommonUtil.fetchString(urlStr);
			}
		});
		try {
			// The worker writes result and the caller reads it after join returns, which makes the
			// write visible to the caller.
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// 调用接口获取商品列表XML
	private void getConnectionSearch(String orderBy) {
		// Unlike the category request, the query string is built apart from the URL and passed
		// with it to the two-argument fetchString.
		final String urlStr = CommonUtil.url
				+ "/webapp/wcs/stores/servlet/getStoreCatentryCmd";

		final StringBuffer stringBuffer = new StringBuffer();
		try {
			// Only searchTerm is URL-encoded as UTF-8; storeId, orderBy, cityId and pageNumber are
			// appended as they are.
			stringBuffer
					.append("method=bySearchTerm&storeId=" + storeId
							+ "&searchTerm=")
					.append(URLEncoder.encode(searchTerm, "utf-8"))
					.append("&orderBy=" + orderBy + "&nowCity=" + cityId
							+ "&searchSource=Q&langId=-7&currency=CNY&pageSize=10&pageNumber="
							+ pageNumber);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 调用工具类
				result = CommonUtil.fetchString(urlStr, stringBuffer);
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paired with the analytics call in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPause(this);
	}

	/**
	 * On each resume with has_back false, the search bar replaces the action bar, for example
	 * after returning from the detail screen; the sort bar and list are left as they were.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onResume(this);
		// 不带返回按钮时显示搜索栏
		if (!has_back)
		{
			actionbar.setVisibility(View.GONE);
			search_actionbar.setVisibility(View.VISIBLE);
		}
	};
}
