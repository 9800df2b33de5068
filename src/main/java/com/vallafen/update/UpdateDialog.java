/*
 * Builds its whole layout in code: the change list above a row of two equal-width buttons. "以后再说"
 * only closes the dialog. "立即更新" queues a system download of baseUrl plus fileDir into the public
 * Downloads folder and records the returned id in the static VersionActivity.downloadId. It then
 * closes the dialog whether or not queueing worked.
 */
package com.vallafen.update;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallafen.activity.VersionActivity;
import com.vallafen.utils.HttpUtil;

import java.io.File;

/**
 * Shows the new version's changes; "立即更新" downloads the apk through DownloadManager the way
 * VersionActivity does, and shares its downloadId.
 */
public class UpdateDialog extends Dialog {

	public UpdateDialog(final Context context, final String versionName, final String fileDir,
			String changes) {
		super(context);
		setTitle("发现新版本 " + versionName);
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(30, 20, 30, 20);
		TextView changesView = new TextView(getContext());
		// Each semicolon starts a new line, so "a;b;c" shows as three lines.
		changesView.setText(changes.replace(";", "\n"));
		content.addView(changesView);
		LinearLayout buttons = new LinearLayout(getContext());
		Button laterButton = new Button(getContext());
		laterButton.setText("以后再说");
		laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button updateButton = new Button(getContext());
		updateButton.setText("立即更新");
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				// baseUrl has no trailing slash, so fileDir must begin with "/" to form a valid
				// path.
				Uri uri = Uri.parse(HttpUtil.baseUrl + fileDir);
				DownloadManager.Request request = new DownloadManager.Request(uri);
				// Dots become underscores, so versionName "2.1.0" ends the name with "2_1_0.apk";
				// each version gets its own file name.
				String apkFileName = "GreeMall" + versionName.replace(".", "_") + ".apk";
				File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + apkFileName);
				// Removes an earlier copy under the same name before the new download is queued to
				// that path.
				if (file.exists()) {
					file.delete();
				}
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName);
				request.setVisibleInDownloadsUi(true);
				try {
					// Overwrites any id stored before, so the field always names the latest queued
					// download.
					VersionActivity.downloadId = dm.enqueue(request);
					if (!HttpUtil.isWifiConnected(context)) {
						HttpUtil.showToast(context, "已使用数据流量下载。。。");
					}
				} catch (IllegalArgumentException e) {
					HttpUtil.showToast(context, "发起系统下载失败，请检查您是否停用了“下载管理程序”。");
				}
				dismiss();
			}
		});
		// Zero width with weight 1 each splits the row evenly between the two buttons.
		buttons.addView(laterButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(updateButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		content.addView(buttons);
		setContentView(content);
	}
}
