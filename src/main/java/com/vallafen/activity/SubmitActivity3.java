/*
 * Runs the order confirmation screen for one order, whose id arrives as the "orderId" intent
 * extra. On creation it loads the user's points, primary address and available coupons in the
 * background. It then recalculates the order on the server, updates shipping and items, and
 * fetches the item list and price totals. Choosing an address, coupon or gift card changes the
 * order on the server and calls reloadOrder, which repeats the recalculate-and-fetch chain; points
 * and the invoice choice are held locally until submit. All state lives in fields that background
 * tasks write and refreshViews renders on the UI thread. Submitting posts the order, compares
 * prices, reads the order status and opens either the success page or the pay page.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderInfo;
import com.vallafen.model.PaymentInfo;
import com.vallafen.model.ProductInfo;
import com.vallafen.myview.MyActionBar;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 这个是支持优惠券，使用那种列表选择优惠券的支付页面。
 */
public class SubmitActivity3 extends Activity implements View.OnClickListener {
	/**
	 * The pattern always gives two decimals and at least one integer digit, so 5 becomes "5.00"
	 * and 0.5 becomes "0.50"; every amount on screen goes through it.
	 */
	private static final DecimalFormat priceFormat = new DecimalFormat(
	         "#0.00");
	private MyActionBar actionBar;
	private Button submitButton;
	/**
	 * Only the address, receipt and coupon layouts get click handlers, in initViews; the coupon
	 * layout is also hidden whenever the referrer row is shown.
	 */
	private LinearLayout orderItemsLayout, 
			addressLayout, //收货地址 
			receiptLayout, //发票
			couponLayout, //优惠券
			pointLayout, //积分
			giftcardLayout; //礼券
	/**
	 * Filled only by refreshViews from the price fields; couponPriceText shows the coupon and gift
	 * card amounts together.
	 */
	private TextView  totalPriceText,
			pointPriceText, //积分
			adjustPriceText, //调整
			couponPriceText, //优惠券
			payPriceText, //应付
			addressText, //收货地址 
			receiptText, //发票
			couponText; //优惠券
	/**
	 * pointEdit and giftcardEdit are disabled while their value is applied, so the text still in
	 * them is the applied value when removing.
	 */
	private EditText remarkEdit, //备注
			pointEdit,  //积分
			referrerEdit, //推荐人
			giftcardEdit; //礼券
	private TextView availablePointsText; //积分
	private Button pointButton,  //积分使用按钮
			giftcardButton; //礼券
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private LoadingDialog loadingDialog;
	private DisplayImageOptions options;
	
