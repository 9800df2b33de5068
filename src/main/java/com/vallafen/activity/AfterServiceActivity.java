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

/**
 * Shows a three-column service table, or only the phone view, depending on the partNumber extra.
 */
public class AfterServiceActivity extends BaseActivity {

	private TableLayout tableLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.afterservice_layout);
		setActionBarTitle(getString(R.string.afterservice));
		tableLayout = (TableLayout) findViewById(R.id.after_service);
		String mNumber=getIntent().getStringExtra("partNumber");
		// A missing partNumber, or one of the listed numbers, hides the table and shows the phone
		// view instead.
		if (!(mNumber==null||mNumber.equals("SJ00100180")||mNumber.equals("SJ00100180")||mNumber.equals("SJ00100170")||mNumber.equals("SJ00100200")||mNumber.equals("SJ00100090")||mNumber.equals("SJ00100080"))) {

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

			// Row 0 is the header. Each row must hold at least three strings, because get(0)
			// through get(2) are read.
			List<List<String>> afterServiceList = new ArrayList<List<String>>();
			afterServiceList.add(title);
			afterServiceList.add(td1);
			afterServiceList.add(td2);
			afterServiceList.add(td3);
			for (int i = 0; i < afterServiceList.size(); i++) {
				TableRow tablerow = new TableRow(this);
				tablerow.setTop(1);
				TextView tv = new TextView(this);
				// Width 0 with weights 2, 4 and 2 splits the row 25% / 50% / 25%. Out of a total
				// weight of 8, the middle cell gets 4.
				TableRow.LayoutParams param = new TableRow.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 2);
				// A 1-pixel top and left margin leaves gaps between the white cells.
				// setTextSize(14) is in sp.
				param.setMargins(1, 1, 0, 0);
				tv.setLayoutParams(param);
				tv.setBackgroundColor(Color.WHITE);
				tv.setTextSize(14);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setText(afterServiceList.get(i).get(0));

				TextView tv1 = new TextView(this);
				TableRow.LayoutParams param1 = new TableRow.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 4);
				param1.setMargins(1, 1, 0, 0);
				tv1.setLayoutParams(param1);
				tv1.setBackgroundColor(Color.WHITE);
				tv1.setTextSize(14);
				tv1.setGravity(Gravity.CENTER_VERTICAL);
				tv1.setText(afterServiceList.get(i).get(1));

				TextView tv2 = new TextView(this);
				TableRow.LayoutParams param2 = new TableRow.LayoutParams(0,
						LayoutParams.MATCH_PARENT, 2);
				param2.setMargins(1, 1, 0, 0);
				tv2.setLayoutParams(param2);
				tv2.setBackgroundColor(Color.WHITE);
				tv2.setTextSize(14);
				tv2.setGravity(Gravity.CENTER_VERTICAL);
				tv2.setText(afterServiceList.get(i).get(2));

				tablerow.addView(tv);
				tablerow.addView(tv1);
				tablerow.addView(tv2);

				tableLayout.addView(tablerow);
				
			}
		}else {
			tableLayout.setBackgroundColor(Color.WHITE);
			findViewById(R.id.phoneView).setVisibility(View.VISIBLE);
		}

	}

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
