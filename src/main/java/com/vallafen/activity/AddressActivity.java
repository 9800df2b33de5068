/*
 * Shows the user's saved addresses and works in one of two modes set by the "type" extra: "choose"
 * returns the tapped address to the caller, and "manage" opens the editor to create or modify
 * addresses. onCreate reads the extras and builds the views. Every onResume shows the loading
 * dialog and starts an AsyncTask. Its background step, loadAddresses, posts the parsed list into
 * the shared addresses field on the UI thread. onPostExecute then redraws the list and rewires the
 * action-bar right button from the list size, and because this reload runs on each resume,
 * returning from the editor shows fresh data.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.AddressAdapter;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity{
	
	/**
	 * Request codes matched in onActivityResult; REQUEST_CREATE is the one this class passes to
	 * startActivityForResult.
	 */
	public static int REQUEST_MODIFY = 1;
	public static int REQUEST_CREATE = 2;
	
	/**
	 * The same instance goes to the adapter in setupViews and is afterwards only emptied and
	 * refilled on the UI thread, never reassigned.
	 */
	private List<ProductInfo> addresses;
	private AddressAdapter adapter;
	private Button rightButton;
	/**
	 * type must be supplied by the caller: setupViews and showResult call type.equals, so a
	 * missing extra throws NullPointerException. addressId is optional and is only forwarded to
	 * the screens opened from here.
	 */
	private String type, addressId, cityId;
	private ListView listView;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_layout);
		type = getIntent().getStringExtra("type");
		if(getIntent().hasExtra("addressId"))
			addressId = getIntent().getStringExtra("addressId");
		// Only choose mode wires the back button to finish; any type other than the two handled
		// values gets no title here.
		if ("choose".equals(type)) {
			setActionBarTitle(getString(R.string.choose_address));
			findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else if ("manage".equals(type)) {
			setActionBarTitle(getString(R.string.manage_address));
		}
		cityId = (String) SharedPrefs.getPreference(AddressActivity.this, "cityId", "110");
		addresses = new ArrayList<ProductInfo>();
		// Back cancels the dialog but a touch outside does not; this one instance is reused by
		// every reload in onResume.
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
		setupViews();
	}
	
	private void setupViews() {
		rightButton = (Button) findViewById(R.id.actionbar_right);
		rightButton.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.listview);
		// A transparent selector removes the default pressed highlight on rows.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new AddressAdapter(addresses, this, type);
		listView.setAdapter(adapter);
		if (type.equals("manage")) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Manage mode opens the editor in modify mode with the tapped ProductInfo
					// serialized under "address"; it is started without a result, so the changed
					// list appears through the onResume reload.
					Intent intent = new Intent(AddressActivity.this, CreateAddressActivity.class);
					if(!HttpUtil.isEmpty(addressId))
						intent.putExtra("addressId", addressId);
					intent.putExtra("type", "modify");
					Bundle bundle = new Bundle();
					bundle.putSerializable("address", addresses.get(position));
					intent.putExtras(bundle);
					AddressActivity.this.startActivity(intent);
				}
			});
		} else if (type.equals("choose")) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					ProductInfo productInfo = addresses.get(position);
					intent.putExtra("addressId", productInfo.getAddressId());
					intent.putExtra("consignee", productInfo.getConsignee());
					intent.putExtra("celphone", productInfo.getMobile());
					// The joined display string skips an empty village: province "A", city "B",
					// region "C", empty village and smallAddress "D" give "ABCD". The separate
					// parts are added below so the caller can also use them one by one.
					intent.putExtra("address", productInfo.getProvince() + productInfo.getCity() + productInfo.getRegion()
							+ (HttpUtil.isEmpty(productInfo.getVillage()) ? "" : productInfo.getVillage()) + productInfo.getSmallAddress());
					intent.putExtra("province", productInfo.getProvince());
					intent.putExtra("city", productInfo.getCity());
					intent.putExtra("region", productInfo.getRegion());
					intent.putExtra("village", productInfo.getVillage());
					intent.putExtra("smallAddress", productInfo.getSmallAddress());
					setResult(RESULT_CANCELED, intent);
					// Finishing right after setResult hands these extras to the caller's
					// onActivityResult.
					finish();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches only redraw from the current list; new data comes from the reload in
		// onResume, which runs after this callback when the activity returns to the foreground.
		if (requestCode == REQUEST_MODIFY) {
			if (resultCode == RESULT_OK) {
				adapter.notifyDataSetChanged();
			}
		} else if (requestCode == REQUEST_CREATE) {
			if (resultCode == RESULT_OK) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Shown before the task starts; showResult dismisses it once the task ends, whatever the
		// outcome.
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... arg0) {
				// Any exception from loadAddresses is caught here, and its message becomes the
				// task result; a normal run returns "success".
				String errMsg = "success";
				try {
					loadAddresses();
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = e.getMessage();
				}
				return errMsg;
			}
			
			protected void onPostExecute(String errMsg) {
				showResult(errMsg);
			}
			
			private void showResult(String errMsg) {
				loadingDialog.dismiss();
				// The list swap that loadAddresses posted to the UI thread during doInBackground
				// is queued ahead of this callback, so the size check below sees the new list.
				adapter.notifyDataSetChanged();
				if (type.equals("choose")) {
					// In choose mode, a non-empty list offers "manage", which opens a second
					// instance of this activity in manage mode. An empty list offers "create",
					// which goes straight to the editor for a result.
					if (addresses.size() > 0) {
						rightButton.setText(R.string.manage);
						rightButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(AddressActivity.this, AddressActivity.class);
								intent.putExtra("fromSubmit", true);
								intent.putExtra("type", "manage");
								if(!HttpUtil.isEmpty(addressId))
									intent.putExtra("addressId", addressId);
								AddressActivity.this.startActivity(intent);
							}
						});
					} else {
						rightButton.setText(R.string.create);
						rightButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(AddressActivity.this, CreateAddressActivity.class);
								intent.putExtra("fromSubmit", true);
								intent.putExtra("type", "create");
								if(!HttpUtil.isEmpty(addressId))
									intent.putExtra("addressId", addressId);
								AddressActivity.this.startActivityForResult(intent, REQUEST_CREATE);
							}
						});
					}
				} else if (type.equals("manage")) {
					// Manage mode always offers "create" and forwards its own fromSubmit extra,
					// which defaults to false, rather than setting it true.
					rightButton.setText(R.string.create);
					rightButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(AddressActivity.this, CreateAddressActivity.class);
							intent.putExtra("fromSubmit", getIntent().getBooleanExtra("fromSubmit", false));
							intent.putExtra("type", "create");
							if(!HttpUtil.isEmpty(addressId))
								intent.putExtra("addressId", addressId);
							AddressActivity.this.startActivityForResult(intent, REQUEST_CREATE);
						}
					});
				}
			}
			
		}.execute(new String[]{null, null, null});
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog can still be showing if the activity is destroyed mid-load, so it is
		// dismissed here.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Runs on the background thread; the parsed list is handed to the adapter on the UI thread.
	 * An empty response leaves the list unchanged and throws nothing.
	 */
	private void loadAddresses() throws Exception {
		// Resets the shared HttpUtil.requestFailed flag before each request.
		HttpUtil.requestFailed = false;
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileFindUserAddressCmd";
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		String response;
		try {
			// The POST carries no form fields.
			response = HttpUtils.postForm(url, postParams);
			System.out.println(response);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("success");
		}
		if (!HttpUtil.isEmpty(response)) {
			try {
				JSONObject jo = new JSONObject(response);
				// Either of these error codes shows the relogin dialog and leaves the list
				// untouched. The dialog is posted to the UI thread because this method runs in the
				// background.
				if (jo.has("errorCode") && ("2500".equals(jo.getString("errorCode")) ||
						"CMN1039E".equals(jo.getString("errorCode")))) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							HttpUtil.showReloginDialog(AddressActivity.this);
						}
					});
				} else {
					// A parse failure throws before the swap, so the old entries stay.
					JSONArray ja = jo.getJSONArray("addressList");
					final List<ProductInfo> rows = new ArrayList<ProductInfo>();
					// Every key except village and villageId is read with getString, which throws
					// JSONException when the key is absent; the two optional keys default to "".
					for (int i = 0; i < ja.length(); i++) {
						ProductInfo productInfo = new ProductInfo();
						JSONObject jsonObject = ja.getJSONObject(i);
						productInfo.setProvince(jsonObject.getString("province"));
						productInfo.setMobile(jsonObject.getString("celphone"));
						productInfo.setRegion(jsonObject.getString("region"));
						productInfo.setCity(jsonObject.getString("city"));
						productInfo.setSmallAddress(jsonObject.getString("smallAddress"));
						productInfo.setAddressId(jsonObject.getString("addressId"));
						productInfo.setConsignee(jsonObject.getString("consignee"));
						productInfo.setIsPrimary(jsonObject.getString("isPrimary"));
						productInfo.setZipCode(jsonObject.getString("zipcode"));
						productInfo.setProvinceId(jsonObject.getString("provinceId"));
						productInfo.setCityId(jsonObject.getString("cityId"));
						productInfo.setRegionId(jsonObject.getString("regionId"));
						productInfo.setVillage(jsonObject.has("village") ? jsonObject.getString("village") : "");
						productInfo.setVillageId(jsonObject.has("villageId") ? jsonObject.getString("villageId") : "");
						rows.add(productInfo);
					}
					// The swap and redraw run on the UI thread, so the adapter's list only changes
					// on that thread.
					runOnUiThread(() -> { addresses.clear(); addresses.addAll(rows); adapter.notifyDataSetChanged(); });
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Rethrown as a plain Exception so that doInBackground catches it and returns this
				// message.
				throw new Exception("系统错误，json解析失败");
			}
		}
	}
}
