/*
 * Shows one group-buy product. onCreate reads the store and city ids and the intent's tuanId,
 * starts a background load of the detail and builds the views. The load fetches a JSON body over
 * HTTP into the shared response field, wraps it in a resultXml element and parses it into
 * groupDetail, a UserProfile reused as a product record. onPostExecute then fills in the prices,
 * rating, comment count and a five-image pager. Clicks open the comment, picture-text and
 * after-service screens; for a logged-in user, buy adds one unit to the cart through a blocking
 * POST, and the JSON reply either shows its errorMessage or opens the cart tab.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.CountDownTextView;
import com.vallafen.view.ShowView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class of group buy product detail
 * 
 */
public class GroupDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Null until parseGroupDetail builds a JSONObject from the response; showGroupDetail draws
	 * nothing while it is null.
	 */
	private UserProfile groupDetail;
	private ShowView showView;
	private TextView buyNumberView;
	private CountDownTextView countDownView;
	private TextView descriptionView;
	private TextView advView;
	private TextView priceView;
	private TextView mallPriceView;
	private RatingBar ratingBar;
	private TextView commentCountView;

	private DisplayImageOptions displayOptions;
	/**
	 * Pages of the image pager, filled by showGroupDetail; the adapter reads this list's size and
	 * items directly, so each change to it must happen on the UI thread and be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<View> pageViews;
	private GroupImagePagerAdapter pagerAdapter;

	private String tuanId;
	private String storeId;
	private String cmdStoreId;
	private String cityId;
	/**
	 * Raw body of the latest request, written by a worker thread and read by the caller after
	 * join; the detail load and add-to-cart share this one field.
	 */
	private String response;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groupdetail_layout);
		setActionBarTitle(getString(R.string.product_detail));
		// Fixed fallbacks apply when a preference is unset; storeId goes with both requests, while
		// cmdStoreId and cityId are sent only with add-to-cart.
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cmdStoreId = (String) SharedPrefs.getPreference(this, "cmdStoreId", "10653");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		// Initialises the shared loader with default settings before showGroupDetail calls
		// displayImage.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Images are cached in memory and on disk, rotated by their EXIF data and decoded as
		// RGB_565 at two bytes per pixel, so a 300 by 300 image takes 180,000 bytes instead of
		// 360,000 with ARGB_8888.
		displayOptions = new DisplayImageOptions
				.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		pageViews = new ArrayList<View>();
		tuanId = getIntent().getStringExtra("tuanId");
		// The result string is always empty and is not used; onPostExecute runs on the UI thread
		// only after onCreate returns, so initViews below has already found the views before
		// showGroupDetail touches them.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected String doInBackground(String... params) {
				// Blocking network and parsing work; it may assign groupDetail, which
				// onPostExecute then reads.
				loadGroupDetail();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				showGroupDetail(result);
			}

		}.execute(null, null, null);
		initViews();
	}
	
	/**
	 * Finds the detail widgets and attaches an adapter over pageViews; the pager has no pages
	 * until the detail arrives.
	 */
	private void initViews() {
		Button closeButton = (Button) findViewById(R.id.actionbar_right);
		closeButton.setText(R.string.close);
		closeButton.setOnClickListener(this);
		
		buyNumberView = (TextView) findViewById(R.id.tv_buynumber);
		countDownView = (CountDownTextView) findViewById(R.id.tv_countdown);
		descriptionView = (TextView) findViewById(R.id.tv_description);
		advView = (TextView) findViewById(R.id.tv_adv);
		priceView = (TextView) findViewById(R.id.tv_price);
		mallPriceView = (TextView) findViewById(R.id.tv_mall_price);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_comment);
		commentCountView = (TextView) findViewById(R.id.tv_comment_number);
		showView = (ShowView) findViewById(R.id.showview);
		showView.setIndicatorDrawables(R.drawable.indicator_gray_unfocus,
				R.drawable.indicator_gray_focus);
		showView.setIndicatorLayout(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 40, 10);
		pagerAdapter = new GroupImagePagerAdapter();
		showView.getViewPager().setAdapter(pagerAdapter);
		// Started while the page list is still empty.
		showView.start();
		
		findViewById(R.id.layout_comment).setOnClickListener(this);
		findViewById(R.id.layout_pictext).setOnClickListener(this);
		findViewById(R.id.layout_afterservice).setOnClickListener(this);
		findViewById(R.id.btn_buy).setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		// The comment, picture-text and buy cases read groupDetail, which is set only by a
		// successful detail parse; until then they do nothing.
		switch (v.getId()) {
		case R.id.actionbar_right:
			finish();
			break;
		case R.id.layout_comment:
			if (groupDetail == null) break;
			intent = new Intent(this, ProductCommentActivity.class);
			intent.putExtra("skuId", groupDetail.getCatentryId());
			startActivity(intent);
			break;
		case R.id.layout_pictext:
			if (groupDetail == null) break;
			intent = new Intent(this, PicTextActivity.class);
			intent.putExtra("partNumber", groupDetail.getPartNumber());
			startActivity(intent);
			break;
		case R.id.layout_afterservice:
			startActivity(new Intent(this, AfterServiceActivity.class));
			break;
		case R.id.btn_buy:
			if (groupDetail == null) break;
			// A user who is not logged in is sent to the login screen, and nothing here repeats
			// the purchase afterwards, so buy must be pressed again.
			if (LoginActivity.loggedIn) { // 在已经登录的情况下购买商品
				addToCart(1);
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		}
	}
	
	/**
	 * 加入购物车
	 * 
	 * @param quantity 购买数量
	 */
	private void addToCart(int quantity) {
		// Runs on the UI thread and blocks it until the POST thread joins; then the shared
		// requestFailed flag or the response chooses between a connection-error toast and parsing
		// the reply, and an empty response shows nothing.
		requestAddToCart(quantity);
		if (HttpUtil.requestFailed) { // 网络连接失败
			HttpUtil.showToast(this, getResources().getString(
					R.string.connection_error));
		} else if (!HttpUtil.isEmpty(response)) {
			handleAddToCartResult();
		}
	}
	
	/**
	 * 加载团购商品详情
	 */
	private void loadGroupDetail() {
		// Called from doInBackground, so the error toast has to be posted with runOnUiThread; a
		// non-empty response is parsed into groupDetail, while an empty one leaves it null.
		requestGroupDetail();
		if (HttpUtil.requestFailed) { // 网络连接失败
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HttpUtil.showToast(GroupDetailActivity.this, getResources().getString(
							R.string.connection_error));
				}
			});
		} else if (!HttpUtil.isEmpty(response)) {
			parseGroupDetail();
		}
	}
	
	/**
	 * 向服务器发送加入购物车请求
	 * 
	 * @param quantity 购买数量
	 */
	private void requestAddToCart(int quantity) {
		// catEntryId is the skuId from the detail JSON, comment carries the city id and
		// originalStoreId repeats storeId; a quantity of 1 is sent as the string "1".
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceItemAdd";
		final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("calculationUsage", "-1,-2,-5,-6,-7"));
		params.add(new BasicNameValuePair("catEntryId", groupDetail.getCatentryId()));
		params.add(new BasicNameValuePair("inventoryValidation", "true"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("comment", cityId));
		params.add(new BasicNameValuePair("order", "."));
		params.add(new BasicNameValuePair("quantity", quantity + ""));
		params.add(new BasicNameValuePair("requesttype", "ajax"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		params.add(new BasicNameValuePair("originalStoreId", storeId));
		// Exceptions from postForm are printed and swallowed; join makes this thread's write to
		// response visible to the caller once join returns.
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					response = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// If the waiting thread is interrupted, join returns early and response may not yet hold
		// this reply.
		try {
			requestThread.start();
			requestThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析商品详情
	 */
	private void parseGroupDetail() {
		// The reply is bare JSON, and wrapping it in a resultXml element lets nextText return the
		// whole body as that element's text; a body containing markup makes nextText throw, which
		// is caught and leaves groupDetail unset.
		XmlPullParser parser = Xml.newPullParser();
		String content = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(content));
			int type = parser.getEventType();
			String xmlName;
			// Only the resultXml start tag matters; after nextText the parser sits on its end tag,
			// so the next event is END_DOCUMENT.
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					xmlName = parser.getName();
					if (xmlName != null && "resultXml".equals(xmlName)) {
						String jsonStr = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							// groupDetail is assigned before the fields are read. If a key is
							// missing, getString throws and leaves it non-null but only partly
							// filled. The UserProfile setters carry the detail fields as follows:
							// gender holds endTime, idCard tuanPrice and bankCard commentCount.
							groupDetail = new UserProfile();
							groupDetail.setPartNumber(jsonObject.getString("partnumber"));
							groupDetail.setBuyerCount(jsonObject.getString("buyerCount"));
							groupDetail.setGender(jsonObject.getString("endTime"));
							groupDetail.setName(jsonObject.getString("title"));
							groupDetail.setCatentryId(jsonObject.getString("skuId"));
							groupDetail.setIdCard(jsonObject.getString("tuanPrice"));
							groupDetail.setListPrice(jsonObject.getString("listPrice"));
							groupDetail.setGrade(jsonObject.getString("commentGrade"));
							groupDetail.setBankCard(jsonObject.getString("commentCount"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 向服务器发送加载团购商品详情请求
	 */
	private void requestGroupDetail() {
		// The query is appended as plain text; for example tuanId 42 with the default store gives
		// mGetTuanDetails?tuanId=42&storeId=10151&langId=-7&catalogId=10001.
		final String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/mGetTuanDetails?";
		String tuanIdParam = "tuanId=" + tuanId;
		String storeIdParam = "storeId=" + storeId;
		String langIdParam = "langId=-7";
		String catalogIdParam = "catalogId=10001";
		final String urlString = url + tuanIdParam + "&" + storeIdParam + "&" + langIdParam + "&"
				+ catalogIdParam;
		// The fetch runs on its own thread, which is joined, so the call is synchronous for
		// loadGroupDetail.
		Thread requestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				response = HttpUtil.fetchString(urlString);
			}
		});
		try {
			requestThread.start();
			requestThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 处理加入购物车请求返回的结果
	 */
	private void handleAddToCartResult() {
		// Uses the same resultXml wrapping as parseGroupDetail; a reply with an errorMessage key
		// shows that text, and any other valid JSON counts as success.
		XmlPullParser parser = Xml.newPullParser();
		String content = "<resultXml>" + response + "</resultXml>";
		try {
			parser.setInput(new StringReader(content));
			int type = parser.getEventType();
			String xmlName;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_TAG:
					xmlName = parser.getName();
					if (xmlName != null && "resultXml".equals(xmlName)) {
						String jsonStr = parser.nextText();
						try {
							JSONObject jsonObject = new JSONObject(jsonStr);
							if (jsonObject.has("errorMessage")) {
								HttpUtil.showToast(this,
										jsonObject.getString("errorMessage"));
							} else {
								HttpUtil.showToast(this, "加入成功");
								startActivity(new Intent(this,
										MainTabActivity.class));
								// switchTab is static and runs right after startActivity, before
								// the started activity is shown.
								MainTabActivity.switchTab("tab_cart");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				type = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示商品详情
	 */
	protected void showGroupDetail(String result) {
		// When the load or the parse failed, the page keeps its layout defaults.
		if (groupDetail != null) {
			buyNumberView.setText(getString(R.string.people_buy, groupDetail.getBuyerCount()));
			countDownView.setTime(55230);
			countDownView.startCountdown();
			descriptionView.setText(groupDetail.getName());
			// listPrice is drawn struck through, and tuanPrice, stored through setIdCard, is drawn
			// in bold below.
			priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); // Used to show delete line
			priceView.setText(getString(R.string.rmb, groupDetail.getListPrice())); 
			mallPriceView.getPaint().setFakeBoldText(true); // Used to set the text bold
			mallPriceView.setText(getString(R.string.rmb, groupDetail
					.getIdCard()));
			// commentGrade must parse as a float, so "4.5" gives four and a half stars; parseFloat
			// throws on a non-numeric string.
			ratingBar.setRating(Float.parseFloat(groupDetail.getGrade()));
			commentCountView.setText(getString(R.string.brackets,
					groupDetail.getBankCard()));
			// Builds five pages for i from 1 to 5, each an ImageView centred in a LinearLayout;
			// the part number, the index and a 300 by 300 size go to getImageUrl, and the loader
			// fills each view asynchronously.
			for (int i = 1; i <= 5; i++) {
				LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.setGravity(Gravity.CENTER);
				ImageView imageView = new ImageView(this);
				imageLoader.displayImage(HttpUtil.getImageUrl(
						groupDetail.getPartNumber(), "300", "300", i),
						imageView, displayOptions);
				linearLayout.addView(imageView);
				pageViews.add(linearLayout);
			}
			// The pager has to re-read getCount, which grows from 0 to 5 on the first load.
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onPause() {
		// Analytics session hooks, paired across onPause and onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	/**
	 * Each page's key is its view: instantiateItem adds the stored view and returns it,
	 * isViewFromObject compares by identity, and destroyItem only detaches the view, so pageViews
	 * keeps it to be added again.
	 */
	class GroupImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
