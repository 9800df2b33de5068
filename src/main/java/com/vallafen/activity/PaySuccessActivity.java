/*
 * Shows a payment confirmation. The orderId extra goes straight into one TextView, and the
 * totalPrice extra, formatted by HttpUtil.formatPrice, goes into the rmb string resource.
 */
package com.vallafen.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.utils.HttpUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 支付成功：显示订单号和本次交易的金额（extras orderId, totalPrice）
 */
public class PaySuccessActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success_layout);
		// A missing totalPrice extra reads as 0, so the amount line still renders with a zero
		// price.
		setActionBarTitle(getString(R.string.pay_success));
		((TextView) findViewById(R.id.tv_order_number)).setText(getIntent().getStringExtra("orderId"));
		((TextView) findViewById(R.id.tv_order_account)).setText(getString(R.string.rmb,
				HttpUtil.formatPrice(getIntent().getDoubleExtra("totalPrice", 0))));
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
