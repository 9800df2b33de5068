/*
 * Lists the user's addresses with the primary one first, marked by a red prefix. Each row's edit
 * label opens the editor for that address, and a list footer opens the editor to create a new one.
 * onCreate reads the extras, builds the views and an inline adapter, then starts a load; onResume
 * starts another, so a first start runs two loads. Each load is an AsyncTask that only fetches the
 * raw response in the background and parses it in onPostExecute on the UI thread, replacing the
 * shared addresses list only after every entry has parsed. In "choose" mode, tapping a row returns
 * that address to the caller and finishes.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.ProductInfo;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.view.LoadingDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListActivity2 extends Activity implements View.OnClickListener{

	private ListView listView;
	private BaseAdapter adapter;
	/**
	 * Shared by the adapter and every load. It is created in readIntentExtras, which therefore has
	 * to run before setupViews, and afterwards it is only cleared and refilled.
	 */
	private List<ProductInfo> addresses;
	/**
	 * Only a type of "choose" changes behaviour; a null or other type leaves rows without a click
	 * action. addressId is passed unchanged to the editor by the edit label.
	 */
	private String type,addressId;
	private LoadingDialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_addresslist2);
		readIntentExtras();
		setupViews();
		// The load must come after setupViews, because the task uses loadingDialog and adapter,
		// which are created there.
		loadAddresses();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadAddresses();
	}

	private void readIntentExtras() {
		addresses = new LinkedList<ProductInfo>();
		type = getIntent().getStringExtra("type");
		addressId = getIntent().getStringExtra("addressId");
	}

	private void setupViews() {
		((MyActionBar) findViewById(R.id.actionbar)).setTitle("我的地址");
		listView = (ListView) findViewById(R.id.lv_addresslist);

		adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				// Returns 0 while the list does not exist yet.
				return addresses == null ? 0 : addresses.size();
			}

			@Override
			public Object getItem(int position) {
				return addresses.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					// Rows are inflated once and reused through convertView; no holder is kept, so
					// the child views are looked up again on each bind.
					convertView = LayoutInflater.from(AddressListActivity2.this).inflate(
							R.layout.layout_addresslist_item, parent, false);
				}

				ProductInfo productInfo = addresses.get(position);
				((TextView) convertView.findViewById(R.id.tv1)).setText(productInfo.getConsignee()
						+ "  " + productInfo.getMobile());

				// An isPrimary of "1" marks the default address, whose text gets the bracketed
				// prefix.
				if ("1".equals(productInfo.getIsPrimary())) {
					SpannableStringBuilder ssb = new SpannableStringBuilder("[默认]"
							+ productInfo.getProvince() + productInfo.getCity()
							+ productInfo.getRegion() + productInfo.getVillage()
							+ productInfo.getSmallAddress());
					// The span covers indices 0 to 4, the four characters of the bracketed prefix.
					ssb.setSpan(new ForegroundColorSpan(Color.RED), 0, 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					((TextView) convertView.findViewById(R.id.tv2)).setText(ssb);
				} else {
					((TextView) convertView.findViewById(R.id.tv2))
							.setText(productInfo.getProvince()
									+ productInfo.getCity()
									+ productInfo.getRegion()
									+ productInfo.getVillage()
									+ productInfo.getSmallAddress());
				}

				// The edit label is tagged with its row's ProductInfo so that the shared onClick
				// handler knows which address was tapped. The tag is set again on each bind
				// because rows are recycled.
				convertView.findViewById(R.id.tv_edit).setTag(getItem(position));
				convertView.findViewById(R.id.tv_edit).setOnClickListener(AddressListActivity2.this);
				return convertView;
			}
		};
		listView.setAdapter(adapter);

		// Added as a list footer, it scrolls in after the last address. It opens the editor in
		// create mode and passes on this screen's fromSubmit extra (default false). The refreshed
		// list comes from the onResume reload.
		View footer = LayoutInflater.from(this).inflate(R.layout.layout_addresslist_footer, null, false);
		footer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressListActivity2.this, CreateAddressActivity.class);
				intent.putExtra("fromSubmit", getIntent().getBooleanExtra("fromSubmit", false));
				intent.putExtra("type", "create");
				startActivityForResult(intent, 0);
			}
		});
		listView.addFooterView(footer);
		listView.setDividerHeight(0);

		if ("choose".equals(type)) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The extras match AddressActivity's choose path, plus the whole ProductInfo
					// under "address2". The joined "address" skips an empty village, as there.
					Intent intent = new Intent();
					ProductInfo productInfo = addresses.get(position);
					intent.putExtra("addressId", productInfo.getAddressId());
					intent.putExtra("consignee", productInfo.getConsignee());
					intent.putExtra("celphone", productInfo.getMobile());
					intent.putExtra(
							"address",
							productInfo.getProvince()
									+ productInfo.getCity()
									+ productInfo.getRegion()
									+ (HttpUtil.isEmpty(productInfo.getVillage()) ? ""
											: productInfo.getVillage())
									+ productInfo.getSmallAddress());
					intent.putExtra("province", productInfo.getProvince());
					intent.putExtra("city", productInfo.getCity());
					intent.putExtra("region", productInfo.getRegion());
					intent.putExtra("village", productInfo.getVillage());
					intent.putExtra("smallAddress", productInfo.getSmallAddress());
					intent.putExtra("address2", productInfo);
					setResult(RESULT_CANCELED, intent);
					finish();
				}
			});
		}

		// Created after the adapter and before any load, since onPreExecute shows it. Back cancels
		// it; a touch outside does not.
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	private void loadAddresses() {

		new AsyncTask<String, Void, String>() {

			// Holds the raw body from doInBackground until showResult parses it on the UI thread.
			private String response;

			@Override
			protected String doInBackground(String... params) {

				// The background step only fetches. A failure's message becomes the result, and
				// "success" tells showResult to parse.
				String url = HttpUtil.baseUrl
						+ "/webapp/wcs/stores/servlet/GLXMobileFindUserAddressCmd";
				List<NameValuePair> postParams = new ArrayList<NameValuePair>();

				String errMsg = "success";

				try {
					response = HttpUtils.postForm(url, postParams);
					System.out.println(response);
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = e.getMessage();
				}

				return errMsg;
			}

			public void showResult(String errMsg) {
				loadingDialog.dismiss();
				// Any result other than "success" is shown as a toast, and the list stays as it
				// was.
				if ("success".equals(errMsg)) {

					try {
						JSONObject jo = new JSONObject(response);
						// Either error code shows the relogin dialog and leaves the list
						// untouched.
						if (jo.has("errorCode")
								&& ("2500".equals(jo.getString("errorCode")) || "CMN1039E".equals(jo
										.getString("errorCode")))) {
							HttpUtil.showReloginDialog(AddressListActivity2.this);
						} else {

							JSONArray ja = jo.getJSONArray("addressList");

							List<ProductInfo> rows = new LinkedList<ProductInfo>();
							// primary address first, then all others
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jsonObject = ja.getJSONObject(i);
								// Required keys are read with getString, which throws on a missing
								// key and aborts the whole parse. A missing isPrimary therefore
								// fails here before any row is added. village and villageId
								// default to "" when absent.
								if ("1".equals(jsonObject.getString("isPrimary"))) {
									ProductInfo productInfo = new ProductInfo();
									productInfo.setProvince(jsonObject
											.getString("province"));
									productInfo.setMobile(jsonObject
											.getString("celphone"));
									productInfo.setRegion(jsonObject
											.getString("region"));
									productInfo.setCity(jsonObject
											.getString("city"));
									productInfo.setSmallAddress(jsonObject
											.getString("smallAddress"));
									productInfo.setAddressId(jsonObject
											.getString("addressId"));
									productInfo.setConsignee(jsonObject
											.getString("consignee"));
									productInfo.setIsPrimary(jsonObject
											.getString("isPrimary"));
									productInfo.setZipCode(jsonObject
											.getString("zipcode"));
									productInfo.setProvinceId(jsonObject
											.getString("provinceId"));
									productInfo.setCityId(jsonObject
											.getString("cityId"));
									productInfo.setRegionId(jsonObject
											.getString("regionId"));
									productInfo
											.setVillage(jsonObject.has("village") ? jsonObject
													.getString("village") : "");
									productInfo
											.setVillageId(jsonObject
													.has("villageId") ? jsonObject
													.getString("villageId")
													: "");
									rows.add(productInfo);
								}
							}
							// The second pass appends non-primary entries in response order: for
							// isPrimary values "0", "1", "0" the rows come out as entries 1, 0, 2.
							for (int i = 0; i < ja.length(); i++) {
								ProductInfo productInfo = new ProductInfo();
								JSONObject jsonObject = ja.getJSONObject(i);
								if (!"1".equals(jsonObject.getString("isPrimary"))) {
									productInfo.setProvince(jsonObject
											.getString("province"));
									productInfo.setMobile(jsonObject
											.getString("celphone"));
									productInfo.setRegion(jsonObject
											.getString("region"));
									productInfo.setCity(jsonObject
											.getString("city"));
									productInfo.setSmallAddress(jsonObject
											.getString("smallAddress"));
									productInfo.setAddressId(jsonObject
											.getString("addressId"));
									productInfo.setConsignee(jsonObject
											.getString("consignee"));
									productInfo.setIsPrimary(jsonObject
											.getString("isPrimary"));
									productInfo.setZipCode(jsonObject
											.getString("zipcode"));
									productInfo.setProvinceId(jsonObject
											.getString("provinceId"));
									productInfo.setCityId(jsonObject
											.getString("cityId"));
									productInfo.setRegionId(jsonObject
											.getString("regionId"));
									productInfo
											.setVillage(jsonObject.has("village") ? jsonObject
													.getString("village") : "");
									productInfo
											.setVillageId(jsonObject
													.has("villageId") ? jsonObject
													.getString("villageId")
													: "");
									rows.add(productInfo);
								}

							}

							// Reached only when every entry parsed, so a partial list never
							// reaches the adapter.
							addresses.clear();
							addresses.addAll(rows);
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// The toast is the only feedback, since loadingDialog was already
						// dismissed at the top of showResult.
						HttpUtil.showToast(AddressListActivity2.this, "数据解析失败");
					}

				} else {
					HttpUtil.showToast(AddressListActivity2.this, errMsg);
				}
			}

			@Override
			public void onPreExecute() {
				// Shown before the request starts; showResult dismisses it on every outcome.
				loadingDialog.show();
			}

			@Override
			public void onPostExecute(String result) {
				showResult(result);
			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		// Every edit label shares this handler; the row's address comes from the tag set in
		// getView.
		switch (v.getId()) {
		case R.id.tv_edit: {
			ProductInfo productInfo = (ProductInfo) v.getTag();
			Intent intent = new Intent(AddressListActivity2.this,
					CreateAddressActivity.class);
			// Opens the editor in modify mode with the address serialized under "address". It is
			// started without a result, so changes show up through the onResume reload.
			intent.putExtra("type", "modify");
			intent.putExtra("addressId", addressId);
			Bundle bundle = new Bundle();
			bundle.putSerializable("address", productInfo);
			intent.putExtras(bundle);
			startActivity(intent);
		}

			break;

		default:
			break;
		}

	}

}
