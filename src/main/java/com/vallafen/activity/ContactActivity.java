/*
 * Same text screen as AgreementActivity, with the contact title and text.
 */
package com.vallafen.activity;

import com.android.geliapp.R;

/**
 * 联系我们
 */
public class ContactActivity extends AgreementActivity {
	{
		titleId = R.string.contact;
		textId = R.string.contact_text;
	}
}