	/**
	 * storeId starts from preferences in initData and is overwritten by reloadOrder with the store
	 * for the chosen address's city; every later request uses the new value.
	 */
	private String storeId, cmdStoreId, orderId, cityId;
	/**
	 * Items come from queryOrderItems, which reuses CartItem fields: thumbnail holds the product
	 * name, imageUrl the quantity, spec the partNumber, detail the price, unit the productId and
	 * shippingNote the isEnough flag.
	 */
	private List<CartItem> orderItems;
	/**
	 * A ProductInfo object carries the delivery address here; null until queryPrimaryAddress finds
	 * a primary one or the user picks one.
	 */
	private ProductInfo address;
	/**
	 * usedPoints is what submitOrderRequest sends as "point"; availablePoints drops by it when
	 * points are applied and gets it back on removal.
	 */
	private int availablePoints, usedPoints;
	private boolean pointsApplied;
	/**
	 * The first three come from loadOrderPrice; pointPrice is zero or negative, in yuan (100
	 * points per yuan); payTotal is the sum of all six amounts including couponDiscount and
	 * adjustment, recomputed in loadOrderPrice, usePoints and removePoints.
	 */
	private double totalPrice, totalAdjustment, shippingPrice, pointPrice, payTotal;
	/**
	 * Set from the receipt page result; it only affects the label until submitOrderRequest turns
	 * it into invoice form fields.
	 */
	private PaymentInfo receipt;
	private String remark, referrerId;
	/**
	 * showReferrer comes from the price response and picks between showing the referrer row or the
	 * coupon row.
	 */
	private boolean showReferrer, giftcardApplied, couponApplied;
	/**
	 * With a gift card applied, adjustment is promoAdjustment minus totalAdjustment; with a coupon
	 * applied, couponDiscount is couponAdjustment minus totalAdjustment; otherwise each is zero
	 * after loadOrderPrice.
	 */
	private double adjustment, promoAdjustment, couponAdjustment, couponDiscount;
	private List<OrderInfo> coupons;
	/**
	 * Assigned only after useCoupon succeeds, so the label and later requests keep the previous
	 * coupon if applying a new one fails.
	 */
	private OrderInfo selectedCoupon;
	/**
	 * Set by redeemGiftcard, cleared by cancelGiftcard, and sent as promoCode on coupon and submit
	 * requests so the server keeps the gift card alongside them.
	 */
	private String promoCode ;
	/**
	 * Order matters: initViews creates loadingDialog, which loadOrderData shows, and initData
	 * supplies the orderId and storeId the load uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit3);		
		initData();
		initViews();
		loadOrderData();
	}

	/**
	 * Also runs on first start, before loading finishes; the empty item list and null address then
	 * render as no rows and the address prompt.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshViews();
	}

	/**
	 * Request codes match the launches in onClick: 0 is the invoice page, 1 the coupon page and 3
	 * the address list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0: { //回传的数据是从发票选择页面
				// Only the label changes here; no server call is made until submit.
				if (data != null) {
					receipt = (PaymentInfo) data.getSerializableExtra("receipt");
					refreshViews();
				}
				break;
			} 
		case 1: { //优惠券选择页面
			// Only resultCode 1 counts as a coupon choice; any other result leaves the current
			// coupon in place.
			if (resultCode == 1) {
				//从优惠券过来的
				applyCoupon((OrderInfo) data.getSerializableExtra("coupon"));
				
			}
			break;
		}
		case 3: {
			// The new address is taken only when a non-empty addressId extra comes back;
			// reloadOrder then recalculates with its city and store.
			if (data != null && data.hasExtra("addressId") 
					&& !HttpUtil.isEmpty(data.getStringExtra("addressId"))) {
				address = (ProductInfo) data.getSerializableExtra("address2");
				reloadOrder();	
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Point and gift card buttons act as toggles, choosing apply or remove from the current flag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_usePoint: {
			if (pointsApplied) {
				removePoints();
			} else {
				usePoints();
			}
			break;
		}
		case R.id.btn_submit: {
			submitOrder();
			break;
		}
		case R.id.lo_coupon: { //跳到选择优惠券的页面
			// The list loaded in loadOrderData is passed whole; it is empty if loading has not
			// finished or failed.
			Intent intent = new Intent(this, CouponUseActivity.class);
			intent.putExtra("couponList", (Serializable) coupons);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.btn_useGiftcard: {
			if (giftcardApplied) {
				removeGiftcard();
			} else {
				applyGiftcard();
			}
			break;
		}
		case R.id.lo_address: { //如果有地址，该列表显示的时候就把这个选中
			Intent intent = new Intent(this, AddressListActivity2.class);
			intent.putExtra("type", "choose");
			if (address != null) {
				intent.putExtra("addressId", address.getAddressId());
			}
			// Request code 3 sends the result to the address branch of onActivityResult.
			startActivityForResult(intent, 3);
			break;
		}
		case R.id.lo_receipt: {
			// Request code 0 sends the chosen invoice back to the receipt branch of
			// onActivityResult.
			startActivityForResult(new Intent(this, ReceiptInfoActivity.class), 0);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Rebuilds every visible value from fields alone, with no network calls, so any field change
	 * must be followed by a call here.
	 */
	private void refreshViews() {
		// 更新订单具体信息，就是：商品、数量和价格
		orderItemsLayout.removeAllViews();
		if (orderItems != null) {
			for (int i = 0; i < orderItems.size(); i++) { //遍历本地订单信息，放到页面上循环每个商品的布局
				View child = LayoutInflater.from(getApplicationContext()).inflate(R.layout.layout_submit_orderitem, orderItemsLayout, false);
				TextView productName = (TextView) child.findViewById(R.id.tv_productName);
				productName.setText(orderItems.get(i).getThumbnail());
				TextView price = (TextView) child.findViewById(R.id.tv_price);
				// The detail field holds the price string; "12.5" shows as "￥12.50", and a
				// non-numeric value throws NumberFormatException here.
				price.setText("￥" + priceFormat.format(Double.parseDouble(orderItems.get(i).getDetail())));
				TextView inventory = (TextView) child.findViewById(R.id.tv_inventory);
				// Only "1" shows in stock; a missing isEnough leaves shippingNote unset, which
				// also shows as out of stock.
				inventory.setText("1".equals(orderItems.get(i).getShippingNote()) ? "有货" : "无货");
				ImageView imageView = (ImageView) child.findViewById(R.id.iv_product);
				// The partNumber stored in spec is turned into a 100 by 100 thumbnail address.
				String url = HttpUtil.getThumbnailUrl(orderItems.get(i).getSpec(), "100", "100");
				imageLoader.displayImage(
						url, imageView,
						options);
				orderItemsLayout.addView(child);
			}
		}
		
		// Province, city, region, optional village and street are joined with no separators, and
		// an empty village is left out.
		if (address != null) { //收货地址信息显示
			addressText.setText(address.getProvince() + address.getCity()
					+ address.getRegion() + (HttpUtil.isEmpty(address.getVillage()) ? "" : address.getVillage()) + address.getSmallAddress());
		} else {
			addressText.setText("请选择地址");
		}
		
		availablePointsText.setText("你有：" + availablePoints);
		
		// While points are applied the input is locked so its text matches usedPoints, and the
		// button switches to remove.
		if (pointsApplied) { //积分更改显示
			pointEdit.setEnabled(false);
			pointButton.setText("移    除");
		} else {
			pointEdit.setEnabled(true);
			pointButton.setText("使    用");
		}
		
		// After 500 points are applied, pointPriceText reads "￥-5.00".
		totalPriceText.setText("￥" + priceFormat.format(totalPrice));
		adjustPriceText.setText("￥" + priceFormat.format(totalAdjustment));
		pointPriceText.setText("￥" + priceFormat.format(pointPrice));
		payPriceText.setText("￥" + priceFormat.format(payTotal));
		
		//发票更改显示
		if (receipt != null && !HttpUtil.isEmpty(receipt.getInvoiceType())) {	
			// "11" and "12" are the same invoiceType values that submitOrderRequest sends as
			// needInvoice. Any other non-empty invoiceType leaves the previous text in place.
			if ("11".equals(receipt.getInvoiceType())) {
				receiptText.setText("普通发票");
			} else if ("12".equals(receipt.getInvoiceType())) {
				receiptText.setText("增值税发票");
			}
		} else {
			receiptText.setText("不开发票");
		}
		
		// The coupon discount and gift card adjustment share one label; with neither applied it
		// reads "￥0.00".
		couponPriceText.setText("￥" + priceFormat.format(couponDiscount + adjustment));
		
		if (selectedCoupon == null) {
			couponText.setText("使用优惠券>");
		} else {
			couponText.setText(selectedCoupon.getCouponName());
		}
		
		// Same lock pattern as points: the applied code stays in the disabled box so
		// removeGiftcard can read it.
		if (giftcardApplied) { //礼券更改显示
			giftcardEdit.setEnabled(false);
			giftcardButton.setText("除    去");
		} else {
			giftcardEdit.setEnabled(true);
			giftcardButton.setText("使    用");
		}
		
		// The referrer row and coupon row are never shown together; the server flag decides which
		// one appears.
		if (showReferrer) { //推荐人输入框和优惠券显示更改
			showReferrer();
			hideCouponSection();
		} else {
			hideReferrer();
			showCouponSection();
		}
	}
	
