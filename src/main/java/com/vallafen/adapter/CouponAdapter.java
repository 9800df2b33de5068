/*
 * Binds a list of OrderInfo coupon records to list rows. Each row inflates item_coupons once and
 * caches its TextViews in a ViewHolder stored as the view's tag. Every getView call then fills the
 * name, condition, serial number, start time and expiry time through format strings, and turns the
 * numeric status code into a display label.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.OrderInfo;

import java.util.ArrayList;

public class CouponAdapter extends BaseAdapter{
	private ArrayList<OrderInfo> coupons;
	private Context context;

	public CouponAdapter(ArrayList<OrderInfo> coupons, Context context) {
		this.coupons = coupons;
		this.context = context;
	}

	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return coupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the list is changed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The inflate call passes a null parent, so the layout_ attributes on the root of
			// item_coupons are not applied to the returned view.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_coupons, null);
			viewHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
			viewHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.condition = (TextView) convertView.findViewById(R.id.tv_condition);
			viewHolder.serialNumber = (TextView) convertView.findViewById(R.id.tv_serial_number);
			viewHolder.startTime = (TextView) convertView.findViewById(R.id.tv_start_time);
			viewHolder.expiredTime = (TextView) convertView.findViewById(R.id.tv_expired_time);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			// The else branch below casts this tag back to ViewHolder, so a recycled row skips
			// every findViewById lookup.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		OrderInfo info = coupons.get(position);
		viewHolder.name.setText(info.getCouponName());
		viewHolder.condition.setText(context.getString(R.string.use_condition2, info.getDescription()));
		viewHolder.serialNumber.setText(context.getString(R.string.serial_number, info.getCouponId()));
		viewHolder.startTime.setText(context.getString(R.string.start_time, info.getStartTime()));
		viewHolder.expiredTime.setText(context.getString(R.string.expired_time, info.getExpireTime()));
		// Codes "0", "2" and "3" become fixed labels. Any other value, such as "1", reaches the
		// states format string unchanged.
		String status = info.getStatus();
		if ("0".equals(status)) 
			status = "未使用";
		else if("2".equals(status))
			status = "已使用";
		else if ("3".equals(status)) {
			status ="已过期";
		}
		viewHolder.status.setText(context.getString(R.string.states, status));
		return convertView;
	}

	class ViewHolder {
		TextView price;
		TextView name;
		TextView condition;
		TextView serialNumber;
		TextView startTime;
		TextView expiredTime;
		TextView status;
	}
}
