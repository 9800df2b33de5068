/*
 * Sets the inherited titleId and textId fields to the repair string resources.
 */
package com.vallafen.activity;

import com.android.geliapp.R;

/**
 * 预约维修
 */
public class RepairActivity extends AgreementActivity {
	{
		titleId = R.string.repair;
		textId = R.string.repair_text;
	}
}
