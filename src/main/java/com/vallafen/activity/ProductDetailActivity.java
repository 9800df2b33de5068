/*
 * Shows one product's detail screen: onCreate reads flags, ids and the chosen city from the intent
 * and shared preferences, builds the views, and runs a background task that loads the regular or
 * presale product, its comment count and favorite state before filling prices, stock, rating, the
 * image banner and, for presale items, a countdown and order button. Network helpers either fetch
 * directly or start a thread and join it, leaving the raw body in the shared apiResponse or
 * presaleResponse field; the static HttpUtil.requestFailed flag then picks between a connection
 * toast and parsing. Most parsers wrap the body in a resultXml element, take its text with
 * XmlPullParser and read that text as JSON. Because product, cart, flash-sale, comment and
 * add-to-cart requests all write apiResponse, each parse has to follow its own fetch. A single
 * debounced onClick handles cart, buy, favorite and navigation taps, and a city picked through
 * onActivityResult triggers a reload.
 */
package com.vallafen.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.model.CartItem;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HistoryStore;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.CountDownTextView;
import com.vallafen.view.ImageGalleryDialog;
import com.vallafen.view.LoadingDialog;
import com.vallafen.view.NumberView;
import com.vallafen.view.ShowView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * product detail page
 */
public class ProductDetailActivity extends BaseActivity implements OnClickListener{
	/**
	 * Banner that hosts the image ViewPager and its page indicator; its pager gets an
	 * ImagePagerAdapter once the product load finishes.
	 */
	private ShowView showView;
	private DisplayImageOptions displayOptions;
	private DisplayImageOptions.Builder displayOptionsBuilder;
	/**
	 * Process-wide loader instance; onCreate initialises it with a default configuration before
	 * any image is requested.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView advView;
	/**
	 * Pages of the image banner, rebuilt after each load in onCreate; ImagePagerAdapter reads its
	 * size and entries directly.
	 */
	private ArrayList<View> pageViews;
	/** Current page index of viewpager */
	private int currentPageIndex = 0;
	/**
	 * URLs handed to the full-screen gallery; filled only when a part number is known, so it can
	 * be shorter than pageViews.
	 */
	private ArrayList<String> imageUrls;
	private LinearLayout pageLayout;
	private TextView presaleNumberView;
	private FrameLayout.LayoutParams imageLayoutParams;
	/**
	 * Parsed product data; stays null until a load assigns it, which is why views and click
	 * handlers test it before use.
	 */
	private UserProfile productInfo;
	private NumberView quantityView;
	private TextView commentCountView, stockView, sendToView, salesAmountView;
	private TextView descriptionView, priceView;
	private TextView presaleOrderPriceView, presalePriceView;
	private TextView mallPriceView;
	private RatingBar ratingBar;
	/**
	 * apiResponse holds the body of whichever non-presale request ran last, and presaleResponse
	 * the last presale body; the parse helpers read these fields instead of taking arguments.
	 */
	private String productId,catentryId,cityId ,apiResponse,presaleResponse;
	private LoadingDialog loadingDialog;
	private Button addCartButton, buyButton;
	private ImagePagerAdapter imagePagerAdapter;
	/** number of records in the shopping cart */
	private int cartTotal = 0;
	/**
	 * Purchase summary: the load code stores part number, name and offer price in it, and the buy
	 * path stores the chosen quantity.
	 */
	private CartItem cartItem;
	/**
	 * goToCartAfterAdd is set by the click that starts an add-to-cart and decides, after a
	 * successful add, whether the cart tab is opened.
	 */
	private boolean goToCartAfterAdd, isFavorited = false,isQianggou;
	/**
	 * Attribute name to first value, filled during parsing and passed whole to
	 * SpecificationActivity; a repeated name keeps the last value read.
	 */
	private HashMap<String, String> specAttributes;
	private CheckBox favoriteBox;
	private Intent loginIntent;
	private View installChargeView;
	/**
	 * Epoch milliseconds as read from the server; the countdowns subtract
	 * System.currentTimeMillis() from them.
	 */
	private long flashEndTime,presaleEndTime,presaleEndTimeFromXml;
	private boolean isPresale;
	private String storeId;
	private String userLogonId;
	private Button presaleOrderButton;
	/**
	 * Read from preferences in onCreate and sent with add-to-cart requests next to storeId.
	 */
	private String cmdStoreId;
	private Intent presaleIntent;
	
	/**
	 * Total comments parsed from the comment list request; onCreate's result handler shows it.
	 */
	private int commentCount;
	private UMSocialService shareService;
	private View shareView;
	private ImageView shareButton;
	private RelativeLayout changeCityLayout;
	
	/**
	 * initialize UI elements
	 */
	
	private void initViews() {
		shareButton = (ImageView) findViewById(R.id.actionbar_grid);
		shareButton.setBackgroundResource(R.drawable.share);
		changeCityLayout = (RelativeLayout) findViewById(R.id.change_city);
		// Opens the province picker with request code 1; onActivityResult matches that code
		// together with result code 2 to switch city and reload.
		changeCityLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProductDetailActivity.this,ProvinceSelectActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		showView = (ShowView) findViewById(R.id.showview);
		showView.setIndicatorDrawables(
				R.drawable.indicator_gray_unfocus, 
				R.drawable.indicator_gray_focus);
		showView.setIndicatorLayout(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 40, 10);
		// isQianggou is read from the intent before initViews runs, since it decides between the
		// sales row and a countdown row.
		if(isQianggou) {
			findViewById(R.id.sell_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_countdown).setVisibility(View.VISIBLE);
			final CountDownTextView countdownView=(CountDownTextView) findViewById(R.id.countdown);
			priceView = (TextView) findViewById(R.id.tv_price);
			//加入中划线
			priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			// Fetches the flash-sale end time off the main thread, then starts the countdown on
			// the main thread in onPostExecute.
			new AsyncTask<String, Object, String>() {

				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(String... params) {
					loadFlashSaleEndTime();
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					// Converts the millisecond end time into whole seconds left, e.g. an end
					// 90,500 ms after now gives 90 after integer division; if parsing left
					// flashEndTime at 0 the value comes out negative.
					long remainingSeconds=(flashEndTime-System.currentTimeMillis())/1000;
				    countdownView.setTime((int) remainingSeconds);
				    countdownView.startCountdown();

				}
			}.execute(null, null, null);
		} else {
			// Both branches strike through priceView, which later shows the list price next to the
			// offer price in mallPriceView.
			priceView = (TextView) findViewById(R.id.tv_price);
			priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		descriptionView = (TextView) findViewById(R.id.tv_description);
		advView=(TextView)findViewById(R.id.tv_adv);
		salesAmountView = (TextView) findViewById(R.id.tv_sales_amount);
		mallPriceView = (TextView) findViewById(R.id.tv_mall_price);
		mallPriceView.getPaint().setFakeBoldText(true);
		sendToView = (TextView) findViewById(R.id.tv_sendto);
		stockView = (TextView) findViewById(R.id.tv_stock);
		
		presaleNumberView = (TextView) findViewById(R.id.id_tv_presale_number);
		
		quantityView = (NumberView) findViewById(R.id.numberview);
		// Presale products replace the quantity and cart buttons with one order button and show
		// the presale price rows and countdown.
		if(isPresale){	
			quantityView.setVisibility(View.GONE);
			presaleNumberView.setVisibility(View.GONE);
			//预售版 数量和加入购物车和 立即购买 没有 现在下单
			findViewById(R.id.id_product_buy).setVisibility(View.GONE);
			findViewById(R.id.id_layout_presale_ordernow).setVisibility(View.VISIBLE);
			findViewById(R.id.sell_layout).setVisibility(View.GONE);
			findViewById(R.id.layout_countdown).setVisibility(View.VISIBLE);
			findViewById(R.id.pd_id_presale_order_price).setVisibility(View.VISIBLE);
			findViewById(R.id.pd_id_presale_price).setVisibility(View.VISIBLE);
			presaleOrderButton = (Button) findViewById(R.id.btn_presale_ordernow);
			// Stays disabled until the presale detail has loaded; onCreate's result handler
			// enables it and attaches its click handler once productInfo is set.
			presaleOrderButton.setEnabled(false);
			presaleOrderButton.setText(getResources().getString(R.string.presale_order_now));
		}
		
		ratingBar = (RatingBar) findViewById(R.id.ratingbar_comment);
		commentCountView = (TextView) findViewById(R.id.tv_comment_number);
		
		shareView = findViewById(R.id.share_view);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		findViewById(R.id.tv_cancel).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_comment).setOnClickListener(this);
		findViewById(R.id.layout_pictext).setOnClickListener(this);
		findViewById(R.id.layout_afterservice).setOnClickListener(this);
		findViewById(R.id.layout_specification).setOnClickListener(this);
		// Each clickable view routes to the shared onClick, which switches on the view id.
		addCartButton = (Button) findViewById(R.id.btn_addcart);				
		addCartButton.setOnClickListener(this);
		buyButton = (Button) findViewById(R.id.btn_buy);
		buyButton.setOnClickListener(this);
		favoriteBox = (CheckBox) findViewById(R.id.cb_favorite);
		favoriteBox.setOnClickListener(this);
		findViewById(R.id.cb_customerServiceStaff).setOnClickListener(this);
	}
	
