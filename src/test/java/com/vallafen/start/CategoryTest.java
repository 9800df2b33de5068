/*
 * Drives the category screen and the sub-category screen under Robolectric against the test
 * server, reading list rows through the adapter and checking the intents that row clicks start.
 * The helpers build a row straight from the adapter, fire an item click and take the next started
 * intent from the application shadow, so no layout pass is needed. Two tests point the static
 * HttpUtil.baseUrl at a dead port and put it back in a finally block, because every later test
 * shares that field.
 */
package com.vallafen.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.CategoryActivity;
import com.vallafen.activity.SubCategoryActivity;
import com.vallafen.activity.product.ProductListActivity;
import com.vallafen.utils.HttpUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Sub-categories and the category screen. */
public class CategoryTest extends AppTest {

	/**
	 * Builds the row for position with no recycled view and reads the TextView with the given id,
	 * so a row can be checked before the list is ever laid out.
	 */
	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Passes the fresh row as the clicked view and the position as both position and id; the
	 * screen's listener answers by starting an activity, which the shadow records and this
	 * returns, or null if nothing started.
	 */
	private static Intent click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * "parentId" is the extra the sub-category screen reads to choose whose children to load;
	 * setup() takes the activity through create, start and resume.
	 */
	private static SubCategoryActivity sub(String parentId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class).putExtra("parentId", parentId);
		return Robolectric.buildActivity(SubCategoryActivity.class, intent).setup().get();
	}

	@Test
	public void subCategoriesListAllThenEachChildAndOpenTheProductList() {
		SubCategoryActivity activity = sub("10009");
		assertEquals(activity.getString(R.string.c_sub_title), ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.category_list);
		// The four rows are the entry for the whole parent at position 0 followed by three
		// children, so row 2 is the second child.
		idleUntil(() -> list.getAdapter().getCount() == 4);
		assertEquals("全部商品", text(list, 0, R.id.title));
		assertEquals("电饭煲", text(list, 2, R.id.title));

		// Row 0 opens the product list for the parent itself: its categoryId is the parentId
		// 10009, not a child's id.
		Intent all = click(list, 0);
		assertEquals(ProductListActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("10009", all.getStringExtra("categoryId"));
		assertTrue(all.getBooleanExtra("has_back", false));
		assertEquals("10013", click(list, 2).getStringExtra("categoryId"));
	}

	@Test
	public void categoryScreenReturnedToWhileLoadingListsEachGroupOnce() {
		CountDownLatch gate = new CountDownLatch(1);
		AtomicBoolean loaded = new AtomicBoolean();
		queue(gate, () -> { }); // the screen comes back while the first load still waits
		ActivityController<CategoryActivity> screen = Robolectric.buildActivity(CategoryActivity.class).setup();
		// The full pause-to-resume cycle makes the screen load a second time while the first
		// request is still held by the gate.
		screen.pause().stop().restart().start().resume();
		gate.countDown();
		queue(gate, () -> loaded.set(true)); // after both loads
		idleUntil(loaded::get);
		// Five is the group count of a single load, as the last test shows; ten would mean the
		// second load appended its groups to the first.
		assertEquals(5, ((ListView) screen.get().findViewById(R.id.category_list)).getAdapter().getCount());
	}

	@Test
	public void aParentWithoutChildrenListsOnlyAll() {
		// With no children the list holds only the parent's own row, and clicking it still carries
		// the parent's id.
		ListView list = (ListView) sub("16003").findViewById(R.id.category_list);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("全部商品", text(list, 0, R.id.title));
		assertEquals("16003", click(list, 0).getStringExtra("categoryId"));
	}

	@Test
	public void serverDownShowsTheConnectionError() {
		String was = HttpUtil.baseUrl;
		// Port 1 on the loopback address has nothing listening, so every request fails to connect.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			Activity activity = sub("10009");
			idleUntil(() -> activity.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
			// A failed load leaves the adapter empty rather than holding partial rows.
			assertEquals(0, ((ListView) activity.findViewById(R.id.category_list)).getAdapter().getCount());
			Activity category = Robolectric.buildActivity(CategoryActivity.class).setup().get();
			// The toast count is cumulative across both screens, so 2 means the category screen
			// showed its own error after the sub-category one.
			idleUntil(() -> ShadowToast.shownToastCount() == 2);
			assertEquals(category.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		} finally {
			HttpUtil.baseUrl = was;
		}
	}

	@Test
	public void categoryScreenListsGroupsAndOpensTheSubCategories() {
		CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		assertEquals(activity.getString(R.string.category), ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.category_list);
		idleUntil(() -> list.getAdapter().getCount() == 5);
		assertEquals("生活电器", text(list, 1, R.id.title));
		assertEquals("电风扇/电饭煲/空气净化器", text(list, 1, R.id.sub_title));
		// Clicking a group opens the sub-category screen with the group's id as parentId; row 1
		// maps to 10009, the same parent the sub-screen tests use.
		Intent next = click(list, 1);
		assertEquals(SubCategoryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("10009", next.getStringExtra("parentId"));
	}
}
