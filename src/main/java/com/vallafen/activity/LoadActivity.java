/*
 * Runs the launch splash screen: a full-screen image, a binding to the account service when the
 * system resolves its action, and a delayed check of whether the user has accepted the usage
 * protocol. Two seconds after each resume, showProtocolTask either opens MainTabActivity directly
 * or, on first use, shows the protocol dialog. The dialog's agree button records acceptance and
 * moves on, and its refuse button closes the screen. onPause cancels the pending task, so leaving
 * during the wait restarts the full delay on return.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.geliapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.vallafen.model.ContactInfo;
import com.vallafen.utils.SharedPrefs;
import com.talveren.account.AccountService;

import java.util.ArrayList;

public class LoadActivity extends Activity {

	private DisplayImageOptions imageOptions;
	private ImageView splashImage;
	private Handler handler;
	private Runnable showProtocolTask;
	UserProtocolDialog protocolDialog;
	private ArrayList<ContactInfo> infoItems = new ArrayList<ContactInfo>();
	private ArrayList<String> firstStrings = new ArrayList<String>();
	private ArrayList<String> secondStrings = new ArrayList<String>();
	private ArrayList<String> thirdStrings = new ArrayList<String>();
	private String storeId;

	private void navigateToMain() {
		Intent jump = new Intent(this, MainTabActivity.class);
		startActivity(jump);
		finish();
	}

	// 绑定服务
	private boolean serviceBound = false;
	/**
	 * Set when the binding connects and cleared when the service goes away, so it stays null until
	 * the asynchronous connection completes.
	 */
	private AccountService accountService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 连接成功后生成的service对象
			accountService = AccountService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			accountService = null;
		}
	};

	// 连接service，用intent连接。
	private void bindAccountService() {
		Intent intent = new Intent();
		intent.setAction("com.talveren.account.OAuth");
		// Binding happens only when the action resolves, and serviceBound records this so that
		// onDestroy unbinds only a connection that was made.
		if (getPackageManager().resolveActivity(intent, 0) == null) {
			Log.d("DEV-TEST", "不存在 com.talveren.account.OAuth");
			serviceBound = false;
		} else {
			serviceBound = true;
			bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout contentView = new LinearLayout(this);
		storeId = (String) SharedPrefs.getPreference(this, "storeId", "10151");
		// set width and height
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		contentView.setLayoutParams(params);

		splashImage = new ImageView(this);
		splashImage.setLayoutParams(params);
		splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

		// The layout is built in code: a full-parent LinearLayout holding the splash image,
		// stretched with FIT_XY.
		setContentView(contentView); // this sets the overall content view
		contentView.addView(splashImage); // this adds the splash image

		
		bindAccountService();

		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.loading_bg)
				.showImageOnFail(R.drawable.loading_bg).showImageOnLoading(R.drawable.loading_bg).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(1000)).build();

		splashImage.setImageResource(R.drawable.loading_bg);
		handler = new Handler();
		showProtocolTask = new Runnable() {
			@Override
			public void run() {
				// An empty or missing is_accept_protocol value means the user has not yet agreed;
				// agreeing stores "YES", so later launches skip the dialog.
				String isAcceptProtocol = (String)SharedPrefs.getPreference(LoadActivity.this, "is_accept_protocol", "");
				if (isAcceptProtocol == null || isAcceptProtocol.equals("")) {
					protocolDialog = new UserProtocolDialog(LoadActivity.this);
					protocolDialog.setClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.agreeProtocolBtn:
								SharedPrefs.putPreference(LoadActivity.this, "is_accept_protocol", "YES");
								protocolDialog.dismiss();
								navigateToMain();
								break;
							case R.id.refustProtocolBtn:
								protocolDialog.dismiss();
								finish();
								break;
							}
						}
					});
					// The width is applied after show and is the screen width less 100 px; for
					// example, 1080 px becomes 980 px.
					protocolDialog.show();
					
					DisplayMetrics dm = getResources().getDisplayMetrics();   
					float density = dm.density; 
					WindowManager.LayoutParams lp = protocolDialog.getWindow().getAttributes();   
					lp.width = dm.widthPixels - 100;   
					protocolDialog.getWindow().setAttributes(lp);   

				} else {
					navigateToMain();
				}
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		if (serviceBound) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Cancels a pending check, so neither the dialog nor navigation fires while the screen is
		// in the background.
		handler.removeCallbacks(showProtocolTask);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Posted on every resume, giving the splash image two seconds before the check runs.
		handler.postDelayed(showProtocolTask, 2000L);
		
		super.onResume();
	}
}
