/*
 * Shared helpers for the cart and checkout tests: a second account's sign-in, opening the cart tab
 * the way the main screen does, the tab badge, bound rows, and waits for toasts or started
 * activities. main is static state set by openCart and read by badge, so badge needs openCart
 * first. Started activities come from the application's shadow queue, which the helpers drain, so
 * tests call nextStarted before a click to drop older entries.
 */
package com.vallafen.cartpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.vallafen.AppTest;
import com.vallafen.activity.CartActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.activity.MainTabActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Helpers of this area's tests: the cart tab as MainTabActivity opens it, the second buyer's sign-in, toasts and rows. */
abstract class CartPayTest extends AppTest {

	/** Signs in the seeded buyer account (an employee with a two-line cart and no primary address). */
	static void signInBuyer() {
		// Posting the log-on form to the secure base URL leaves that session in the shared cookie
		// store; the flag then lets the screens act as signed in without the login screen.
		HttpUtils.postForm(HttpUtil.secureBaseUrl + "/webapp/wcs/stores/servlet/XLogon", Arrays.asList(
				new BasicNameValuePair("logonId", "buyer@example.com"), new BasicNameValuePair("logonPassword", "abc12345")));
		LoginActivity.loggedIn = true;
	}

	static MainTabActivity main;

	/** The cart tab of the main screen, once its (non-empty) cart has been shown. */
	static CartActivity openCart() {
		main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		MainTabActivity.switchTab("tab_cart");
		CartActivity cart = (CartActivity) main.getLocalActivityManager().getActivity("tab_cart");
		// The wait also ends when the cookie store is null, so a cart that stays empty because no
		// one is signed in does not hang.
		idleUntil(() -> ((ListView) cart.findViewById(com.android.geliapp.R.id.listview_cart)).getCount() > 0 || HttpUtils.cookieStore == null);
		// onCreate and onResume both load the cart (notes slip 11): let the second reply land too.
		long end = System.currentTimeMillis() + 400;
		idleUntil(() -> System.currentTimeMillis() > end);
		return cart;
	}

	/** The number on the cart tab's badge. */
	static String badge() {
		// Tab index 3 is the cart tab, and child 1 of its tab view holds the badge text.
		return ((android.widget.TextView) ((android.view.ViewGroup) main.getTabHost().getTabWidget().getChildAt(3)).getChildAt(1)).getText().toString();
	}

	/** Row position of the list, bound by the screen's own adapter. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits for a toast with this text. */
	static void toast(String text) {
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** HttpUtil.isFastClick keeps its last click across tests; a test's first click must count. */
	static void allowClick() {
		// With the last click at -500, any current time lies past the 500 ms window, so the next
		// click counts.
		ReflectionHelpers.setStaticField(HttpUtil.class, "lastClickTime", -500L);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits until an Activity of class c has been started and returns its Intent. */
	static Intent waitStarted(Class<?> c) {
		Intent[] found = new Intent[1];
		idleUntil(() -> {
			// Each pass drains the queue, keeps the last Intent naming c, and drops the others,
			// including those without a component.
			for (Intent i; (i = nextStarted()) != null;)
				if (i.getComponent() != null && c.getName().equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static String started(Activity a) {
		Intent i = nextStarted();
		// Gives the class name of the next queued Intent, or null when none is queued.
		return i == null ? null : i.getComponent().getClassName();
	}
}
