/*
 * Tests LoadActivity's protocol prompt in three cases. After the two-second splash, agreeing
 * stores is_accept_protocol as YES and opens MainTabActivity with five tabs. Refusing finishes the
 * activity with nothing stored and nothing started. A stored YES skips the dialog altogether.
 */
package com.vallafen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TabHost;

import com.android.geliapp.R;
import com.vallafen.activity.LoadActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.utils.SharedPrefs;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class LoadActivityTest extends AppTest {

	private Dialog splashToDialog(LoadActivity activity) {
		// Two seconds of main-looper time covers the splash delay, and the dialog is expected only
		// after it.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull("protocol dialog shown", dialog);
		return dialog;
	}

	@Test
	public void agreeingStoresTheFlagAndOpensTheFiveTabs() {
		LoadActivity activity = Robolectric.setupActivity(LoadActivity.class);
		Dialog dialog = splashToDialog(activity);
		dialog.findViewById(R.id.agreeProtocolBtn).performClick();

		assertEquals("YES", SharedPrefs.getPreference(activity, "is_accept_protocol", ""));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The main screen is built from the started intent itself, as the system would build it,
		// and its five tabs are then counted.
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		TabHost tabs = main.getTabHost();
		assertEquals(5, tabs.getTabWidget().getTabCount());
	}

	@Test
	public void refusingFinishesWithoutTheFlag() {
		LoadActivity activity = Robolectric.setupActivity(LoadActivity.class);
		splashToDialog(activity).findViewById(R.id.refustProtocolBtn).performClick();
		// The empty default comes back only if nothing was written, which tells a refusal apart
		// from YES.
		assertEquals("", SharedPrefs.getPreference(activity, "is_accept_protocol", ""));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aStoredFlagGoesStraightOn() {
		// The flag is written before the activity exists, so LoadActivity finds it as soon as it
		// starts.
		SharedPrefs.putPreference(org.robolectric.RuntimeEnvironment.getApplication(), "is_accept_protocol", "YES");
		LoadActivity activity = Robolectric.setupActivity(LoadActivity.class);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(MainTabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
