/*
 * Starts MainTabActivity the way the start-up flow does and checks the tab bar, the category tab,
 * the start-up cart count and session check, the update check, and signing in from an account
 * extra. Each test builds a fresh tab activity through start(), optionally with extras such as
 * "tab" or the account info, then waits for background calls with idleUntil. The static download
 * id is cleared before each test, and the secure base address is restored in a finally block after
 * being redirected.
 */
package com.vallafen.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.activity.SubCategoryActivity;
import com.vallafen.activity.VersionActivity;
import com.vallafen.update.UpdateDialog;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The main tabs as LoadActivity starts them. */
public class MainTabTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Clears the static download id before each test so the update test reads the id of its own
	 * download, not one left by an earlier test.
	 */
	@Before
	public void noDownload() {
		VersionActivity.downloadId = 0;
	}

	private MainTabActivity start(Intent intent) {
		return Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
	}

	private MainTabActivity start() {
		return start(new Intent(app, MainTabActivity.class));
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals text;
	 * contentEquals compares against any CharSequence, so styled button text still matches.
	 * Returns null when no button matches.
	 */
	static Button button(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		return null;
	}

	@Test
	public void tabsSwitchShowTheCategoryBarAndBackTwiceExits() {
		// Stored before start so the badge is filled from the preference when the tabs are built.
		SharedPrefs.putPreference(app, "cartNumber", 3);
		MainTabActivity main = start();
		TabHost tabs = main.getTabHost();
		// The badge is the second child of the fourth tab indicator.
		TextView badge = (TextView) ((ViewGroup) tabs.getTabWidget().getChildAt(3)).getChildAt(1);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Only the category tab shows the action bar; switching to profile hides it again and
		// deselects the category indicator at index 2.
		tabs.setCurrentTabByTag("tab_category");
		assertEquals(View.VISIBLE, main.findViewById(R.id.actinobar_layout).getVisibility());
		assertEquals("分类", ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
		assertTrue(tabs.getTabWidget().getChildAt(2).isSelected());
		tabs.setCurrentTabByTag("tab_profile");
		assertEquals(View.GONE, main.findViewById(R.id.actinobar_layout).getVisibility());
		assertFalse(tabs.getTabWidget().getChildAt(2).isSelected());

		// The first back press only warns with a toast; the second, with no time advanced in
		// between, finishes the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.exit_system), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void cartCountAtStartAndAnExpiredSessionLogsOut() throws Exception {
		signIn();
		start();
		// With a signed-in session the start-up cart call stores the server's count, 1, in the
		// preference.
		idleUntil(() -> (Integer) SharedPrefs.getPreference(app, "cartNumber", 0) == 1);
		assertNotNull(HttpUtils.cookieStore);

		SharedPrefs.putPreference(app, "cartNumber", 0);
		server.reset(); // the server forgets the session: getShoppingCartCmd answers 2500
		start();
		// When the cart call reports the session gone, the app drops its cookie store, which the
		// null shows.
		idleUntil(() -> HttpUtils.cookieStore == null);
	}

	@Test
	public void newerVersionOpensTheUpdateDialogWhichDownloads() {
		MainTabActivity main = start();
		// Advances the main looper's clock two seconds so tasks posted with a delay up to then run
		// before the wait.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The version number from the server's answer is stored by the time the dialog shows.
		assertEquals(20160801, SharedPrefs.getPreference(app, "latestVersionNumber", 0));
		button(dialog.getWindow().getDecorView(), "立即更新").performClick();
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		// The download request is looked up by the id VersionActivity stored when the button
		// queued it, and must point at the APK path under baseUrl.
		assertEquals(HttpUtil.baseUrl + "/apk/mall_2_2_0.apk",
				shadowOf(shadowOf(dm).getRequest(VersionActivity.downloadId)).getUri().toString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void updateCheckWithTheServerDownSaysSo() {
		String was = HttpUtil.secureBaseUrl;
		// Redirecting only secureBaseUrl is enough to make the update check fail with its toast
		// and open no dialog, so the check goes through the secure base.
		HttpUtil.secureBaseUrl = "http://127.0.0.1:1";
		try {
			start();
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			idleUntil(() -> "检查更新失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
		} finally {
			HttpUtil.secureBaseUrl = was;
		}
	}

	@Test
	public void cloudAccountAuthInfoSignsIn() {
		// The extra holds two values joined by a colon; starting with it signs in without the
		// login screen, stores the account's logonId and sets the cookie store.
		Intent intent = new Intent(app, MainTabActivity.class).putExtra("greeAccountAuthInfo", "13800138000:abc12345");
		start(intent);
		idleUntil(() -> LoginActivity.loggedIn);
		assertEquals("已使用示例云平台账号登录", ShadowToast.getTextOfLatestToast());
		assertEquals("test@example.com", SharedPrefs.getPreference(app, "logonId", ""));
		assertNotNull(HttpUtils.cookieStore);
	}

	@Test
	public void categoryTabListsGroupsAndOpensTheSubCategories() {
		MainTabActivity main = start();
		main.getTabHost().setCurrentTabByTag("tab_category");
		ListView list = (ListView) main.findViewById(R.id.category_list);
		idleUntil(() -> list.getAdapter().getCount() == 5);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("空调", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("家用空调/中央空调", ((TextView) row.findViewById(R.id.sub_title)).getText().toString());

		// The row view of position 0 is passed with position 2, and the intent carries the third
		// group's id, so the listener goes by the position argument, not the view.
		list.performItemClick(row, 2, 2);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SubCategoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10001", next.getStringExtra("parentId"));
	}

	@Test
	public void categoryTabFromTheTabExtraShowsItsBarAndLoads() {
		// The "tab" extra picks the starting tab, so the category tab is selected over the home
		// tab at index 0 and shows its bar.
		MainTabActivity main = start(new Intent(app, MainTabActivity.class).putExtra("tab", "tab_category"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.actinobar_layout).getVisibility());
		assertFalse(main.getTabHost().getTabWidget().getChildAt(0).isSelected());
		assertTrue(main.getTabHost().getTabWidget().getChildAt(2).isSelected());
		ListView list = (ListView) main.findViewById(R.id.category_list);
		idleUntil(() -> list.getAdapter().getCount() == 5);
	}

	@Test
	public void categoryTabRevisitedWhileLoadingListsEachGroupOnce() {
		MainTabActivity main = start();
		CountDownLatch gate = new CountDownLatch(1);
		AtomicBoolean loaded = new AtomicBoolean();
		queue(gate, () -> { }); // the tab is revisited while the first load still waits
		// Leaving and returning to the category tab while the first request waits makes the tab
		// load a second time.
		main.getTabHost().setCurrentTabByTag("tab_category");
		main.getTabHost().setCurrentTabByTag("tab_home");
		main.getTabHost().setCurrentTabByTag("tab_category");
		gate.countDown();
		queue(gate, () -> loaded.set(true)); // after both loads
		idleUntil(loaded::get);
		ListView list = (ListView) main.findViewById(R.id.category_list);
		// Five groups, one load's worth, shows the second load did not add its groups to the
		// first.
		assertEquals(5, list.getAdapter().getCount());
	}
}
