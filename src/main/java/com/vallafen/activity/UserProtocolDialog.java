/*
 * Shows a dialog built from a layout with an agree and a refuse button, both wired to the single
 * listener the caller supplies. The listener must be set before the dialog is first shown, because
 * onCreate reads the field once. Touching outside the dialog does not cancel it.
 */
package com.vallafen.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.android.geliapp.R;

public class UserProtocolDialog extends AlertDialog {

	private Button agreeButton,refuseButton;
	private View.OnClickListener clickListener;

	public UserProtocolDialog(Context context) {
		super(context);
	}
	
	public void setClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userprotocol_layout);
		setCanceledOnTouchOutside(false);
		
		agreeButton = (Button)findViewById(R.id.agreeProtocolBtn);
		refuseButton = (Button)findViewById(R.id.refustProtocolBtn);
		
		// Both buttons share one listener, so the listener must tell them apart by view id. A null
		// listener leaves both buttons without click handling.
		agreeButton.setOnClickListener(clickListener);
		refuseButton.setOnClickListener(clickListener);
	}

}
