/*
 * Robolectric tests of VersionActivity: setup() runs its lifecycle, which starts the version
 * check, and idleUntil from AppTest waits for the reply to change the screen. They share static
 * state across tests: VersionActivity.downloadId, reset before each test, and
 * HttpUtil.secureBaseUrl, swapped and restored by one test.
 */
package com.vallafen.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.VersionActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The manual update check and download, as ProfileActivity starts it. */
public class VersionTest extends AppTest {

	@Before
	public void noDownload() {
		// downloadId is static. Here a non-zero value means a download has already started, so a
		// value left over from another test would make the first click act as a repeat.
		VersionActivity.downloadId = 0;
	}

	@Test
	public void showsTheNewVersionAndDownloadsOnce() {
		VersionActivity activity = Robolectric.buildActivity(VersionActivity.class).setup().get();
		assertEquals("2.1.0", ((TextView) activity.findViewById(R.id.tv_current_version_code)).getText().toString());
		View download = activity.findViewById(R.id.btn_download);
		// The button only appears once the server's answer has been handled, so the test waits for
		// it instead of asserting straight away.
		idleUntil(() -> download.getVisibility() == View.VISIBLE);
		assertEquals("2.2.0", ((TextView) activity.findViewById(R.id.tv_version_code)).getText().toString());
		LinearLayout changes = (LinearLayout) activity.findViewById(R.id.lo_changes);
		assertEquals(3, changes.getChildCount());
		assertEquals("优化首页加载速度", ((TextView) changes.getChildAt(1)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_message).getVisibility());
		assertEquals(20160801, SharedPrefs.getPreference(activity, "latestVersionNumber", 0));

		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://other/"))); // the shadow numbers from 0, a device from 1
		download.performClick();
		// The APK name is the new version 2.2.0 with its dots as underscores, under
		// HttpUtil.baseUrl.
		assertEquals(HttpUtil.baseUrl + "/apk/mall_2_2_0.apk",
				shadowOf(shadowOf(dm).getRequest(VersionActivity.downloadId)).getUri().toString());
		// downloadId is now set, so this click only shows the toast and enqueues nothing.
		download.performClick();
		assertEquals("应用已开始下载，请耐心等待，下载完成后将自动提醒安装。", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(dm).getRequestCount());
	}

	@Test
	public void downloadOfflineSaysTheNetworkIsDown() {
		VersionActivity activity = Robolectric.buildActivity(VersionActivity.class).setup().get();
		View download = activity.findViewById(R.id.btn_download);
		idleUntil(() -> download.getVisibility() == View.VISIBLE);
		// The network is cut only after the button shows, so the version check itself still
		// succeeds.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		download.performClick();
		assertEquals("网络异常，请检查网络状态", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
	}

	@Test
	public void serverDownSaysSystemError() {
		String was = HttpUtil.secureBaseUrl;
		// Nothing is expected to listen on port 1, so the request fails. The field is static,
		// hence the restore in finally.
		HttpUtil.secureBaseUrl = "http://127.0.0.1:1";
		try {
			VersionActivity activity = Robolectric.buildActivity(VersionActivity.class).setup().get();
			idleUntil(() -> "系统错误".equals(ShadowToast.getTextOfLatestToast()));
			// assertNotEquals accepts both GONE and INVISIBLE.
			assertNotEquals(View.VISIBLE, activity.findViewById(R.id.btn_download).getVisibility());
		} finally {
			HttpUtil.secureBaseUrl = was;
		}
	}
}
