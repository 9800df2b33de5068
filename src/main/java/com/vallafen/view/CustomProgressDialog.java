/*
 * A loading dialog whose image plays a frame animation. initCustomProgressDialog builds the dialog
 * with its style and layout and stores it in a static field. onWindowFocusChanged then starts the
 * AnimationDrawable set as the background of loadingImageView in that stored dialog, so the
 * animation begins once the window gets focus.
 */
package com.vallafen.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;

import com.android.geliapp.R;

/**
 * 圆形进度条(加载更多的动画)
 * 
 */
public class CustomProgressDialog extends Dialog {
	private Context context;
	private static CustomProgressDialog customProgressDialog = null;

	public CustomProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog initCustomProgressDialog(Context context) {
		customProgressDialog = new CustomProgressDialog(context,
				R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.custom_progress_bar);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL;
		return customProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Returns quietly when no dialog has been built through initCustomProgressDialog.
		if (customProgressDialog == null) {
			return;
		}
		ImageView imageView = (ImageView) customProgressDialog
				.findViewById(R.id.loadingImageView);
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView
				.getBackground();
		animationDrawable.start();
	}

}
