/*
 * Binds ShippingInfo entries to score rows of a fixed height, reusing inflated rows through a view
 * holder kept in the view tag. Each row shows the postcode field as its title and the note as its
 * date. The receiver field is shown as the amount, with a minus sign in front when the address
 * field is "0".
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
import com.vallafen.model.ShippingInfo;

import java.util.ArrayList;

public class ScoreAdapter extends BaseAdapter {
	
	private ArrayList<ShippingInfo> scores;
	private Context context;
	private AbsListView.LayoutParams itemLayoutParams;
	
	public ScoreAdapter(ArrayList<ShippingInfo> scores, Context ctx) {
		super();
		this.scores = scores;
		this.context = ctx;
		// Height comes from the score_height dimension, truncated to whole pixels. Rows are
		// inflated without a parent, so these params are set again on each bind.
		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
				(int)context.getResources().getDimension(R.dimen.score_height));
	}
	
	@Override
	public int getCount() {
		return scores.size();
	}

	@Override
	public Object getItem(int position) {
		return scores.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		ScoreViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ScoreViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_score, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.consume = (TextView) convertView.findViewById(R.id.consume);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ScoreViewHolder)convertView.getTag();
		}
		ShippingInfo score = scores.get(position);
		viewHolder.title.setText(score.getPostcode());
		viewHolder.date.setText(score.getNote());
		// An address value of "0" adds a minus sign: receiver "50" shows as "-50". Any other
		// value, null included, shows receiver unchanged.
		if("0".equals(score.getAddress()))
			viewHolder.consume.setText("-" + score.getReceiver());
		else
			viewHolder.consume.setText(score.getReceiver());
		convertView.setLayoutParams(itemLayoutParams);
        return convertView;
    }

	class ScoreViewHolder {
		TextView title;
		TextView date;
		TextView consume;
	}
}
