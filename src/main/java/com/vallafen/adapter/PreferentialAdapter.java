/*
 * Shows OrderInfo entries as rows, each with a coupon name and a checkbox whose state mirrors that
 * entry's isChosen flag. A single listener, shared by all rows, finds its row from the position
 * stored in the checkbox tag and writes the choice back into the list. The list entries, not the
 * views, therefore hold the selection that getView restores on each bind.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.OrderInfo;

import java.util.List;

public class PreferentialAdapter extends BaseAdapter {

	private List<OrderInfo> items;
	private Context mContext;

	public PreferentialAdapter(List<OrderInfo> items, Context context) {
		this.items = items;
		mContext = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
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
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_preferential, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		OrderInfo item = items.get(position);
		holder.nameView.setText(item.getCouponName());

		// The tag is set before setChecked because, on a recycled row, the shared listener is
		// still attached and setChecked can fire it. The listener must then read this row's
		// position, and since the new state equals isChosen, that call agrees with the model.
		holder.checkBox.setTag(position);
		holder.checkBox.setChecked(item.isChosen());
		holder.checkBox.setOnCheckedChangeListener(checkedListener);
		return convertView;
	}

	/**
	 * This field initializer runs before the constructor body, so the listener exists before the
	 * first getView. Example: with rows 0 to 2 and row 1 chosen, checking row 2 sets row 1 false
	 * and row 2 true.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Checking one row clears isChosen on every other row, so at most one stays set, and the
			// refresh redraws the cleared boxes. Unchecking clears only this row and needs no
			// refresh.
			int position = (Integer) buttonView.getTag();
			if(isChecked){
				int size = items.size();
				for(int i=0;i<size;i++){
					OrderInfo item = items.get(i);
					if(i==position){
						item.setChosen(true);
					}else{
						item.setChosen(false);
					}
					
				}
				notifyDataSetChanged();
			}else{
				items.get(position).setChosen(false);
			}
		}
	};

	class ViewHolder {
		/**
		 * name and checkBox
		 */
		TextView nameView;
		CheckBox checkBox;

	}
}
