/*
 * Lets the user pick an address by stepping through three lists: provinces, then the cities of the
 * chosen province, then the regions of the chosen city. Each step runs a request on a worker
 * thread that the caller waits for, and the body lands in the shared response field. The matching
 * parse method wraps that body in a resultXml element, reads the element's text as JSON and turns
 * each entry into a SortableItem. The level field decides which list a tap indexes. One Intent
 * collects the chosen names and ids, and it is handed back when a region is tapped. With the
 * fromSubmit extra the screen opens straight at the region list for the city id kept in
 * preferences.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.AddressSelectAdapter;
import com.vallafen.model.SortableItem;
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

public class AddressSelectActivity extends BaseActivity {
	private ListView listView;
	private AddressSelectAdapter adapter;
	/**
	 * Raw body of the latest fetch. Each fetch worker thread writes it, and the matching parse
	 * method reads it after the join.
	 */
	private String response;
	/**
	 * Current list depth: 1 means provinces, 2 cities, 3 regions. The click listener uses it to
	 * choose which list the tapped position indexes.
	 */
	private int level = 1;
	private String provinceName;
	private String cityName;
	private String regionName;
	private String addressId;
	/**
	 * City id read from preferences. It is used only when the screen opens directly at the region
	 * list.
	 */
	private String selectedCityId;
	/**
	 * Backs the first adapter. Parsed rows are added on the UI thread so the adapter never sees it
	 * change from another thread.
	 */
	private List<SortableItem> provinces = new ArrayList<SortableItem>();
	private List<SortableItem> cities = new ArrayList<SortableItem>();
	private List<SortableItem> regions = new ArrayList<SortableItem>();

	/**
	 * Installs the province adapter and a click listener that swaps in the next level's list after
	 * each tap.
	 */
	private void setupListView() {
		findViewById(R.id.actionbar_back).setVisibility(View.GONE);
		adapter = new AddressSelectAdapter(provinces, this);

		listView.setAdapter(adapter);

		// One Intent is shared by all three taps, so extras pile up. After a region tap it holds
		// provice/proviceId, city/cityId and region/regionId.
		final Intent intent = new Intent();

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each tap moves one level down: province, city, then region.
				if (level == 1) {
					SortableItem item = provinces.get(position);
					provinceName = item.getName();
					intent.putExtra("provice", provinceName);
					intent.putExtra("proviceId", item.getId());
					// Runs on the thread that delivered the click and waits for the fetch to end,
					// so cities is filled before the new adapter below is attached.
					loadCities(item.getId());
					listView.setAdapter(new AddressSelectAdapter(cities,
							AddressSelectActivity.this));
					// Raised only after the city adapter is in place, so the next tap indexes
					// cities.
					level++;
				} else if (level == 2) {
					SortableItem item = cities.get(position);
					cityName = item.getName();
					intent.putExtra("city", cityName);
					intent.putExtra("cityId", item.getId());
					loadRegions(item.getId());
					listView.setAdapter(new AddressSelectAdapter(regions,
							AddressSelectActivity.this));
					level++;
				} else if (level == 3) {
					SortableItem item = regions.get(position);
					regionName = item.getName();
					intent.putExtra("region", regionName);
					intent.putExtra("regionId", item.getId());
					// Sends the collected extras back with result code RESULT_CANCELED and closes
					// the screen.
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			}
		});
	}

	/**
	 * Called from doInBackground, so the failure toast has to be posted to the UI thread. An empty
	 * response leaves provinces unchanged.
	 */
	private void loadProvinces() {
		fetchProvinces();
		
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HttpUtil.showToast(AddressSelectActivity.this, getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseProvinces();
			}
		}
	}

	/**
	 * Wrapping the body in a resultXml root gives the pull parser one element. nextText on its
	 * start tag returns the whole body, which is read as JSON with a provinceList array of
	 * provinceNum/provinceName objects.
	 */
	private void parseProvinces() {
		XmlPullParser xmlParser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";

		try {
			xmlParser.setInput(new StringReader(xml));
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String nodeName = null;

				switch (evtType) {
				case XmlPullParser.START_TAG:
					nodeName = xmlParser.getName();

					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = xmlParser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							JSONArray array = object
									.getJSONArray("provinceList");
							// Handed to the adapter on the UI thread once filled.
							final List<SortableItem> rows = new ArrayList<SortableItem>();

							for (int i = 0; i < array.length(); i++) {
								SortableItem item = new SortableItem();
								JSONObject o = array.getJSONObject(i);
								item.setId(o.getString("provinceNum"));
								item.setName(o.getString("provinceName"));
								// Rank 1 marks a province row, matching level 1. Cities use 2 and
								// regions use 3.
								item.setRank(1);
								rows.add(item);
							}
							// Rows are published only after the loop. A JSONException partway
							// through therefore adds none of this batch.
							runOnUiThread(() -> { provinces.addAll(rows); adapter.notifyDataSetChanged(); });
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}

				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadCities(String id) {
		fetchCities(id);
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HttpUtil.showToast(AddressSelectActivity.this, getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseCities();
			}
		}
	}

	/**
	 * Starts the request on a new thread and joins it, so response holds the body when this
	 * returns.
	 */
	private void fetchProvinces() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/FindProvinceListCmd";
		Thread fetchProvincesThread = new Thread(new Runnable() {
			@Override
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});

		try {
			fetchProvincesThread.start();
			fetchProvincesThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The province id is appended to the query string as the province parameter.
	 */
	private void fetchCities(String id) {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/FindCityListCmd?province=" + id;
		Thread fetchCitiesThread = new Thread(new Runnable() {
			@Override
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});

		try {
			fetchCitiesThread.start();
			fetchCitiesThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The city id is appended to the query string as the city parameter.
	 */
	private void fetchRegions(String id) {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/FindRegionListCmd?city=" + id;
		Thread fetchRegionsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});

		try {
			fetchRegionsThread.start();
			fetchRegionsThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same wrapping and nextText step as parseProvinces, but it reads cityList entries. Items are
	 * added to cities directly on the calling thread.
	 */
	private void parseCities() {
		XmlPullParser xmlParser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";

		try {
			xmlParser.setInput(new StringReader(xml));
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String nodeName = null;

				switch (evtType) {
				case XmlPullParser.START_TAG:
					nodeName = xmlParser.getName();

					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = xmlParser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							JSONArray array = object.getJSONArray("cityList");

							for (int i = 0; i < array.length(); i++) {
								SortableItem item = new SortableItem();
								JSONObject o = array.getJSONObject(i);
								
								item.setId(o.getString("cityNum"));
								item.setName(o.getString("cityName"));
								item.setRank(2);

								// Added one at a time, so a JSONException keeps the cities already
								// added before it.
								cities.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}

				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also called from onCreate with the city id from preferences, which skips the province and
	 * city steps.
	 */
	private void loadRegions(String id) {
		fetchRegions(id);
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HttpUtil.showToast(AddressSelectActivity.this, getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseRegions();
			}
		}
	}

	/**
	 * Reads regionList entries into regions with rank 3, added directly as in parseCities.
	 */
	private void parseRegions() {
		XmlPullParser xmlParser = Xml.newPullParser();
		String xml = "<resultXml>" + response + "</resultXml>";

		try {
			xmlParser.setInput(new StringReader(xml));
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				String nodeName = null;

				switch (evtType) {
				case XmlPullParser.START_TAG:
					nodeName = xmlParser.getName();

					if (nodeName != null && "resultXml".equals(nodeName)) {
						String result = xmlParser.nextText();
						try {
							JSONObject object = new JSONObject(result);
							JSONArray array = object.getJSONArray("regionList");

							for (int i = 0; i < array.length(); i++) {
								SortableItem item = new SortableItem();
								JSONObject o = array.getJSONObject(i);
								item.setId(o.getString("regionNum"));
								item.setName(o.getString("regionName"));
								item.setRank(3);
								regions.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}

				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_select_layout);
		setActionBarTitle(getString(R.string.choose_address));

		// Falls back to "110" when no cityId preference is stored.
		selectedCityId = (String) SharedPrefs.getPreference(this,
				"cityId", "110");

		if (getIntent().hasExtra("addressId")) {
			addressId = getIntent().getStringExtra("addressId");
		}

		listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		setupListView();

		// The region list is loaded synchronously here, and level is set to 3 so the first tap
		// selects a region and finishes.
		if (getIntent().getBooleanExtra("fromSubmit", false)) {
			loadRegions(selectedCityId);
			listView.setAdapter(new AddressSelectAdapter(regions,
					AddressSelectActivity.this));
			level = 3;
		} else {
			// Otherwise provinces load in the background, and the province adapter from
			// setupListView shows them.
			new AsyncTask<String, Integer, String>() {
				@Override
				protected void onPreExecute() {
				}

				@Override
				protected String doInBackground(String... params) {
					loadProvinces();
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					// The runOnUiThread posted by parseProvinces is queued before this callback,
					// so the added rows are already in provinces.
					adapter.notifyDataSetChanged();
				}
			}.execute(null, null, null);
		}
	}

	/**
	 * Reports the pause to the MobclickAgent analytics session before the base class handles it.
	 */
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
