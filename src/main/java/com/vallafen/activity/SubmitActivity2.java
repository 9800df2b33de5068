/*
 * Drives the order-confirmation screen. On creation a background task loads available points, the
 * primary address, order prices, coupons and order items from the store's servlet endpoints into
 * fields, and refreshViews renders them and derives the amount to pay. Address and coupon choices
 * come back from other screens through onActivityResult. Points are applied through a server call
 * on a background task, and the delivery date through a date dialog. Submitting posts the order,
 * asks the server to compare prices, then reads the order status to choose between the payment
 * screen and the paid screen; all network calls run in AsyncTask background methods.
 */
package com.vallafen.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.adapter.ProductAdapter;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderInfo;
import com.vallafen.model.PaymentInfo;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitActivity2 extends BaseActivity implements OnClickListener {
	private ListView submitListView;
	private TextView productPriceText;
	private TextView feePriceText;//运费
	private TextView pointsPriceText;//积分抵现
	private TextView couponsPriceText;//优惠券面值
	private TextView totalPayText;//实付款
	private TextView mobileText;
	private TextView addressText;
	private TextView nameText;
	private TextView usePointsText;
	private TextView availablePointsText;
	private TextView useGiftCardText;
	private TextView receiptTypeText;//发票
	private TextView couponsText;//使用的优惠券

	private EditText cardEdit;
	private EditText remarkEdit;//备注
	private EditText referrerEdit;//推荐人工号
	private EditText pointsEdit;//使用积分编辑

	/**
	 * Adjustment amount from the order price call. It is shown added to productTotal and is the
	 * base from which couponDiscount is computed when the coupon screen returns.
	 */
	private double totalAdjustment = 0;
	/**
	 * Added alongside couponDiscount in the displayed discount and in payTotal; nothing in this
	 * class sets it to anything but 0.
	 */
	private double otherPrice = 0;
	private double couponDiscount = 0;//使用优惠券面值
	private double shippingPrice = 0;//运费
	private double productTotal = 0;//商品金额

	/**
	 * Recomputed on every refreshViews call. It caps the points a user may apply and is passed as
	 * totalPrice to the payment screens, so it reflects the state at the last refresh.
	 */
	private double payTotal = 0;//显示的实付款
	private String storeId;
	private String cmdStoreId;
	private String cityId;//城市
	private String orderId;//订单号
	private ProductAdapter adapter;
	private ProductInfo address;//配送地址
	private List<CartItem> orderItems;//订单商品
	private TextView dateText;//用户选择日期
	private String promoCode = null;//促销码
	private boolean hasPromoCode = false;//是否有促销码
	private String couponId = null;//优惠券编号
	private boolean couponUsed = false;//是否使用优惠券
	private String couponName = null;//优惠券名
	private String message = null;
	private List<OrderInfo> coupons = new ArrayList<>();//用户所有优惠券
	private boolean employeeCodeShown;//是否显示推荐人工号
	private String employeeCode = null;//推荐人工号
	/**
	 * Starts at the current moment, so an order whose date is never picked is sent with today's
	 * date. The date dialog replaces it only with a choice that passes its range check.
	 */
	private Calendar deliveryDate = Calendar.getInstance();
	private PaymentInfo invoice = null;
	private LoadingDialog loadingDialog;
	private int availablePoints;
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private boolean pointsUsed = false;//是否使用积分
	/**
	 * A count of points, not money. It is set only after the server accepts points in addPoints
	 * and is reset to 0 by removePoints.
	 */
	private int pointsDeducted = 0;//抵现使用的积分

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on the address and
	 * coupon codes.
	 */
	private final int addressRequestCode = 1;
	private final int receiptRequestCode = 2;
	private final int couponRequestCode = 3;

	//下单
	private void submitOrder () throws Exception {
		// Builds the submit form from the state gathered by the load methods and the user's
		// choices, so it must run after loadAllData has filled orderId and address. address is
		// dereferenced here, and onClick refuses to submit while it is null.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/AjaxOrderProcessServiceOrderSubmit";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("productType", "1"));
		params.add(new BasicNameValuePair("ordersource", "3"));
		params.add(new BasicNameValuePair("point", pointsDeducted + ""));
		params.add(new BasicNameValuePair("promoCode", promoCode));//促销码
		params.add(new BasicNameValuePair("couponId", couponId));//优惠券编号
		params.add(new BasicNameValuePair("orderId", orderId));//当前订单
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("originalStoreId", storeId));
		params.add(new BasicNameValuePair("cmdStoreId", cmdStoreId));
		params.add(new BasicNameValuePair("addressId", address.getAddressId()));
		// Calendar.MONTH is zero-based, hence the +1: a deliveryDate in March is formatted with
		// month 3.
		params.add(new BasicNameValuePair("SendTime", getString(R.string.test_date,
				deliveryDate.get(Calendar.YEAR),
				deliveryDate.get(Calendar.MONTH) + 1,
				deliveryDate.get(Calendar.DAY_OF_MONTH))));
		if (employeeCodeShown)//推荐人工号
			params.add(new BasicNameValuePair("empId", employeeCode));
		params.add(new BasicNameValuePair("message", message));//备注
		//开发票
		if (invoice == null || "".equals(invoice.getInvoiceType())) {
			params.add(0, new BasicNameValuePair("needInvoice", ""));//是否需要发票
			params.add(0, new BasicNameValuePair("PersonOrCompany", ""));//类型
			params.add(0, new BasicNameValuePair("InvoiceContent", ""));//内容

			params.add(0, new BasicNameValuePair("CompanyName", ""));//单位名称
			params.add(0, new BasicNameValuePair("UserNumber", ""));//纳税人识别号
			params.add(0, new BasicNameValuePair("RegistAddress", ""));//注册地址
			params.add(0, new BasicNameValuePair("RegistTel", ""));//注册电话
			params.add(0, new BasicNameValuePair("BankName", ""));//开户银行
			params.add(0, new BasicNameValuePair("BankNum", ""));//开户行账号
		} else {
			// Only invoiceType "11" and "12" add invoice fields. Any other non-empty invoiceType sends no
			// invoice keys at all.
			if ("11".equals(invoice.getInvoiceType())) {
				params.add(0, new BasicNameValuePair("needInvoice", invoice.getInvoiceType()));
				params.add(0, new BasicNameValuePair("PersonOrCompany", invoice.getPersonOrCompany()));
				params.add(0, new BasicNameValuePair("InvoiceContent", invoice.getContent()));

				params.add(0, new BasicNameValuePair("CompanyName", ""));//单位名称
				params.add(0, new BasicNameValuePair("UserNumber", ""));//纳税人识别号
				params.add(0, new BasicNameValuePair("RegistAddress", ""));//注册地址
				params.add(0, new BasicNameValuePair("RegistTel", ""));//注册电话
				params.add(0, new BasicNameValuePair("BankName", ""));//开户银行
				params.add(0, new BasicNameValuePair("BankNum", ""));//开户行账号
			} else if ("12".equals(invoice.getInvoiceType())) {
				params.add(0, new BasicNameValuePair("needInvoice", invoice.getInvoiceType()));
				params.add(0, new BasicNameValuePair("PersonOrCompany", ""));//类型
				params.add(0, new BasicNameValuePair("InvoiceContent", ""));//内容

				params.add(0, new BasicNameValuePair("CompanyName", invoice.getCompanyName()));//单位名称
				params.add(0, new BasicNameValuePair("UserNumber", invoice.getTaxNumber()));//纳税人识别号
				params.add(0, new BasicNameValuePair("RegistAddress", invoice.getRegistAddress()));//注册地址
				params.add(0, new BasicNameValuePair("RegistTel", invoice.getRegistTel()));//注册电话
				params.add(0, new BasicNameValuePair("BankName", invoice.getBankName()));//开户银行
				params.add(0, new BasicNameValuePair("BankNum", invoice.getBankAccount()));//开户行账号
			}
		}
		String response = "";
		try {
			// Any transport failure is replaced by a generic network-error message, which
			// doInBackground returns and onPostExecute shows as a toast.
			response = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络错误");
		}
		try {
			JSONObject jsonData = new JSONObject(response);
			// A non-empty errorMessage fails the submit. The exception message shown to the user is
			// errorMessageKey when that is non-empty too, else errorMessage.
			if (jsonData.has("errorMessage") && !HttpUtil.isEmpty(jsonData.getString("errorMessage"))
					&& jsonData.has("errorMessageKey") && !HttpUtil.isEmpty(jsonData.getString("errorMessageKey"))) {
				throw new Exception(jsonData.getString("errorMessageKey"));
			}
			if (jsonData.has("errorMessage") && !HttpUtil.isEmpty(jsonData.getString("errorMessage"))) {
				throw new Exception(jsonData.getString("errorMessage"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("系统错误，解析json失败");
		}
	}

	//取下单之后的订单状态
	private String fetchOrderStatus (String orderId) throws Exception {
		// Returns order.orderInfos.status from the detail endpoint. The request sends the orderId
		// extra of the launching intent rather than the orderId argument.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileOrderDetailsCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("orderId", getIntent().getStringExtra("orderId")));
		String response = null;
		try {
			response = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject json = new JSONObject(response);
			// Error code 2500 is reported as its own failure. Any other response must contain
			// order.orderInfos.status, or the JSON parse fails with the generic message.
			if (json.has("errorCode") && "2500".equals(json.getString("errorCode"))) {
				throw new Exception("获取订单状态失败：2500错误");
			}
			JSONObject jsonOrder = json.getJSONObject("order");
			JSONObject orderInfo = jsonOrder.getJSONObject("orderInfos");
			return orderInfo.getString("status");
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("获取订单状态失败：系统错误，json解析失败");
		}
	}

	private void addPoints (String points) throws Exception {
		// Asks the server to apply points to the order. Local points state changes only when the
		// response passes the check below, so a rejection leaves the screen as it was.
		String url = HttpUtil.baseUrl + "/mall/GLOrderPointCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("orderId", orderId));
		params.add(new BasicNameValuePair("point", points));
		params.add(new BasicNameValuePair("type", "add"));
		String response = HttpUtils.postForm(url, params);
		try {
			JSONObject json = new JSONObject(response);
			// errorcode "002" or a status other than "1" is a rejection. Any other response records
			// the points locally.
			if (json.has("errorcode") && "002".equals(json.getString("errorcode")) || !"1".equals(json.optString("status"))) {
				throw new Exception(json.getString("message"));
			}
			// points has already matched the positive-integer pattern in onClick before this task
			// was started.
			pointsDeducted = Integer.parseInt(points);
			pointsUsed = true;//提交积分成功
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("系统错误：json解析错误");
		}
	}

	//获取默认地址
	private void loadPrimaryAddress () throws IOException, JSONException {
		// Posts with no parameters and scans the whole addressList. Each entry with isPrimary "1"
		// replaces address, so with several the last one wins; with none, address keeps its
		// earlier value, which is null on the first load.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileFindUserAddressCmd";
		String response = HttpUtils.postForm(url, null);
		JSONObject json = new JSONObject(response);
		JSONArray array = json.getJSONArray("addressList");
		ProductInfo tempAddr;
		for (int i = 0; i < array.length(); i++) {
			JSONObject addressJson = array.getJSONObject(i);
			if ("1".equals(addressJson.getString("isPrimary"))) {
				tempAddr = new ProductInfo();
				address = tempAddr;
				tempAddr.setProvince(addressJson.getString("province"));
				tempAddr.setMobile(addressJson.getString("celphone"));
				tempAddr.setRegion(addressJson.getString("region"));
				tempAddr.setCity(addressJson.getString("city"));
				tempAddr.setSmallAddress(addressJson.getString("smallAddress"));
				tempAddr.setAddressId(addressJson.getString("addressId"));
				tempAddr.setConsignee(addressJson.getString("consignee"));
				tempAddr.setIsPrimary(addressJson.getString("isPrimary"));
				tempAddr.setZipCode(addressJson.getString("zipcode"));
				tempAddr.setProvinceId(addressJson.getString("provinceId"));
				tempAddr.setCityId(addressJson.getString("cityId"));
				tempAddr.setRegionId(addressJson.getString("regionId"));
			}
		}
	}

	//获取用户可用积分
	private void loadAvailablePoints () throws IOException, JSONException {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileUserPointInfoCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("nowPage", "1"));//页码
		String response = HttpUtils.postForm(url, params);
		JSONObject json = new JSONObject(response);
		// This count is used only for display in refreshViews. The points cap in onClick is
		// checked against payTotal instead.
		availablePoints = Integer.parseInt(json.getString("useravailPoints"));//账户可用积分
	}

	/**
	 * 取得订单价格和运费
	 */
	private void loadOrderPrice () throws IOException, JSONException {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/MobileGetOrderPriceByOrderIdCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("orderId", orderId));//传过来的订单号
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("cityId", cityId));
		String response = HttpUtils.postForm(url, params);
		JSONObject json = new JSONObject(response);
		// When status is not "1", the amounts and employeeCodeShown keep their earlier values,
		// which are 0 and false on the first load.
		if ("1".equals(json.getString("status"))) {
			totalAdjustment = Double.parseDouble(json.getString("totaladjument"));//取调整金额
			shippingPrice = Double.parseDouble(json.getString("totalshipping"));//取运费
			productTotal = Double.parseDouble(json.getString("totalprice"));//取商品金额
			// employeeCodeShown decides the referrer field's visibility, whether onClick requires
			// a referrer code, and whether submitOrder sends empId.
			if (json.has("showEmployeeCode") && "YES".equals(json.get("showEmployeeCode"))) {
				employeeCodeShown = true;
			} else {
				employeeCodeShown = false;
			}
		}
	}

	//优惠券使用情况
	private void loadCoupons () {
		// Fills coupons with one OrderInfo per entry and remembers which coupon the order already
		// uses. It also picks up a single promo code, and logs and swallows errors rather than
		// throwing.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLOrderCouponOrPromoCodeInfoCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("orderid", orderId));//传过来的订单号
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("langId", "-7"));
		String response = null;
		try {
			response = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			JSONObject json = new JSONObject(response);
			JSONArray couponInfo = json.getJSONArray("couponInfo");
			// With three entries, only indices 0 and 1 are read. An entry without couponID still
			// adds an empty OrderInfo to the list.
			for (int j = 0; j < couponInfo.length() - 1; j++) {//不取最后一项
				JSONObject couponJson = couponInfo.getJSONObject(j);
				OrderInfo info = new OrderInfo();
				if (couponJson.has("couponID")) {
					info.setCouponId(couponJson.getString("couponID"));//优惠券编号
					info.setCouponName(couponJson.getString("couponName"));//优惠券名
					String type = couponJson.getString("type");
					info.setType(type);//类型
					// Type "useed" marks the coupon already applied to the order. If several
					// entries carry it, the last one sets couponId and couponName.
					if ("useed".equals(type)) {
						couponId = couponJson.getString("couponID");//优惠券编号
						couponName = couponJson.getString("couponName");//优惠券名
						couponUsed = true;
					}
				}
				coupons.add(info);//取所有优惠券
			}
			// Only a promocodesize of exactly 1 sets promoCode. Any other value leaves it null,
			// and submitOrder and the coupon screen receive it as it is.
			if (1 == json.getInt("promocodesize")) {//是否有促销码
				promoCode = json.getString("promocodesinfo");//取促销码
				hasPromoCode = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//获取订单信息
	private void loadOrderItems () throws Exception {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLXMobileGetOrderinfoByorderIdCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("orderId", orderId));//传过来的订单号
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("langId", "-7"));
		String response = "";
		try {
			response = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络错误");
		}
		try {
			JSONObject json = new JSONObject(response);
			JSONObject jsonOrder = json.getJSONObject("order");
			JSONArray jsonArray = jsonOrder.getJSONArray("orderItems");//取订单全部商品
			// The list is cleared in place rather than replaced, because the ProductAdapter built
			// in bindViews was given this same list and refreshViews only calls
			// notifyDataSetChanged.
			if (orderItems == null) {
				orderItems = new ArrayList<>();
			} else {
				orderItems.clear();
			}
			for (int i = 0; i < jsonArray.length(); i++) {
				CartItem item = new CartItem();
				JSONObject jsonProduct = jsonArray.getJSONObject(i);//取每个商品的信息
				JSONObject jsonItem = jsonProduct.getJSONObject("orderItemInfo");
				item.setThumbnail(jsonProduct.getString("productName"));
				item.setImageUrl(jsonItem.getString("QUANTITY"));//商品数量
				item.setSpec(jsonItem.getString("partNumber"));
				item.setDetail(jsonItem.getString("PRICE"));
				item.setUnit(jsonItem.getString("productId"));
				if (jsonProduct.has("isEnough")) {
					item.setShippingNote(jsonProduct.getString("isEnough"));
				}
				orderItems.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("系统错误");
		}
	}

	private void bindViews () {
		// Looks up the views and registers this activity as click listener for the address,
		// submit, receipt, coupon, date, gift-card and points controls; onClick dispatches on the
		// view id. orderItems must already exist, because the adapter is given that list.
		productPriceText = (TextView) findViewById(R.id.tv_productprice);
		feePriceText = (TextView) findViewById(R.id.tv_feeprice);
		couponsPriceText = (TextView) findViewById(R.id.tv_couponsprice);
		pointsPriceText = (TextView) findViewById(R.id.tv_pointsprice);
		totalPayText = (TextView) findViewById(R.id.tv_totalpay);

		couponsText = (TextView) findViewById(R.id.tv_coupons);
		useGiftCardText = (TextView) findViewById(R.id.use_gift_card);
		cardEdit = (EditText) findViewById(R.id.card);

		usePointsText = (TextView) findViewById(R.id.usePoints);
		pointsEdit = (EditText) findViewById(R.id.points);
		availablePointsText = (TextView) findViewById(R.id.availablePoints);

		referrerEdit = (EditText) findViewById(R.id.tv_tuijianren);//取推荐人文本
		nameText = (TextView) findViewById(R.id.tv_name);//联系人
		mobileText = (TextView) findViewById(R.id.tv_mobile);//电话
		addressText = (TextView) findViewById(R.id.tv_address);//地址

		receiptTypeText = (TextView) findViewById(R.id.tv_receipt_type);//发票

		submitListView = (ListView) findViewById(R.id.submitlistview);

		remarkEdit = (EditText) findViewById(R.id.et_remark);//备注
		dateText = (TextView) findViewById(R.id.tv_date);//配送时间

		findViewById(R.id.address_layout).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.layout_receipt).setOnClickListener(this);
		findViewById(R.id.layout_coupons).setOnClickListener(this);
		findViewById(R.id.layout_time).setOnClickListener(this);

		findViewById(R.id.use_gift_card).setOnClickListener(this);
		findViewById(R.id.usePoints).setOnClickListener(this);

		adapter = new ProductAdapter(orderItems, this);
		submitListView.setAdapter(adapter);
	}

	//刷新界面
	private void refreshViews () {
		// Renders all loaded state and recomputes payTotal. It runs after the initial load, after
		// points are applied or removed, and after each chooser result.
		if (employeeCodeShown) {
			referrerEdit.setVisibility(View.VISIBLE);
			findViewById(R.id.line_tuijianren).setVisibility(View.VISIBLE);
		} else {
			referrerEdit.setVisibility(View.GONE);
			findViewById(R.id.line_tuijianren).setVisibility(View.GONE);
		}

		if (address != null) {
			nameText.setText(address.getConsignee());
			mobileText.setText(address.getMobile());
			addressText.setText(address.getProvince() + address.getCity() + address.getRegion() + address.getSmallAddress());
		} else {
			nameText.setText("请选择地址");
		}
		adapter.notifyDataSetChanged();

		//积分
		availablePointsText.setText("你有:" + availablePoints);
		// While points are applied, the field is locked and the button becomes a remove action, so
		// the next press goes to removePoints instead of adding more.
		if (pointsUsed) {
			pointsEdit.setText(pointsDeducted + "");
			pointsEdit.setEnabled(false);
			usePointsText.setText("移  除");//收回积分
		} else {
			pointsEdit.setText("");
			pointsEdit.setEnabled(true);
			usePointsText.setText("使 用");//使用积分
		}

		if (deliveryDate != null) {
			dateText.setText(dateFormat.format(deliveryDate.getTime()));
		} else {
			dateText.setText("");
		}

		productPriceText.setText("￥" + (productTotal + totalAdjustment));
		feePriceText.setText("￥" + shippingPrice);
		// Points convert at 100 per currency unit, so 150 deducted points show as ￥1.5.
		pointsPriceText.setText("￥" + (pointsDeducted / 100.0));
		couponsPriceText.setText("￥" + (couponDiscount + otherPrice));

		// Example: productTotal 100, totalAdjustment -10, shippingPrice 5, couponDiscount 0,
		// otherPrice 0 and 150 deducted points give 100 - 10 + 5 + 0 + 0 - 1.5 = 93.5.
		payTotal = productTotal + totalAdjustment + shippingPrice + couponDiscount + otherPrice - pointsDeducted / 100.0;
		totalPayText.setText("￥" + payTotal);
	}

	//取全部数据
	private void loadAllData () throws Exception {
		// Runs on the background thread, one call after another. An exception from any step except
		// loadCoupons stops the remaining loads, and onPostExecute still refreshes with whatever
		// was filled.
		loadAvailablePoints();//积分
		loadPrimaryAddress();//默认地址
		loadOrderPrice();//运费金额
		loadCoupons();//优惠券信息
		loadOrderItems();//订单信息
	}

	//移除积分
	private void removePoints () {
		// Clears points in local state only; refreshViews then recomputes payTotal without the
		// deduction.
		HttpUtil.showToast(SubmitActivity2.this, "移除成功");//取消积分抵现
		pointsUsed = false;
		pointsDeducted = 0;//扣除积分0
		pointsEdit.setEnabled(true);
		usePointsText.setText("使  用");
		pointsEdit.setText("");
		refreshViews();
	}

	//比较订单金额
	public boolean isPriceConsistent () throws Exception {
		// Asks the server to compare the order's prices. Only status "1" counts as consistent;
		// otherwise the submit task returns comparefail.
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/GLOrderPriceCompareCmd";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("orderId", orderId));
		String response = "";
		try {
			response = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("网络错误");
		}
		try {
			JSONObject json = new JSONObject(response);
			return "1".equals(json.getString("status"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("系统错误，json解析失败");
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_layout);
		setActionBarTitle(getString(R.string.fillout_order));

		// The orderId extra is needed by every load and submit call. The store, command-store and
		// city ids fall back to the given defaults when no preference is stored.
		orderId = getIntent().getStringExtra("orderId");
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		cmdStoreId = (String) SharedPrefs.getPreference(this, "cmdStoreId", "10653");
		cityId = (String) SharedPrefs.getPreference(this, "cityId", "110");
		// Created before bindViews, because the adapter is built over this list.
		orderItems = new ArrayList<>();
		bindViews();

		//设置进度对话框
		loadingDialog = LoadingDialog.create(this);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(true);

		//加载全部数据
		new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute () {
				loadingDialog.show();
			}

			@Override
			protected String doInBackground (String... params) {
				try {
					// An exception's message becomes the result string, which onPostExecute shows
					// as a toast; success is signalled by the literal "success".
					loadAllData();
					return "success";
				} catch (Exception e) {
					e.printStackTrace();
					return e.getMessage();
				}
			}

			@Override
			public void onPostExecute (String result) {
				loadingDialog.dismiss();
				if (!"success".equals(result)) {
					HttpUtil.showToast(SubmitActivity2.this, result);
				}
				refreshViews();//刷新界面
			}
		}.execute();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; only a returned Intent triggers an update, and other request
		// codes fall through the switch with no change.
		if (data != null) {
			switch (requestCode) {
				case addressRequestCode:
					// Only the fields used for display and submit are filled from the chooser. The
					// id read by submitOrder comes from getAddressId.
					address = new ProductInfo();
					address.setAddressId(data.getStringExtra("addressId"));//addressid
					address.setConsignee(data.getStringExtra("consignee"));//consignee

					address.setMobile(data.getStringExtra("celphone"));//手机号
					address.setProvince(data.getStringExtra("province"));//省
					address.setCity(data.getStringExtra("city"));//城市
					address.setRegion(data.getStringExtra("region"));//地区
					address.setSmallAddress(data.getStringExtra("smallAddress"));//地址
					refreshViews();
					break;
				case couponRequestCode:
					if (data.hasExtra("isSuccess") && data.getBooleanExtra("isSuccess", false)) {
						couponName = data.getStringExtra("couponName");
						couponId = data.getStringExtra("couponId");//优惠券编号
						couponUsed = true;
						couponsText.setText(couponName);
						// Example: a loaded totalAdjustment of -10 and a returned value of -30
						// give couponDiscount -20, which refreshViews adds to the discount line
						// and to payTotal.
						couponDiscount = Double.parseDouble(data.getStringExtra("totalAdjustment")) - totalAdjustment;
					} else {
						couponsText.setText("");
						couponUsed = false;
						// When the coupon screen reports no success, the returned couponId is
						// still kept and the discount returns to 0.
						couponId = data.getStringExtra("couponId");
						couponDiscount = 0;
					}
					refreshViews();
					break;
			}
		}
	}

	@Override
	public void onClick (View v) {
		Intent intent;
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		switch (v.getId()) {
			case R.id.address_layout://编辑配送地址
				intent = new Intent(SubmitActivity2.this, AddressActivity.class);
				intent.putExtra("type", "choose");
				if (address != null)
					intent.putExtra("addressId", address.getAddressId());
				startActivityForResult(intent, addressRequestCode);
				break;
			case R.id.layout_coupons://优惠券/使用促销码
				intent = new Intent(SubmitActivity2.this, PreferentialActivity.class);
				intent.putExtra("orderId", getIntent().getStringExtra("orderId"));
				intent.putExtra("couponsUsed", couponUsed);//优惠券使用
				intent.putExtra("couponId", couponId);
				intent.putExtra("couponName", couponName);
				intent.putExtra("promotion", promoCode);//促销码
				// The list is passed as Serializable. The coupon screen reports back through
				// request code couponRequestCode.
				intent.putExtra("coupons", (Serializable) coupons);//优惠券集合
				startActivityForResult(intent, couponRequestCode);
				break;
			case R.id.layout_time:
				// today is captured when the dialog opens, and the picker starts at the current
				// deliveryDate.
				final Calendar today = Calendar.getInstance();
				Calendar current = deliveryDate == null ? Calendar.getInstance() : deliveryDate;
				new DatePickerDialog(SubmitActivity2.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet (DatePicker view, int year, int month, int dayOfMonth) {
						// chosenDate keeps the clock time of the moment it is built, just after
						// today, so the difference counts days. With today the 10th, the 12th is
						// accepted, the 11th is refused, and a date 30 days ahead is refused.
						Calendar chosenDate = Calendar.getInstance();
						chosenDate.set(Calendar.YEAR, year);
						chosenDate.set(Calendar.MONTH, month);
						chosenDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						long chosenTime = chosenDate.getTimeInMillis();
						long todayTime = today.getTimeInMillis();
						if (chosenTime - todayTime < 2L * 24 * 3600 * 1000 || chosenTime - todayTime >= 30L * 24 * 3600 * 1000) {
							HttpUtil.showToast(SubmitActivity2.this, "配送日期只能选择在未来2天和30天之间");
						} else {
							deliveryDate = chosenDate;
							dateText.setText(sdf.format(deliveryDate.getTime()));
							view.setFocusable(false);
						}
					}
				}, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
				break;
			case R.id.usePoints://积分抵现
				// The button toggles. With points applied it removes them; otherwise it validates
				// the entry and applies it through addPoints.
				final String points = pointsEdit.getText().toString();
				if (pointsUsed) {//已经添加过积分
					removePoints();//移除积分
				} else {
					if (HttpUtil.isEmpty(points)) {
						HttpUtil.showToast(SubmitActivity2.this, "积分不能为空");
					} else {
						// The pattern needs at least one digit from 1 to 9, so "0" is refused
						// while "0150" passes.
						String regex = "^[0-9]*[1-9][0-9]*$";//正整数的正则表达式
						Pattern p = Pattern.compile(regex);
						Matcher m = p.matcher(points);
						if (m.find()) {
							// Points convert at 100 per currency unit and may not exceed payTotal
							// rounded to cents. With payTotal 93.5, 9400 points (94) is refused
							// and 9350 is allowed.
							if (Double.parseDouble(points) / 100 > new BigDecimal(payTotal).setScale(2, RoundingMode.HALF_UP).doubleValue()) {
								HttpUtil.showToast(SubmitActivity2.this, "积分抵现金额超过订单的最多金额");
							} else {
								AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
									@Override
									public void onPostExecute (String result) {
										loadingDialog.dismiss();
										if ("success".equals(result)) {
											refreshViews();
										} else {
											HttpUtil.showToast(SubmitActivity2.this, result);
										}
									}

									@Override
									protected String doInBackground (String... params) {
										try {
											addPoints(params[0]);
											return "success";
										} catch (Exception e) {
											e.printStackTrace();
											return e.getMessage();
										}
									}
								};
								// The dialog is shown here because this task has no onPreExecute.
								loadingDialog.show();
								task.execute(points);
							}
						} else {
							HttpUtil.showToast(SubmitActivity2.this, "积分只能输入正整数");
						}
					}
				}
				break;
			case R.id.btn_submit://提交
				// Checks run in order: address present, remark at most 45 characters, then a
				// referrer code when that field is shown. The break leaves the switch without
				// starting the task.
				message = remarkEdit.getText().toString();//备注
				if (address == null) {
					HttpUtil.showToast(SubmitActivity2.this, "请选择地址");//检查地址，没有地址就弹出提示
				} else if (message.length() > 45) {
					HttpUtil.showToast(SubmitActivity2.this, "您输入的备注信息大于45个字");
				} else {
					if (employeeCodeShown) {
						employeeCode = referrerEdit.getText().toString();
						if (employeeCode == null || "".equals(employeeCode)) {
							HttpUtil.showToast(SubmitActivity2.this, "请填写推荐人工号");
							break;
						}
					}
					AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
						@Override
						public void onPostExecute (String result) {
							loadingDialog.dismiss();
							if ("paysuccess".equals(result)) {//已支付
								Intent intent = new Intent(SubmitActivity2.this, PaySuccessActivity.class);
								intent.putExtra("orderId", getIntent().getStringExtra("orderId"));//订单号
								intent.putExtra("totalPrice", payTotal);
								// finish runs before startActivity, so this screen leaves the back
								// stack once the order has gone through. totalPrice carries
								// payTotal from the last refresh.
								finish();
								startActivity(intent);
							} else if ("success".equals(result)) {//未支付转去支付
								Intent intent = new Intent(SubmitActivity2.this, PayActivity.class);
								intent.putExtra("orderId", getIntent().getStringExtra("orderId"));//订单号
								intent.putExtra("totalPrice", payTotal);
								finish();
								startActivity(intent);
							} else if ("comparefail".equals(result)) {
								HttpUtil.showToast(SubmitActivity2.this, "比较订单失败");
							} else {
								HttpUtil.showToast(SubmitActivity2.this, result);
							}
						}

						@Override
						protected String doInBackground (String... params) {
							try {
								submitOrder();
								// All steps run in order on one background thread: the order is
								// submitted, the server compares prices, and only then is the
								// status read. Status "C" routes to the paid screen and any other
								// status to the payment screen.
								if (isPriceConsistent()) {
									String status = fetchOrderStatus(orderId);
									if ("C".equals(status)) {
										return "paysuccess";
									} else {
										return "success";
									}
								} else {
									return "comparefail";
								}
							} catch (Exception e) {
								e.printStackTrace();
								return e.getMessage();
							}
						}

						@Override
						protected void onPreExecute () {
							loadingDialog.show();
						}
					};
					task.execute();
				}
				break;
		}

	}
}
