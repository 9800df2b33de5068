/*
 * Shows a paged list of products for one category or one search term, scoped to the current city
 * and store, with sorting and an area picker. State is shared through fields: categoryId or
 * searchTerm, sortOrder, storeId and cityId choose what fetchProducts requests, pageNumber is the
 * last page loaded, loading blocks overlapping requests, and allLoaded stops paging once the
 * server returns an empty page. loadProducts clears the list and fetches page 1, while a scroll
 * listener appends the next page when the list comes to rest at its end. Changing the sort,
 * returning from the area picker with code 2, or resuming with a different stored city restarts
 * from page 1.
 */
package com.vallafen.activity.product;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.model.UserProfile;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * searchTerm is null for category browsing; when set it switches the request to search mode,
	 * and categoryId is then left out of the URL.
	 */
	private String categoryId, storeId, cityId, cityName, searchTerm;
	/**
	 * pageNumber is the last page whose items are in products; sortOrder is sent as the orderBy
	 * parameter.
	 */
	private int sortOrder, pageNumber;
	/**
	 * loading is set before each request and cleared in onPostExecute; allLoaded is set only when
	 * the error text contains 已全部加载 and cleared by any successful page.
	 */
	private boolean loading, allLoaded;
	private TextView sortView, areaView, filterView;
	private ListView productList;
	private BaseAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;
	private List<UserProfile> products;
	private View footerView, sortPanel;
	private MyActionBar actionBar;

	/**
	 * Set at the end of initViews together with imageLoader.init; both run inside onCreate, before
	 * the first layout pass calls getView.
	 */
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Restarts the list from page 1: the old rows are cleared at once, then page 1 is fetched and
	 * appended. A call while any load is running, including a scroll-triggered page, is ignored.
	 */
	private void loadProducts() {
		if (!loading) {
			if (products == null) {
				products = new ArrayList<UserProfile>();
			}
			products.clear();
			adapter.notifyDataSetChanged();
			pageNumber = 1;
			loading = true;
			new AsyncTask<String, Void, String>() {
				private List<UserProfile> fetchedProducts;

				@Override
				protected String doInBackground(String... params) {
					// The query values come from execute's arguments, but pageNumber is read from
					// the field, which was just reset to 1.
					String categoryId = params[0];
					String searchTerm = params[1];
					String ret = "success";
					try {
						fetchedProducts = fetchProducts(categoryId, searchTerm,
								pageNumber);
					} catch (Exception e) {
						e.printStackTrace();
						ret = e.getMessage();
					}
					return ret;
				}

				@Override
				public void onPostExecute(String result) {
					// An empty page shows the toast and sets allLoaded, so scrolling will not ask
					// again until a later success clears it.
					loading = false;
					if (!"success".equals(result)) {
						HttpUtil.showToast(ProductListActivity.this, result);
						if (result.contains("已全部加载")) {
							allLoaded = true;
						}
					} else {
						allLoaded = false;
						products.addAll(fetchedProducts);
						adapter.notifyDataSetChanged();
					}
				}
			}.execute(categoryId, searchTerm);
		}
	}

	/**
	 * Requests one page of ten products and maps each entry to a UserProfile. storeId, sortOrder
	 * and cityId are read from the fields at call time, on the background thread. It throws with a
	 * user-facing message on the HttpUtil failure flag, on an empty page (已全部加载, which callers use
	 * to set allLoaded) and on a malformed reply.
	 */
	public List<UserProfile> fetchProducts(String categoryId,
			String searchTerm, int pageNumber) throws Exception {
		List<UserProfile> products = new LinkedList<UserProfile>();
		String url = "";
		String categoryUrl = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getStoreCatentryCmd?method=byCategory&storeId="
				+ storeId + "&categoryId=" + categoryId + "&orderBy="
				+ sortOrder + "&nowCity=" + cityId
				+ "&searchSource=Q&langId=-7&currency=CNY&pageSize=10&"
				+ "pageNumber=" + pageNumber;
		String urlWithSearchTerm = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getStoreCatentryCmd?method=bySearchTerm&storeId="
				+ storeId
				+ "&searchTerm="
				+ Uri.encode(searchTerm)
				+ "&orderBy="
				+ sortOrder
				+ "&nowCity="
				+ cityId
				+ "&searchSource=Q&langId=-7&currency=CNY&pageSize=10&pageNumber="
				+ pageNumber;
		// Both URLs are built but only one is used: a null searchTerm picks the category query.
		if (searchTerm == null) {
			url = categoryUrl;
		} else {
			url = urlWithSearchTerm;
		}
		String response = HttpUtil.fetchString(url);
		// requestFailed is a static flag on HttpUtil, checked right after the fetch.
		if (HttpUtil.requestFailed) {
			throw new Exception("网络错误，请检查网络连接是否正常。");
		}
		try {
			JSONObject jObject = new JSONObject(response);
			jObject = jObject.getJSONObject("result");
			JSONArray jArray = jObject.getJSONArray("catalogEntryView");
			// An empty catalogEntryView means the previous page was the last. With 23 matching
			// items and pageSize 10, pages 1 to 3 return 10, 10 and 3 entries and page 4 throws
			// 已全部加载.
			if (jArray.length() > 0) {
				for (int i = 0; i < jArray.length(); i++) {
					try {
						jObject = jArray.getJSONObject(i);
						UserProfile product = new UserProfile();
						product.setEnabled(jObject.getBoolean("buyable"));
						// 价格
						product.setOfferPrice(jObject.getString("xofferprice"));
						product.setVip(jObject.getBoolean("hasSingleSKU"));
						// 商品名称
						product.setName(jObject.getString("name"));
						// The name is split on underscores: "A_B_C" gives name "A B" and info "C",
						// "A" gives name "A" and empty info, and parts after the third are
						// dropped. A name made only of underscores splits into an empty array,
						// leaving an empty name. The setName call before the split is always
						// overwritten.
						String[] nameParts = jObject.getString("name").split("_");
						if (nameParts.length == 1) {
							product.setName(nameParts[0]);
						} else if (nameParts.length >= 2) {
							product.setName(nameParts[0] + " " + nameParts[1]);
						} else {
							product.setName("");
						}
						// 商品介绍
						if (nameParts.length >= 3) {
							product.setAvatar(nameParts[2]);
						} else {
							product.setAvatar("");
						}
						// 商品图片链接
						product.setPartNumber(jObject.getString("partNumber"));

						product.setProductId(jObject.getString("uniqueID"));// 商品详情连接
						// Missing comment count and sales amount default to "0"; a missing
						// xitemtype, or an xcity that is missing or not above 0, leaves that field
						// at its UserProfile default.
						if (jObject.has("xcomment")) {
							product.setBankCard(jObject
									.getString("xcomment"));
						} else {
							product.setBankCard("0");
						}
						if (jObject.has("xsalesamount")) {
							product.setSalesAmount(jObject
									.getString("xsalesamount"));
						} else {
							product.setSalesAmount("0");
						}
						if (jObject.has("xcity")
								&& jObject.getInt("xcity") > 0) {
							product.setLoginType(jObject.getInt("xcity"));
						}
						if (jObject.has("xitemtype")) {
							product.setPayType(jObject.getInt("xitemtype"));
						}
						// The key holding this city's value is derived from cityId; entries
						// without that key get -1.
						String channelPath = UserProfile.getChannelCode(cityId);
						product.setStoreType(jObject.has(channelPath) ? jObject.getInt(channelPath) : -1);
						products.add(product);
					} catch (JSONException e) {
						// One bad entry is logged and skipped while the rest of the page still
						// loads, so a page can hold fewer than ten products.
						e.printStackTrace();
					}
				}
			} else {
				throw new Exception("已全部加载");
			}
		} catch (JSONException e) {
			// A missing result or catalogEntryView key ends the whole page with 系统错误.
			e.printStackTrace();
			throw new Exception("系统错误");
		}
		return products;
	}

	private void initViews() {
		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("商品列表");
		sortView = (TextView) findViewById(R.id.tv_sort);
		sortView.setOnClickListener(this);
		areaView = (TextView) findViewById(R.id.tv_area);
		areaView.setOnClickListener(this);
		filterView = (TextView) findViewById(R.id.tv_filter);
		filterView.setOnClickListener(this);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return products == null ? 0 : products.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ProductListActivity.this).inflate(
							R.layout.layout_category_product_list_item, null,
							false);
				}

				// No bounds check here; getCount keeps position within products.
				UserProfile product = products.get(position);
				TextView textView = (TextView) convertView
						.findViewById(R.id.tv_name);
				textView.setText(product.getName());
				// Visibility is set on every bind because rows are recycled; without the else
				// branch a reused row could stay hidden.
				if (HttpUtil.isEmpty(product.getName())) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
				}
				textView = (TextView) convertView.findViewById(R.id.tv_info);
				textView.setText(product.getAvatar());
				if (HttpUtil.isEmpty(product.getAvatar())) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
				}
				textView = (TextView) convertView.findViewById(R.id.tv_city);
				textView.setText(cityName + " ");
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.iv_product);
				// The placeholder is set first so a recycled row does not show the previous
				// product's picture while the thumbnail loads.
				imageView.setImageResource(R.drawable.default2);
				imageLoader.displayImage(HttpUtil.getThumbnailUrl(
						product.getPartNumber(), "100", "100"), imageView,
						displayOptions);
				// offerPrice must parse as a number; a price of exactly 0 shows 据实报价 instead of a
				// formatted amount.
				double price = Double.parseDouble(product.getOfferPrice());
				textView = (TextView) convertView.findViewById(R.id.tv_price);
				if (price == 0) {
					textView.setText("据实报价");
				} else {
					textView.setText("￥" + HttpUtil.formatPrice(price));
				}
				textView = (TextView) convertView
						.findViewById(R.id.tv_inventory);
				if (UserProfile.isEligible(product)) {
					textView.setText("有货");
					textView.setTextColor(0xffcc0000);
				} else {
					textView.setTextColor(0xffaaaaaa);
					textView.setText("无货");
				}
				textView = (TextView) convertView.findViewById(R.id.tv_sales);
				if (product.getSalesAmount() != null) {
					textView.setText("已售：" + product.getSalesAmount());
				} else {
					textView.setText("");
				}
				return convertView;
			}
		};
		itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Intent intent = new Intent(ProductListActivity.this,
						ProductDetailActivity.class);
				// If the lookup fails, such as a tap on the loading footer whose position is past
				// the end of products, no detail page opens.
				try {
					intent.putExtra("productId", products.get(position)
							.getProductId());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				startActivity(intent);
			}
		};
		// Inflated once; it is added as a footer only while a next page is loading and removed
		// again in onPostExecute.
		footerView = LayoutInflater.from(this).inflate(
				R.layout.listview_loading, null);
		footerView.setVisibility(View.GONE);
		productList = (ListView) findViewById(R.id.lv_productList);
		productList.setVerticalScrollBarEnabled(false);
		productList.setAdapter(adapter);
		productList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		productList.setOnItemClickListener(itemClickListener);
		productList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Paging starts only when scrolling stops with the last row visible, no load
				// running and the end not reached. With 10 rows getCount() is 10, so the last
				// visible position must be at least 9.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (!loading
							&& !allLoaded
							&& view.getLastVisiblePosition() >= view.getCount() - 1) {
						// loading is set before the task starts so a second idle event cannot
						// start a duplicate request.
						loading = true;
						footerView.setVisibility(View.VISIBLE);
						productList.addFooterView(footerView);
						new AsyncTask<String, Void, String>() {
							private List<UserProfile> fetchedProducts;

							@Override
							protected String doInBackground(String... params) {
								String ret = "success";
								try {
									// Requests pageNumber + 1 without changing the field;
									// pageNumber advances only on success, so a failed page is
									// asked for again on the next scroll.
									fetchedProducts = fetchProducts(
											categoryId, searchTerm,
											pageNumber + 1);
								} catch (Exception e) {
									e.printStackTrace();
									ret = e.getMessage();
								}
								return ret;
							}

							@SuppressLint("NewApi")
							@Override
							public void onPostExecute(String result) {
								// Once the activity is destroyed no view or field is touched, so
								// the footer and the loading flag are left as they were.
								if (isDestroyed()) {
									System.out.println("activity已结束，不进行任何操作");
								} else {
									loading = false;
									footerView.setVisibility(View.GONE);
									productList.removeFooterView(footerView);
									if (!"success".equals(result)) {
										HttpUtil.showToast(
												ProductListActivity.this,
												result);
										if (result.contains("已全部加载")) {
											allLoaded = true;
										}
									} else {
										allLoaded = false;
										products.addAll(fetchedProducts);
										pageNumber++;
										adapter.notifyDataSetChanged();
									}
								}
							}
						}.execute();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 各种排序
		sortPanel = findViewById(R.id.lo_resort);
		findViewById(R.id.tv_sort_global).setOnClickListener(this);
		findViewById(R.id.tv_sort_comment).setOnClickListener(this);
		findViewById(R.id.tv_sort_new).setOnClickListener(this);
		findViewById(R.id.tv_sort_price).setOnClickListener(this);
		findViewById(R.id.tv_sort_sale).setOnClickListener(this);
		// 图片加载配置
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Thumbnails are cached in memory and on disk and decoded as RGB_565, which takes two
		// bytes per pixel instead of four.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	private void initParams() {
		// Store and city come from shared preferences with fixed defaults, so a city picked
		// earlier persists across launches.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10651");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		cityName = (String) SharedPrefs.getPreference(this, "cityName", "北京");
		products = new ArrayList<UserProfile>(20);
		//分类ID
		if (getIntent().hasExtra("categoryId")) {
			categoryId = getIntent().getStringExtra("categoryId");
		} else {
			categoryId = "10005";
		}
		// The searchItem extra switches fetchProducts to search mode.
		if (getIntent().hasExtra("searchItem")) {
			searchTerm = getIntent().getStringExtra("searchItem");
		} else {
			searchTerm = null;
		}
		loading = false;
		allLoaded = false;
		sortOrder = 1;// 排序方式 默认：1，销量：1，评论：2，价格：4，新品：3
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_area:// 选择地区
			startActivityForResult(new Intent(this,
					ProvinceSelectActivity.class), 0);
			break;
		case R.id.tv_sort:// 排序
			if (sortPanel.getVisibility() == View.GONE) {
				sortPanel.setVisibility(View.VISIBLE);
			} else {
				sortPanel.setVisibility(View.GONE);
			}
			break;
		case R.id.tv_sort_global:// 综合排序
			// The general order is the default one the list opens with.
			sortOrder = 1;
			sortPanel.setVisibility(View.GONE);
			sortView.setText("综合排序");
			loadProducts();
			break;
		case R.id.tv_sort_comment:// 评论排序
			// Tapping the same sort twice flips between a pair of codes: comment 2 and 7, new 3
			// and 6, price 4 and 5, sales 1 and 8. From any other current value the first code of
			// the pair is set.
			if (sortOrder == 2) {
				sortOrder = 7;
			} else {
				sortOrder = 2;
			}
			sortPanel.setVisibility(View.GONE);
			sortView.setText("评论排序");
			loadProducts();
			break;
		case R.id.tv_sort_new:// 新品排序
			if (3 == sortOrder) {
				sortOrder = 6;
			} else {
				sortOrder = 3;
			}
			sortPanel.setVisibility(View.GONE);
			sortView.setText("新品排序");
			loadProducts();
			break;
		case R.id.tv_sort_price:// 价格排序
			if (4 == sortOrder) {
				sortOrder = 5;
			} else {
				sortOrder = 4;
			}
			sortPanel.setVisibility(View.GONE);
			sortView.setText("价格排序");
			loadProducts();
			break;
		case R.id.tv_sort_sale:// 销量排序
			// Since 1 is also the default and the 综合排序 value, the first tap on sales after opening
			// or after 综合排序 sets 8, not 1.
			if (1 == sortOrder) {
				sortOrder = 8;
			} else {
				sortOrder = 1;
			}
			sortPanel.setVisibility(View.GONE);
			sortView.setText("销量排序");
			loadProducts();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case 2:
				// Code 2 carries the new city and store. They are saved to preferences here, and
				// since onActivityResult runs before onResume, onResume then sees an unchanged
				// cityId and does not start a second load.
				cityId = data.getExtras().getString("cityId");
				cityName = data.getExtras().getString("cityName");
				storeId = data.getExtras().getString("storeId");
				SharedPrefs.putPreference(ProductListActivity.this, "cityId", cityId);
				SharedPrefs.putPreference(ProductListActivity.this, "cityName", cityName);
				SharedPrefs.putPreference(ProductListActivity.this, "storeId", storeId);
				loadProducts();
				break;
			case 1:
				HttpUtil.showToast(this, "区域未修改");
				break;
			case 3:
				HttpUtil.showToast(this, "发生错误");
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_product);
		initParams();
		initViews();
		loadProducts();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the stored city differs from the one in use. On first start cityId was
		// just read from the same preference, so no second load happens.
		if (!cityId.equals(SharedPrefs.getPreference(this, "cityId",
				"110"))) {
			storeId = (String) SharedPrefs.getPreference(this, "storeId",
					"10651");
			cityId = (String) SharedPrefs
					.getPreference(this, "cityId", "110");
			cityName = (String) SharedPrefs.getPreference(this, "cityName",
					"北京");
			loadProducts();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

}