	/**
	 * addToCart
	 * 
	 * @param quantity
	 */
	private void addToCart(final int quantity) {
        // The dialog is shown before the request starts and dismissed in onPostExecute whatever
        // the outcome; the quantity reaches doInBackground as its single parameter.
        loadingDialog.show();
        new AsyncTask<Integer, Object, Object>(){
			
			@Override
			protected Object doInBackground(Integer... quantity) {
				requestAddToCart(quantity[0]);
				return null;
			}
			
			@Override
			@SuppressWarnings(value = {"all" }) 
			public void onPostExecute(Object result) {
				loadingDialog.dismiss();
		    	
				// The static HttpUtil.requestFailed flag decides between the connection-error
				// toast and parsing; an empty body is skipped without a message.
				if (HttpUtil.requestFailed) {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
		    	} else {
		    		if (!HttpUtil.isEmpty(apiResponse)) {
		    			parseAddToCartResult();
					}
				}			
			}
		}.execute(quantity);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void loadProductInfo(){
		// Runs on a worker thread, as every caller is a doInBackground: it fetches either the
		// presale or the regular detail, then parses it into productInfo, specAttributes and
		// cartItem. Both URLs are built but only the one matching isPresale is requested.
		String url = HttpUtil.baseUrl + 
				"/webapp/wcs/stores/servlet/getStoreCatentryCmd?method=byId" +
				"&storeId=" + storeId + 
				"&productId="+productId+
				"&nowCity=" + cityId;
		
		String urlpresale="";
		
		urlpresale=
				HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getMobilePreSaleDetail?"+
				"catalogId=10001&catentryId=" +catentryId+"&langId=-7&storeId="
				+ storeId+"&nowCity=" + cityId;
		
		if (isPresale) {
			 presaleResponse=HttpUtil.fetchString(urlpresale);
		}
		else{
			apiResponse = HttpUtil.fetchString(url);			
			System.out.println("-----"+url);
		}
			
		
		// Toasts are posted through runOnUiThread because this method runs off the main thread.
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
				}
			});
		} else if (isPresale) {
			if (!HttpUtil.isEmpty(presaleResponse))
				parsePresaleDetail();
		} else {
			if (!HttpUtil.isEmpty(apiResponse)) {
				try {
					// The regular detail is plain JSON with the product at
					// result.catalogEntryView[0]; a missing result or an empty array throws and is
					// caught below, leaving productInfo as it was.
					JSONObject obj = new JSONObject(apiResponse);
					JSONObject data = obj.getJSONObject("result");
					JSONObject productData = data.getJSONArray("catalogEntryView").getJSONObject(0);
					
					if (productData.has("attributes")) {
						JSONArray attrs = productData.getJSONArray("attributes");
						
						// Each attribute contributes its name and the value of its first values
						// entry.
						for (int j = 0; j < attrs.length(); j++) {
							JSONObject attr = attrs.getJSONObject(j);
							String name = attr.getString("name");
							String value = attr.getJSONArray("values").getJSONObject(0).getString("value");
							specAttributes.put(name, value);
						}
					}
					
					// productInfo is replaced before the remaining reads, so a later JSONException
					// leaves a partly filled object that the UI still shows.
					productInfo = new UserProfile();
					if (productData.has("xcity")) {
						productInfo.setLoginType(productData.getInt("xcity"));
					} else {
						productInfo.setLoginType(0);
					}
					// Pay type and store type are optional; any exception here is swallowed so the
					// fields after it are still read.
					try{
						productInfo.setPayType(productData.has("xitemtype") ? productData.getInt("xitemtype") : -1);
						
						// 按城市查看店型
						String channelKey = UserProfile.getChannelCode(cityId);
						// The store-type key differs per city: UserProfile.getChannelCode maps
						// cityId to the key, and -1 marks an absent key.
						productInfo.setStoreType(productData.has(channelKey) ? productData.getInt(channelKey) : -1);
					}catch(Exception ex){
						
					}
					// 商品是否可以购买                                    标准售价
					productInfo.setEnabled(productData.has("buyable") ? productData.getBoolean("buyable") : false);
					productInfo.setListPrice(productData.has("xlistprice") ? productData.getString("xlistprice") : "0");
					
					String offerPrice = productData.has("xofferprice") ? productData.getString("xofferprice") : "0";
					productInfo.setOfferPrice(offerPrice);
					// Pads whole prices so they read as currency, e.g. 1999 becomes 1999.00; a
					// missing price becomes 0.00, which still parses to zero for the placeholder
					// check.
					if(!productInfo.getOfferPrice().contains("."))
						productInfo.setOfferPrice(productInfo.getOfferPrice()+".00");
					productInfo.setVip(productData.has("hasSingleSKU") ? productData.getBoolean("hasSingleSKU") : false);
					productInfo.setName(productData.has("name") ? productData.getString("name") : "");
					productInfo.setPartNumber(productData.has("partNumber") ? productData.getString("partNumber") : "");
					productInfo.setProductId(productData.has("uniqueID") ? productData.getString("uniqueID") : "");
					productInfo.setCatentryId(productData.has("singleSKUCatalogEntryID") ? productData.getString("singleSKUCatalogEntryID") : "");
					productInfo.setBuySpots(productData.has("xbuyspots") ? productData.getString("xbuyspots") : "");
					productInfo.setGrade(productData.has("xgrade") ? productData.getString("xgrade") : "");
					// Unlike the guarded reads around it, xunit is read with getString, so a
					// missing key throws and skips the cartItem updates that follow.
					productInfo.setCommentCount(productData.has("xcomment") ? productData.getString("xcomment") : "0");
					// 销售量
					productInfo.setSalesAmount(productData.has("xsalesamount") ? productData.getString("xsalesamount") : "0");
					// 单位
					productInfo.setUnit(productData.getString("xunit"));
					
					//setCartItem
					cartItem.setSpec(productData.has("partNumber") ? productData.getString("partNumber") : "");
					// cartItem receives the part number, name and raw offer price through setSpec,
					// setThumbnail and setDetail as written here.
					cartItem.setThumbnail(productData.has("name") ? productData.getString("name") : "");
					
					cartItem.setDetail(productData.has("xofferprice") ? productData.getString("xofferprice") : "0");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the form for the add-to-cart post; cityId travels in the comment field and the other
	 * constants are sent as written. productInfo must be set, since its catentry id is read.
	 */
	private void requestAddToCart(int quantity) {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceItemAdd";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("calculationUsage", "-1,-2,-5,-6,-7"));
		params.add(new BasicNameValuePair("catEntryId", productInfo.getCatentryId()));
		params.add(new BasicNameValuePair("inventoryValidation", "true"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("comment", cityId));
		params.add(new BasicNameValuePair("order", "."));
		params.add(new BasicNameValuePair("quantity", quantity + ""));
		params.add(new BasicNameValuePair("requesttype", "ajax"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		params.add(new BasicNameValuePair("originalStoreId", storeId));
		// Any failure leaves an empty body, which the caller's isEmpty check treats as nothing to
		// parse.
		try {
			apiResponse = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
			apiResponse = "";
		}
		
	}
	
	/**
	 * Re-fetches presale data only to read the end time into presaleEndTimeFromXml; it is reached
	 * from the presale order button, which is set up only for presale items, so the presale branch
	 * is the one taken.
	 */
	private void loadPresaleEndTime(){
		String url = HttpUtil.baseUrl + 
				"/webapp/wcs/stores/servlet/getStoreCatentryCmd?method=byId" +
				
				"&storeId=" + storeId + 
				"&productId="+productId+
				"&nowCity=" + cityId;
		String urlpresale="";
		urlpresale=HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getMobilePreSaleDetail?"+
				"catalogId=10001&catentryId=" +catentryId+"&langId=-7&storeId="
				+ storeId+"&nowCity=" + cityId;
		if (isPresale) {
			 presaleResponse=HttpUtil.fetchString(urlpresale);
		}
		else{
			apiResponse = HttpUtil.fetchString(url);			
			System.out.println("-----"+url);
		}
			
		
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
				}
			});
		} else {
			// Checks presaleResponse, the body the presale branch filled.
			if (!HttpUtil.isEmpty(presaleResponse)) {
				parsePresaleEndTime();
			}
		}
	}
	
	/**
	 * Presale counterpart of loadProductInfo, called from onCreate's task when isPresale is set;
	 * it fills productInfo from the presale body through parsePresaleDetail.
	 */
	private void loadPresaleDetail(){
		
		String url = HttpUtil.baseUrl + 
				"/webapp/wcs/stores/servlet/getStoreCatentryCmd?method=byId" +
				
				"&storeId=" + storeId + 
				"&productId="+productId+
				"&nowCity=" + cityId;
		
		String urlpresale="";
		urlpresale=HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getMobilePreSaleDetail?"+
				"catalogId=10001&catentryId=" +catentryId+"&langId=-7&storeId="
				+ storeId+"&nowCity=" + cityId;
		if (isPresale) {
			 presaleResponse=HttpUtil.fetchString(urlpresale);
		}
		else{
			apiResponse = HttpUtil.fetchString(url);			
			System.out.println("-----"+url);
		}
			
		
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(presaleResponse)) {
				parsePresaleDetail();
			}
		}
		
	}
	
	/**
	 * Reads preSale.endTime from the presale body into presaleEndTimeFromXml; on any parse failure
	 * the field keeps its previous value.
	 */
	private void parsePresaleEndTime(){
		// parse the xml string using Android XmlPullParser
		
		XmlPullParser xmlParser = Xml.newPullParser();
		// add root element to make a valid xml string
		String xmlString = "<resultXml>" + 
				presaleResponse.replaceAll("&", "&amp;") +	"</resultXml>";
		try {
			// Raw ampersands are escaped and the body is wrapped in one root element so the pull
			// parser accepts it; text containing tags would still make nextText throw, which is
			// caught below.
			xmlParser.setInput(new StringReader(xmlString));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlParser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						// nextText returns the whole body between the added tags, which is the
						// JSON string.
						String xml = xmlParser.nextText();
						try {				
							JSONObject obj = new JSONObject(xml);
							JSONObject preSaleObj=obj.getJSONObject("preSale");
							presaleEndTimeFromXml = preSaleObj.getLong("endTime");
	
							} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the presale body: productDetail.catalogEntryView[0] supplies the product and preSale
	 * the prices, buyer count, id and end time. Every field is read with a plain getter, so one
	 * missing key throws and stops the reads after it.
	 */
	private void parsePresaleDetail(){
		// parse the xml string using Android XmlPullParser
		XmlPullParser xmlParser = Xml.newPullParser();
		// add root element to make a valid xml string
		String xmlString = "<resultXml>" + 
				presaleResponse.replaceAll("&", "&amp;") +	"</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlString));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlParser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						String xml = xmlParser.nextText();
						try {				
							JSONObject obj = new JSONObject(xml);
							JSONObject productdetail=obj.getJSONObject("productDetail");
							JSONObject preSaleObj=obj.getJSONObject("preSale");
							// Double wrappers are used so the prices can be turned into strings
							// with toString, e.g. 1299.0.
							Double price=preSaleObj.getDouble("price");
							Double prePrice=preSaleObj.getDouble("prePrice");
							
							presaleEndTime = preSaleObj.getLong("endTime");
							
							JSONObject productData = productdetail.getJSONArray("catalogEntryView").getJSONObject(0);					
							JSONArray attrs = productData.getJSONArray("attributes");							
							for (int j = 0; j < attrs.length(); j++) {
								JSONObject attr = attrs.getJSONObject(j);
								String name = attr.getString("name");
								String value = attr.getJSONArray("values").getJSONObject(0).getString("value");
								specAttributes.put(name, value);
							}
							
							productInfo = new UserProfile();
							if (productData.has("xcity")) {
								productInfo.setLoginType(productData.getInt("xcity"));
							} else {
								productInfo.setLoginType(0);
							}
							// 是否可以购买
							productInfo.setEnabled(productData.getBoolean("buyable"));
							productInfo.setPrePrice(prePrice.toString());
							// The total set next is the sum of price and prePrice as a string,
							// e.g. 100.0 and 50.0 give 150.0.
							productInfo.setPrice(price.toString());
							// 标准售价
							productInfo.setListPrice(productData.getString("xlistprice"));
							productInfo.setOfferPrice(productData.getString("xofferprice"));
							// price + prePrice
							productInfo.setTotalPrice("" + (price + prePrice));
							productInfo.setVip(productData.getBoolean("hasSingleSKU"));
							// 名称
							productInfo.setName(productData.getString("name"));
							// 购买人数
							productInfo.setBuyerCount(preSaleObj.getString("buyerCount"));
							// 型号
							productInfo.setPartNumber(productData.getString("partNumber"));
							// 该预售商品的id
							productInfo.setProductId(preSaleObj.getString("catentryId"));
							// The SKU id stored here is what the comment, favorite and cart
							// requests send later.
							productInfo.setCatentryId(productData.getString("singleSKUCatalogEntryID"));
							productInfo.setBuySpots(productData.getString("xbuyspots"));
							productInfo.setGrade(productData.getString("xgrade"));
							productInfo.setCommentCount(productData.getString("xcomment"));
							
							// 设置到概要
							cartItem.setSpec(productData.getString("partNumber"));
							// 设置到概要
							cartItem.setThumbnail(productData.getString("name"));
							
							cartItem.setDetail(productData.getString("xofferprice"));
							} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes the favorite on a worker thread; a status of success clears isFavorited, and any
	 * other status throws with the server's error text so that text becomes the toast.
	 */
	private void cancelFavorite() {
		loadingDialog.show();
		new AsyncTask<Object, Object, String>(){
			
			@Override
			protected String doInBackground(Object... params) {
				String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLCancelCollectionByCatentryIdCmd";
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("storeId", storeId));
				// The catentry id is sent only when known; without it the request carries just the
				// store id.
				if (productInfo != null && !HttpUtil.isEmpty(productInfo.getCatentryId())) {
					list.add(new BasicNameValuePair("catentryId", productInfo.getCatentryId()));
				}
				String result = null;
				try {
					String responseBody = HttpUtils.postForm(url, list);
					JSONObject object = new JSONObject(responseBody);
					if ("success".equals(object.getString("status"))) {
						isFavorited = false;
						result = "success";
					} else {
						throw new Exception(object.getString("error"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}
			
			@Override
			public void onPostExecute(String result) {
				loadingDialog.dismiss();
				// Only the exact string success unchecks the box; anything else, such as an
				// exception message, is shown as it is.
				if ("success".equals(result)) {
					favoriteBox.setChecked(false);
					HttpUtil.showToast(ProductDetailActivity.this, "取消收藏成功");
				} else {
					HttpUtil.showToast(ProductDetailActivity.this, result);
				}
			}
		}.execute();
	}
	
	//WishListAddCmd 添加到收藏
	private void addFavorite() {
		// Adds the favorite: the post runs in the background, and the JSON reply is read on the
		// main thread so the checkbox can be updated.
		loadingDialog.show();
		new AsyncTask<Object, Object, String>(){
			private String responseBody;
			
			@Override
			protected String doInBackground(Object... params) {
				String result = null;
				try {
					// result becomes success whenever the post returns without throwing; whether
					// the server accepted the favorite is decided in onPostExecute.
					responseBody = postWishListAdd();
					result = "success";
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				
				return result;
			}
	
			@Override
			public void onPostExecute(String result) {
				loadingDialog.dismiss();
				if ("success".equals(result)) {
					try {
						JSONObject object = new JSONObject(responseBody);
						// Here status 1 means success, unlike cancelFavorite, which expects the
						// word success.
						if (object.has("status") && "1".equals(object.getString("status"))) {
							HttpUtil.showToast(ProductDetailActivity.this, "收藏成功");
							favoriteBox.setChecked(true);
							isFavorited = true;
						} else if ("0002".equals(object.getString("errorCode"))) {
							HttpUtil.showToast(ProductDetailActivity.this, "该商品已收藏");
							favoriteBox.setChecked(true);
							isFavorited = true;
						} else if ("2500".equals(object.getString("errorCode"))) {
							HttpUtil.showToast(ProductDetailActivity.this, "请先登录");
							favoriteBox.setChecked(false);
							isFavorited = false;
						}
					} catch (JSONException e) {
						// A body that is not JSON resets isFavorited and shows a parse-error
						// toast.
						HttpUtil.showToast(ProductDetailActivity.this, "数据解析错误");
						isFavorited = false;
						System.out.println("收藏api返回的数据为：");
						System.out.println(apiResponse);
						e.printStackTrace();
					}
				} else {
					HttpUtil.showToast(ProductDetailActivity.this, result);
				}
			}
		}.execute();
	}
	
	/**
	 * Blocking post used by addFavorite's doInBackground; an IOException propagates, and the
	 * caller turns its message into the toast text.
	 */
	private String postWishListAdd() throws IOException {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/WishListAddCmd";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("storeId", storeId));
		// The catentry id is included only when productInfo holds one.
		if (productInfo != null && !HttpUtil.isEmpty(productInfo.getCatentryId())) {
			list.add(new BasicNameValuePair("catentryId", productInfo.getCatentryId()));
		}
		return HttpUtils.postForm(url, list);
	}
	
	/**
	 * Reads the add-to-cart reply on the main thread: an errorMessage key means failure, otherwise
	 * the add succeeded and the cart count is refreshed.
	 */
	private void parseAddToCartResult(){
		// parse the xml string using Android XmlPullParser
		XmlPullParser xmlParser = Xml.newPullParser();
		// add root element to make a valid xml string
		String xmlString = "<resultXml>" + 
				apiResponse + 
				"</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlString));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlParser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						String xml = xmlParser.nextText();
						try {				
							JSONObject jsonObj = new JSONObject(xml);
							if(jsonObj.has("errorMessage")){
								HttpUtil.showToast(ProductDetailActivity.this, jsonObj.getString("errorMessage"));
								// Codes 2500 and CMN1039E are handled as a lost login: the cookie
								// store and saved logon id are cleared, the login screen opens,
								// and return stops parsing.
								if(jsonObj.has("errorCode") && ("2500".equals(jsonObj.getString("errorCode"))||"CMN1039E".equals(jsonObj.getString("errorCode")))){
									HttpUtils.cookieStore=null;
									SharedPrefs.putPreference(ProductDetailActivity.this, "logonId", "");
									startActivity(new Intent(this,LoginActivity.class));
									return;
								}								
							}else{
								HttpUtil.showToast(ProductDetailActivity.this, "加入成功");
								// loadCartCount reuses apiResponse, so this reply is overwritten;
								// the parser already holds its own copy of the text, so the loop
								// is unaffected.
								loadCartCount();
								// Only the buy button sets this flag, so a plain add stays on this
								// page.
								if (goToCartAfterAdd) {
									startActivity(new Intent(this, MainTabActivity.class));
									MainTabActivity.switchTab("tab_cart");
								}
							}				
							} catch (JSONException e) {
							e.printStackTrace();
						}					
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Called from initViews' background task: fetch, then parse the end time into flashEndTime
	 * unless the request failed or returned nothing.
	 */
	private void loadFlashSaleEndTime(){
		fetchFlashSaleData();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(apiResponse)) {
				parseFlashSaleEndTime();
			}
		}
	}
	
	/**
	 * Reads endTime.time from the recommendation response into flashEndTime.
	 */
	private void parseFlashSaleEndTime(){
		// parse the xml string using Android XmlPullParser
		XmlPullParser xmlParser = Xml.newPullParser();
		// add root element to make a valid xml string
		String xmlString = "<resultXml>" + 
				apiResponse + 
				"</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlString));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlParser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						String xml = xmlParser.nextText();
						try {				
							JSONObject obj = new JSONObject(xml);
							JSONObject flash=obj.getJSONObject("endTime");
							
							flashEndTime = flash.getLong("time");
							
							} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the GET on a new thread and joins it, so the caller waits and finds the body in
	 * apiResponse on return.
	 */
	private void fetchFlashSaleData(){
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getRecommendedDataByConditions?langId=-7&catalogId=10001&emsName=HomePagePanicMobileRecommend&storeId="+storeId;
		Thread thread = new Thread(new Runnable() {
			public void run() {
					apiResponse = HttpUtil.fetchString(url);
			}
		});
		try {
			thread.start();
			// If the join is interrupted, the method returns before the fetch thread has finished.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Refreshes the cart count after an add; it is called from parseAddToCartResult on the main
	 * thread, which waits on fetchCartList's join.
	 */
	private void loadCartCount(){
		fetchCartList();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(apiResponse)) {
				parseCartCount();
			}
		}
	}
	
	/**
	 * Reads result.recordSetTotal into cartTotal and passes it to MainTabActivity.setCartCount;
	 * without that key the previous total is passed again.
	 */
	private void parseCartCount(){
		// parse the xml string using Android XmlPullParser
		XmlPullParser xmlParser = Xml.newPullParser();
		// add root element to make a valid xml string
		String xmlString = "<resultXml>" + 
				apiResponse + 
				"</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlString));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlParser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						String xml = xmlParser.nextText();
						try {				
							JSONObject obj = new JSONObject(xml);
							JSONObject result=obj.getJSONObject("result");
							if (result.has("recordSetTotal")) {
								cartTotal = result.getInt("recordSetTotal");
							}
							MainTabActivity.setCartCount(cartTotal);
							} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts the cart query for the first page of ten items in the current store and joins the
	 * thread like the other fetch helpers.
	 */
	private void fetchCartList(){
		final String url=HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getShoppingCartCmd";
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pageSize", "10"));
		params.add(new BasicNameValuePair("beginIndex", "0"));
		params.add(new BasicNameValuePair("needStoreId", storeId));
		
			
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// On an exception apiResponse keeps its earlier content, here the add-to-cart
					// reply.
					apiResponse = HttpUtils.postForm(url, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		try {
			t.start();		
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the comment count for the current SKU into commentCount; it needs productInfo with a
	 * catentry id, which onCreate checks first.
	 */
	private void loadCommentCount(){
		fetchComments();
		if (HttpUtil.requestFailed) {
			runOnUiThread(new Runnable() {
				public void run() {
					HttpUtil.showToast(ProductDetailActivity.this,	getResources().getString(R.string.connection_error));
				}
			});
		} else {
			if (!HttpUtil.isEmpty(apiResponse)) {
				parseCommentCount();
			}
		}
	}
	
	private void parseCommentCount(){
		// parse the xml string using Android XmlPullParser
		XmlPullParser xmlParser = Xml.newPullParser();
		// add root element to make a valid xml string
		String xmlString = "<resultXml>" + 
				apiResponse + 
				"</resultXml>";
		try {
			xmlParser.setInput(new StringReader(xmlString));
			int eventType = xmlParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = xmlParser.getName();
					if (tagName != null && "resultXml".equals(tagName)) {
						String xml = xmlParser.nextText();
						try {				
							JSONObject obj = new JSONObject(xml);
							// A missing toltalcount key throws, and commentCount keeps its
							// previous value.
							commentCount=obj.getInt("toltalcount");
							
							} catch (JSONException e) {
							e.printStackTrace();
						}						
					}
					break;
				default:
					break;
				}
				eventType = xmlParser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks for the first page of five comments for the SKU; only the total is used.
	 */
	private void fetchComments(){
		final String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/getMobileCommentListByConditions?storeId="+storeId+"&catalogId=10001&langId=-7&skuId="
				+productInfo.getCatentryId()+"&size=5&page=1";
		Thread thread = new Thread(new Runnable() {
			public void run() {
					apiResponse = HttpUtil.fetchString(url);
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
	 * saves the product to the history when product info and user name are available
	 */
	private void saveToHistory(){
		// Records the viewed product for the user; skipped when no logon id is saved or nothing
		// was loaded.
		if(!HttpUtil.isEmpty(userLogonId)&&productInfo!=null)
			HistoryStore.saveHistory(this, userLogonId, productInfo);
	}
	
	/**
	 * 判断商品是不是已收藏
	 */
	public boolean isFavorite(String catentryId) throws Exception {
		// A null cookie store is treated as logged out and reported by throwing, which onCreate
		// catches so the box stays unchecked.
		if(HttpUtils.cookieStore == null) {
			throw new Exception("用户未登录");
		}
		String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLCheckCollectionCmd";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// The store id sent here is a fixed constant, not the storeId field.
		list.add(new BasicNameValuePair("storeId", "10651"));
		list.add(new BasicNameValuePair("catentryId", catentryId));
		System.out.println(apiResponse);
		boolean result = false;
		try {
			String responseBody = HttpUtils.postForm(url, list);
			
			JSONObject object = new JSONObject(responseBody);
			// True only when status is 1 and result is the string true; any other reply gives
			// false, and any exception is replaced by a generic retry message.
			if ("1".equals(object.getString("status"))) {
				if ("true".equals(object.getString("result"))) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (Exception e) {
			throw new Exception("收藏信息获取失败，请重新尝试");
		}
		return result;
	}
	
	
		
	
	/**
	 * Pager over pageViews: each position shows the matching prebuilt layout, so the list is
	 * filled before the adapter is set.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		
		@Override
		public int getItemPosition(Object object) {
		    // POSITION_NONE makes every notifyDataSetChanged drop and recreate all pages, which is
		    // how newly loaded images get redrawn.
		    return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, 
					FrameLayout.LayoutParams.FILL_PARENT));
			// Records the last instantiated position, which need not be the visible one, since the
			// pager also creates neighbouring pages.
			currentPageIndex = position;
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page objects are the views themselves, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}
	}
	
	/**
	 * Handles the city picker result and reloads product data for the new city; every result is
	 * also forwarded to the share SSO handler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("回到了onActivityResult");
		// Request code 1 comes from the change-city row; result code 2 carries cityId, cityName
		// and storeId extras, and other result codes change nothing.
		if(requestCode == 1){
			if(resultCode == 2){
				
				// The new city and store go to preferences and fields before the reload, so
				// loadProductInfo builds its URL with them.
				cityId = data.getExtras().getString("cityId");
				String cityName = data.getExtras().getString("cityName");
				String defaultStoreId = data.getExtras().getString("storeId");
				SharedPrefs.putPreference(this, "cityId", cityId);
				SharedPrefs.putPreference(this, "cityName", cityName);
				SharedPrefs.putPreference(this, "storeId", defaultStoreId);
				storeId = defaultStoreId;

				new AsyncTask<String, Object, String>() {

					@Override
					protected void onPreExecute() {

					}

					@Override
					protected String doInBackground(String... params) {
						loadProductInfo();
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						// Refreshes the text views after the reload; unlike onCreate, this path
						// shows the raw price strings and the count from productInfo and does not
						// rebuild images.
						if (productInfo != null) {
							descriptionView.setText(productInfo.getName());	
							advView.setText(productInfo.getBuySpots());
							
							// An offer price of zero means no fixed price: both price views show
							// the placeholder and both buttons are disabled and greyed. E.g. an
							// absent xofferprice becomes 0.00 and lands here.
							if(Double.parseDouble(productInfo.getOfferPrice()) == 0) {
								priceView.setText("据实报价");
								mallPriceView.setText("据实报价");
								addCartButton.setBackgroundColor(Color.GRAY);
								addCartButton.setEnabled(false);
								addCartButton.setClickable(false);
								buyButton.setEnabled(false);
								buyButton.setClickable(false);
								buyButton.setBackgroundColor(Color.GRAY);
								findViewById(R.id.id_product_buy).setVisibility(View.GONE);
							} else {
								// Restores the default button backgrounds in case an earlier load
								// greyed them.
								addCartButton.setBackgroundResource(android.R.drawable.btn_default);
								addCartButton.setEnabled(true);
								addCartButton.setClickable(true);
								buyButton.setEnabled(true);
								buyButton.setClickable(true);
								buyButton.setBackgroundResource(android.R.drawable.btn_default);
								priceView.setText(getString(R.string.rmb, productInfo.getListPrice()));
								mallPriceView.setText(getString(R.string.rmb, productInfo.getOfferPrice()));
								findViewById(R.id.id_product_buy).setVisibility(View.VISIBLE);
							}
							sendToView.setText((String) SharedPrefs.getPreference(ProductDetailActivity.this, "cityName", "北京市"));
							stockView.setText(UserProfile.isEligible(productInfo) ? "有货" : "无货");
							ratingBar.setRating(HttpUtil.isEmpty(productInfo.getGrade()) ? 0 : Float.parseFloat(productInfo.getGrade()));
							// A blank comment count from productInfo is shown as 0.
							commentCountView.setText(getString(R.string.brackets, HttpUtil.isEmpty(productInfo.getCommentCount()) ? 0 : productInfo.getCommentCount()));
							salesAmountView.setText(productInfo.getSalesAmount() + productInfo.getUnit());
							
						}

					}
				}.execute(null, null, null);
			}
		} else {
			// Any other request code with a non-null result re-reads the saved city, defaulting to
			// 110, and reloads the same way.
			if(data!=null){
			cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
			new AsyncTask<String, Object, String>() {
				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(String... params) {
					loadProductInfo();
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					if (productInfo != null) {
						descriptionView.setText(productInfo.getName());	
						advView.setText(productInfo.getBuySpots());
						if(Double.parseDouble(productInfo.getOfferPrice()) == 0) {
							priceView.setText("据实报价");
							mallPriceView.setText("据实报价");
							addCartButton.setBackgroundColor(Color.GRAY);
							addCartButton.setEnabled(false);
							addCartButton.setClickable(false);
							buyButton.setEnabled(false);
							buyButton.setClickable(false);
							buyButton.setBackgroundColor(Color.GRAY);
							findViewById(R.id.id_product_buy).setVisibility(View.GONE);
						} else {
							addCartButton.setBackgroundResource(android.R.drawable.btn_default);
							addCartButton.setEnabled(true);
							addCartButton.setClickable(true);
							buyButton.setEnabled(true);
							buyButton.setClickable(true);
							buyButton.setBackgroundResource(android.R.drawable.btn_default);
							priceView.setText(getString(R.string.rmb, productInfo.getListPrice()));
							mallPriceView.setText(getString(R.string.rmb, productInfo.getOfferPrice()));
							findViewById(R.id.id_product_buy).setVisibility(View.VISIBLE);
						}
						sendToView.setText((String) SharedPrefs.getPreference(ProductDetailActivity.this, "cityName", "北京市"));
						stockView.setText(UserProfile.isEligible(productInfo) ? "有货" : "无货");
						ratingBar.setRating(HttpUtil.isEmpty(productInfo.getGrade()) ? 0 : Float.parseFloat(productInfo.getGrade()));
						commentCountView.setText(getString(R.string.brackets, HttpUtil.isEmpty(productInfo.getCommentCount()) ? 0 : productInfo.getCommentCount()));
						salesAmountView.setText(productInfo.getSalesAmount() + productInfo.getUnit());
					}

				}
			}.execute(null, null, null);
			   }
			 }
		
		// Passes the result to the Umeng SSO handler registered for this request code, if any.
		if(shareService != null){
			UMSsoHandler ssoHandler = shareService.getConfig().getSsoHandler(requestCode);
            if(ssoHandler != null){
            	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
		}
		
		System.out.println("onActivityResult结束");
	}
	
	/**
	 * Time of the last click, accepted or ignored, in milliseconds; used for debouncing.
	 */
	public long lastClickTime = 0;
	
	@Override
	public void onClick(View v) {
		// Every click, ignored or not, resets lastClickTime, so steady tapping stays ignored: taps
		// at 0, 300 and 600 ms run only the first, since 600 - 300 is under 500.
		long current = new Date().getTime();
		// ignore clicks within 500 ms of the previous one
		if ((current - lastClickTime) < 500) {
			lastClickTime = current;
			return;
		}
		lastClickTime = current;
		switch (v.getId()) {
		// onCreate's result handler shows this row when the part number starts with K; the click
		// passes that part number on.
		case R.id.air_condition_install_charge:
			Intent intent = new Intent(ProductDetailActivity.this, InstallChargeActivity.class);
			intent.putExtra("partNumber", productInfo.getPartNumber());
			startActivity(intent);
			break;
		case R.id.tv_cancel:
			shareView.setVisibility(View.GONE);
			break;
		case R.id.btn_addcart:
			// Adding needs a positive quantity and a cookie store; the placeholder price text
			// blocks items without a fixed price.
			int quantity = quantityView.getNumber();
			if (quantity >0) {			
				if (HttpUtils.cookieStore != null) {
					if(mallPriceView.getText().toString().equals("据实报价")) {
						HttpUtil.showToast(ProductDetailActivity.this, "本商品暂时不能购买");
					} else {
						goToCartAfterAdd = false;			
						addToCart(quantity);
					}
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}				
			}else{				
				HttpUtil.showToast(ProductDetailActivity.this, "请输入数量");
			}
			break;
		case R.id.btn_buy:			
			List<CartItem> items = new ArrayList<CartItem>();
			int number = quantityView.getNumber();
			if (number >0) {		
				if (HttpUtils.cookieStore != null) {					
					// Stores the quantity in cartItem through setImageUrl before the add starts; a
					// successful add then opens the cart tab.
					cartItem.setImageUrl(number+"");
					items.add(cartItem);
					goToCartAfterAdd = true;			
					addToCart(number);	
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}	
			}else{
				HttpUtil.showToast(ProductDetailActivity.this, "请输入数量");
			}
			break;
		case R.id.cb_customerServiceStaff:
			// 进入小能客服系统
			Intent serviceIntent = new Intent(ProductDetailActivity.this, XiaoNengKFActivity.class);
			serviceIntent.putExtra("has_back", true);
			startActivity(serviceIntent);
			break;
		case R.id.cb_favorite:
			// Favorite toggling checks LoginActivity.loggedIn, while cart actions check the cookie
			// store; the box is reset here because a tap toggles a CheckBox before this listener
			// runs.
			if(LoginActivity.loggedIn){
				if(isFavorited) {
					cancelFavorite();
				} else {
					addFavorite();
				}
			}else{
				favoriteBox.setChecked(false);
				startActivity(new Intent(this, LoginActivity.class));
				
			}

			break;
		
		case R.id.layout_comment:
			// The comment and picture-text screens open only once a product with a catentry id has
			// loaded; the after-sales screen needs only productInfo.
			if (productInfo != null && !HttpUtil.isEmpty(productInfo.getCatentryId())) {
				Intent commentIntent = new Intent(this, ProductCommentActivity.class);
				commentIntent.putExtra("skuId", productInfo.getCatentryId());
				startActivity(commentIntent);
			}
			break;
		case R.id.layout_pictext:
			if (productInfo != null && !HttpUtil.isEmpty(productInfo.getCatentryId())) {
				Intent picTextIntent = new Intent(this, PicTextActivity.class);
				picTextIntent.putExtra("partNumber", productInfo.getPartNumber());
				startActivity(picTextIntent);
			}
			break;
		case R.id.layout_afterservice:
			if (productInfo != null) {
				Intent afterServiceIntent = new Intent(this, AfterServiceActivity.class);
				afterServiceIntent.putExtra("partNumber", productInfo.getPartNumber());
				startActivity(afterServiceIntent);
			}
			break;
		case R.id.layout_specification:
			// The specification screen receives the attribute map as it is, even if still empty.
			Intent specificationIntent = new Intent(this, SpecificationActivity.class);
			specificationIntent.putExtra("attrs", specAttributes);
			startActivity(specificationIntent);
			break;
		default:
			break;
		}
	}
	
	 /**
	  * Order matters here: flags, ids and collections are set before initViews and the load task
	  * read them, and the buy row stays hidden until the task's result decides whether to show it.
	  */
	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.productdetail_layout);
	        loadingDialog = LoadingDialog.create(this);
			loadingDialog.setCancelable(true);// 可以用“返回键”取消
			loadingDialog.setCanceledOnTouchOutside(false);// 不能“触摸屏幕外面”取消
			
			// Both flags are read from the intent before initViews, which branches on them.
			isQianggou = getIntent().getBooleanExtra("is_qianggou", false);
			isPresale = getIntent().getBooleanExtra("isPresale", false);
			catentryId = getIntent().getStringExtra("catentryId");
			setActionBarTitle(getString(R.string.product_detail));
			// Store, command store, city and logon id come from preferences with fixed defaults
			// and feed the request URLs.
			storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
			cmdStoreId = (String) SharedPrefs.getPreference(this, "cmdStoreId", "10653");
			cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
			userLogonId = (String) SharedPrefs.getPreference(this, "logonId", "");
			cartItem = new CartItem();
			
			// Initialises the shared loader; this has to happen before displayImage runs in the
			// load result.
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			displayOptionsBuilder = new DisplayImageOptions.Builder();
			// Images are cached in memory and on disk, decoded as RGB_565, and replaced by a blank
			// drawable on failure.
			displayOptions = displayOptionsBuilder
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.showImageOnFail(R.drawable.blank)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
			
			pageViews = new ArrayList<View>();
			imageUrls = new ArrayList<String>();
			
			// Created before the load task, which writes attributes into it.
			specAttributes = new HashMap<String, String>();
			
			installChargeView = findViewById(R.id.air_condition_install_charge);
			installChargeView.setOnClickListener(this);
			
			
			initViews();
			
			productId = getIntent().getStringExtra("productId");

			
			findViewById(R.id.id_product_buy).setVisibility(View.GONE); //先隐藏，加载完成后再显示
			
	        //start to retrieve json data from url
			new AsyncTask<String, Object, String>() {
				
				@Override
				protected void onPreExecute() {

				}

				@Override
				protected String doInBackground(String... params) {
					// Loads presale or regular details into productInfo on the worker thread.
					if(isPresale){
						loadPresaleDetail();
						
					}else{
						loadProductInfo();
					}
					//初始化是否已收藏该商品
					
					   if(productInfo != null && !HttpUtil.isEmpty(productInfo.getCatentryId())) {
						// Needs productInfo's catentry id; this fetch also overwrites apiResponse,
						// so the product body has to be parsed before it.
						loadCommentCount();
						
						try {
							// A failed check, including a logged-out user, keeps isFavorited
							// false.
							isFavorited = isFavorite(productInfo.getCatentryId());
						} catch (Exception e) {
						
						}
					}
					// Runs after the load so the history entry uses the parsed product.
					saveToHistory();
					
					return "";
				}

				@Override
				protected void onPostExecute(String result) {
					if (isFavorited) {
						favoriteBox.setChecked(true);
					} else {
						favoriteBox.setChecked(false);
					}
					
					if (productInfo != null) {
						descriptionView.setText(productInfo.getName());	
						advView.setText(productInfo.getBuySpots());
						// Both prices must be numeric strings here; Double.parseDouble throws
						// NumberFormatException otherwise.
						double price = Double.parseDouble(productInfo.getListPrice());
						if(Double.parseDouble(productInfo.getOfferPrice()) == 0) {
							priceView.setText("据实报价");
							mallPriceView.setText("据实报价");
							addCartButton.setBackgroundColor(Color.GRAY);
							addCartButton.setEnabled(false);
							addCartButton.setClickable(false);
							buyButton.setEnabled(false);
							buyButton.setClickable(false);
							buyButton.setBackgroundColor(Color.GRAY);
							findViewById(R.id.id_product_buy).setVisibility(View.GONE);
							System.out.println("---------隐藏加入购物车和立即购买按钮");
						} else {
							// Nonzero prices go through HttpUtil.formatPrice before the currency
							// string resource wraps them.
							priceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(price)));
							mallPriceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(productInfo.getOfferPrice()))));
							findViewById(R.id.id_product_buy).setVisibility(View.VISIBLE);
						}
						sendToView.setText((String) SharedPrefs.getPreference(ProductDetailActivity.this, "cityName", "北京市"));
						stockView.setText(UserProfile.isEligible(productInfo) ? "有货" : "无货");
						ratingBar.setRating(HttpUtil.isEmpty(productInfo.getGrade()) ? 0 : Float.parseFloat(productInfo.getGrade()));
						commentCountView.setText(getString(R.string.brackets, commentCount));
						salesAmountView.setText(productInfo.getSalesAmount() + productInfo.getUnit());
						// These calls run for either price branch; in the zero-price case the buy
						// row stays hidden.
						addCartButton.setEnabled(true);
						buyButton.setEnabled(true);

						// Part numbers starting with K after trimming show the install-charge row,
						// e.g. K123 does and AK123 does not.
						if (productInfo.getPartNumber().trim().indexOf("K") == 0) {
							installChargeView.setVisibility(View.VISIBLE);
						}
					}
	
					// A fresh adapter and empty lists are made for each load, before pages are
					// added.
					imagePagerAdapter = new ImagePagerAdapter();
					pageViews.clear();
					imageUrls.clear();
					imageLayoutParams = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, 
							FrameLayout.LayoutParams.MATCH_PARENT);
					
					String imageUrl = null;
					// Four pages are built, numbered 1 to 4 for the image URL; they are added even
					// without a part number, in which case they stay empty.
					for (int i=1; i<5; i++) {
						//add image views to view pager
						final ImageView imageView = new ImageView(ProductDetailActivity.this);
						pageLayout = new LinearLayout(ProductDetailActivity.this);
						pageLayout.setGravity(Gravity.CENTER);
						
						imageView.setLayoutParams(imageLayoutParams);
						imageView.setTag(i);
						pageLayout.addView(imageView);
						pageViews.add(pageLayout);
						if (productInfo!=null && !HttpUtil.isEmpty(productInfo.getPartNumber())) {						
							imageUrl = HttpUtil.getImageUrl(productInfo.getPartNumber(), "400", "400", i);
							imageUrls.add(imageUrl);
							imageLoader.displayImage(imageUrl, imageView, displayOptions,  
									new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
										@Override
										public void onLoadingStarted(String imageUri, View view) {
									            
										}

										@Override
										public void onLoadingFailed(String imageUri,
												View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
									            
												// Both load callbacks re-notify the adapter so its
												// POSITION_NONE rule rebuilds the pages.
												imagePagerAdapter.notifyDataSetChanged();	
										}

										@Override
										public void onLoadingComplete(String imageUri,
												View view, Bitmap loadedImage) {
									            
												imagePagerAdapter.notifyDataSetChanged();		  									
										}

										@Override
										public void onLoadingCancelled(String imageUri, View view) {
									            
										}
								     });
						}						
					}
					
					
					// The adapter is set after pageViews is complete, since getCount reads its
					// size directly.
					showView.getViewPager().setAdapter(imagePagerAdapter);
					//为ShowView的每项设置监听事件
					for (int i = 0;i < pageViews.size();i ++) {
						pageViews.get(i).setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								// Opens the gallery over imageUrls, starting at the pager's
								// current item.
								new ImageGalleryDialog(ProductDetailActivity.this, imageUrls, 
										showView.getViewPager().getCurrentItem(), imageLoader,
										displayOptions).show();
							}
						});
					}
					imagePagerAdapter.notifyDataSetChanged();
					// Starts the banner once its pages exist.
					showView.start();
					if (productInfo != null) {
					}
					//预售版
					if (isPresale) {
						presaleOrderPriceView=(TextView)findViewById(R.id.pd_presale_order_price);
						presalePriceView=(TextView)findViewById(R.id.pd_presale_price);
						if (productInfo != null) {
							presaleIntent=new Intent(ProductDetailActivity.this,PresaleSubmitActivity.class);
							presaleOrderPriceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(productInfo.getOrderPrice()))));
							presalePriceView.setText(getString(R.string.rmb, HttpUtil.formatPrice(Double.parseDouble(productInfo.getPrice()))));
							final CountDownTextView countdownView=(CountDownTextView) findViewById(R.id.countdown);
							// Seconds left until the presale end, e.g. an end 3,600,000 ms ahead
							// gives 3600.
							long remainingSeconds = (presaleEndTime - System.currentTimeMillis()) / 1000;
							countdownView.setTime((int) remainingSeconds);
							countdownView.startCountdown();
							presaleOrderButton.setEnabled(true);
							presaleOrderButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									new AsyncTask<String, Object, String>() {
										
										@Override
										protected void onPreExecute() {
											loadingDialog.show();
										}

										@Override
										protected String doInBackground(String... params) {

											// Re-reads the end time right before ordering, on a
											// worker thread.
											loadPresaleEndTime();
											return "";
										}

										@SuppressWarnings("unchecked")
										@Override
										protected void onPostExecute(String result) {
											loadingDialog.dismiss();
									    	// A positive end time lets the order continue, while
									    	// zero, the field's starting value, marks the presale
									    	// ended; the time is not compared with the clock here.
									    	// Quantity, login and productInfo are then checked
									    	// before PresaleSubmitActivity opens with the price
									    	// fields as extras.
									    	if (presaleEndTimeFromXml>0) {
									    		int quantity = quantityView.getNumber();
												if (quantity >0) {		
													if (HttpUtils.cookieStore != null) {
														cartItem.setImageUrl(quantity+"");
														presaleIntent.putExtra("catentryId", catentryId);
														if (productInfo!=null) {
															presaleIntent.putExtra("partnumber", productInfo.getPartNumber());
															presaleIntent.putExtra("price", productInfo.getPrice());
															presaleIntent.putExtra("presaleProductName", productInfo.getName());
															presaleIntent.putExtra("orderPrice", productInfo.getOrderPrice());
															presaleIntent.putExtra("payPrice", productInfo.getPayPrice());
															startActivity(presaleIntent);														
														}
														
														
														} else {	
															loginIntent = new Intent(ProductDetailActivity.this, LoginActivity.class);
														startActivity(loginIntent);
													}	
												}else{
													HttpUtil.showToast(ProductDetailActivity.this, "请输入数量");
												}

											} else {
												//预售已经结束
												presaleOrderButton.setEnabled(false);
												// The button is disabled and relabelled, so the
												// presale cannot be ordered again from this page.
												presaleOrderButton.setText(getResources().getString(R.string.presale_end));
												
									    	}
											
											
										}
									}.execute(null, null, null);
														
									
									
								}
							});							
							
						}
					} else {
						// Regular products hide the presale order row.
						findViewById(R.id.id_layout_presale_ordernow).setVisibility(View.GONE);
					}

				}
			}.execute(null, null, null);
	    }
	    
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Dismisses the loading dialog so it is not left showing when the activity goes away.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
		
		@Override
		protected void onPause() {
			// Reports the page pause, and in onResume the resume, to Umeng analytics.
			MobclickAgent.onPause(this);
			super.onPause();
		}

		@Override
		protected void onResume() {
			MobclickAgent.onResume(this);
			super.onResume();
		}
		
}