	/**
	 * Preference defaults apply only when no value is stored. Both lists start empty so
	 * refreshViews and the coupon page work before loading finishes.
	 */
	private void initData() {
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cmdStoreId = (String) SharedPrefs.getPreference(this, "cmdStoreId", "10653");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		orderItems = new ArrayList<CartItem>();
		orderId = getIntent().getStringExtra("orderId");
		coupons = new ArrayList<OrderInfo>();
	}
	
	/**
	 * Binds views and click handlers, prefills the referrer from ProfileActivity.employeeNumber,
	 * and sets up image loading and the loading dialog.
	 */
	private void initViews() {
		actionBar = (MyActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle("确认信息");
		addressText = (TextView) findViewById(R.id.tv_address);
		addressLayout = (LinearLayout) findViewById(R.id.lo_address);
		addressLayout.setOnClickListener(this);
		receiptText = (TextView) findViewById(R.id.tv_receipt);
		receiptLayout = (LinearLayout) findViewById(R.id.lo_receipt);
		receiptLayout.setOnClickListener(this);
		couponText = (TextView) findViewById(R.id.tv_coupon);
		couponLayout = (LinearLayout) findViewById(R.id.lo_coupon);
		couponLayout.setOnClickListener(this);
		
		giftcardButton = (Button) findViewById(R.id.btn_useGiftcard);
		giftcardButton.setOnClickListener(this);
		giftcardEdit = (EditText) findViewById(R.id.et_giftcard);
		giftcardLayout = (LinearLayout) findViewById(R.id.lo_giftcart);
		
		availablePointsText = (TextView) findViewById(R.id.tv_availablePoint);
		pointEdit = (EditText) findViewById(R.id.et_point);
		pointButton = (Button) findViewById(R.id.btn_usePoint);
		pointButton.setOnClickListener(this);
		pointLayout = (LinearLayout) findViewById(R.id.lo_point);
		remarkEdit = (EditText) findViewById(R.id.et_remark);
		referrerEdit = (EditText) findViewById(R.id.et_tuijianren);
		// A null employee number becomes an empty box, which submitOrderRequest then leaves out as
		// empId.
		referrerEdit.setText(ProfileActivity.employeeNumber == null ? "" : ProfileActivity.employeeNumber);
		totalPriceText = (TextView) findViewById(R.id.tv_totalPrice);
		pointPriceText = (TextView) findViewById(R.id.tv_pointPrice);
		adjustPriceText = (TextView) findViewById(R.id.tv_adjustPrice);
		couponPriceText = (TextView) findViewById(R.id.tv_couponOrGiftcardPrice);
		payPriceText = (TextView) findViewById(R.id.tv_payPrice);
		submitButton = (Button) findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(this);
		orderItemsLayout = (LinearLayout) findViewById(R.id.lo_orderitem);
		// 图片加载
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// RGB_565 uses two bytes per pixel instead of four, halving memory for the thumbnails,
		// which are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Back can dismiss the dialog but outside touches cannot; dismissing it does not stop the
		// running task.
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);
	}
	
	/**
	 * Hides the coupon row and its divider; showCouponSection below reverses both.
	 */
	private void hideCouponSection() {
		findViewById(R.id.line_below_coupon).setVisibility(View.GONE);
		couponLayout.setVisibility(View.GONE);
	}

