/*
 * Checks ProfileActivity in three states: signed in, signed out, and employee mode. It covers
 * which texts load, which activity each row starts and with what extras, and that logging out
 * clears the session. open optionally signs in and stores the logonId the screen shows, then waits
 * for the recommendation grid before any assertion. Because employeeMode is a static flag, it is
 * reset after every test.
 */
package com.vallafen.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.*;
import com.vallafen.utils.HttpUtils;
import com.vallafen.utils.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfileTest extends AppTest {

	@After
	public void clearFlags() {
		// A static flag set by one test would otherwise change the screen in every test that runs
		// after it in the same process.
		ProfileActivity.employeeMode = false;
	}

	private ProfileActivity open(boolean signedIn) {
		if (signedIn) {
			signIn();
			// The screen shows this stored logonId in tv_email, which is why the signed-in path
			// writes it.
			SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "logonId", "test@example.com");
		}
		ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.gridview);
		// The grid fills to three items even when signed out. Waiting on it ensures the screen's
		// loads have started answering before any test reads it.
		idleUntil(() -> grid.getAdapter().getCount() == 3);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String next(Activity a, int row) {
		a.findViewById(row).performClick();
		// getNextStartedActivity removes the intent it returns, so each call sees only what this
		// click started.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent().getClassName();
	}

	@Test
	public void signedInShowsPointsRecommendationsAndUnreviewedCount() {
		ProfileActivity a = open(true);
		// Points and the unreviewed-comment count arrive separately, so each one is polled on its
		// own rather than read once.
		idleUntil(() -> text(a, R.id.tv_score).equals(a.getString(R.string.score_available, "1200")));
		idleUntil(() -> text(a, R.id.id_reply_comment_number).equals(a.getString(R.string.brackets, 2)));
		assertEquals("test@example.com", text(a, R.id.tv_email));
		assertEquals(a.getString(R.string.logout), text(a, R.id.actionbar_right));
		GridView grid = a.findViewById(R.id.gridview);
		grid.performItemClick(null, 0, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The first recommendation opens product 20002.
		assertEquals("20002", detail.getStringExtra("productId"));

		int[] rows = { R.id.layout_order, R.id.layout_presale_orders, R.id.layout_favorite, R.id.layout_score, R.id.layout_coupons,
				R.id.layout_address, R.id.layout_code, R.id.layout_comment, R.id.layout_return, R.id.layout_record,
				R.id.layout_service, R.id.layout_repair, R.id.layout_store, R.id.layout_question, R.id.layout_update, R.id.layout_contact,
				R.id.lo_customerServiceStaff };
		// Paired with rows by position: clicking rows[i] must start screens[i]. Adding a row
		// therefore means adding its screen at the same index.
		Class<?>[] screens = { OrderActivity2.class, OrderActivity.class, FavoriteActivity2.class, ScoreActivity2.class, CouponsActivity.class,
				AddressListActivity2.class, ChangeCodeActivity.class, ShowCommentActivity.class, BackActivity.class, RecordActivity.class,
				ServiceActivity.class, RepairActivity.class, StoreActivity.class, ProblemActivity.class, VersionActivity.class, ContactActivity.class,
				XiaoNengKFActivity.class };
		for (int i = 0; i < rows.length; i++) {
			a.findViewById(rows[i]).performClick();
			Intent started = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (rows[i] == R.id.layout_presale_orders) assertTrue(started.getBooleanExtra("isPresaleOrder", false));
			if (rows[i] == R.id.layout_address) assertEquals("manage", started.getStringExtra("type"));
			if (rows[i] == R.id.lo_customerServiceStaff) assertTrue(started.getBooleanExtra("has_back", false));
		}
		// Each of these screens can be opened directly, without a session, and stays open instead
		// of finishing at once.
		for (Class<? extends Activity> c : new Class[] { ServiceActivity.class, RepairActivity.class, StoreActivity.class, ProblemActivity.class,
				ContactActivity.class, VersionActivity.class })
			assertFalse(Robolectric.buildActivity(c).setup().get().isFinishing());

		a.findViewById(R.id.actionbar_right).performClick();
		assertNull(HttpUtils.cookieStore);
		// The default "x" is returned only when no value exists. Reading "" therefore shows that
		// logout stores an empty logonId rather than removing the key.
		assertEquals("", SharedPrefs.getPreference(a, "logonId", "x"));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutRowsLeadToLogin() {
		ProfileActivity a = open(false);
		assertEquals("登录", text(a, R.id.actionbar_right));
		assertEquals(a.getString(R.string.score_available, 0), text(a, R.id.tv_score));
		// Outside employee mode the employee-zone row is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layout_tuijianji).getVisibility());
		for (int row : new int[] { R.id.layout_order, R.id.layout_presale_orders, R.id.layout_favorite, R.id.layout_score, R.id.layout_coupons,
				R.id.layout_address, R.id.layout_code, R.id.layout_comment, R.id.layout_return })
			assertEquals(LoginActivity.class.getName(), next(a, row));
		assertEquals(RecordActivity.class.getName(), next(a, R.id.layout_record));
	}

	@Test
	public void employeeZone() {
		// Set before the screen is built, because the screen applies it during setup.
		ProfileActivity.employeeMode = true;
		ProfileActivity a = open(false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_tuijianji).getVisibility());
		a.findViewById(R.id.layout_tuijianji).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HuodongActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("huodongUrl").endsWith("/mall/EmployeeSaleApp?storeId=10101"));
		assertEquals("员工专区", i.getStringExtra("title"));
	}
}
