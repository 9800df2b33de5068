/*
 * Shows SortableItem entries as address rows with one text view each. Every row is forced to the
 * same address item height as the address list.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.SortableItem;

import java.util.List;

public class AddressSelectAdapter extends BaseAdapter
{

	private List<SortableItem> addresses;
	private Context context;
	private AbsListView.LayoutParams itemLayoutParams;

	public AddressSelectAdapter(List<SortableItem> addresses, Context context)
	{
		this.addresses = addresses;
		this.context = context;
		// The dimension resource is converted to pixels and truncated to int.
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context
				.getResources().getDimension(R.dimen.address_item_height));
	}

	@Override
	public int getCount()
	{
		return addresses.size();
	}

	@Override
	public Object getItem(int position)
	{
		return addresses.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		AddressSelectViewHolder viewHolder;
		if (convertView == null)
		{
			viewHolder = new AddressSelectViewHolder();
			// Inflated with no parent, so the row's size comes from the params set before it is
			// returned.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address_select, null);
			viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
			// The holder is stored on the view so recycled rows skip the lookup and only rebind
			// the text.
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (AddressSelectViewHolder) convertView.getTag();
		}
		SortableItem address = addresses.get(position);
		viewHolder.addressText.setText(address.getName());
		// Applied on every bind, which gives both new and recycled rows the fixed height.
		convertView.setLayoutParams(itemLayoutParams);
		return convertView;
	}

	class AddressSelectViewHolder
	{
		TextView addressText;
	}
}