	private void showCouponSection() {
		couponLayout.setVisibility(View.VISIBLE);
		findViewById(R.id.line_below_coupon).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the referrer row and its divider; showReferrer below reverses both.
	 */
	private void hideReferrer() {
		findViewById(R.id.lo_tuijianren).setVisibility(View.GONE);
		findViewById(R.id.line_tuijianren).setVisibility(View.GONE);
	}

	private void showReferrer() {
		findViewById(R.id.lo_tuijianren).setVisibility(View.VISIBLE);
		findViewById(R.id.line_tuijianren).setVisibility(View.VISIBLE);
	}
	
	/**
	 * An empty code is rejected locally. Otherwise the code is redeemed in the background and
	 * success hands the still-showing dialog to reloadOrder, which dismisses it after the reload.
	 */
	private void applyGiftcard() {
		String code = giftcardEdit.getText().toString();
		if (HttpUtil.isEmpty(code)) {
			HttpUtil.showToast(this, "礼品卡不能为空");
		} else {
			loadingDialog.show();
			new AsyncTask<String, Void, String>() {
				private String code;
				@Override
				protected String doInBackground(String... params) {
					// The task keeps its own copy of the code taken from the execute argument.
					code = params[0];
					String result;
					try {
						redeemGiftcard(code);
						result = "success";
					} catch (Exception e) {
						e.printStackTrace();
						// The exception message becomes the toast text, so server error messages
						// reach the user unchanged.
						result = e.getMessage();
					}
					return result;
				}
				
				@Override
				public void onPostExecute(String result) {
					if ("success".equals(result)) {
						reloadOrder();
					} else {
						loadingDialog.dismiss();
						HttpUtil.showToast(SubmitActivity3.this, result);
					}
				}
			}.execute(code);
		}
	}
	
	/**
	 * No empty check here: the box is locked while the card is applied, so it holds the code that
	 * was redeemed. Success reloads the order, and failure dismisses the dialog and shows the
	 * message.
	 */
	private void removeGiftcard() {
		final String code = giftcardEdit.getText().toString();
		loadingDialog.show();
		new AsyncTask<String, Void, String>() {
			private String code;
			@Override
			protected String doInBackground(String... params) {
				code = params[0];
				String result;
				try {
					cancelGiftcard(code);
					result = "success";
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}
			
			@Override
			public void onPostExecute(String result) {
				if ("success".equals(result)) {
					reloadOrder();
				} else {
					loadingDialog.dismiss();
					HttpUtil.showToast(SubmitActivity3.this, result);
				}
			}
		}.execute(code);
	}

	private void submitOrder() {
		remark = remarkEdit.getText().toString();
		// Checks run in order: address, then remark length, then the address's village.
		// Only the first failing check is shown. length() counts chars, so 45 characters
		// pass and 46 fail.
		if (address == null) {
			HttpUtil.showToast(this, "请选择地址");
		} else if (remark.length() > 45) {
			HttpUtil.showToast(this, "您输入的备注信息大于45个字");
		} else if (HttpUtil.isEmpty(address.getVillage())){
			HttpUtil.showToast(this, "示例商城新增了乡镇街道选择功能，请修改您的收货地址，完善乡镇街道信息。");
		} else {
			// Read only after validation passes; submitOrderRequest sends it as empId when
			// non-empty.
			referrerId = referrerEdit.getText().toString();
			loadingDialog.show();
			new AsyncTask<String, Void, String>() {
				String orderType;
				@Override
				protected String doInBackground(String... params) {
					String result;
					try {
						// These steps run in sequence, and any exception skips the rest, so the
						// price check and status read happen only after a successful submit.
						submitOrderRequest();
						checkOrderPrice();
						orderType = queryOrderStatus();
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
						if ("C".equals(orderType)) { //状态为C时直接去支付成功页面
							Intent intent = new Intent(SubmitActivity3.this, PaySuccessActivity.class);
							intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
							intent.putExtra("totalPrice", payTotal);
							// Finishing first takes this screen off the back stack, so Back from
							// the next page does not return to an already submitted order.
							finish();
							startActivity(intent);
						} else {		//否则去支付页面
							Intent intent = new Intent(SubmitActivity3.this, PayActivity.class);
							intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
							intent.putExtra("totalPrice", payTotal);
							finish();
							startActivity(intent);
						}
					} else {
						HttpUtil.showToast(SubmitActivity3.this, result);
					}
				}
				
			}.execute();
		}
	}
	
	/**
	 * Validates the typed points, checks their cash value against payTotal, and applies them on
	 * the server. The totals then change locally, without a reload.
	 */
	private void usePoints() {
		String point = pointEdit.getText().toString();
		if (HttpUtil.isEmpty(point)) {
			HttpUtil.showToast(this, "积分不能为空");
		} else if (!Pattern.compile("^[0-9]*[1-9][0-9]*$").matcher(point).find()) {
			HttpUtil.showToast(this, "积分只能输入正整数");
		} else {
			// 判断有没有超过最多金额
			double pointsValue = Double.parseDouble(point) / 100;
			BigDecimal total = new BigDecimal(payTotal);
			double maxValue = total.setScale(2, RoundingMode.HALF_UP).doubleValue();
			if (pointsValue > maxValue) {
				HttpUtil.showToast(this, "积分抵现金额超过订单的最多金额");
			} else{
				// Parsing to int happens only after the value check, and the int is what the
				// server receives and what is subtracted locally.
				final int pointsToAdd = Integer.parseInt(point);
				loadingDialog.show();
				new AsyncTask<Integer, Void, String>() {
					private int points;
					@Override
					protected String doInBackground(Integer... params) {
						points = params[0];
						String result;
						try {
							addPoints(points);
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
							availablePoints = availablePoints - points;
							pointsApplied = true;
							// Dividing by 100.0 keeps fractions: 150 points give -1.5, and the
							// minus sign makes it a deduction in the payTotal sum.
							pointPrice = (0 - points) / 100.0;
							usedPoints = points;
							// Example: totalPrice 100, shipping 10, totalAdjustment -20, no coupon
							// or gift card and 500 points give 100 + 10 - 20 - 5 = 85.
							payTotal = totalAdjustment + shippingPrice + totalPrice + couponDiscount + adjustment + pointPrice;
							refreshViews();
						} else {
							HttpUtil.showToast(SubmitActivity3.this, result);
						}
					}
					
				}.execute(pointsToAdd);
			}
		}
	}
	
	/**
	 * Removal is local only and makes no server call; it returns the points and rebuilds payTotal
	 * without the deduction, so the next submit sends point "0".
	 */
	private void removePoints() {
		pointsApplied = false;
		availablePoints = availablePoints + usedPoints;
		pointPrice = 0;
		usedPoints = 0;
		payTotal = totalAdjustment + shippingPrice + totalPrice + couponDiscount + adjustment + pointPrice;
		refreshViews();
	}
	
	/**
	 * 重新装载这个订单，加载显示最新的信息，包括：
	 * 1.重新计算订单
	 * 2.更新订单配送信息
	 * 3.具体的商品信息
	 */
	private void reloadOrder() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		new AsyncTask<Object, Void, String>() {
			
			@Override
			protected String doInBackground(Object... params) {
				String result;
				try {
					// storeId is replaced by the one for the address's city,
					// and every later call uses it. address must be set for this step.
					storeId = getStoreIdByCity(address.getCityId(), "");
					// Each step depends on the one before: recalculation with the new address,
					// then shipping and item updates, then fresh items and prices.
					recalculateOrder(orderId, storeId, cmdStoreId, cityId, address);
					updateShipInfo(orderId, storeId, cmdStoreId);
					updateOrderItems();
					// The list is swapped, not edited, so refreshViews sees either the old or the
					// new one.
					orderItems = queryOrderItems();
					loadOrderPrice();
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
				if (!"success".equals(result)) {
					HttpUtil.showToast(SubmitActivity3.this, result);
				}
				// Runs even after a failure, showing whatever fields the steps before the failure
				// had already updated.
				refreshViews();
			}
		}.execute();
	}
	
	/**
	 * The first load runs the same server chain as reloadOrder with the preference storeId, plus
	 * the points, address and coupon lookups.
	 */
	private void loadOrderData() {
		loadingDialog.show();
		new AsyncTask<Object, Void, String>() {
			
			@Override
			protected String doInBackground(Object... params) {
				String result;
				try {
					availablePoints = queryAvailablePoints();
					// Fetched before recalculation because the address, possibly null, is passed
					// to it; with no primary address the preference cityId and an empty addressId
					// are used.
					address = queryPrimaryAddress();
					coupons = queryAvailableCoupons();
					recalculateOrder(orderId, storeId, cmdStoreId, cityId, address);
					updateShipInfo(orderId, storeId, cmdStoreId);
					updateOrderItems();
					orderItems = queryOrderItems();
					loadOrderPrice();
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
				if (!"success".equals(result)) {
					HttpUtil.showToast(SubmitActivity3.this, result);
				}
				// As in reloadOrder, the screen is redrawn even when a step failed.
				refreshViews();
			}
		}.execute();
		
	}
	
	/**
	 * 查找可用的优惠券，返回可用优惠券List
	 */
	private List<OrderInfo> queryAvailableCoupons() throws Exception {
		// The couponID read here is what useCoupon and submitOrderRequest send as couponId.
		List<OrderInfo> coupons = new ArrayList<OrderInfo>(10);
		// The order id goes under the lowercase key "orderid" on the secure base URL.
		String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLGetAvailableCouponByOrderIdCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderid", orderId));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("langId", "-7"));
		String jsonString = HttpUtils.postForm(url, formParams);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// The key's presence alone fails the call, even with an empty value, and any
			// systemMessage is appended to the thrown text.
			if (jsonObject.has("errorMessage")) {
				throw new Exception(jsonObject.getString("errorMessage")
						+ (jsonObject.has("systemMessage") ? jsonObject.getString("systemMessage") : ""));
			}
			// A missing couponList or coupon field throws JSONException, which surfaces as the
			// generic system error; an empty array returns an empty list.
			JSONArray array = jsonObject.getJSONArray("couponList");
			for (int i = 0; i < array.length(); i++) {
				JSONObject couponObject = array.getJSONObject(i);
				OrderInfo coupon = new OrderInfo();
				coupon.setCouponId(couponObject.getString("couponID")); 
				// 将orderId作为优惠券名字保存
				coupon.setCouponName(couponObject.getString("couponName"));
				// 将payTime作为优惠券的有效期保存
				coupon.setExpireTime(couponObject.getString("time"));
				// 将quantity作为优惠券的面值保存
				coupon.setDenomination(couponObject.getInt("denomination"));
				// The face value is read with getInt, so it is stored as an integer.
				coupons.add(coupon);
			}
		} catch (JSONException e) {
			e.printStackTrace();
	        throw new Exception("系统错误");
		}
		return coupons;
	}
	
	/**
	 * 提交订单给原系统
	 */
	private void submitOrderRequest() throws Exception {
		// address must be non-null here; submitOrder checks that before starting the task.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxOrderProcessServiceOrderSubmit";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("addressId", address.getAddressId()));
		formParams.add(new BasicNameValuePair("orderId", orderId));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("langId", "-7"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("message", remark));
		// originalStoreId repeats storeId, which reloadOrder may have changed to the city's store.
		formParams.add(new BasicNameValuePair("originalStoreId", storeId));
		formParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		if (!HttpUtil.isEmpty(referrerId)) {
			formParams.add(new BasicNameValuePair("empId", referrerId));
		}
		formParams.add(new BasicNameValuePair("productType", "1"));
		formParams.add(new BasicNameValuePair("ordersource", "3"));
		// usedPoints is 0 when no points are applied, giving "0".
		formParams.add(new BasicNameValuePair("point", "" + usedPoints));
		formParams.add(new BasicNameValuePair("promoCode", promoCode == null ? "" : promoCode));
		// A coupon is sent only if useCoupon succeeded earlier; otherwise the key is sent empty.
		formParams.add(new BasicNameValuePair("couponId", selectedCoupon == null ? "" : selectedCoupon.getCouponId()));
		// Invoice fields are inserted at index 0, so they land at the front of the form in reverse
		// order. Without an invoice, all nine keys are sent empty. A non-empty invoiceType other than
		// "11" or "12" adds none of them.
		if (receipt != null && !HttpUtil.isEmpty(receipt.getInvoiceType())) {
			if ("11".equals(receipt.getInvoiceType())) {
				// Type "11" fills the person-or-company, content and tax number fields and leaves
				// the company and bank fields empty.
				formParams.add(0, new BasicNameValuePair("needInvoice", receipt.getInvoiceType()));
				formParams.add(0, new BasicNameValuePair("PersonOrCompany", receipt.getPersonOrCompany()));
				formParams.add(0, new BasicNameValuePair("InvoiceContent", receipt.getContent()));
				formParams.add(0, new BasicNameValuePair("CompanyName", ""));
				formParams.add(0, new BasicNameValuePair("UserNumber", receipt.getTaxNumber()));
				formParams.add(0, new BasicNameValuePair("RegistAddress", ""));
				formParams.add(0, new BasicNameValuePair("RegistTel", ""));
				formParams.add(0, new BasicNameValuePair("BankName", ""));
				formParams.add(0, new BasicNameValuePair("BankNum", ""));
			} else if ("12".equals(receipt.getInvoiceType())) {
				// Type "12" fills the company name, tax number, registered address, phone and bank
				// fields and leaves the person and content fields empty.
				formParams.add(0, new BasicNameValuePair("needInvoice", receipt.getInvoiceType()));
				formParams.add(0, new BasicNameValuePair("PersonOrCompany", ""));
				formParams.add(0, new BasicNameValuePair("InvoiceContent", ""));
				formParams.add(0, new BasicNameValuePair("CompanyName", receipt.getCompanyName()));
				formParams.add(0, new BasicNameValuePair("UserNumber", receipt.getTaxNumber()));
				formParams.add(0, new BasicNameValuePair("RegistAddress", receipt.getRegistAddress()));
				formParams.add(0, new BasicNameValuePair("RegistTel", receipt.getRegistTel()));
				formParams.add(0, new BasicNameValuePair("BankName", receipt.getBankName()));
				formParams.add(0, new BasicNameValuePair("BankNum", receipt.getBankAccount()));
			}
		} else {
			formParams.add(0, new BasicNameValuePair("needInvoice", ""));
			formParams.add(0, new BasicNameValuePair("PersonOrCompany", ""));
			formParams.add(0, new BasicNameValuePair("InvoiceContent", ""));
			formParams.add(0, new BasicNameValuePair("CompanyName", ""));
			formParams.add(0, new BasicNameValuePair("UserNumber", ""));
			formParams.add(0, new BasicNameValuePair("RegistAddress", ""));
			formParams.add(0, new BasicNameValuePair("RegistTel", ""));
			formParams.add(0, new BasicNameValuePair("BankName", ""));
			formParams.add(0, new BasicNameValuePair("BankNum", ""));
		}
		// A reply that is not JSON throws JSONException from the next line, and its message
		// becomes the toast.
		String jsonString = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonString);
		// A non-empty errorMessage fails the submit. The message thrown is errorMessageKey when
		// that is non-empty too, else errorMessage.
		if (jsonObject.has("errorMessage") && !HttpUtil.isEmpty(jsonObject.getString("errorMessage"))){
			if (jsonObject.has("errorMessageKey") && !HttpUtil.isEmpty(jsonObject.getString("errorMessageKey"))) {
				throw new Exception(jsonObject.getString("errorMessageKey"));
			}
			throw new Exception(jsonObject.getString("errorMessage"));
		}
	}
	
	/**
	 * 更新订单商品项
	 */
	private void updateOrderItems() throws Exception {
		// The orderId comes from the intent rather than the field, which initData copied from the
		// same extra.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceItemUpdate";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", getIntent().getStringExtra("orderId")));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("calculationUsage", "-1,-2,-3,-4,-5,-6,-7"));
		formParams.add(new BasicNameValuePair("langId", "-7"));
		formParams.add(new BasicNameValuePair("originalStoreId", storeId));
		formParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		String jsonString = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonString);
		// Unlike the shipping update, an empty errorMessage value is ignored here.
		if (jsonObject.has("errorMessage")) {
			if (!HttpUtil.isEmpty(jsonObject.getString("errorMessage"))) {
				throw new Exception(jsonObject.getString("errorMessage"));
			}
		}
	}
	
