/*
 * Sets the inherited titleId and textId fields to the problem string resources.
 */
package com.vallafen.activity;

import com.android.geliapp.R;

/**
 * 常见问题
 */
public class ProblemActivity extends AgreementActivity {
	{
		titleId = R.string.problem;
		textId = R.string.problem_text;
	}
}
