/*
 * A vertical list that appends one inflated product row per addProduct call. A 1px divider goes
 * before every row, including the first. Each row shows the same preview image and the product's
 * description.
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

public class ProductListView extends LinearLayout {
	
	private Context context;

	public ProductListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProductListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context=context;
		setOrientation(VERTICAL);
	}
	
	public void addProduct(Product product){
		View line=new View(context);
		line.setBackgroundColor(context.getResources().getColor(R.color.home_line));
		line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,1));
		addView(line);
		// Inflating with a null parent drops the XML root's layout params, so the row gets this
		// LinearLayout's default params.
		View view=LayoutInflater.from(context).inflate(R.layout.item_product, null);
		ImageView iv=(ImageView) view.findViewById(R.id.iv_product);
		iv.setImageResource(R.drawable.product_preview);
		TextView tv=(TextView) view.findViewById(R.id.tv_description);
		tv.setText(product.getDescription());
		addView(view);
	}
}
