/*
 * Binds each OrderDetail to an item_order row and keeps the row's views in a ViewHolder stored as
 * the row's tag, so recycled rows reuse them. On each bind the status code picks the label and
 * decides whether delete is offered; clicking delete runs deleteOrderRequest in an AsyncTask, and
 * a JSON reply with status "1" removes the order and refreshes the list. Presale orders show an
 * opening time and a buy-now button that opens the first item's product page. Tapping a product
 * row opens that product for presale orders or the order detail otherwise.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geliapp.R;
import com.vallafen.activity.OrderDetailActivity;
import com.vallafen.activity.ProductDetailActivity;
import com.vallafen.model.CartItem;
import com.vallafen.model.OrderDetail;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for order rows. Each row embeds its own product ListView and, for orders where
 * isPresale() is true, a presale block. The list passed in is kept by reference, so addOrders and
 * successful deletes change the caller's list too.
 */
public class OrderAdapter extends BaseAdapter{
	private ArrayList<OrderDetail> orders;
	private Context context;
	/**
	 * Read once in the constructor, falling back to "10151" when no preference is stored, and sent
	 * with every delete request.
	 */
	private String storeId;

	/**
	 * Holds the views found once when a row is inflated, so rebinding a recycled row skips
	 * findViewById for them.
	 */
	class ViewHolder {
		TextView orderNumber;
		TextView orderTime;
		TextView orderStatus;
		TextView account;
		ListView productList;
		TextView presaleTime;
		Button presaleButton;
		Drawable presaleBackground; // the button's own look, put back when a recycled row can buy again
		ColorStateList presaleTextColors;
		Button deleteButton;
	}

	public OrderAdapter(ArrayList<OrderDetail> orders, Context context) {
		this.orders = orders;
		this.context = context;
		storeId=(String) SharedPrefs.getPreference(context, "storeId", "10151");
	}

	/**
	 * Maps one-letter status codes to display labels, and any other code gives an empty label. A
	 * null status throws because equals is called on it.
	 */
	private String statusText(String status) {
		return status.equals("M") ? "待付款" : status.equals("S") ? "待收货"
				: status.equals("G") ? "退款中" : status.equals("X") ? "已取消"
						: status.equals("F") ? "已完成" : status.equals("Q") ? "已关闭"
								: "";
	}

