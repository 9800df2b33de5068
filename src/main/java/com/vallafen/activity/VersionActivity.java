/*
 * Checks the server for the latest app version, shows its version name and change notes, and
 * offers a download only when the server's version number exceeds the installed versionCode. The
 * check runs in an AsyncTask whose onPostExecute fills the views and sets downloadUrl and
 * versionName. The download button then hands the file to the system DownloadManager, recording
 * the file name and download id in static fields that outlive this activity.
 */
package com.vallafen.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.utils.HttpClientWrapper;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionActivity extends Activity implements View.OnClickListener {

	private TextView versionCodeView;
	private LinearLayout changesLayout;
	private Button downloadButton;
	private TextView messageView;
	private String downloadUrl = null;
	public static String apkFileName;
	private String versionName = null;
	/**
	 * Zero until a download has been enqueued in this process; any other value makes onClick
	 * refuse to start a second one.
	 */
	public static long downloadId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		
		// INVISIBLE, unlike GONE, hides the back button but keeps its space in the layout.
		findViewById(R.id.actionbar_back).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.actionbar_title)).setText("检查更新");
		
		versionCodeView = (TextView) findViewById(R.id.tv_version_code);
		changesLayout = (LinearLayout) findViewById(R.id.lo_changes);
		downloadButton = (Button) findViewById(R.id.btn_download);
		messageView = (TextView) findViewById(R.id.tv_message);
		
		try {
			TextView textView = (TextView) findViewById(R.id.tv_current_version_code);
			textView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		downloadButton.setOnClickListener(this);
		
		new AsyncTask<String, Integer, String>(){

			@Override
			protected String doInBackground(String... params) {
				String url = HttpUtil.secureBaseUrl+"/mall/GLGetAndroidVersionInfoCmd";
				String response = null;
				try {
					// Any failure is turned into a null response, which onPostExecute reports with
					// a toast.
					response = HttpClientWrapper.createInstance().get(url);
					}catch(Exception e){
					e.printStackTrace();
					System.out.println("检查更新错误，网络异常");
					response = null;
				}
				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				System.out.println("----更新提示------" + response);
				if (response == null) {
					HttpUtil.showToast(VersionActivity.this, "系统错误");
				} else {
					try {
						JSONObject res = new JSONObject(response);
						// A status of fail shows the server's message; any other status must carry
						// all four fields, or the JSONException handler shows a parse error.
						if ("fail".equals(res.get("status"))) {
							HttpUtil.showToast(VersionActivity.this, res.getString("message"));
						} else {
							String versionCode = res.getString("version_code");
							String changes = res.getString("changes");
							int versionNumber = res.getInt("version_number");
							String fileDir = res.getString("file_dir");

							versionCodeView.setText(versionCode);
	  	
							// Change notes arrive as one string separated by semicolons, and each
							// part becomes its own line; removeAllViews first clears anything
							// shown before.
							String[] changeList = changes.split(";");
							changesLayout.removeAllViews();
							
							// The latest version number is saved whether or not it is newer than
							// the installed one.
							SharedPrefs.putPreference(getApplicationContext(), "latestVersionNumber", versionNumber);
							
							TextView tvChange;
							for (String change : changeList) {
								tvChange = new TextView(VersionActivity.this);
								tvChange.setTextAppearance(VersionActivity.this, android.R.attr.textAppearanceMedium);
								tvChange.setTextSize(16);
								tvChange.setText(change);
								changesLayout.addView(tvChange);
							}
							int currentVersion = 0;
							try {
								currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
								// For example, a reply with version_number 12 against an installed
								// versionCode 11 sets downloadUrl and reveals the button; 11 or
								// less leaves downloadUrl null, so clicks do nothing.
								if(versionNumber>currentVersion){
								    // 更新新的版本
									downloadUrl = fileDir;
									versionName = versionCode;
									downloadButton.setVisibility(View.VISIBLE);
									messageView.setVisibility(View.GONE);
								}

							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}

						}
					} catch (JSONException e) {
						HttpUtil.showToast(VersionActivity.this, "json解析错误");
					}
				}
			}

		}.execute();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_download:
			if (downloadUrl != null) {
				if (!HttpUtil.isNetworkConnected(VersionActivity.this)) {
					HttpUtil.showToast(getApplicationContext(), "网络异常，请检查网络状态");
					return;
				}
				if (downloadId != 0) {
					HttpUtil.showToast(getApplicationContext(), "应用已开始下载，请耐心等待，下载完成后将自动提醒安装。");
					return;
				}
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				Uri uri = Uri.parse(HttpUtil.baseUrl + downloadUrl);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// The name joins a fixed prefix with versionName, dots replaced by underscores, so
				// 2.1.0 becomes the prefix followed by 2_1_0.apk.
				apkFileName = "GreeMall" + versionName.replace(".", "_") + ".apk";
				File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + apkFileName);
				// A leftover file of that name in the public Downloads folder is removed before
				// the new download is queued.
				if (file.exists()) {
					file.delete();
				}
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);
				request.setVisibleInDownloadsUi(true);
				try {
					// If enqueue throws, downloadId keeps its earlier value of 0, so a later click
					// can try again.
					downloadId = dm.enqueue(request);
					if(!HttpUtil.isWifiConnected(this))
					{
					   HttpUtil.showToast(this, "已使用数据流量下载。。。");
					}
				} catch(IllegalArgumentException e){
					HttpUtil.showToast(this, "发起系统下载失败，请检查您是否停用了“下载管理程序”。");
				}
			}
			break;
			default:
				break;
		}
	}

}
