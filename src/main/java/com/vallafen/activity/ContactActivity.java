package com.vallafen.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.geliapp.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 联系我们
 */
public class ContactActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		setActionBarTitle(getString(R.string.contact));
		((TextView) findViewById(R.id.info_text)).setText(R.string.contact_text);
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
