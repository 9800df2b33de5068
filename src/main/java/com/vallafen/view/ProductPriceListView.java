/*
 * A vertical product list on a recommendation background. Each addProduct call inflates a row with
 * a preview image, description, price and quantity. A running counter places a 1px divider between
 * rows but never above the first.
 */
package com.vallafen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.Product;

public class ProductPriceListView extends LinearLayout {
	
	private Context context;
	/**
	 * Number of rows added so far. It only grows, since no method here removes rows.
	 */
	private int number;

	public ProductPriceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProductPriceListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context=context;
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.recommend_bg);
	}
	
	public void addProduct(Product product){
		number++;
		if(number>1){
			View line=new View(context);
			line.setBackgroundColor(context.getResources().getColor(R.color.home_line));
			line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,1));
			addView(line);
			}
		View view=LayoutInflater.from(context).inflate(R.layout.item_product_price, null);
		ImageView iv=(ImageView) view.findViewById(R.id.iv_product);
		iv.setImageResource(R.drawable.product_preview);
		TextView tv=(TextView) view.findViewById(R.id.tv_description);
		tv.setText(product.getDescription());
		TextView tv_price=(TextView) view.findViewById(R.id.tv_price);
		// Price and quantity are each passed as the single argument to a string resource, so their
		// wording and format live in resources.
		tv_price.setText(context.getString(R.string.rmb, product.getPrice()));
		TextView tv_count=(TextView) view.findViewById(R.id.tv_count);
		tv_count.setText(context.getString(R.string.count, product.getNumber()));
		addView(view);
	}
}