	/**
	 * Blocking network call, so it runs from doInBackground, never on the UI thread. It returns
	 * the raw response body, or null when postForm throws, and onDeleteResult treats null as
	 * failure through isEmpty.
	 */
	public String deleteOrderRequest(String orderId) {
		String url = HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/DeleteOrderCmd";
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
	 * Appends without calling notifyDataSetChanged, so the caller must refresh the list
	 * afterwards.
	 */
	public void addOrders(List<OrderDetail> datas) {
		orders.addAll(datas);
	}

	@Override
	public int getCount() {
		System.out.println("size=" + orders.size());
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it shifts when an earlier order is deleted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_order, null);

			holder.orderNumber = (TextView) convertView
					.findViewById(R.id.order_number);
			holder.orderTime = (TextView) convertView
					.findViewById(R.id.order_time);
			holder.account = (TextView) convertView
					.findViewById(R.id.order_account);
			holder.productList = (ListView) convertView
					.findViewById(R.id.product_list);
			holder.presaleTime = (TextView) convertView
					.findViewById(R.id.id_presale_open_time);
			holder.presaleButton = (Button) convertView
					.findViewById(R.id.btn_presale_ordernow);
			// The original background and text colors are captured before any bind changes them.
			// The "open" branch below restores them after a recycled row was greyed out.
			holder.presaleBackground = holder.presaleButton.getBackground();
			holder.presaleTextColors = holder.presaleButton.getTextColors();
			holder.deleteButton = (Button) convertView.findViewById(R.id.btn_del);
			holder.orderStatus = (TextView) convertView
					.findViewById(R.id.order_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// getOrderId() is what the row shows as the order number and what delete sends as the
		// order id.
		final OrderDetail order = orders.get(position);
		holder.orderNumber.setText(order.getOrderId());
		holder.orderTime.setText(order.getCreatedAt());
		
		String status = order.getStatus();
		// Finished, cancelled and closed orders can be deleted
		if ("FXQ".contains(status)) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			// The row's current position is stored in the tag and read back in onClick, so the
			// listener looks the order up at click time.
			holder.deleteButton.setTag(position);
			// A fresh listener is set on each bind, replacing the one left by the recycled row's
			// previous order.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				private String orderId=null;
				private Toast toast=null;
				private int position;
				// Runs on the UI thread through onPostExecute. It removes the captured order
				// object, not an index. A reply that is not JSON or has no "status" key only logs
				// a stack trace and shows no toast.
				protected void onDeleteResult(String response) {
					if (HttpUtil.isEmpty(response)) {
						HttpUtil.showToast(context, "删除失败！");
						return;
					}
					try {
						JSONObject result = new JSONObject(response);
						String status = result.getString("status");
						if (status.equals("1")) {
							System.out.println("delete before size="+orders.size());
							orders.remove(order);
							System.out.println("delete after size="+orders.size());
							notifyDataSetChanged();
							HttpUtil.showToast(context, "订单已为您删除！");
						} else {
							HttpUtil.showToast(context, "抱歉，订单删除失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				private void confirmDelete() {	
					new AsyncTask<String, Void, String>() {
						@Override
						protected void onPreExecute() {
						}

						@Override
						protected String doInBackground(String... params) {
							// orderId was set in onClick before execute, so the background thread
							// reads the value for the tapped row.
							return deleteOrderRequest(orderId);
						}

						@Override
						protected void onPostExecute(String result) {
							onDeleteResult(result);
						}
					}.execute(null, null, null);

				}
				public void onClick(View v) {
					// The tag holds an Integer; concatenating "" turns it into a string for
					// parseInt.
					position = Integer.parseInt(v.getTag()+"");
					orderId = orders.get(position).getOrderId();
					System.out.println(orderId);
					confirmDelete();

				}
			});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}

		holder.orderStatus.setText(statusText(status));
		if(order.isPresale()){
			// Presale orders need at least one item, and the first item's getUnit() becomes the
			// product id for buy-now.
			final String productId=order.getItems().get(0).getUnit();
			// These two layouts are not in the holder, so they are looked up on every presale
			// bind.
			convertView.findViewById(R.id.id_presale_layout_operntime).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.id_layout_presale_ordernow).setVisibility(View.VISIBLE);
			holder.presaleTime.setText(order.getPresaleTime());
			holder.presaleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							ProductDetailActivity.class);
					intent.putExtra("productId", productId);
					context.startActivity(intent);
				}
			});
			// hasOpened "no" shows the wait label and disables the button; any other value shows the
			// enabled buy-now button. A null hasOpened throws.
			if(order.getHasOpened().equals("no")){
				holder.presaleButton.setText(context.getResources().getString(R.string.wait_for_buy));
				// setBackgroundColor replaces the button's drawable, which is why the holder saved
				// the original.
				holder.presaleButton.setBackgroundColor(context.getResources().getColor(R.color.main_gray));
				holder.presaleButton.setTextColor(context.getResources().getColor(R.color.order_unselect));
				holder.presaleButton.setEnabled(false);
			}else{
				holder.presaleButton.setText(context.getResources().getString(R.string.presale_buy_now));
				holder.presaleButton.setBackground(holder.presaleBackground);
				holder.presaleButton.setTextColor(holder.presaleTextColors);
				holder.presaleButton.setEnabled(true);
			}
			// Presale orders show getTotalPrice() alone, without getTotalAdjust().
			holder.account.setText(context.getString(R.string.rmb, HttpUtil.formatPrice(order.getTotalPrice())));
		}else{
			// Other orders show getTotalPrice() plus getTotalAdjust(). For example, 199.0 and
			// -20.0 display as a formatted 179.0.
			holder.account.setText(context.getString(R.string.rmb, HttpUtil.formatPrice(order.getTotalPrice()+order.getTotalAdjust())));
		}

		List<CartItem> items = order.getItems();
		// A new OrderProductAdapter is built on every bind, so the nested list always shows this
		// order's items.
		OrderProductAdapter adapter = new OrderProductAdapter(items, context);
		// A transparent selector hides the press highlight inside the nested list.
		holder.productList.setSelector(new ColorDrawable(Color.TRANSPARENT));
		holder.productList.setAdapter(adapter);
		holder.productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				Intent intent = new Intent(context,
						OrderDetailActivity.class);
				// These extras are built even for presale orders, which start the product page
				// instead and never use this intent.
				intent.putExtra("status", order.getStatus());
				intent.putExtra("orderId", order.getOrderId());
				intent.putExtra("time", order.getCreatedAt());
				intent.putExtra("totalAdjust", order.getTotalAdjust());
				intent.putExtra("totalProduct", order.getTotalPrice());
				intent.putExtra("orderItems",
						(Serializable) order.getItems());
				if(order.isPresale()){
					Intent intent_productdetail = new Intent(context,
							ProductDetailActivity.class);
					intent_productdetail.putExtra("productDetail", true);
					// position here is the tapped item inside the nested list, so presale rows
					// open the tapped product, while buy-now always uses item 0.
					intent_productdetail.putExtra("productId", order.getItems().get(position).getUnit());
					context.startActivity(intent_productdetail);
				}else{
					context.startActivity(intent);
				}
				
			}
		});
		return convertView;
	}
}
