/*
 * Lays out the string map passed as the attrs extra as a two-column table, one row per entry with
 * the key on the left and the value on the right. Rows follow the HashMap's iteration order, so
 * their order is not fixed, and the extra must be present because the loop reads it directly.
 */
package com.vallafen.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.geliapp.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

//以表格形式显示商品参数
public class SpecificationActivity extends BaseActivity {
	
	private HashMap<String, String> attributes;
	private TableLayout tableLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specification_layout);
		
		setActionBarTitle(getString(R.string.specification));
		
		attributes = (HashMap<String, String>) getIntent().getSerializableExtra("attrs");
		
		tableLayout = (TableLayout) findViewById(R.id.table_layout);
		
		
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			//通过循环添加参数
			TableRow row = new TableRow(this);
			row.setTop(1);
			
			TextView key = new TextView(this);
			// A zero width with weights 1 and 6 splits each row's width, giving the key one
			// seventh and the value six sevenths.
			TableRow.LayoutParams keyParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
			// The one-pixel top and left margins leave thin gaps around each white cell, through
			// which whatever lies behind the row shows.
			keyParams.setMargins(1, 1, 0, 0);
			key.setLayoutParams(keyParams);
			key.setBackgroundColor(android.graphics.Color.WHITE);
			key.setTextSize(14);
			key.setGravity(Gravity.CENTER_VERTICAL);
			key.setText(entry.getKey());
			
			TextView value = new TextView(this);
			TableRow.LayoutParams valueParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 6);
			valueParams.setMargins(1, 1, 0, 0);
			value.setLayoutParams(valueParams);
			value.setBackgroundColor(android.graphics.Color.WHITE);
			value.setTextSize(14);
			value.setGravity(Gravity.CENTER_VERTICAL);
			value.setText(entry.getValue());
			
			row.addView(key);
			row.addView(value);

			tableLayout.addView(row);
			
			key.refreshDrawableState();
		}
		
		
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
}
