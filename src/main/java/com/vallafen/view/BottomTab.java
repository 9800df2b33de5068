/*
 * A bottom navigation tab built in code: a centred column with the icon above the title, plus a
 * round badge in the top-right corner. init runs in every constructor because the other methods
 * use the child views it creates. setContent fills the icon and title, setCornerNumber and
 * hideCorner manage the badge, and setSelected swaps the background between two resource colours.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;

public class BottomTab extends RelativeLayout {
	
	private ImageView icon;
	private TextView title,corner;
	
	private int selected_color,unselected_color;
	
	/**
	 * Id given to the icon/title column. Only one child here carries it, so it only has to be
	 * distinct within this tab.
	 */
	private static final int ICON_TITLE = 1;

	public BottomTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BottomTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BottomTab(Context context) {
		super(context);
		init(context);
	}

	public BottomTab(Context context,int icon_id,int title_id){
		super(context);
		init(context);
		setContent(icon_id, title_id);
	}
	
	private void init(Context context){
		// Both colours are read once here, so setSelected does not look up resources on every
		// toggle.
		selected_color=context.getResources().getColor(R.color.tab_selected);
		unselected_color=context.getResources().getColor(R.color.tab_unselected);
		LinearLayout linear=new LinearLayout(context);
		linear.setId(ICON_TITLE);
		linear.setOrientation(LinearLayout.VERTICAL);
		linear.setGravity(Gravity.CENTER);
		LayoutParams param=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		linear.setLayoutParams(param);
		icon=new ImageView(context);
		title=new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.WHITE);
		linear.addView(icon);
		linear.addView(title);
		corner=new TextView(context);
		corner.setBackgroundResource(R.drawable.icon_dot);
		corner.setTextColor(Color.WHITE);
		corner.setGravity(Gravity.CENTER);
		LayoutParams param_corner=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_corner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param_corner.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		param_corner.topMargin=10;
		param_corner.rightMargin=20;
		corner.setLayoutParams(param_corner);
		// The badge starts INVISIBLE, keeping its layout space, until setCornerNumber is called.
		corner.setVisibility(View.INVISIBLE);
		addView(linear);
		addView(corner);
	}
	
	public void setContent(int icon_id,int title_id){
		icon.setImageResource(icon_id);
		title.setText(title_id);
	}
	
	/**
	 * Any string is shown as given, empty included. The badge is made visible whether it was
	 * invisible or gone.
	 */
	public void setCornerNumber(String number){
		corner.setText(number);
		if(corner.getVisibility()!=View.VISIBLE){
		corner.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hiding uses GONE, unlike the initial INVISIBLE, so a hidden badge takes no layout space.
	 * Calling this when the badge is not visible does nothing.
	 */
	public void hideCorner(){
		if(corner.getVisibility()==View.VISIBLE){
			corner.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if(selected){
			setBackgroundColor(selected_color);
		}else{
			setBackgroundColor(unselected_color);
		}
	}
}
