/*
 * Stand-in for the UnionPay payment plugin (UPPayAssistEx / UPPayPlugin jars), which no package
 * registry serves. It takes no payment: startPayByJAR starts the given plugin activity for a
 * result, and the stand-in com.unionpay.uppay.PayActivity answers at once with
 * pay_result = "cancel", i.e. unpaid.
 */
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {

	private static final int REQUEST_CODE = 10;

	public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
			String sysProvider, String tn, String mode) {
		// spId, sysProvider, tn and mode are dropped in this stub; the UnionPay plugin passes them
		// on to its payment screen.
		Intent intent = new Intent(activity, payActivity);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
