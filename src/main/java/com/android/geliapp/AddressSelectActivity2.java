/*
 * Shows the activity_address_select_activity2 layout when created and adds no other behavior of
 * its own.
 */
package com.android.geliapp;

import android.app.Activity;
import android.os.Bundle;

public class AddressSelectActivity2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_select_activity2);

	}
}
