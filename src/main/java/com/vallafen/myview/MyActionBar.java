/*
 * Custom RelativeLayout that builds its two children in code when it is inflated from XML: a
 * transparent text button pinned to the left edge and a title centred in the whole bar. The back
 * button closes the hosting screen. setTitle is the only way to change the title afterwards,
 * through the TextView the field keeps.
 */
package com.vallafen.myview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geliapp.R;

/**
 * The action bar placed in layouts at R.id.actionbar: a back button that finishes the Activity
 * and a centred title. Its children carry the ids BaseActivity's bar uses, actionbar_back and
 * actionbar_title.
 */
public class MyActionBar extends RelativeLayout {

	private TextView title;

	public MyActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		Button back = new Button(context);
		// Fixed ids let code holding the bar reach these children with findViewById.
		back.setId(R.id.actionbar_back);
		back.setText("返回");
		back.setBackgroundColor(Color.TRANSPARENT);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) getContext()).finish();
			}
		});
		LayoutParams params_back = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		params_back.addRule(ALIGN_PARENT_LEFT);
		addView(back, params_back);
		title = new TextView(context);
		title.setId(R.id.actionbar_title);
		title.setTextSize(18);
		LayoutParams params_title = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centring in the parent rather than beside the button keeps the title at the bar's
		// midpoint whatever the button's width.
		params_title.addRule(CENTER_IN_PARENT);
		addView(title, params_title);
	}

	public void setTitle(String text) {
		title.setText(text);
	}
}
