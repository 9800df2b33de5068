package com.vallafen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.HomeGridAdapter;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.ScreenUtils;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

	private ImageView avatarView;
	private TextView emailView;
	private TextView replyCountView;
	private TextView scoreView;
	private Button actionButton;
	private String response;
	private String storeId;
	private List<UserProfile> products;
	private GridView gridView;
	private HomeGridAdapter adapter;
	private String unreviewedResult;
	private int unreviewedCount;
	private String availablePoints = "0";

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("flag", 0);
			if (type == 1) { // login
				actionButton.setText(R.string.logout);
				actionButton.setOnClickListener(ProfileActivity.this);
				actionButton.setVisibility(View.VISIBLE);
				LoginActivity.loggedIn = true;
				logonId = (String) SharedPrefs.getPreference(
						ProfileActivity.this, "logonId", "");
				findViewById(R.id.layout_code).setVisibility(View.INVISIBLE);
				emailView.setText(intent.getStringExtra("nickname"));

				new AsyncTask<String, Object, String>() {
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected String doInBackground(String... params) {
						loadPoints();
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						updateScore(result);
					}

					protected void updateScore(String result) {
						scoreView.setText(getString(R.string.score_available,
								availablePoints));
					}
				}.execute(null, null, null);
			}
		}
	};

	private void refreshPointsAsync() {
		new AsyncTask<String, Object, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				loadPoints();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				updateScore(result);
			}

			protected void updateScore(String result) {
				adapter.notifyDataSetChanged();
				scoreView.setText(getString(R.string.score_available,
						availablePoints));
			}
		}.execute(null, null, null);
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setFocusable(false);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ProfileActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("productId", products.get(position)
						.getProductId());
				startActivity(intent);
			}
		});
		findViewById(R.id.actionbar_back).setVisibility(View.GONE);
		avatarView = (ImageView) findViewById(R.id.thumb);
		avatarView.setOnClickListener(this);
		emailView = (TextView) findViewById(R.id.tv_email);
		scoreView = (TextView) findViewById(R.id.tv_score);
		scoreView.setText(getString(R.string.score_available, 0));
		actionButton = (Button) findViewById(R.id.actionbar_right);
		// set nickname and action button
		if (HttpUtils.cookieStore == null || HttpUtil.isEmpty(logonId)) {
			actionButton.setVisibility(View.VISIBLE);
			LoginActivity.loggedIn = false;
			actionButton.setText("登录");
			actionButton.setOnClickListener(this);
		} else {
			LoginActivity.loggedIn = true;
			emailView.setText(logonId);
			actionButton.setText(R.string.logout);
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(this);
		}
		findViewById(R.id.layout_order).setOnClickListener(this);
		findViewById(R.id.layout_presale_orders).setOnClickListener(this);
		findViewById(R.id.layout_favorite).setOnClickListener(this);
		findViewById(R.id.layout_score).setOnClickListener(this);
		findViewById(R.id.layout_coupons).setOnClickListener(this);
		findViewById(R.id.layout_address).setOnClickListener(this);
		findViewById(R.id.layout_code).setOnClickListener(this);
		findViewById(R.id.layout_record).setOnClickListener(this);
		findViewById(R.id.layout_comment).setOnClickListener(this);
		findViewById(R.id.layout_service).setOnClickListener(this);
		findViewById(R.id.layout_repair).setOnClickListener(this);
		findViewById(R.id.layout_return).setOnClickListener(this);
		findViewById(R.id.layout_store).setOnClickListener(this);
		findViewById(R.id.layout_question).setOnClickListener(this);
		findViewById(R.id.layout_update).setOnClickListener(this);
		findViewById(R.id.layout_contact).setOnClickListener(this);

		// 员工推荐计入
		findViewById(R.id.layout_tuijianji).setOnClickListener(this);

		findViewById(R.id.lo_customerServiceStaff).setOnClickListener(this);

	}

	private void loadPoints() {
		requestPoints();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProfileActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parsePoints();
			}
		}
	}

	private void parsePoints() {
		XmlPullParser parser = Xml.newPullParser();
		String xmlData = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xmlData));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null
							&& "resultXml".equals(nodeName)) {
						String json = parser.nextText();
						try {
							JSONObject object = new JSONObject(json);
							if (object.has("useravailPoints")) {
								availablePoints = object
										.getString("useravailPoints");
							}
							if (TextUtils.isEmpty(availablePoints)) {
								availablePoints = "0";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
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

	private void requestPoints() {
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLXMobileUserPointInfoCmd";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nowPage", "1"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void loadUnreviewedCount() {
		requestUnreviewedCount();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProfileActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(unreviewedResult)) {
				parseUnreviewedCount();
			}
		}
	}

	private void requestUnreviewedCount() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/GLGetUserUnReviewedCommentCountCmd?"
				+ "storeId="
				+ storeId
				+ "&catalogId=10001&langId=-7&logonId="
				+ logonId;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				unreviewedResult = HttpUtil.fetchString(url);
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void parseUnreviewedCount() {
		XmlPullParser parser = Xml.newPullParser();
		String xmlData = "<resultXml>" + unreviewedResult + "</resultXml>";
		try {
			parser.setInput(new StringReader(xmlData));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null
							&& "resultXml".equals(nodeName)) {
						String json = parser.nextText();
						try {
							JSONObject object = new JSONObject(json);
							unreviewedCount = object
									.getInt("UnReviewedCommentCount");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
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

	private void loadRecommendations() {
		requestRecommendations();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProfileActivity.this, getResources()
							.getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(response)) {
				parseRecommendations();
			}
		}
	}

	private void parseRecommendations() {
		XmlPullParser parser = Xml.newPullParser();
		String xmlData = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(xmlData));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String nodeName = parser.getName();
					if (nodeName != null
							&& "resultXml".equals(nodeName)) {
						String json = parser.nextText();
						try {
							JSONObject object = new JSONObject(json);
							JSONArray array = object.getJSONArray("results");
							for (int i = 0; i < array.length() && i < 3; i++) {
								UserProfile profile = new UserProfile();
								JSONObject obj = array.getJSONObject(i);
								profile.setName(obj.getString("xtitle"));
								profile.setProductId(obj.getString("uniqueID"));
								profile.setPartNumber(obj.getString("partNumber"));
								profile.setOfferPrice(obj.getString("xofferprice"));
								products.add(profile);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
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

	private void requestRecommendations() {
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/getRecommendedDataByConditions?storeId="
				+ storeId
				+ "&catalogId=10001&langId=-7&emsName=UserCenterMobileRecommend";
		Thread thread = new Thread(new Runnable() {
			public void run() {
				response = HttpUtil.fetchString(url);
			}
		});
		try {
			thread.start();
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				Bitmap bm = null;
				try {
					bm = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), uri);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
				if (bm != null) {
					Bitmap roundBitmap = ScreenUtils.getInstance().toRoundBitmap(bm);
					avatarView.setImageBitmap(roundBitmap);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		case R.id.layout_presale_orders:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, OrderActivity.class).putExtra(
						"isPresaleOrder", true));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.lo_customerServiceStaff: {
			Intent i = new Intent(this, XiaoNengKFActivity.class);
			i.putExtra("has_back", true);
			startActivity(i);
		}
			break;
		case R.id.layout_order:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, OrderActivity2.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_favorite:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, FavoriteActivity2.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_score:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, ScoreActivity2.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_coupons:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, CouponsActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_address:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, AddressListActivity2.class)
						.putExtra("type", "manage"));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_code:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, ChangeCodeActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_record:
			startActivity(new Intent(this, RecordActivity.class));
			break;
		case R.id.layout_comment:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, ShowCommentActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_service:
			startActivity(new Intent(this, ServiceActivity.class));
			break;
		case R.id.layout_repair:
			startActivity(new Intent(this, RepairActivity.class));
			break;
		case R.id.layout_return:
			if (LoginActivity.loggedIn) {
				startActivity(new Intent(this, BackActivity.class));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		case R.id.layout_store:
			startActivity(new Intent(this, StoreActivity.class));
			break;
		case R.id.layout_question:
			startActivity(new Intent(this, ProblemActivity.class));
			break;
		case R.id.layout_update:
			intent = new Intent(this, VersionActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_contact:
			startActivity(new Intent(this, ContactActivity.class));
			break;

		// 员工推荐计划
		case R.id.layout_tuijianji:
			System.out.println("员工工号:" + employeeNumber);
			intent = new Intent(this, HuodongActivity.class);
			intent.putExtra("huodongUrl", HttpUtil.baseUrl
					+ "/mall/EmployeeSaleApp?storeId=10101");
			intent.putExtra("title", "员工专区");
			startActivity(intent);
			break;
		case R.id.actionbar_right:
			HttpUtils.cookieStore = null;
			employeeMode = false;
			SharedPrefs.putPreference(this, "logonId", "");
			findViewById(R.id.layout_code).setVisibility(View.VISIBLE);
			startActivity(new Intent(this, LoginActivity.class));
			break;
		}
	}

	public static boolean employeeMode = false;
	public static String employeeNumber = null;
	public static boolean showWelfareEntrance = false;
	private String logonId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_layout);
		setActionBarTitle(getString(R.string.mygeli));

		products = new ArrayList<UserProfile>();
		adapter = new HomeGridAdapter(products, this);
		// retrieve store id
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10651");

		logonId = (String) SharedPrefs.getPreference(this, "logonId", "");
		replyCountView = (TextView) findViewById(R.id.id_reply_comment_number);

		if (HttpUtils.cookieStore != null && !HttpUtil.isEmpty(logonId)) {
			LoginActivity.loggedIn = true;
			findViewById(R.id.layout_code).setVisibility(View.VISIBLE);
			refreshPointsAsync();

		}

		new AsyncTask<String, Object, String>() {
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				loadRecommendations();
				loadUnreviewedCount();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				updateViews(result);
			}

			protected void updateViews(String result) {
				adapter.notifyDataSetChanged();
				if (unreviewedCount > 0) {
					replyCountView.setText(getString(R.string.brackets,
							unreviewedCount));
				}
			}
		}.execute(null, null, null);
		initViews();
		IntentFilter filter = new IntentFilter(
				"com.android.geliapp.WXEntryActivity");
		registerReceiver(loginReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		logonId = (String) SharedPrefs.getPreference(this, "logonId", "");
		if (HttpUtils.cookieStore != null && !HttpUtil.isEmpty(logonId)) {
			actionButton.setText(R.string.logout);
			actionButton.setOnClickListener(this);
			actionButton.setVisibility(View.VISIBLE);
			LoginActivity.loggedIn = true;
			emailView.setText(logonId);
			findViewById(R.id.layout_code).setVisibility(View.VISIBLE);
			new AsyncTask<String, Object, String>() {
				@Override
				protected void onPreExecute() {
				}

				@Override
				protected String doInBackground(String... params) {
					loadPoints();
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					updateScore(result);
				}

				protected void updateScore(String result) {
					scoreView.setText(getString(R.string.score_available,
							availablePoints));
				}
			}.execute(null, null, null);
		} else {
			actionButton.setText("登录");
			actionButton.setVisibility(View.VISIBLE);
			actionButton.setOnClickListener(this);
			LoginActivity.loggedIn = false;
			emailView.setText("");
			MainTabActivity.setCartCount(0);
			SharedPrefs.putPreference(this, "cartNumber", 0);
			scoreView.setText(getString(R.string.score_available, "0"));
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		if (employeeMode) {
			findViewById(R.id.layout_tuijianji).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_tuijianji).setVisibility(View.GONE);
		}
		/**
		 * 检测是否升级
		 */
		try {
			int versionCode_latest = (Integer) SharedPrefs.getPreference(
					getApplicationContext(), "latestVersionNumber", 0);
			int versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			if (versionCode_latest > versionCode) {
				((TextView) findViewById(R.id.tv_update)).setText("有新版本。。。");
			} else {
				((TextView) findViewById(R.id.tv_update)).setText("检查更新");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		MobclickAgent.onResume(this);
		super.onResume();
	}

}
