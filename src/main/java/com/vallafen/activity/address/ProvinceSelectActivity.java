/*
 * First step of address selection. It fetches all provinces when created and shows them in a list,
 * and tapping one opens CitySelectActivity with the province id and name. Code 2 from the city
 * step is relayed upward as a copy of its intent, which carries the storeId. Code 3 is relayed as
 * failure, and code 1 leaves this list open. Its own default result is 1.
 */
package com.vallafen.activity.address;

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
import com.vallafen.activity.address.model.Province;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.view.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceSelectActivity extends Activity {
	private MyActionBar actionBar;
	private ListView listView;
	private BaseAdapter adapter;
	private LoadingDialog loadingDialog;
	/**
	 * Replaced wholesale on the UI thread after a successful fetch.
	 */
	private List<Province> provinces = new ArrayList<Province>(34);

	private void initViews() {
		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("省份");
		listView = (ListView) findViewById(R.id.lv_province);
		listView.setVerticalScrollBarEnabled(false);
		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return provinces != null ? provinces.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return (provinces != null && position < provinces.size()) ? provinces
						.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(
							ProvinceSelectActivity.this).inflate(
							R.layout.area_detail_list_item_layout, parent,
							false);
				}
				if (provinces != null && position < provinces.size()) {
					((TextView) convertView.findViewById(R.id.name))
							.setText(provinces.get(position).getName());
				}
				return convertView;
			}

		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards taps that arrive before the fetched list is in place or after it has
				// shrunk.
				if (provinces != null && position < provinces.size()) {
					Intent intent = new Intent(ProvinceSelectActivity.this,
							CitySelectActivity.class);
					intent.putExtra("provId", provinces.get(position).getId());
					intent.putExtra("provName", provinces.get(position)
							.getName());
					startActivityForResult(intent, 1);
				}
			}

		});
		loadingDialog = LoadingDialog.createDialog(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		// Default result 1, reported when the user backs out without choosing.
		setResult(1);
	}

    /**
     * Expects {"AllProv":{"p1":"A",...}}, where each key becomes a province id and its value the
     * name. Each pair is logged as it is read, and the order follows the JSON object's key
     * iteration.
     */
    private static List<Province> fetchProvinces() throws Exception {
    	List<Province> provinceList = new ArrayList<Province>(34);
		String result = HttpUtil
				.fetchString(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/mGetAllProv");

		try {
			JSONObject allProv = (new JSONObject(result))
					.getJSONObject("AllProv");
			if (allProv == null) {
				throw new Exception("该列表为空");
			}
			JSONArray provIdArray = allProv.names();
			for (int i = 0; i < provIdArray.length(); i++) {
				Province province = new Province();
				province.setId(provIdArray.getString(i));
				province.setName(allProv.getString(provIdArray.getString(i)));
				System.out.println("省份id:" + province.getId() + "," + "省份名："
						+ province.getName());
				provinceList.add(province);
			}
			return provinceList;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("数据解析错误");
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 1) {
			if (resultCode == 1) {
				// Code 1 means the user backed out of the city list, so this list stays open for
				// another choice.
				return;
			} else if (resultCode == 2) {
				setResult(2,new Intent(data));
				finish();
			} else if(resultCode == 3){
				setResult(3);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province_select);
		initViews();
		// The dialog is created in initViews, so it must run before the dialog is shown here.
		loadingDialog.show();
		new AsyncTask<String, String, String>() {
			// Swapped into provinces on the UI thread, just before the adapter is notified.
			private List<Province> fetched = null;

			@Override
			protected String doInBackground(String... params) {
				String result = "success";
				try {
					fetched = fetchProvinces();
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
					// Assigning and notifying together on the UI thread keeps the adapter's count
					// and items in step.
					provinces = fetched;
					adapter.notifyDataSetChanged();
				} else {
					HttpUtil.showToast(ProvinceSelectActivity.this, result);
				}
			}

		}.execute();

	}

}
