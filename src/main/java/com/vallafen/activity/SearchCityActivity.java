/*
 * Lets the user choose a city from a located city, a hot-city list, a full alphabetical list or a
 * name search, then tells the server about the change. onCreate checks whether the cached lists
 * are missing or more than 15 days old. If so, it downloads both lists on a background task and
 * caches the raw responses. On the UI thread it then parses them, falling back to the cache, sorts
 * the full list and builds a row-aligned array of section titles. Any pick saves the city's name
 * and id to preferences and to the static selectedCity, then sends a change-city request. That
 * reply replaces allCityXml and is read for a new storeId before the activity finishes. Letter
 * input and the side bar jump to a section; other input filters by name.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.CityAdapter;
import com.vallafen.adapter.CityIndexAdapter;
import com.vallafen.model.SortableItem;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.PinyinUtil;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.vallafen.view.SeekBar_Right;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 选择城市与搜索城市的类
 */
public class SearchCityActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Built in onCreate from saved preferences, with defaults when nothing is stored; it is shown
	 * in the list header at position 0.
	 */
	private SortableItem locationCity;
	/**
	 * Static, so it can still be read after this activity finishes; each pick replaces it.
	 */
	public static SortableItem selectedCity;
	private TextView gpsCityView;
	private ListView cityListView;
	private ListView searchResultListView;
	private ArrayList<SortableItem> searchResults;
	private SeekBar_Right sideBar;
	private TextView sectionTextView;
	/**
	 * Holds one title for each data row, hot cities first, then all cities. Entry i belongs to
	 * list position i+1 because the header takes position 0.
	 */
	private String[] sectionTitles;
	private List<SortableItem> allCities;
	private List<SortableItem> hotCities;
	private ProgressBar progressBar;
	private String hotCityXml;
	/**
	 * Holds the all-cities download, and later the change-city reply as well, which parseStoreId
	 * reads.
	 */
	private String allCityXml;
	/**
	 * Sent with both list downloads; parseStoreId can replace it after a city change.
	 */
	private String storeId;
	private LoadingDialog loadingDialog;
	private boolean needUpdate = false;

	/**
	 * 构建城市索引
	 */
	public void buildSectionIndex() {
		// Sorting must happen before the titles are built, because each title is taken from the
		// city at the same index. For example, 2 hot and 3 other cities give 5 titles: indices 0
		// and 1 get the hot label, and indices 2 to 4 get the initials of allCities[0] to
		// allCities[2].
		Collections.sort(allCities);
		sectionTitles = new String[allCities.size() + hotCities.size()];
		for (int i = 0; i < hotCities.size(); i++) {
			sectionTitles[i] = getString(R.string.hot);
		}
		for (int i = hotCities.size(); i < allCities.size() + hotCities.size(); i++) {
			sectionTitles[i] = PinyinUtil.toPinyinInitials(allCities.get(i - hotCities.size()).getName()).charAt(0) + "";
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchcity_layout);
		setActionBarTitle(getString(R.string.current_city, getIntent().getStringExtra("city")));
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		// The timestamp is stored as a string; the default "0" marks a list that was never
		// downloaded.
		long lastUpdate = Long.parseLong(SharedPrefs.getPreference(this, "lastUpdate", "0").toString());
		// This counts whole days since the last download, truncated. The timestamp is saved once
		// both lists have downloaded, so after a failed fetch the next visit downloads again.
		int days = (int) ((System.currentTimeMillis() - lastUpdate) / (24L * 60L * 60L * 1000L));
		if (lastUpdate == 0 || days > 15) {
			needUpdate = true;
		}
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		allCities = new ArrayList<SortableItem>();
		hotCities = new ArrayList<SortableItem>();
		// 取出定位的城市
		locationCity = new SortableItem();
		locationCity.setName((String) SharedPrefs.getPreference(this, "loactionCityName", "北京市"));
		locationCity.setId((String) SharedPrefs.getPreference(this, "loactionCityId", "110"));
		// Stays visible until handleResult has parsed the lists and set the adapter.
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<String, Void, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				// Each load call blocks this background thread until its download thread ends, so
				// the two requests run one after the other.
				if (needUpdate) {
					loadHotCities();
					loadAllCities();
					// 保存更新时间
					if (!HttpUtil.isEmpty(hotCityXml) && !HttpUtil.isEmpty(allCityXml))
						SharedPrefs.putPreference(SearchCityActivity.this, "lastUpdate", String.valueOf(System.currentTimeMillis()));
				}
				return "";
			}

			// Runs on the UI thread. The parsers append to hotCities and allCities, so it must run
			// only once; buildSectionIndex needs both lists filled first.
			protected void handleResult(String result) {
				parseHotCities();
				parseAllCities();
				progressBar.setVisibility(View.INVISIBLE);
				// 构建城市索引
				buildSectionIndex();
				// 为ListView设置数据
				CityIndexAdapter listAdapter = new CityIndexAdapter(SearchCityActivity.this, allCities, sectionTitles, hotCities);
				cityListView.setAdapter(listAdapter);
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}
		}.execute(null, null, null);
		// Runs before the task's onPostExecute, which is posted to the main thread after onCreate
		// returns, so cityListView and the header exist when handleResult sets the adapter.
		initViews();
	}

	private void initViews() {
		// 取消按钮
		Button cancel = ((Button) findViewById(R.id.actionbar_back));
		// The action bar's back button is restyled as a plain white text Cancel button.
		cancel.setBackgroundResource(0);
		cancel.setText(getString(R.string.cancel));
		cancel.setTextColor(Color.WHITE);
		cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.city_textsize));
		// "搜索"框
		final EditText et = ((EditText) findViewById(R.id.et_search));
		searchResultListView = (ListView) findViewById(R.id.listview_search);
		searchResults = new ArrayList<SortableItem>();
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View layout, int position, long id) {
				CityAdapter.CityNameViewHolder holder = (CityAdapter.CityNameViewHolder) layout.getTag();
				Intent intent = new Intent();
				// Search results have no header row, so position indexes searchResults directly.
				intent.putExtra("city", searchResults.get(position).getName());
				selectedCity = searchResults.get(position);
				SharedPrefs.putPreference(SearchCityActivity.this, "cityName", selectedCity.getName());
				SharedPrefs.putPreference(SearchCityActivity.this, "cityId", selectedCity.getId());
				selectCity(selectedCity.getName(), selectedCity.getId());
				// The result is set while selectCity's task is still running; that task calls
				// finish when the server request returns.
				setResult(RESULT_OK, intent);
			}
		});
		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String input = s.toString();
				if (!TextUtils.isEmpty(input)) {
					char c = s.charAt(0);
					// When the first character is between 'A' and 'z', the whole input is
					// compared, ignoring case, with each section title. The first match scrolls to
					// position i+1. For example, with titles [hot, hot, B, ...], typing "b"
					// matches index 2 and selects row 3.
					if ('A' <= c && c <= 'z') {
						// 用户可能输入的是字母，检索section标签
						if (sectionTitles != null) {
							for (int i = 0; i < sectionTitles.length; i++) {
								if (input.equalsIgnoreCase(sectionTitles[i])) {
									// 移动ListView到指定的城市
									cityListView.setSelection(i + 1);
									break;
								}
							}
						}
						cityListView.setVisibility(View.VISIBLE);
						sideBar.setVisibility(View.VISIBLE);
						searchResultListView.setVisibility(View.GONE);
					} else {
						// 搜索
						filterCities(input);
						searchResultListView.setAdapter(new CityAdapter(searchResults, SearchCityActivity.this));
						cityListView.setVisibility(View.GONE);
						sideBar.setVisibility(View.GONE);
						searchResultListView.setVisibility(View.VISIBLE);
					}
				} else {
					cityListView.setVisibility(View.VISIBLE);
					sideBar.setVisibility(View.VISIBLE);
					searchResultListView.setVisibility(View.GONE);
				}
			}
		});
		// 添加自定义布局，并更新该布局上的组件
		View header = LayoutInflater.from(this).inflate(R.layout.listview_header, null);
		gpsCityView = (TextView) header.findViewById(R.id.tv_gps_city);
		gpsCityView.setText(locationCity.getName());
		cityListView = ((ListView) findViewById(R.id.listview_city));
		cityListView.addHeaderView(header);
		sideBar = ((SeekBar_Right) findViewById(R.id.right_bar));
		sectionTextView = (TextView) findViewById(R.id.text_tag);
		cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				CityIndexAdapter.CitySectionViewHolder holder = (CityIndexAdapter.CitySectionViewHolder) view.getTag();
				Intent intent = new Intent();
				// Position 0 is the header, positions 1 to hotCities.size() are hot cities, and
				// later positions map to allCities[position - hotCities.size() - 1]. For example,
				// with 3 hot cities, position 5 maps to allCities[1].
				if (position == 0) {
					intent.putExtra("city", locationCity.getName());
					SharedPrefs.putPreference(SearchCityActivity.this, "cityName", locationCity.getName());
					SharedPrefs.putPreference(SearchCityActivity.this, "cityId", locationCity.getId());
					selectedCity = locationCity;
					SearchCityActivity.this.selectCity(selectedCity.getName(), selectedCity.getId());
				} else if (position <= hotCities.size()) {
					intent.putExtra("city", hotCities.get(position - 1).getName());
					selectedCity = hotCities.get(position - 1);
					SharedPrefs.putPreference(SearchCityActivity.this, "cityName", selectedCity.getName());
					SharedPrefs.putPreference(SearchCityActivity.this, "cityId", selectedCity.getId());
					SearchCityActivity.this.selectCity(selectedCity.getName(), selectedCity.getId());
				} else {
					intent.putExtra("city", allCities.get(position - hotCities.size() - 1).getName());
					selectedCity = allCities.get(position - hotCities.size() - 1);
					SharedPrefs.putPreference(SearchCityActivity.this, "cityName", selectedCity.getName());
					SharedPrefs.putPreference(SearchCityActivity.this, "cityId", selectedCity.getId());
					SearchCityActivity.this.selectCity(selectedCity.getName(), selectedCity.getId());
				}
				setResult(RESULT_OK, intent);
			}
		});
		sideBar.setSideBarListener(new SeekBar_Right.SideBarListener() {
			@Override
			public void onLetterSelected(String selected) {
				sectionTextView.setText(selected);
				sectionTextView.setVisibility(View.VISIBLE);
				if (sectionTitles != null) {
					for (int i = 0; i < sectionTitles.length; i++) {
						if (selected.equalsIgnoreCase(sectionTitles[i])) {
							// 移动ListView到指定的城市
							cityListView.setSelection(i + 1);
							break;
						}
					}
				}
			}

			@Override
			public void onHide() {
				sectionTextView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 搜索名字中包含input的城市
	 */
	private void filterCities(String input) {
		// Clears and refills the list the current CityAdapter holds. Matching is a case-sensitive
		// substring test on the name and keeps the sorted order of allCities.
		searchResults.clear();
		for (int i = 0; i < allCities.size(); i++) {
			SortableItem item = allCities.get(i);
			if (item.getName().contains(input)) {
				searchResults.add(item);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// This path returns the displayed located name and finishes at once, without saving
		// preferences or contacting the server.
		case R.id.layout_gps:
			// 选择GPS定位到的城市
			intent = new Intent();
			intent.putExtra("city", "" + gpsCityView.getText());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * 选择城市
	 */
	private void selectCity(final String cityName, final String cityId) {
		// execute passes name, id and null, and doInBackground reads only the first two. It
		// returns null, so handleResult receives null.
		new AsyncTask<String, Integer, Object>() {
			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}

			protected Object doInBackground(String... params) {
				requestChangeCity(params[0], params[1]);
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((String) result);
			}

			protected void handleResult(String result) {
				loadingDialog.dismiss();
				// The change-city reply has just replaced allCityXml, so a non-empty value here is
				// that reply, parsed for a storeId. The activity finishes either way.
				if (!HttpUtil.isEmpty(allCityXml)) {
					parseStoreId();
				}
				finish();
			}
		}.execute(cityName, cityId, null);
	}

	/**
	 * 请求更换城市
	 */
	private void requestChangeCity(final String name, final String cityId) {
		// The city name is percent-encoded with Uri.encode; the storeId in this URL is fixed
		// rather than taken from the field.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/mChangeCity?storeId=10151&cityId=" + cityId + "&cityName=" + Uri.encode(name);
		// Starting a thread and joining it at once blocks the caller until the fetch ends; if
		// interrupted, the error is logged and allCityXml may be unchanged.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				allCityXml = HttpUtil.fetchString(url);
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
	 * 加载所有城市
	 */
	private void loadAllCities() {
		// The response is cached only when it is non-empty, so a failed download keeps the earlier
		// cache.
		fetchAllCities();
		if (!HttpUtil.isEmpty(allCityXml)) {
			SharedPrefs.putPreference(this, "allCityXml", allCityXml);
		}
	}

	/**
	 * 将所有城市从XML中解析出来
	 */
	private void parseAllCities() {
		// An empty download falls back to the cached copy and clears needUpdate; parseHotCities
		// does the same fallback but leaves the flag alone.
		if (HttpUtil.isEmpty(allCityXml)) {
			allCityXml = (String) SharedPrefs.getPreference(this, "allCityXml", "");
			needUpdate = false;
		}
		if (!HttpUtil.isEmpty(allCityXml)) {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// Wrapping the payload, its markup characters escaped, in a resultXml root lets nextText
			// return it as plain text, which is then parsed as JSON holding a cityList array.
			String xml = "<resultXml>" + TextUtils.htmlEncode(allCityXml) + "</resultXml>";
			try {
				xmlPullParser.setInput(new StringReader(xml));
				int eventType = xmlPullParser.getEventType();
				String tagName = "";
				// 判断当前事件是否为文档结束事件
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// 判断当前事件是否是标签元素开始事件
						tagName = xmlPullParser.getName(); // 开始元素名称
						// Only the synthetic root is handled; its whole text is one JSON object,
						// and a JSON error leaves any cities added so far in place.
						if (tagName != null && "resultXml".equals(tagName)) {
							String cityListData = xmlPullParser.nextText();
							try {
								JSONArray cityListArray = new JSONObject(cityListData).getJSONArray("cityList");
								for (int i = 0; i < cityListArray.length(); i++) {
									SortableItem cityListItem = new SortableItem();
									JSONObject itemObject = cityListArray.getJSONObject(i);
									cityListItem.setName(itemObject.getString("cityName"));
									cityListItem.setId(itemObject.getString("cityNum"));
									// The sort key is the pinyin of the name, which the sort in
									// buildSectionIndex relies on.
									cityListItem.setSortKey(HttpUtil.toPinyin(itemObject.getString("cityName")));
									allCities.add(cityListItem);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					eventType = xmlPullParser.next();
				}
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void fetchAllCities() {
		// Uses the current storeId, so a store changed by parseStoreId changes which list the next
		// download returns.
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLmGetAllCitiesCmd?catalogId=10001&langId=-7&storeId=" + storeId;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				allCityXml = HttpUtil.fetchString(url);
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
	 * 加载热门城市
	 */
	private void loadHotCities() {
		fetchHotCities();
		if (!HttpUtil.isEmpty(hotCityXml)) {
			SharedPrefs.putPreference(this, "hotCityXml", hotCityXml);
		}
	}

	/**
	 * 将XML格式的热门城市解析成城市列表
	 */
	private void parseHotCities() {
		if (HttpUtil.isEmpty(hotCityXml)) {
			hotCityXml = (String) SharedPrefs.getPreference(this, "hotCityXml", "");
		}
		if (!HttpUtil.isEmpty(hotCityXml)) {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			// Escaped and wrapped the same way as in parseAllCities; the parsed entries go to
			// hotCities.
			String xml = "<resultXml>" + TextUtils.htmlEncode(hotCityXml) + "</resultXml>";
			try {
				xmlPullParser.setInput(new StringReader(xml));
				int eventType = xmlPullParser.getEventType();
				String tagName = "";
				// 判断当前事件是否为文档结束事件
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						// 判断当前事件是否是标签元素开始事件
						tagName = xmlPullParser.getName(); // 开始元素名称
						if (tagName != null && "resultXml".equals(tagName)) {
							String cityListData = xmlPullParser.nextText();
							try {
								JSONArray cityListArray = new JSONObject(cityListData).getJSONArray("cityList");
								for (int i = 0; i < cityListArray.length(); i++) {
									SortableItem cityListItem = new SortableItem();
									JSONObject itemObject = cityListArray.getJSONObject(i);
									cityListItem.setName(itemObject.getString("cityName"));
									cityListItem.setId(itemObject.getString("cityNum"));
									cityListItem.setSortKey(HttpUtil.toPinyin(itemObject.getString("cityName")));
									hotCities.add(cityListItem);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					eventType = xmlPullParser.next();
				}
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	private void fetchHotCities() {
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLmGetHotCitiesCmd?catalogId=10001&langId=-7&storeId=" + storeId;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				hotCityXml = HttpUtil.fetchString(url);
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
	 * 将allCityXML中的storeId存起来
	 */
	private void parseStoreId() {
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// Unlike the list parsers, this inserts the reply without escaping, so nextText reads it
		// as text only when it contains no markup of its own. A parse error is logged and storeId
		// keeps its old value.
		String xml = "<resultXml>" + allCityXml + "</resultXml>";
		try {
			xmlPullParser.setInput(new StringReader(xml));
			int eventType = xmlPullParser.getEventType();
			String tagName = "";
			// 判断当前事件是否为文档结束事件
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 判断当前事件是否是标签元素开始事件
					tagName = xmlPullParser.getName(); // 开始元素名称
					if (tagName != null && "resultXml".equals(tagName)) {
						String cityListData = xmlPullParser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(cityListData);
							// The new id is saved to preferences, so later visits use it for the
							// list downloads.
							storeId = jsonObject.getString("storeId");
							SharedPrefs.putPreference(this, "storeId", storeId);
							System.out.println("-------------ssssssssss---------------");
							System.out.println(SharedPrefs.getPreference(this, "storeId", "保存storeId失败"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		// Umeng analytics session tracking, paired with the call in onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
