/*
 * Shows the villages of one district in a list and returns the picked one to the caller. onCreate
 * reads province, city and district from the intent extras, builds the list and the loading
 * dialog, then starts a background request; that order matters because loadVillages uses the
 * dialog and adapter that initViews creates. The request runs in fetchVillages off the UI thread
 * and only hands back a new list, which onPostExecute swaps into villages before notifying the
 * adapter. Tapping a row returns result code 2 with ids and names for all four levels and
 * finishes; leaving without a pick keeps result code 1.
 */
package com.vallafen.activity.address;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.address.model.City;
import com.vallafen.activity.address.model.District;
import com.vallafen.activity.address.model.Province;
import com.vallafen.activity.address.model.Village;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 乡镇选择页面
 * 
 */
public class VillageSelectActivity extends Activity {
	private LoadingDialog loadingDialog;
	private BaseAdapter adapter;
	/**
	 * Filled in initExtras; its id is the query key for the village request and its name becomes
	 * the action bar title.
	 */
	private District district;
	/**
	 * City and province are not used for loading; they are only copied into the result intent so
	 * the caller gets the whole chain back.
	 */
	protected City city;
	protected Province province;
	private ListView villageList;
	private MyActionBar actionBar;
	/**
	 * Replaced as a whole by loadVillages on the UI thread. The adapter reads this field on every
	 * call, so it sees the new list once notified.
	 */
	private List<Village> villages = new ArrayList<Village>(20);

	/**
	 * 获取乡镇信息列表
	 * 
	 */
	private void loadVillages() {
		// The dialog is dismissed in onPostExecute on both success and failure.
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {
			// Swapped into villages on the UI thread, just before the adapter is notified.
			private List<Village> fetched = null;

			@Override
			protected String doInBackground(String... params) {
				// Returns "success" or the exception's message; onPostExecute tells them apart by
				// comparing with that literal and shows any other text as a toast.
				String ret = "success";
				try {
					// fetchVillages is static and gets district as an argument, so the background
					// thread touches no views and only fills fetched.
					fetched = fetchVillages(district);
				} catch (Exception e) {
					e.printStackTrace();
					ret = e.getMessage();
				}
				return ret;
			}

			@Override
			public void onPostExecute(String result) {
				loadingDialog.dismiss();
				if ("success".equals(result)) {
					villages = fetched;
					adapter.notifyDataSetChanged();
				} else {
					HttpUtil.showToast(VillageSelectActivity.this, result);
				}
			}
		}.execute();
	}

	/**
	 * Builds the request from the district id, parses the reply and returns one Village per entry.
	 * Every failure surfaces as an Exception whose message is shown to the user as a toast. A null
	 * district or an empty id fails before any network call.
	 */
	private static List<Village> fetchVillages(final District district)
			throws Exception {
		if (district == null || HttpUtil.isEmpty(district.getId())) {
			throw new Exception("无法获得地级市信息");
		}
		List<Village> villages = new ArrayList<Village>(20);
		String url, response;

		url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/mGetCountryByDistrict?districtId="
				+ district.getId();
		response = HttpUtil.fetchString(url);
		try {
			JSONObject jObject = new JSONObject(response);
			// The AllCountry object maps village id to name: {"AllCountry":{"a":"b"}} yields one
			// Village with id a and name b.
			jObject = jObject.getJSONObject("AllCountry");
			if (jObject == null) {
				throw new Exception("该列表为空");
			}
			// names() is null for an object with no keys, so a district without villages ends in
			// the 该列表为空 error rather than an empty list.
			JSONArray jArray = jObject.names();
			if (jArray == null) {
				throw new Exception("该列表为空");
			}
			// Villages are added in the order names() returns the keys.
			for (int i = 0; i < jArray.length(); i++) {
				Village village = new Village();
				village.setId(jArray.getString(i));
				village.setName(jObject.getString(jArray.getString(i)));
				System.out.println("乡镇id:" + village.getId() + ",乡镇："
						+ village.getName());
				villages.add(village);
			}

		} catch (JSONException e) {
			// Malformed JSON or a missing AllCountry key both end in the same generic parse
			// message.
			e.printStackTrace();
			throw new Exception("数据解析错误");
		}
		return villages;
	}

	/**
	 * 设置界面并绑定各个界面操作实现
	 * 
	 */
	private void initViews() {

		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(district.getName());

		villageList = (ListView) findViewById(R.id.lv_village);
		villageList.setVerticalScrollBarEnabled(false);

		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return villages != null ? villages.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return villages != null && position < villages.size() ? villages
						.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are inflated against parent without attaching, as ListView requires; a
					// recycled convertView is reused as is.
					convertView = LayoutInflater.from(
							VillageSelectActivity.this).inflate(
							R.layout.area_detail_list_item_layout, parent,
							false);
				}

				// If position passes the current list, a recycled row keeps its old text instead
				// of throwing.
				if (villages != null && position < villages.size()) {
					TextView nameView = (TextView) convertView
							.findViewById(R.id.name);
					nameView.setText(villages.get(position).getName());
				}
				return convertView;
			}

		};
		villageList.setAdapter(adapter);
		villageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes villages directly because this list has no header or footer
				// views.
				String villageId = villages.get(position).getId(), villageName = villages
						.get(position).getName();
				Intent intent = new Intent();
				intent.putExtra("cityId", city.getId());
				intent.putExtra("cityName", city.getName());
				intent.putExtra("provId", province.getId());
				intent.putExtra("provName", province.getName());
				intent.putExtra("districtId", district.getId());
				intent.putExtra("districtName", district.getName());
				intent.putExtra("villageId", villageId);
				intent.putExtra("villageName", villageName);
				// Result code 2 marks a completed pick; the extras carry ids and names for
				// province, city, district and village.
				setResult(2, intent);
				finish();
			}
		});

		loadingDialog = LoadingDialog.create(this);
		// Back can cancel the dialog but outside touches cannot; cancelling only hides it, and the
		// request still runs and still updates the list.
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);

		// Default result until a row is tapped, so backing out reports code 1.
		setResult(1);
	}

	/**
	 * 获取界面传递过来的信息：省（区）、地级市、区县信息
	 * 
	 */
	@SuppressLint("NewApi")
	private void initExtras() {
		// Each missing extra falls back to a fixed default value; the launching intent must carry
		// an extras bundle.
		Bundle bundle = getIntent().getExtras();
		String districtId = bundle.getString("districtId", "110101"), districtName = bundle
				.getString("districtName", "东城区");
		district = new District();
		district.setId(districtId);
		district.setName(districtName);
		String cityId = bundle.getString("cityId", "110"), cityName = bundle
				.getString("cityName", "北京市"), provId = bundle.getString(
				"provId", "11"), provName = bundle.getString("provName", "北京市");
		city = new City();
		city.setId(cityId);
		city.setName(cityName);
		province = new Province();
		province.setId(provId);
		province.setName(provName);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_village_select);

		initExtras();
		initViews();
		loadVillages();

	}

}
