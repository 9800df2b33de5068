/*
 * These Robolectric shadows let the framework's own TabHost, TabSpec and TabActivity code run.
 * They also replace LocalActivityManager so that each tab's activity is started through
 * Robolectric. TabActivities keeps one ActivityController per tab id. A switch pauses the current
 * tab's activity, builds an unseen tab's activity through create, start and postCreate, then
 * resumes the chosen one. A tab seen before is resumed again, not rebuilt.
 */
package com.vallafen;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part for the main tabs: lets TabHost run its own code under Robolectric, whose default shadow keeps tabs in a
 * list and adds no indicators, and starts each tab's Activity with Robolectric as a device's ActivityThread would.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** TabActivity finds and sets up its TabHost with its own code. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		private ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = started.get(id);
			// The tab being left pauses before the one being entered resumes. Reopening the tab
			// that is already current skips the pause.
			if (current != null && current != controller) current.pause();
			if (controller == null) {
				controller = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null);
				started.put(id, controller);
			}
			current = controller.resume();
			// TabHost shows the returned Window's content as the tab's page.
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// An id never started gives null rather than a new activity.
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				// An intent naming a class that cannot be loaded stops the test here rather than
				// starting nothing.
				throw new IllegalStateException(e);
			}
		}
	}
}
