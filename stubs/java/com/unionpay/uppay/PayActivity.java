/*
 * Stand-in for the UnionPay payment plugin's payment screen, which no package registry serves.
 * It takes no payment: it finishes as soon as it is created, handing back the "pay_result" extra
 * set to "cancel" (unpaid), which is how the app's PayActivity reads the outcome.
 * Must be declared in AndroidManifest.xml.
 */
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("pay_result", "cancel");
		// This stub always answers "cancel"; the UnionPay plugin can also answer "success" or
		// "fail".
		setResult(RESULT_CANCELED, result);
		finish();
	}
}
