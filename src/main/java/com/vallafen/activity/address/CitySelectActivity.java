/*
 * Lists the cities of the province passed in the intent extras and opens DistrictSelectActivity
 * for the tapped city. The city list is fetched in the background and swapped in on the UI thread.
 * When the district step returns code 2, changeCity is called off the UI thread to obtain a
 * storeId. That storeId is added to a copy of the returned intent before this activity finishes
 * with code 2, or with code 3 if the lookup fails. Until then the result stays at 1, which parents
 * treat as "nothing chosen".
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
import com.vallafen.activity.address.model.Province;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySelectActivity extends Activity {
	private MyActionBar actionBar;
	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Replaced wholesale by a freshly fetched list rather than filled in place, so the initial
	 * capacity only matters while the list is still empty.
	 */
	private List<City> cities = new ArrayList<City>(34);
	private Province province;
	private LoadingDialog loadingDialog;
	
	/**
	 * Sends the city id and name as query parameters and returns the "storeId" string from the
	 * JSON reply. A malformed reply becomes a generic exception, while errors from fetchString
	 * pass through as they are.
	 */
	public static String changeCity(String cityId,String cityName) throws Exception {
		String result = HttpUtil.fetchString(HttpUtil.baseUrl +
				"/webapp/wcs/stores/servlet/mChangeCity?storeId=10151&cityId="
				+ cityId + "&cityName=" + cityName);
		try {
			JSONObject jsonObj = new JSONObject(result);
			return jsonObj.getString("storeId");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("无效返回结果");
		}
    }
	
	/**
	 * Expects a reply of the form {"AllCity":{"c1":"A","c2":"B"}}, where each key becomes a city
	 * id and its value the name, giving two cities here. The order follows the JSON object's key
	 * iteration, not the server's text order.
	 */
	public static List<City> fetchCities(Province province) throws Exception {
		if(province == null || HttpUtil.isEmpty(province.getId())) {
			throw new Exception("无法获得省份信息");
		}
		List<City> cityList = new ArrayList<City>(10);
		String result = HttpUtil.fetchString(
				HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/mGetCityByProv?provId=" 
						+ province.getId());

		try {
			JSONObject allCity = (new JSONObject(result))
					.getJSONObject("AllCity");
			if (allCity == null) {
				throw new Exception("该列表为空");
			}
			JSONArray cityIdArray = allCity.names();
			// An empty AllCity object yields null names, so the "list is empty" message is thrown.
			// It is a plain Exception, not a JSONException, so it passes the catch below
			// unchanged.
			if (cityIdArray == null) {
				throw new Exception("该列表为空");
			}

			for (int i = 0; i < cityIdArray.length(); i++) {
				City city = new City();
				city.setId(cityIdArray.getString(i));
				city.setName(allCity.getString(cityIdArray.getString(i)));
				cityList.add(city);
			}
			return cityList;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("数据解析错误");
		}
	}
	
	/**
	 * The two-argument Bundle.getString needs API 12, which is what the lint suppression covers.
	 * The defaults apply when the caller omits the extras.
	 */
	@SuppressLint("NewApi")
	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		String provId = bundle.getString("provId", "11");
		String provName = bundle.getString("provName", "北京");
		province = new Province();
		province.setId(provId);
		province.setName(provName);
	}
	
	private void loadCities() {
		loadingDialog.show();
		new AsyncTask<String, String, String>(){
			// Swapped into cities on the UI thread, just before the adapter is notified.
			private List<City> fetched = null;

			@Override
			protected String doInBackground(String... params) {
				// "success" is a sentinel; any other value is an exception message that
				// onPostExecute shows as a toast.
				String result = "success";
				try {
					fetched = fetchCities(province);
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				loadingDialog.dismiss();
				if("success".equals(result)) {
					// Assigning on the UI thread and then notifying keeps the adapter from ever
					// seeing a half-filled list.
					cities = fetched;
					adapter.notifyDataSetChanged();
				} else {
					HttpUtil.showToast(CitySelectActivity.this, result);
				}
			}
			
		}.execute();
	}

	private void initViews() {
		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		if (province != null && !HttpUtil.isEmpty(province.getName()))
			actionBar.setTitle(province.getName());
		else
			actionBar.setTitle("地级市");
		listView = (ListView) findViewById(R.id.lv_city);
		listView.setVerticalScrollBarEnabled(false);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return cities != null ? cities.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return (cities != null && position < cities.size()) ? cities
						.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(CitySelectActivity.this)
							.inflate(R.layout.area_detail_list_item_layout,
									parent, false);
				}
				if (cities != null && position < cities.size()) {
					((TextView) convertView.findViewById(R.id.name))
							.setText(cities.get(position).getName());
				}
				return convertView;
			}

		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(CitySelectActivity.this,
						DistrictSelectActivity.class);
				intent.putExtra("cityId", cities.get(position).getId());
				intent.putExtra("cityName", cities.get(position).getName());
				intent.putExtra("provId", province.getId());
				intent.putExtra("provName", province.getName());
				// Request code 1 is the only one onActivityResult acts on.
				startActivityForResult(intent, 1);
			}

		});
		// Created here, so loadCities and onActivityResult must not run before initViews.
		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		// Default result, so backing out of this screen reports code 1 to the province list.
		setResult(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Code 2 means a village was chosen further down the chain; cityId and cityName are read
		// from the returned intent itself.
		if(requestCode == 1 && resultCode == 2){
			loadingDialog.show();
			new AsyncTask<Intent, String, String>(){
				private String storeId;
				private Intent resultData = null;

				@Override
				protected String doInBackground(Intent... params) {
					String result = "success";
					resultData = params[0];
					try {
						storeId = changeCity(params[0].getStringExtra("cityId"), params[0].getStringExtra("cityName"));
					} catch (Exception e) {
						e.printStackTrace();
						result = e.getMessage();
					}
					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					loadingDialog.dismiss();
					if("success".equals(result)){
						System.out.println("通过计算得到的storeId为"+storeId);
						// Copies the child's intent so the added storeId does not modify the
						// original. The copy keeps all the child's extras.
						resultData = new Intent(resultData);
						resultData.putExtra("storeId", storeId);
						setResult(2, resultData);
						finish();
					}else{
						System.out.println("storeId计算错误");
						// Code 3 tells ProvinceSelectActivity to finish as well, passing the
						// failure on.
						setResult(3);
						finish();
					}
				}
				
			}.execute(data);
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_city_select);
		// The order matters: initViews uses province for the title, and loadCities needs the
		// dialog and adapter that initViews creates.
		readIntentExtras();
		initViews();
		loadCities();
	}

}
