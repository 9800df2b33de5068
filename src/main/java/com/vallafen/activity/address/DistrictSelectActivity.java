/*
 * Second to last step of address selection. It lists the districts of the city given in the intent
 * extras and opens VillageSelectActivity for the tapped district, passing along the city and
 * province extras. It loads the list in the background and swaps it in on the UI thread. A code 2
 * result from the village step is relayed upward as a copy of its intent. A code 1 result only
 * shows a toast, and this activity stays open with its default result of 1.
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
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DistrictSelectActivity extends Activity {
	private MyActionBar actionBar;
	private ListView listView;
	private BaseAdapter adapter;
	private List<District> districts = new ArrayList<District>(20);
	private City city;
	private Province province;
	private LoadingDialog loadingDialog;

	private void loadDistricts() {
		loadingDialog.show();
		// Same sentinel scheme as the city list: "success" or an exception message to toast.
		new AsyncTask<String, String, String>() {
			private List<District> fetched = null;

			@Override
			protected String doInBackground(String... params) {
				String result = "success";
				try {
					fetched = fetchDistricts(city);
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				loadingDialog.dismiss();
				if ("success".equals(result)) {
					districts = fetched;
					adapter.notifyDataSetChanged();
				} else {
					HttpUtil.showToast(DistrictSelectActivity.this, result);
				}
			}

		}.execute();
	}
	
	/**
	 * Expects {"regionList":[{"regionNum":"...","regionName":"..."}]} and keeps the array order.
	 * An empty array gives an empty list without error.
	 */
	private static List<District> fetchDistricts(City city) throws Exception{
		if (city == null || HttpUtil.isEmpty(city.getId())) {
			throw new Exception("无法获得地级市信息");
		}
		List<District> districts = new ArrayList<District>(20);
		String result = HttpUtil.fetchString(HttpUtil.baseUrl +
				"/webapp/wcs/stores/servlet/FindRegionListCmd?city=" +
				city.getId());
		try {
			JSONObject object = new JSONObject(result);
			JSONArray districtArray = object.getJSONArray("regionList");
			if(districtArray == null){
				throw new Exception("该列表为空");
			}
			for(int i = 0; i < districtArray.length(); i++){
				JSONObject districtObject = districtArray.getJSONObject(i);
				District district = new District();
				district.setId(districtObject.getString("regionNum"));
				district.setName(districtObject.getString("regionName"));
				districts.add(district);
			}
			return districts;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("数据解析错误");
		}
	}

	private void initViews() {
		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		// city is built by readIntentExtras, which onCreate calls first; without that call this
		// line fails.
		actionBar.setTitle(city.getName());
		listView = (ListView) findViewById(R.id.lv_district);
		listView.setVerticalScrollBarEnabled(false);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return districts != null ? districts.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return (districts != null && position < districts.size()) ? districts
						.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(DistrictSelectActivity.this)
							.inflate(R.layout.area_detail_list_item_layout,
									parent, false);
				}
				if (districts != null && position < districts.size()) {
					((TextView) convertView.findViewById(R.id.name))
							.setText(districts.get(position).getName());
				}
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(DistrictSelectActivity.this,
						VillageSelectActivity.class);
				intent.putExtra("districtId", districts.get(position).getId());
				intent.putExtra("districtName", districts.get(position)
						.getName());
				intent.putExtra("cityId", city.getId());
				intent.putExtra("cityName", city.getName());
				intent.putExtra("provId", province.getId());
				intent.putExtra("provName", province.getName());
				startActivityForResult(intent, 1);
			}

		});
		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		// Default result 1 means no selection, so CitySelectActivity does nothing when the user
		// backs out.
		setResult(1);
	}
	
	@SuppressLint("NewApi")
	private void readIntentExtras() {
		// Any missing extra falls back to the default in the second argument.
		Bundle bundle = getIntent().getExtras();
		String cityId = bundle.getString("cityId", "110");
		String cityName = bundle.getString("cityName", "北京市");
		String provId = bundle.getString("provId","11");
		String provName = bundle.getString("provName",  "北京市");
		city = new City();
		city.setId(cityId);
		city.setName(cityName);
		province = new Province();
		province.setId(provId);
		province.setName(provName);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(requestCode == 1){
			// Code 1 from the village step only informs the user, and the list stays open for
			// another choice. Codes other than 1 and 2 are ignored.
			if(resultCode == 1){
				HttpUtil.showToast(this, "没有选择乡镇");
			}else if(resultCode == 2){
				// The copy carries the village step's extras up to CitySelectActivity, which reads
				// cityId and cityName from it.
				setResult(2, new Intent(data));
				finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_district_select);
		// The order matters: readIntentExtras supplies city for the title and request, and
		// initViews creates the dialog that loadDistricts shows.
		readIntentExtras();
		initViews();
		loadDistricts();
	}

}
