/*
 * Shows a titled block of fixed text from string resources. Subclasses change only titleId and
 * textId, in instance initializers that run before onCreate reads them.
 */
package com.vallafen.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.geliapp.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户协议（注册页）
 */
public class AgreementActivity extends BaseActivity {

	/** The title and the text; the other text screens set their own. */
	protected int titleId = R.string.agreement, textId = R.string.agreement_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		setActionBarTitle(getString(titleId));
		((TextView) findViewById(R.id.info_text)).setText(textId);
	}

	@Override
	protected void onPause() {
		// The analytics pause and resume calls bracket each visible session of this screen.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
