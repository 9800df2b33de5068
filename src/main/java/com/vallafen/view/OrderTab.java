/*
 * A tab for an order strip: a title centred in an inner container, with an underline image pinned
 * to the container's bottom. setResource sets the label. setGravity positions the container within
 * the tab. setSelected switches between red text with a visible underline and the unselected
 * colour with the underline hidden.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;

public class OrderTab extends RelativeLayout{
	
	private TextView title;
	private ImageView line;
	private RelativeLayout container;
	
	private int unselect_color;

	public OrderTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public OrderTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OrderTab(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context){
		title=new TextView(context);
		// Kept in a field so setSelected can restore it when the tab is deselected.
		unselect_color=context.getResources().getColor(R.color.order_unselect);
		title.setTextColor(unselect_color);
		title.setTextSize(16);
		LayoutParams params_title=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_title.addRule(CENTER_IN_PARENT);
		title.setLayoutParams(params_title);
		line=new ImageView(context);
		line.setImageResource(R.drawable.order_line);
		LayoutParams params_line=new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params_line.addRule(ALIGN_PARENT_BOTTOM);
		params_line.addRule(CENTER_HORIZONTAL);
		// INVISIBLE rather than GONE keeps the line counted in the wrap-content container's size,
		// so the container does not change size when selection toggles.
		line.setVisibility(View.INVISIBLE);
		line.setLayoutParams(params_line);
		
		container=new RelativeLayout(context);
		container.addView(title);
		container.addView(line);
		addView(container);
		setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * The argument is used as a RelativeLayout rule verb, not a Gravity constant, and each call
	 * replaces the container's params. ALIGN_PARENT_LEFT or ALIGN_PARENT_RIGHT also adds a 40px
	 * margin on that side. The tab's own gravity is left unchanged.
	 */
	@Override
	public void setGravity(int verb){
		LayoutParams params_container=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params_container.addRule(verb);
		if(verb==ALIGN_PARENT_LEFT){
			params_container.leftMargin=40;
		}if(verb==ALIGN_PARENT_RIGHT){
			params_container.rightMargin=40;
		}
		container.setLayoutParams(params_container);
	}
	
	public void setResource(int id){
		title.setText(id);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if(selected){
			title.setTextColor(Color.RED);
			line.setVisibility(View.VISIBLE);
		}else{
			title.setTextColor(unselect_color);
			line.setVisibility(View.INVISIBLE);
		}
	}

}
