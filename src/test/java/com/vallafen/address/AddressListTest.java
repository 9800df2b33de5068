/*
 * Exercises AddressListActivity2 in "manage" and "choose" modes and the older AddressActivity,
 * against the server's two addresses for the signed-in account: 9001, the default in Zhuhai, and
 * 9002 in Beijing. The static helpers build intents from key and value pairs, render list rows
 * through the adapter, and wait until a list holds the expected count. CreateAddressTest reuses
 * these helpers. Tests that change the default or delete addresses confirm the result by loading a
 * new list.
 */
package com.vallafen.address;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.AddressActivity;
import com.vallafen.activity.AddressListActivity2;
import com.vallafen.activity.CreateAddressActivity;
import com.vallafen.activity.LoginActivity;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.HttpUtils;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The address lists (AddressListActivity2 and the older AddressActivity). */
public class AddressListTest extends AppTest {

	/**
	 * The default address as the list and the choose result spell it, with province, city,
	 * district, street and house number joined without spaces.
	 */
	static final String ZHUHAI = "广东珠海市香洲区前山街道金鸡西路789号";

	static Intent intent(Class<?> c, String... extras) {
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), c);
		// Extras are taken in key and value pairs. For example, ("type", "choose", "addressId",
		// "9002") puts two extras. An odd count throws at extras[k + 1].
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new view on each call. A view fetched
		// earlier does not follow later changes, so rows are fetched again after each action.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** AddressListActivity2 as ProfileActivity or a submit screen starts it, once its list holds n rows. */
	static ListView list2(Activity[] out, int n, String... extras) {
		out[0] = Robolectric.buildActivity(AddressListActivity2.class, intent(AddressListActivity2.class, extras)).setup().get();
		ListView list = out[0].findViewById(R.id.lv_addresslist);
		// AddressListActivity2's adapter holds one item past the addresses, so the wait is for n +
		// 1. For n = 2, row 2 is the entry that opens the create screen.
		idleUntil(() -> list.getAdapter().getCount() == n + 1);
		return list;
	}

	@Test
	public void manageListsTheDefaultFirstAndOpensEditAndCreate() {
		signIn();
		Activity[] a = new Activity[1];
		ListView list = list2(a, 2, "type", "manage");
		View first = row(list, 0), second = row(list, 1);
		assertEquals("张三  13800138000", text(first, R.id.tv1));
		assertEquals("[默认]" + ZHUHAI, text(first, R.id.tv2));
		assertEquals("北京北京市朝阳区建国路88号", text(second, R.id.tv2));

		second.findViewById(R.id.tv_edit).performClick();
		Intent edit = shadowOf(a[0]).getNextStartedActivity();
		assertEquals(CreateAddressActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("modify", edit.getStringExtra("type"));
		assertEquals("9002", ((ProductInfo) edit.getSerializableExtra("address")).getAddressId());

		row(list, 2).performClick();
		Intent create = shadowOf(a[0]).getNextStartedActivity();
		assertEquals("create", create.getStringExtra("type"));
		assertFalse(create.getBooleanExtra("fromSubmit", true));
	}

	@Test
	public void anExpiredSessionOpensTheLogin() {
		Activity[] a = new Activity[1];
		a[0] = Robolectric.buildActivity(AddressListActivity2.class, intent(AddressListActivity2.class, "type", "manage")).setup().get();
		// Without signIn, the server answers the load as a session taken over elsewhere. The
		// screen shows that toast and then opens the login.
		idleUntil(() -> "您的账号已在别处登录，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(a[0]).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void chooseHandsTheTappedAddressBack() {
		signIn();
		Activity[] a = new Activity[1];
		ListView list = list2(a, 2, "type", "choose", "addressId", "9002");
		list.performItemClick(row(list, 0), 0, 0);
		assertTrue(a[0].isFinishing());
		// The chosen address travels in the result intent, while the result code stays
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a[0]).getResultCode());
		Intent back = shadowOf(a[0]).getResultIntent();
		assertEquals("9001", back.getStringExtra("addressId"));
		assertEquals("张三", back.getStringExtra("consignee"));
		assertEquals(ZHUHAI, back.getStringExtra("address"));
		assertEquals("前山街道", back.getStringExtra("village"));
		assertEquals("44040201", ((ProductInfo) back.getSerializableExtra("address2")).getVillageId());
	}

	static ListView aa(Activity[] out, int n, String... extras) {
		out[0] = Robolectric.buildActivity(AddressActivity.class, intent(AddressActivity.class, extras)).setup().get();
		ListView list = out[0].findViewById(R.id.listview);
		Button right = out[0].findViewById(R.id.actionbar_right);
		// The older screen adds no extra row. Its action-bar text is set only after the load, as
		// "管理" when addresses exist and "新建" when there are none, so the wait covers both the list
		// and the label.
		idleUntil(() -> list.getAdapter().getCount() == n && right.getText().length() > 0);
		return list;
	}

	@Test
	public void olderScreenChoosesAndManages() {
		signIn();
		Activity[] a = new Activity[1];
		ListView list = aa(a, 2, "type", "choose", "addressId", "9001");
		assertEquals("13900139000", text(row(list, 1), R.id.tv_mobile));
		Button right = a[0].findViewById(R.id.actionbar_right);
		assertEquals("管理", right.getText().toString());
		right.performClick();
		Intent manage = shadowOf(a[0]).getNextStartedActivity();
		assertEquals("manage", manage.getStringExtra("type"));
		list.performItemClick(row(list, 1), 1, 1);
		Intent back = shadowOf(a[0]).getResultIntent();
		assertEquals("9002", back.getStringExtra("addressId"));
		assertEquals("北京北京市朝阳区建国路88号", back.getStringExtra("address"));

		Activity[] m = new Activity[1];
		ListView managed = aa(m, 2, "type", "manage", "addressId", "9001");
		managed.performItemClick(row(managed, 0), 0, 0);
		Intent edit = shadowOf(m[0]).getNextStartedActivity();
		assertEquals("modify", edit.getStringExtra("type"));
		assertEquals("9001", edit.getStringExtra("addressId"));
		((Button) m[0].findViewById(R.id.actionbar_right)).performClick();
		assertEquals("create", shadowOf(m[0]).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void olderScreenWithoutAddressesOffersCreate() {
		signIn();
		for (String id : new String[] { "9001", "9002" })
			HttpUtils.postForm(HttpUtil.baseUrl + "/webapp/wcs/stores/servlet/DeleteAddressCmd?", Arrays.asList(new BasicNameValuePair("id", id)));
		Activity[] a = new Activity[1];
		aa(a, 0, "type", "choose");
		Button right = a[0].findViewById(R.id.actionbar_right);
		assertEquals("新建", right.getText().toString());
		right.performClick();
		Intent create = shadowOf(a[0]).getNextStartedActivity();
		assertEquals("create", create.getStringExtra("type"));
		// The create entry on this choose screen passes fromSubmit true, whereas the manage list's
		// create row passes false.
		assertTrue(create.getBooleanExtra("fromSubmit", false));
	}

	@Test
	public void theRowBoxSetsAndCancelsTheDefault() {
		signIn();
		Activity[] a = new Activity[1];
		ListView list = aa(a, 2, "type", "manage");
		CheckBox box = row(list, 1).findViewById(R.id.checkbox);
		box.performClick();
		// Checking row 1's box makes 9002 the default and clears row 0's box. The new list then
		// leads with the Beijing address prefixed "[默认]".
		assertFalse(((CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
		Activity[] b = new Activity[1];
		assertEquals("[默认]北京北京市朝阳区建国路88号", text(row(list2(b, 2, "type", "manage"), 0), R.id.tv2));

		// The row is rendered again, because the earlier box belongs to a view that no longer
		// reflects the list.
		box = row(list, 1).findViewById(R.id.checkbox);
		box.performClick();
		assertFalse(box.isChecked());
		// Unchecking the default leaves no default at all. The Zhuhai address returns to the top
		// without the prefix.
		assertEquals(ZHUHAI, text(row(list2(b, 2, "type", "manage"), 0), R.id.tv2));

		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			row(list, 0).findViewById(R.id.checkbox).performClick();
			assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		} finally {
			// The URL is restored from the shop.baseUrl system property rather than from a saved
			// copy.
			HttpUtil.baseUrl = System.getProperty("shop.baseUrl");
		}
	}
}
