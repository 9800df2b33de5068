/*
 * Shows an after-service table, or a phone contact view instead, depending on the partNumber
 * extra. When partNumber is present and not one of the listed codes, a header row and three data
 * rows are built from string resources, one TableRow of three TextViews each. When partNumber is
 * missing or matches a listed code, no rows are added, the table turns white and the phoneView is
 * made visible.
 */
package com.vallafen.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.geliapp.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class AfterServiceActivity extends BaseActivity {

	private TableLayout tableLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.afterservice_layout);
		setActionBarTitle(getString(R.string.afterservice));
		tableLayout = (TableLayout) findViewById(R.id.after_service);
		// A null value takes the phone-view branch, because the check below tests for null first.
		String partNumber=getIntent().getStringExtra("partNumber");
		if (!(partNumber==null||partNumber.equals("SJ00100180")||partNumber.equals("SJ00100180")||partNumber.equals("SJ00100170")||partNumber.equals("SJ00100200")||partNumber.equals("SJ00100090")||partNumber.equals("SJ00100080"))) {

			List<String> title = new ArrayList<>();
			List<String> td1 = new ArrayList<>();
			List<String> td2 = new ArrayList<>();
			List<String> td3 = new ArrayList<>();
			title.add(getResources().getString(R.string.afterservice_tittl_name));
			title.add(getResources().getString(R.string.afterservice_tittl_description));
			title.add(getResources().getString(R.string.afterservice_tittl_remark));
			
			td1.add(getResources().getString(R.string.afterservice_row1_td1));
			td1.add(getResources().getString(R.string.afterservice_row1_td2));
			td1.add(getResources().getString(R.string.afterservice_row1_td3));

			td2.add(getResources().getString(R.string.afterservice_row2_td1));
			td2.add(getResources().getString(R.string.afterservice_row2_td2));
			td2.add(getResources().getString(R.string.afterservice_row2_td3));

			td3.add(getResources().getString(R.string.afterservice_row3_td1));
			td3.add(getResources().getString(R.string.afterservice_row3_td2));
			td3.add(getResources().getString(R.string.afterservice_row3_td3));

			// The header comes first, then three data rows. Each inner list holds exactly three
			// strings, read by index 0, 1 and 2 for the three columns.
			List<List<String>> afterServiceList = new ArrayList<List<String>>();
			afterServiceList.add(title);
			afterServiceList.add(td1);
			afterServiceList.add(td2);
			afterServiceList.add(td3);
			for (int i = 0; i < afterServiceList.size(); i++) {
				TableRow tablerow = new TableRow(this);
				tablerow.setTop(1);
				TextView nameCell = new TextView(this);
				// Width 0 with weights 2, 4 and 2 splits the row by weight. On a 400-pixel row
				// that gives 100, 200 and 100 pixels, so the description column gets half.
				TableRow.LayoutParams nameParams = new TableRow.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 2);
				// Together with the white background, the 1-pixel left and top margins leave gaps
				// through which whatever is behind the cells shows as grid lines.
				nameParams.setMargins(1, 1, 0, 0);
				nameCell.setLayoutParams(nameParams);
				nameCell.setBackgroundColor(Color.WHITE);
				nameCell.setTextSize(14);
				nameCell.setGravity(Gravity.CENTER_VERTICAL);
				nameCell.setText(afterServiceList.get(i).get(0));

				TextView descriptionCell = new TextView(this);
				TableRow.LayoutParams descriptionParams = new TableRow.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 4);
				descriptionParams.setMargins(1, 1, 0, 0);
				descriptionCell.setLayoutParams(descriptionParams);
				descriptionCell.setBackgroundColor(Color.WHITE);
				descriptionCell.setTextSize(14);
				descriptionCell.setGravity(Gravity.CENTER_VERTICAL);
				descriptionCell.setText(afterServiceList.get(i).get(1));

				TextView remarkCell = new TextView(this);
				TableRow.LayoutParams remarkParams = new TableRow.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 2);
				remarkParams.setMargins(1, 1, 0, 0);
				remarkCell.setLayoutParams(remarkParams);
				remarkCell.setBackgroundColor(Color.WHITE);
				remarkCell.setTextSize(14);
				remarkCell.setGravity(Gravity.CENTER_VERTICAL);
				remarkCell.setText(afterServiceList.get(i).get(2));

				tablerow.addView(nameCell);
				tablerow.addView(descriptionCell);
				tablerow.addView(remarkCell);

				tableLayout.addView(tablerow);
				
			}
		}else {
			// Nothing is added to the table in this branch. The white background hides it, and the
			// phone view is shown instead.
			tableLayout.setBackgroundColor(Color.WHITE);
			findViewById(R.id.phoneView).setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Reports the pause to MobclickAgent before the base class handles it.
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
