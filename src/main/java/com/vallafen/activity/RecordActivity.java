/*
 * Shows the user's browsing history as a list. On create, an AsyncTask reads the saved history for
 * the logged-in id off the UI thread, then posts the items into records and refreshes the adapter.
 * Tapping a row opens that product's detail screen.
 */
package com.vallafen.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.adapter.FavoriteAdapter2;
import com.vallafen.model.UserProfile;
import com.vallafen.utils.HistoryStore;
import com.vallafen.utils.SharedPrefs;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class RecordActivity extends BaseActivity {
	private List<UserProfile> records;
	private FavoriteAdapter2 adapter;
	private String storeId;
	private String logonId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_layout);
		setActionBarTitle(getString(R.string.browse_record));
		storeId = (String) SharedPrefs.getPreference(this, "storeId",
				"10151");
		// An empty logonId is passed to the history load when no id has been saved.
		logonId = (String) SharedPrefs.getPreference(this, "logonId",
				"");
		records = new ArrayList<UserProfile>();
		// The adapter is created in initViews, after execute. The task's UI-thread work runs only
		// after onCreate returns, so adapter is set by then.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected String doInBackground(String... params) {
				loadRecords();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			protected void showResult(String result) {
				// The list was already filled by the runnable that loadRecords posted; this
				// repeats the refresh once the task ends.
				adapter.notifyDataSetChanged();
			}

		}.execute(null,null,null);
		initViews();
	}

	private void initViews() {
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new FavoriteAdapter2(records, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(RecordActivity.this,
						ProductDetailActivity.class);
				intent.putExtra("productId", records.get(position).getProductId());
				startActivity(intent);
			}
		});
	}
	
	private void loadRecords() {
		// Read here, added to the adapter's list on the UI thread together with its notification.
		List<UserProfile> loaded = HistoryStore.loadHistory(this, logonId);
		// Adding on the UI thread keeps the adapter's list from changing while the ListView reads
		// it.
		runOnUiThread(() -> { records.addAll(loaded); adapter.notifyDataSetChanged(); });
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
