/*
 * Sets the inherited titleId and textId fields to the store string resources.
 */
package com.vallafen.activity;

import com.android.geliapp.R;

/**
 * 门店查询
 */
public class StoreActivity extends AgreementActivity {
	{
		titleId = R.string.store;
		textId = R.string.store_text;
	}
}
