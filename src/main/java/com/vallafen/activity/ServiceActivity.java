/*
 * Sets the inherited titleId and textId fields to the service string resources.
 */
package com.vallafen.activity;

import com.android.geliapp.R;

/**
 * 服务中心
 */
public class ServiceActivity extends AgreementActivity {
	{
		titleId = R.string.service;
		textId = R.string.service_text;
	}
}
