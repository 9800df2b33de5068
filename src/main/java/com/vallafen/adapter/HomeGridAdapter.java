package com.vallafen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.c.a.b.e_2;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HttpUtil;

import java.util.List;
import java.util.Random;

/**
 * Grid of UserProfile items showing an image, a description and a price.
 */
public class HomeGridAdapter extends BaseAdapter {
	private List<UserProfile> items;
	private Context context;
	private AbsListView.LayoutParams layoutParams;
	private int[] imageResIds;
	private Random random = new Random();
	private d_2 imageLoader = d_2.a();
	private c_2 displayOptions;

	public HomeGridAdapter(List<UserProfile> items, Context context) {
		this.items = items;
		this.context = context;
		// Full width by home_item_height. Reapplied in getView since rows have no parent at
		// inflation.
		layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				(int) context.getResources().getDimension(
						R.dimen.home_item_height));
		imageResIds = new int[] { R.drawable.home_item1, R.drawable.home_item2 };
		imageLoader.a(e_2.a(context));
		displayOptions = new c_2.a_2()
		.a(true).b(true).c(true).a(new com.c.a.b.c.c_2())
		.a(Bitmap.Config.RGB_565).a();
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
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_grid, null);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.iv);
			viewHolder.description = (TextView) convertView
					.findViewById(R.id.tv_description);
			viewHolder.price = (TextView) convertView
					.findViewById(R.id.tv_price);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		UserProfile profile = items.get(position);
		// Requests a 490 by 490 version of the image.
		imageLoader
				.a(HttpUtil.getPhoneImageUrl(profile.getImageUrl(), "490", "490"), viewHolder.image,
						displayOptions);
		viewHolder.description.setText(profile.getDescription());
		String price = "";
		// The price is a decimal string: "0" or "0.00" shows the label 据实报价, while "1299" shows ￥
		// followed by formatPrice(1299.0). A null or non-numeric price throws out of getView.
		if(Double.parseDouble(profile.getPrice()) == 0){
			price = "据实报价";
		}
		else{
			price = "￥" + HttpUtil.formatPrice(Double.parseDouble(profile.getPrice()));
		}
		viewHolder.price.setText(price);
		return convertView;
	}

	class ViewHolder {
		ImageView image;
		TextView description;
		TextView price;
	}
}
