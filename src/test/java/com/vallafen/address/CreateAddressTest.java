/*
 * Drives CreateAddressActivity for a new address, for edits opened from AddressListActivity2's
 * edit link, and for delete and set-default. Each outcome is confirmed by reloading the list
 * through AddressListTest's helpers. Region fields are filled through RegionChainTest.chain and
 * back, and saves go through actionbar_right with finishAndWaitFor, which waits for the named
 * toast. Network failures are forced by pointing HttpUtil.baseUrl at a closed port, and the URL is
 * always restored from shop.baseUrl.
 */
package com.vallafen.address;

import static com.vallafen.address.AddressListTest.intent;
import static com.vallafen.address.AddressListTest.list2;
import static com.vallafen.address.AddressListTest.row;
import static com.vallafen.address.AddressListTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.CreateAddressActivity;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.model.ProductInfo;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Create, edit, delete and set default on CreateAddressActivity. */
public class CreateAddressTest extends AppTest {

	static Activity create(boolean fromSubmit) {
		return Robolectric.buildActivity(CreateAddressActivity.class,
				intent(CreateAddressActivity.class, "type", "create").putExtra("fromSubmit", fromSubmit)).setup().get();
	}

	/** The edit screen as AddressListActivity2's edit link opens it, for row i of the list. */
	static Activity edit(int i, String addressId) {
		// Opens the list in manage mode with the server's two addresses and presses row i's edit
		// link. The started intent, carrying the serialized address and type "modify", is reused
		// to build the edit screen. A non-null addressId is added on top of that intent.
		Activity[] l = new Activity[1];
		ListView list = list2(l, 2, "type", "manage");
		row(list, i).findViewById(R.id.tv_edit).performClick();
		Intent start = shadowOf(l[0]).getNextStartedActivity();
		if (addressId != null) start.putExtra("addressId", addressId);
		return Robolectric.buildActivity(CreateAddressActivity.class, start).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static void finishAndWaitFor(Activity a, String toast) {
		a.findViewById(R.id.actionbar_right).performClick();
		// Saving answers in the background, so this polls until the latest toast is exactly the
		// given text.
		idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void createThroughTheRegionChain() {
		signIn();
		Activity a = create(false);
		a.findViewById(R.id.et_province).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The province field asks with request code 1. The district and village fields ask with
		// code 2.
		assertEquals(1, started.requestCode);
		Activity p = RegionChainTest.chain(started.intent, "广东", "珠海市", "香洲区", "拱北街道");
		RegionChainTest.back(p, a, started.intent);
		assertEquals("广东珠海市", field(a, R.id.et_province));
		assertEquals("香洲区", field(a, R.id.et_district));
		assertEquals("拱北街道", field(a, R.id.et_village));
		type(a, R.id.et_receive_name, "王五");
		type(a, R.id.et_moblie, "13700137000");
		// The four-digit code "5190" is accepted. The saved address later reports zip code
		// "000000".
		type(a, R.id.et_postal_code, "5190");
		type(a, R.id.et_detail_address, "迎宾南路1号");
		finishAndWaitFor(a, "添加成功");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		Activity[] l = new Activity[1];
		// The list now holds three addresses, and the new one is last.
		ListView list = list2(l, 3, "type", "manage");
		assertEquals("王五  13700137000", text(row(list, 2), R.id.tv1));
		assertEquals("广东珠海市香洲区拱北街道迎宾南路1号", text(row(list, 2), R.id.tv2));
		row(list, 2).findViewById(R.id.tv_edit).performClick();
		assertEquals("000000", ((ProductInfo) shadowOf(l[0]).getNextStartedActivity().getSerializableExtra("address")).getZipCode());
	}

	@Test
	public void refusedAndFailedSavesShowWhy() {
		signIn();
		Activity a = create(false);
		Button finish = a.findViewById(R.id.actionbar_right);
		// An empty form is refused by the server with code 1001, and the finish button is enabled
		// again so the user can retry. A short mobile then gives 1002, and a valid mobile still
		// missing other fields gives 1003.
		finishAndWaitFor(a, "地址保存失败（错误代码：1001）");
		assertTrue(finish.isEnabled());
		type(a, R.id.et_receive_name, "王五");
		type(a, R.id.et_moblie, "1234");
		finishAndWaitFor(a, "地址保存失败（错误代码：1002）");
		type(a, R.id.et_moblie, "13700137000");
		finishAndWaitFor(a, "地址保存失败（错误代码：1003）");
		assertFalse(a.isFinishing());

		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			// A failed create shows "网络错误", while a failed edit shows a different connection
			// message.
			finishAndWaitFor(a, "网络错误");
		} finally {
			HttpUtil.baseUrl = System.getProperty("shop.baseUrl");
		}
	}

	@Test
	public void fromAnOrderTheProvinceComesFromTheStoredCity() {
		// With no stored city the province defaults to Beijing. Once cityId and cityName are
		// stored, the province follows them and cannot be changed.
		assertEquals("北京北京市", field(create(true), R.id.et_province));
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "cityId", "4404");
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "cityName", "珠海市");
		Activity a = create(true);
		assertEquals("广东珠海市", field(a, R.id.et_province));
		assertFalse(a.findViewById(R.id.et_province).isClickable());
		a.findViewById(R.id.et_district).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ProvinceSelectActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.requestCode);
	}

	@Test
	public void editPrefillsAndUpdates() {
		signIn();
		Activity a = edit(1, null);
		assertEquals("李四", field(a, R.id.et_receive_name));
		assertEquals("北京北京市", field(a, R.id.et_province));
		assertEquals("朝阳区", field(a, R.id.et_district));
		// An address with no street is shown with this placeholder in the village field.
		assertEquals("未选择乡镇街道", field(a, R.id.et_village));
		assertEquals("建国路88号", field(a, R.id.et_detail_address));

		type(a, R.id.et_moblie, "139");
		finishAndWaitFor(a, "地址保存失败（错误代码：1002）");
		assertTrue(a.findViewById(R.id.actionbar_right).isEnabled());
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			finishAndWaitFor(a, "网络连接失败，请稍后重试");
		} finally {
			HttpUtil.baseUrl = System.getProperty("shop.baseUrl");
		}

		// A new edit screen is opened, so nothing from the failed saves carries into this one.
		a = edit(1, null);
		a.findViewById(R.id.et_village).performClick();
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		RegionChainTest.back(RegionChainTest.chain(started.intent, "北京", "北京市", "朝阳区", "三里屯街道"), a, started.intent);
		type(a, R.id.et_detail_address, "工体北路6号");
		finishAndWaitFor(a, "修改成功");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Activity[] l = new Activity[1];
		// The edited address keeps its place as row 1, with the new street and detail joined in.
		assertEquals("北京北京市朝阳区三里屯街道工体北路6号", text(row(list2(l, 2, "type", "manage"), 1), R.id.tv2));
	}

	@Test
	public void deleteAndSetDefault() {
		signIn();
		// Row 0 is the default 9001. Deleting it is refused while it is in use.
		Activity a = edit(0, "9001");
		a.findViewById(R.id.tv_del).performClick();
		assertEquals("当前地址正在被使用，不能删除！", ShadowToast.getTextOfLatestToast());
		// Opened before the default moves, and kept for the delete checks further down.
		Activity stale = edit(1, null);

		Activity b = edit(1, "9001");
		b.findViewById(R.id.tv_set).performClick();
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(b.isFinishing());
		Activity[] l = new Activity[1];
		// After set-default the Beijing address leads the list as the default.
		assertEquals("[默认]北京北京市朝阳区建国路88号", text(row(list2(l, 2, "type", "manage"), 0), R.id.tv2));

		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			stale.findViewById(R.id.tv_del).performClick();
			assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		} finally {
			HttpUtil.baseUrl = System.getProperty("shop.baseUrl");
		}
		// The delete succeeds once the network is back, and the screen finishes.
		stale.findViewById(R.id.tv_del).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(stale.isFinishing());
		// The same screen stays usable after finishing. A second delete and a set-default both
		// fail because the address is gone, and the finish button stays enabled.
		stale.findViewById(R.id.tv_del).performClick();
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		stale.findViewById(R.id.tv_set).performClick();
		assertEquals("设置失败", ShadowToast.getTextOfLatestToast());
		assertTrue(stale.findViewById(R.id.actionbar_right).isEnabled());
		// One address remains. The adapter count minus its extra create row gives 1.
		assertEquals(1, list2(l, 1, "type", "manage").getAdapter().getCount() - 1);
	}
}
