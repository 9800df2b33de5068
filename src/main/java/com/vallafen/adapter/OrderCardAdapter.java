/*
 * Binds each OrderDetail to an item_order2 card. The adapter itself handles clicks on every card's
 * detail, delete and pay buttons, choosing the action by view id and reading the row position from
 * the button's tag. Delete and pay each run an AsyncTask that shows the shared LoadingDialog while
 * the network call runs and dismisses it before handling the reply. Delete removes the row at that
 * index when the reply status is "1". Pay fetches the price from the secure base URL, then opens
 * PayActivity with the order id and price, or shows the error text in a toast.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.OrderDetailActivity;
import com.vallafen.activity.PayActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderDetail;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;
import com.vallafen.view.LoadingDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;


public class OrderCardAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private ArrayList<OrderDetail> orders;
	/**
	 * The dialog comes from the caller; delete and pay show it before their request and dismiss it
	 * in onPostExecute.
	 */
	private LoadingDialog progressDialog;
	private String storeId;

	class ViewHolder {
		TextView orderNumber;
		ListView productList;
		TextView orderTotal;
		TextView orderStatus;
		Button detailButton;
		Button deleteButton;
		Button payButton;
		TextView orderCount;
	}

	public OrderCardAdapter(ArrayList<OrderDetail> orders, Context context,
			LoadingDialog progressDialog) {
		this.orders = orders;
		this.context = context;
		this.progressDialog = progressDialog;
		storeId=(String) SharedPrefs.getPreference(context, "storeId", "10151");
	}

	/**
	 * Presale orders (isPresale) go to the first item's product page, so they need at least one
	 * item. Other orders open the order detail with totals and the item list.
	 */
	private void openDetail(int position) {
		OrderDetail order = orders.get(position);
		// The intent is filled in before the presale check, so presale orders build it and then
		// leave it unused.
		Intent intent = new Intent(context, OrderDetailActivity.class);
		intent.putExtra("status", order.getStatus());
		intent.putExtra("orderId", order.getOrderId());
		intent.putExtra("time", order.getCreatedAt());
		intent.putExtra("totalAdjust", order.getTotalAdjust());
		intent.putExtra("totalProduct", order.getTotalPrice());
		intent.putExtra("orderItems", (Serializable) order.getItems());
		
		if(order.isPresale()){
			Intent intent_productdetail = new Intent(context, ProductDetailActivity.class);
			intent_productdetail.putExtra("productDetail", true);
			intent_productdetail.putExtra("productId", order.getItems().get(0).getUnit());
			context.startActivity(intent_productdetail);
		}else{
			context.startActivity(intent);
		}
	}

	/**
	 * The button is set to GONE for other statuses, so a recycled card never keeps a delete button
	 * from a deletable order.
	 */
	private void updateDeleteButton(ViewHolder holder, int position,
			String status) {
		// Finished, cancelled and closed orders can be deleted
		if ("FXQ".contains(status)) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton.setTag(position);
			holder.deleteButton.setOnClickListener(this);
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The position travels as a string parameter, is parsed back in doInBackground, and is kept in
	 * index for onDeleteResult.
	 */
	private void deleteOrder(int position) {
		new AsyncTask<String, Void, String>() {

			private int index;

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				// index is written on the background thread and read in onPostExecute, which
				// AsyncTask runs after doInBackground completes.
				index = Integer.parseInt(params[0]);
				return deleteOrderRequest(orders.get(index).getOrderId());
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				onDeleteResult(result);
			}

			// A null or empty reply gets the network toast. Status "1" removes the row at index
			// and refreshes, and any other status gets the failure toast. A JSON error only logs,
			// and the dialog was already dismissed.
			protected void onDeleteResult(String response) {
				if (HttpUtil.isEmpty(response)) {
					HttpUtil.showToast(context, "删除失败,请检查网络是否连接！");
					return;
				}
				try {
					JSONObject result = new JSONObject(response);
					String status = result.getString("status");
					if (status.equals("1")) {
						orders.remove(index);
						notifyDataSetChanged();
						HttpUtil.showToast(context, "订单已为您删除！");
					} else {
						HttpUtil.showToast(context, "抱歉，订单删除失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}.execute(String.valueOf(position), null, null);
	}

	/**
	 * Pay is offered only for status "M", shown as "待付款". equals is called on the literal, so a
	 * null status just hides the button.
	 */
	private void updatePayButton(ViewHolder holder, int position, String status) {
		if ("M".equals(status)) {
			holder.payButton.setVisibility(View.VISIBLE);
			holder.payButton.setTag(position);
			holder.payButton.setOnClickListener(this);
		} else {
			holder.payButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog is shown before the task starts. The task's own orderId field, set from
	 * params[0], shadows this parameter inside the anonymous class.
	 */
	private void payOrder(final String orderId) {
		progressDialog.show();
		new AsyncTask<String, Void, String>() {
			private double payPrice;
			private String orderId;

			@Override
			protected String doInBackground(String... params) {
				// Stored so onPriceResult, on the UI thread, puts the same id into the PayActivity
				// intent.
				this.orderId = params[0];
				String result;
				try {
					payPrice = fetchPayPrice(orderId);
					// "success" is a sentinel value. Any other result is an exception message and
					// is shown as a toast.
					result = "success";
				} catch (Exception e) {
					e.printStackTrace();
					result = e.getMessage();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				onPriceResult(result);
			}

			protected void onPriceResult(String result) {
				if ("success".equals(result)) {
					Intent intent = new Intent(context, PayActivity.class);
					intent.putExtra("orderId", orderId);
					intent.putExtra("totalPrice", payPrice);
					context.startActivity(intent);
				} else {
					HttpUtil.showToast(context, result);
				}
			}

		}.execute(orderId, null, null);
	}

	/**
	 * Blocking call that returns payPrice when the reply's status is "1", and otherwise throws
	 * with the server's "error" text. If "error" is missing, that JSONException is caught and
	 * replaced by the fixed parse-error message. Network exceptions from postForm propagate
	 * unchanged to payOrder.
	 */
	private double fetchPayPrice(String orderId) throws Exception {
		String url = HttpUtil.secureBaseUrl
				+ "/webapp/wcs/stores/servlet/GLGetOrderPayPriceCmd";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("orderId", orderId));
		String response = HttpUtils.postForm(url, params);
		try {
			JSONObject json = new JSONObject(response);
			String status = json.getString("status");
			if ("1".equals(status)) {
				return json.getDouble("payPrice");
			} else {
				throw new Exception(json.getString("error"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new Exception("获取支付价格时数据解析错误");
		}
	}

	/**
	 * Same mapping as in OrderAdapter: unknown codes give an empty label, and a null status
	 * throws.
	 */
	private String statusText(String status) {
		return status.equals("M") ? "待付款" : status.equals("S") ? "待收货"
				: status.equals("G") ? "退款中" : status.equals("X") ? "已取消"
						: status.equals("F") ? "已完成" : status.equals("Q") ? "已关闭"
								: "";
	}

	/**
	 * Blocking, so it is called only from deleteOrder's doInBackground. It returns null when
	 * postForm throws, which onDeleteResult reports as a network failure.
	 */
	public String deleteOrderRequest(String orderId) {
		String url = HttpUtil.baseUrl
				+ "/webapp/wcs/stores/servlet/DeleteOrderCmd";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", storeId));
		params.add(new BasicNameValuePair("catalogId", "10001"));
		params.add(new BasicNameValuePair("langId", "-7"));
		params.add(new BasicNameValuePair("id", orderId));
		String response = null;
		try {
			response = HttpUtils.postForm(url, params);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("执行订单删除请求时网络错误。" + e.getMessage());
		}
		return response;
	}

	/**
	 * Rebinds every field, tag and button state on each call, so nothing from a recycled card's
	 * previous order is left behind.
	 */
	public void bindView(ViewHolder holder, int position) {
		OrderDetail order = orders.get(position);
		holder.orderNumber.setText(order.getOrderId());
		// The order_number view holds the item count from getProductCount(), while the order id goes to
		// the order_id view; the holder fields follow those view ids.
		holder.orderCount.setText("共" + order.getProductCount() + "件商品  合计：");
		// The total is always getTotalPrice() plus getTotalAdjust() here, with no presale branch.
		holder.orderTotal.setText(context.getString(R.string.rmb, HttpUtil.formatPrice(order.getTotalPrice()+order.getTotalAdjust())));
		// All three buttons share this adapter as listener, and the Integer tag tells onClick
		// which order was tapped.
		holder.detailButton.setTag(position);
		holder.detailButton.setOnClickListener(this);
		String status = order.getStatus();
		updateDeleteButton(holder, position, status);
		updatePayButton(holder, position, status);
		holder.orderStatus.setText(statusText(status));
		List<CartItem> items = order.getItems();
		// A new OrderProductPriceAdapter is built on every bind for the card's nested item list.
		OrderProductPriceAdapter adapter = new OrderProductPriceAdapter(items,
				context);
		// The transparent selector hides the press highlight in the nested list.
		holder.productList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		holder.productList.setAdapter(adapter);
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_order2, null);
			holder.orderCount = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.orderTotal = (TextView) convertView
					.findViewById(R.id.order_total);
			holder.orderStatus = (TextView) convertView
					.findViewById(R.id.order_status);
			holder.orderNumber = (TextView) convertView
					.findViewById(R.id.order_id);
			holder.productList = (ListView) convertView
					.findViewById(R.id.product_list);
			holder.deleteButton = (Button) convertView.findViewById(R.id.btn_del);

			holder.detailButton = (Button) convertView
					.findViewById(R.id.btn_detail);
			holder.payButton = (Button) convertView.findViewById(R.id.btn_pay);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Every button routed here carries an Integer position tag from bindView, so parsing it
		// cannot fail for these ids.
		int position = Integer.parseInt(v.getTag() + "");
		// An id other than the three cases falls through and does nothing.
		switch (v.getId()) {
		case R.id.btn_detail:
			openDetail(position);
			break;
		case R.id.btn_del:
			deleteOrder(position);
			break;
		case R.id.btn_pay:
			// The pay request sends getOrderId() as the order id.
			payOrder(orders.get(position).getOrderId());
			break;
		}
	}

}
