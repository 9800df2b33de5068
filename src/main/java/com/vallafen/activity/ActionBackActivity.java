/*
 * Base activity whose subclasses call setActionbar after setContentView, so a shared back button
 * closes the screen and the title is filled in.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.geliapp.R;

public class ActionBackActivity extends Activity {
	protected void setActionbar(String title) {
		Button actionbar_back = (Button) findViewById(R.id.actionbar_back);
		// Null when the layout lacks this view, so the step is skipped rather than crashing.
		if (actionbar_back != null) {
			actionbar_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Returns to the previous activity on the back stack.
					finish();
				}
			});
		}

		TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
		if (actionbar_title != null) {
			actionbar_title.setText(title);
		}
	}
}
