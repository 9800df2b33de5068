/*
 * A vertical list for order submission. Each addProduct call inflates a row with a preview image,
 * description, quantity and price, at a fixed height taken from the productlistview_height
 * dimension. A counter puts a 1px divider between rows but not above the first.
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

public class SubmitProductListView extends LinearLayout {
	
	private Context context;
	/**
	 * Rows added so far, used only to skip the divider before the first row.
	 */
	private int count;

	public SubmitProductListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SubmitProductListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context=context;
		setOrientation(VERTICAL);
	}
	
	public void addProduct(Product product){
		count++;
		if(count>1){
		View line=new View(context);
		line.setBackgroundColor(context.getResources().getColor(R.color.home_line));
		line.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,1));
		addView(line);
		}
		View view=LayoutInflater.from(context).inflate(R.layout.item_submit_product, null);
		ImageView iv=(ImageView) view.findViewById(R.id.iv);
		iv.setImageResource(R.drawable.product_preview);
		TextView tv=(TextView) view.findViewById(R.id.tv_description);
		tv.setText(product.getDescription());
		TextView tv_number=(TextView) view.findViewById(R.id.tv_number);
		tv_number.setText(context.getString(R.string.count, product.getNumber()));
		TextView tv_price=(TextView) view.findViewById(R.id.tv_price);
		tv_price.setText(context.getString(R.string.rmb, product.getPrice()));
		// getDimension returns pixels as a float, and the cast truncates, so 80.5 becomes 80.
		LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT,(int)context.getResources().getDimension(R.dimen.productlistview_height));
		addView(view,p);
	}
}
