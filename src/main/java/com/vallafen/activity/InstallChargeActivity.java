/*
 * Same web page screen as PicTextActivity, loading InstallChargeWap under its own title.
 */
package com.vallafen.activity;

import com.android.geliapp.R;

/**
 * 空调安装收费标准（extra partNumber）
 */
public class InstallChargeActivity extends PicTextActivity {
	{
		titleId = R.string.install_charge;
		page = "InstallChargeWap";
	}
}
