/*
 * Gives subclasses one helper that makes the layout's back button close the activity and puts the
 * given text in the title view.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.geliapp.R;

public class BaseActivity extends Activity {

	/**
	 * 设置Title
	 */
	protected void setActionBarTitle(String title){


		Button backButton=(Button)findViewById(R.id.actionbar_back);
		
		// Either view may be missing from a layout, so each is only touched when found.
		if(backButton!=null){
			backButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					BaseActivity.this.finish();
				}
				
			});
		}
		
		TextView titleView=(TextView)findViewById(R.id.actionbar_title);
		
		if(titleView!=null){
			titleView.setText(title);
			
		}
	}
}