	/**
	 * 比较订单内商品和原系统的价格
	 */
	private void checkOrderPrice() throws Exception {
		// Only orderId is sent; the server compares the order's prices against current ones.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLOrderPriceCompareCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", orderId));
		String jsonString = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonString);
		// An errorMessage with an errorMessageKey throws the key. Without a key, execution falls
		// through to the status check.
		if (jsonObject.has("errorMessage") && !HttpUtil.isEmpty(jsonObject.getString("errorMessage"))){
			if (jsonObject.has("errorMessageKey") && !HttpUtil.isEmpty(jsonObject.getString("errorMessageKey"))) {
				throw new Exception(jsonObject.getString("errorMessageKey"));
			}
		}
		// Any status other than "1" fails, and a missing status key throws JSONException.
		if (!"1".equals(jsonObject.getString("status"))) {
			throw new Exception("比较订单失败，未知错误");
		}
	}
	
	/**
	 * 查询订单状态
	 */
	private String queryOrderStatus() throws Exception {
		// The returned status decides the next page in submitOrder, where "C" goes to the success
		// page.
		String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLXMobileOrderDetailsCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", getIntent().getStringExtra("orderId")));
		String jsonString = HttpUtils.postForm(url, formParams);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// This errorCode is checked first, so a timed-out session gets the re-login message
			// instead of any errorMessage.
			if (jsonObject.has("errorCode") && "2500".equals(jsonObject.getString("errorCode"))) {
		        throw new Exception("会话超时，请重新登录");
			}
			if (jsonObject.has("errorMessage")) {
				throw new Exception(jsonObject.getString("errorMessage"));
			}
			// The status sits two levels down, under order and then orderInfos; a missing level
			// throws JSONException, which becomes the parse error message.
			return jsonObject.getJSONObject("order").getJSONObject("orderInfos").getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
	        throw new Exception("数据解析错误");
		}
	}
	
	
	/**
	 * 从原系统查询订单信息
	 */
	private List<CartItem> queryOrderItems() throws IOException {
		// Parse errors are printed and swallowed, so a bad reply returns the items read so far,
		// possibly none, without failing the reload.
		List<CartItem> cartItems = new LinkedList<CartItem>();
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileGetOrderinfoByorderIdCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", orderId));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("langId", "-7"));
		String jsonString = HttpUtils.postForm(url, formParams);
		
		// The raw reply is printed to standard output for every query.
		System.out.println("订单项信息："+jsonString);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray array = jsonObject.getJSONObject("order").getJSONArray("orderItems");
			for (int i = 0; i < array.length(); i++) {
				JSONObject itemObject = array.getJSONObject(i);
				JSONObject itemInfo = itemObject.getJSONObject("orderItemInfo");
				CartItem item = new CartItem();
				item.setThumbnail(itemObject.getString("productName"));	// 商品名称
				item.setImageUrl(itemInfo.getString("QUANTITY"));// 数量
				item.setSpec(itemInfo.getString("partNumber")); // partNumber，用于获取图片
				item.setDetail(itemInfo.getString("PRICE"));	// 价格
				item.setUnit(itemInfo.getString("productId"));
				// isEnough is optional; without it shippingNote stays unset and the row shows out
				// of stock.
				if (itemObject.has("isEnough")) {
					item.setShippingNote(itemObject.getString("isEnough"));
				}
				cartItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return cartItems;
	}
	
	/**
	 * 重新计算订单价格，并保存在原系统服务器上。
	 */
	private void recalculateOrder(String orderId, String storeId, String cmdStoreId, String cityId, ProductInfo address) throws Exception {
		// When address is null, the passed cityId is used and addressId is sent empty.
		String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLOrderCalculateCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", orderId));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("originalStoreId", storeId));
		formParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		formParams.add(new BasicNameValuePair("cityId", address == null ? cityId : address.getCityId()));
		formParams.add(new BasicNameValuePair("addressId", address == null ? "" : address.getAddressId()));
		// The four item id lists and leaderNames are sent empty.
		formParams.add(new BasicNameValuePair("type", "2"));
		formParams.add(new BasicNameValuePair("internalItemIds", ""));
		formParams.add(new BasicNameValuePair("discountItemIds", ""));
		formParams.add(new BasicNameValuePair("nonDiscountItemIds", ""));
		formParams.add(new BasicNameValuePair("leaderItemIds", ""));
		formParams.add(new BasicNameValuePair("leaderNames", ""));
		String jsonStr = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonStr);
		if (jsonObject.has("errorMessage")) {
			String errorMessage = jsonObject.getString("errorMessage");
			// An empty errorMessage or the literal "undefined" counts as success; anything else is
			// prefixed and thrown.
			if (!HttpUtil.isEmpty(errorMessage) && !"undefined".equals(errorMessage)) {
				throw new Exception("订单重算失败。" + errorMessage);
			}
		}
	}
	
	/**
	 * 更新配送信息
	 */
	private boolean updateShipInfo(String orderId, String storeId, String cmdStoreId) throws Exception {
		// Any errorMessage key fails with a fixed message, even an empty one; the server text is
		// read but not used.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxOrderChangeServiceShipInfoUpdate";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", orderId));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("originalStoreId", storeId));
		formParams.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		formParams.add(new BasicNameValuePair("calculationUsage", "-1,-2,-5,-6,-7"));
		String jsonString = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has("errorMessage")) {
			jsonObject.getString("errorMessage");
			throw new Exception("修改订单失败");
		}
		// Returns true whenever it does not throw; both callers ignore the value.
		return true;
	}
	
	/**
	 * 查询默认地址信息
	 */
	private ProductInfo queryPrimaryAddress() throws IOException, JSONException {
		// The request carries no form parameters and relies on whatever session HttpUtils keeps.
		ProductInfo addr = null;
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileFindUserAddressCmd";
		String jsonString = HttpUtils.postForm(url, null);
		JSONObject jsonObject = new JSONObject(jsonString);
		JSONArray array = jsonObject.getJSONArray("addressList");
		// Each entry with isPrimary "1" replaces the previous match, so the last primary entry
		// wins; with none, null is returned.
		for (int i = 0; i < array.length(); i++) {
			JSONObject addressJson = array.getJSONObject(i);
			if ("1".equals(addressJson.getString("isPrimary"))) {
				addr = new ProductInfo();
				// The rest of the class reads addressId, cityId and village.
				addr.setProvince(addressJson.getString("province"));
				addr.setMobile(addressJson.getString("celphone"));
				addr.setRegion(addressJson.getString("region"));
				addr.setCity(addressJson.getString("city"));
				addr.setSmallAddress(addressJson.getString("smallAddress"));
				addr.setAddressId(addressJson.getString("addressId"));
				
				addr.setConsignee(addressJson.getString("consignee"));
				addr.setIsPrimary(addressJson.getString("isPrimary"));
				addr.setZipCode(addressJson.getString("zipcode"));
				addr.setProvinceId(addressJson.getString("provinceId"));
				addr.setCityId(addressJson.getString("cityId"));
				addr.setRegionId(addressJson.getString("regionId"));
				// Reading village with getString throws if the key is absent, so every address
				// entry needs it, even though submitOrder later rejects an empty village.
				addr.setVillage(addressJson.getString("village"));
				addr.setVillageId(addressJson.getString("villageId"));
				
			}
		}
		return addr;
		
	}
	
	private int queryAvailablePoints() throws IOException, JSONException {
		// Only nowPage is sent; the available total is read from the top-level useravailPoints
		// string.
		String url = HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/GLXMobileUserPointInfoCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("nowPage", "1"));
		String jsonString = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonString);
		// A non-numeric value throws NumberFormatException, which fails loadOrderData before the
		// address is loaded.
		return Integer.parseInt(jsonObject.getString("useravailPoints"));
	}

	private void addPoints(int point) throws Exception {
		// This is the only request on the /mall path; type "add" applies the points to the order
		// server-side.
		String url = HttpUtil.baseUrl + "/mall/GLOrderPointCmd";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("orderId", orderId));
		list.add(new BasicNameValuePair("point", "" + point));
		list.add(new BasicNameValuePair("type", "add"));
		String jsonString = HttpUtils.postForm(url, list);
		JSONObject jsonObject = new JSONObject(jsonString);
		// Only status "1" succeeds; otherwise the server's message field is thrown and shown.
		if (!"1".equals(jsonObject.getString("status"))) {
			throw new Exception(jsonObject.getString("message"));
		}
	}

	/**
	 * Fields change only when status is "1"; any other status leaves the previous totals and
	 * referrer flag in place without an error.
	 */
	private void loadOrderPrice() throws IOException, JSONException {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/MobileGetOrderPriceByOrderIdCmd";
		List<NameValuePair> formParams = new ArrayList<NameValuePair>();
		formParams.add(new BasicNameValuePair("orderId", orderId));
		formParams.add(new BasicNameValuePair("catalogId", "10001"));
		formParams.add(new BasicNameValuePair("storeId", storeId));
		formParams.add(new BasicNameValuePair("langId", "-7"));
		formParams.add(new BasicNameValuePair("cityId", address == null ? cityId : address.getCityId()));
		String jsonString = HttpUtils.postForm(url, formParams);
		JSONObject jsonObject = new JSONObject(jsonString);
		if ("1".equals(jsonObject.getString("status"))) {
			totalAdjustment = Double.parseDouble(jsonObject.getString("totaladjument")); // 调整的费用
			shippingPrice = Double.parseDouble(jsonObject.getString("totalshipping"));
			totalPrice = Double.parseDouble(jsonObject.getString("totalprice"));
			// Example: promoAdjustment -20 from redeemGiftcard and totalAdjustment -50 here give
			// adjustment 30.
			if (giftcardApplied) {
				adjustment = promoAdjustment - totalAdjustment;
			} else {
				adjustment = 0;
			}
			if (couponApplied) {
				couponDiscount = couponAdjustment - totalAdjustment;
			} else {
				couponDiscount = 0;
			}
			// 合计。
			payTotal = totalAdjustment + shippingPrice + totalPrice + couponDiscount + adjustment + pointPrice;
			// 主要是判断员工号
			if (jsonObject.has("showEmployeeCode") && "YES".equals(jsonObject.get("showEmployeeCode"))) {
				showReferrer = true;
			} else {
				showReferrer = false;
			}

		}
	}
	
	/**
	 * 根据cityId获取对应的storeId
	 */
	private static String getStoreIdByCity(String cityId, String cityName) throws Exception {
		// The static lookup builds a GET query with a fixed storeId, the given cityId and
		// cityName; reloadOrder passes an empty city name.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/mChangeCity?storeId=10151&cityId=" + cityId + "&cityName=" + cityName;
		String jsonString = HttpUtil.fetchString(url);
		try {
			// A non-JSON reply or missing storeId key becomes "无效返回结果".
			JSONObject jsonObject = new JSONObject(jsonString);
			return jsonObject.getString("storeId");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("无效返回结果");
		}
	}
	
	private void redeemGiftcard(String code) throws Exception {
		// Shares the endpoint with useCoupon but sends type "promotion" and the current coupon id,
		// so both discounts travel together.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLOrderCouponCmd";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("orderId", orderId));
		list.add(new BasicNameValuePair("catalogId", "10001"));
		list.add(new BasicNameValuePair("storeId", storeId));
		list.add(new BasicNameValuePair("langId", "-7"));
		list.add(new BasicNameValuePair("promoCode", code));
		list.add(new BasicNameValuePair("taskType", "A"));
		list.add(new BasicNameValuePair("couponId", selectedCoupon == null ? "" : selectedCoupon.getCouponId()));
		list.add(new BasicNameValuePair("type", "promotion"));
		list.add(new BasicNameValuePair("usedPoint", ""));
		String jsonString = HttpUtils.postForm(url, list);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("errorMessage") && !HttpUtil.isEmpty(jsonObject.getString("errorMessage"))) {
				throw new Exception(jsonObject.getString("errorMessage"));
			}
			// Flags change only after a reply with no non-empty errorMessage.
			giftcardApplied = true;
			promoCode = code;
			// The totalAdjustment from this reply is kept and later compared with the order's
			// totalAdjustment in loadOrderPrice.
			promoAdjustment = Double.parseDouble(jsonObject.getString("totalAdjustment"));
			if (couponApplied) {
				// This subtraction only lasts until loadOrderPrice, which the following reload
				// runs, recomputes adjustment.
				adjustment = adjustment - couponDiscount;
			}
		} catch (JSONException e) {
			// A JSON parse failure is only printed, so the call returns normally, leaves the flags
			// unchanged, and the caller still reloads.
			e.printStackTrace();
		}
	}
	
	private void applyCoupon(OrderInfo coupon) {
		// Same flow as applyGiftcard: success keeps the dialog up for reloadOrder, and failure
		// dismisses it and shows the message.
		loadingDialog.show();
		new AsyncTask<OrderInfo, Void, String>() {
			private OrderInfo selected;
			@Override
			protected String doInBackground(OrderInfo... params) {
				selected = params[0];
				String result;
				try {
					useCoupon(selected);
					result = "success";
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}
			
			@Override
			public void onPostExecute(String result) {
				if ("success".equals(result)) {
					reloadOrder();
				} else {
					loadingDialog.dismiss();
					HttpUtil.showToast(SubmitActivity3.this, result);
				}
			}
		}.execute(coupon);
	}
	
	private void useCoupon(OrderInfo selectedCoupon) throws Exception {
		// The parameter shadows the field; the field is assigned at the end, and only on success.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLOrderCouponCmd";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("orderId", orderId));
		list.add(new BasicNameValuePair("catalogId", "10001"));
		list.add(new BasicNameValuePair("storeId", storeId));
		list.add(new BasicNameValuePair("langId", "-7"));
		list.add(new BasicNameValuePair("couponId", selectedCoupon.getCouponId()));
		list.add(new BasicNameValuePair("taskType", "A"));
		// The active gift card code and points are sent along so the server applies them with the
		// coupon.
		list.add(new BasicNameValuePair("promoCode", promoCode == null ? "" : promoCode));
		list.add(new BasicNameValuePair("type", "coupon"));
		list.add(new BasicNameValuePair("usedPoint", "" + usedPoints));
		String jsonString = HttpUtils.postForm(url, list);
		JSONObject jsonObject = new JSONObject(jsonString);
		if (jsonObject.has("errorMessage") && !HttpUtil.isEmpty(jsonObject.getString("errorMessage"))) {
			throw new Exception(jsonObject.getString("errorMessage"));
		}
		couponApplied = true;
		// Read with getDouble, unlike redeemGiftcard's string parse; a missing key throws
		// JSONException, which surfaces as its message.
		couponAdjustment = jsonObject.getDouble("totalAdjustment");
		this.selectedCoupon = selectedCoupon;
	}
	
	private void cancelGiftcard(String code) throws Exception {
		// Removal uses a separate endpoint with taskType "R" and only the promo code.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxPromotionCodeManage";
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("orderId", orderId));
		list.add(new BasicNameValuePair("catalogId", "10001"));
		list.add(new BasicNameValuePair("storeId", storeId));
		list.add(new BasicNameValuePair("langId", "-7"));
		list.add(new BasicNameValuePair("promoCode", code));
		list.add(new BasicNameValuePair("taskType", "R"));
		String jsonString = HttpUtils.postForm(url, list);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			if (jsonObject.has("errorMessage") && !HttpUtil.isEmpty(jsonObject.getString("errorMessage"))) {
				throw new Exception(jsonObject.getString("errorMessage"));
			}
			giftcardApplied = false;
			promoCode = null;
			// With giftcardApplied false, loadOrderPrice sets adjustment to zero on the next
			// reload whatever this value is.
			promoAdjustment = totalAdjustment;
		} catch (JSONException e) {
			// Non-JSON replies become the generic system error, and the flags stay set.
			throw new Exception("系统错误");
		}
	}

}
