/*
 * Loading dialog using the custom progress layout, centred vertically, which starts the frame
 * animation of R.id.loadingImageView when its window focus changes.
 */
package com.vallafen.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;

import com.android.geliapp.R;

/**
 * CustomProgressDialog without its static singleton, so each screen's dialog animates itself.
 */
public class LoadingDialog extends CustomProgressDialog {

	public LoadingDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
		setContentView(R.layout.custom_progress_bar);
		// Edits the window's attribute object in place before the dialog is shown.
		getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL;
	}

	public static LoadingDialog create(Context context) {
		return new LoadingDialog(context);
	}

	public static LoadingDialog createDialog(Context context) {
		return create(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs on every focus change, gaining or losing; starting a frame animation only once the
		// window has focus avoids starting it before the view is attached.
		super.onWindowFocusChanged(hasFocus);
		((AnimationDrawable) findViewById(R.id.loadingImageView).getBackground()).start();
	}
}
