/*
 * Walks the region pickers, where Robolectric does not deliver activity results by itself. Each
 * screen is built from the Intent its parent started, a row is tapped once the list has loaded,
 * and back hands the child's result code and Intent to the parent. chain strings pick and back
 * together from province to village and returns the province screen holding the combined result.
 * The tests cover the full path, backing out at each level, a failed store lookup, the product
 * list that starts the chain, an empty city list and the older one-list picker.
 */
package com.vallafen.address;

import static com.vallafen.address.AddressListTest.intent;
import static com.vallafen.address.AddressListTest.row;
import static com.vallafen.address.AddressListTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.android.geliapp.AddressSelectActivity2;
import com.android.geliapp.R;
import com.vallafen.AppTest;
import com.vallafen.activity.AddressSelectActivity;
import com.vallafen.activity.address.CitySelectActivity;
import com.vallafen.activity.product.ProductListActivity;
import com.vallafen.activity.address.DistrictSelectActivity;
import com.vallafen.activity.address.ProvinceSelectActivity;
import com.vallafen.activity.address.VillageSelectActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The province → city → district → village chain, AddressSelectActivity and AddressSelectActivity2. */
public class RegionChainTest extends AppTest {

	/** Starts the screen, waits for its list (id) to load and taps the row named name; returns the screen. */
	static Activity pick(Class<? extends Activity> c, Intent start, int list, String name) {
		// The list fills asynchronously, so the search waits for at least one row, then compares
		// each bound row's name view and clicks the first match, with its position as both
		// position and id.
		Activity a = Robolectric.buildActivity(c, start).setup().get();
		ListView lv = a.findViewById(list);
		idleUntil(() -> lv.getAdapter().getCount() > 0);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(text(row(lv, i), R.id.name))) {
				lv.performItemClick(row(lv, i), i, i);
				return a;
			}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Runs the chain the caller started with provIntent, picking the four names, and hands each screen's
	 * result to the one below, as Android does; returns the province screen, finished with its result.
	 */
	static Activity chain(Intent provIntent, String prov, String city, String district, String village) {
		Activity p = pick(ProvinceSelectActivity.class, provIntent, R.id.lv_province, prov);
		// Each tap starts the next level; taking that Intent off the parent's queue lets it both
		// build the child and serve later as the request in back.
		Intent toCity = shadowOf(p).getNextStartedActivity();
		Activity c = pick(CitySelectActivity.class, toCity, R.id.lv_city, city);
		Intent toDist = shadowOf(c).getNextStartedActivity();
		Activity d = pick(DistrictSelectActivity.class, toDist, R.id.lv_district, district);
		Intent toVill = shadowOf(d).getNextStartedActivity();
		Activity v = pick(VillageSelectActivity.class, toVill, R.id.lv_village, village);
		// Results go bottom-up, village to district first, because each level finishes only after
		// hearing from the one below.
		back(v, d, toVill);
		back(d, c, toDist);
		// The city screen makes a server call when the district result arrives and finishes only
		// when it returns, so this waits before reading its result.
		idleUntil(c::isFinishing);
		back(c, p, toCity);
		return p;
	}

	/** child finished: its result goes to parent, which had started it with request. */
	static void back(Activity child, Activity parent, Intent request) {
		// receiveResult makes Robolectric call the parent's onActivityResult with the child's code
		// and data under the original request.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	@Test
	public void theChainHandsBackEveryLevelAndTheStore() {
		Activity p = chain(intent(ProvinceSelectActivity.class), "广东", "珠海市", "香洲区", "拱北街道");
		assertTrue(p.isFinishing());
		// Code 2 marks a completed chain; backing out gives 1 and a failed store lookup 3, as the
		// next test shows.
		assertEquals(2, shadowOf(p).getResultCode());
		Intent r = shadowOf(p).getResultIntent();
		String[] expected = { "provId", "44", "provName", "广东", "cityId", "4404", "cityName", "珠海市", "districtId", "440402",
				"districtName", "香洲区", "villageId", "44040202", "villageName", "拱北街道", "storeId", "11171" };
		// Key/value pairs, so the loop steps by two and uses the key as the failure message.
		for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], r.getStringExtra(expected[i]));
	}

	@Test
	public void backingOutAndAFailedStoreLookup() {
		Activity p = pick(ProvinceSelectActivity.class, intent(ProvinceSelectActivity.class), R.id.lv_province, "上海");
		Intent toCity = shadowOf(p).getNextStartedActivity();
		Activity c = pick(CitySelectActivity.class, toCity, R.id.lv_city, "上海市");
		Intent toDist = shadowOf(c).getNextStartedActivity();
		Activity d = pick(DistrictSelectActivity.class, toDist, R.id.lv_district, "浦东新区");
		Intent toVill = shadowOf(d).getNextStartedActivity();
		// Nothing is picked: the back button finishes the village screen empty, and the district
		// screen toasts and stays open.
		Activity v = Robolectric.buildActivity(VillageSelectActivity.class, toVill).setup().get();
		v.findViewById(R.id.actionbar_back).performClick();
		back(v, d, toVill);
		assertEquals("没有选择乡镇", ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());

		// Each back press unwinds one level; a parent given a cancelled child stays open, and the
		// province screen's own back sets code 1.
		d.onBackPressed();
		back(d, c, toDist);
		assertFalse(c.isFinishing());
		c.onBackPressed();
		back(c, p, toCity);
		assertFalse(p.isFinishing());
		p.onBackPressed();
		assertEquals(1, shadowOf(p).getResultCode());

		Activity p2 = pick(ProvinceSelectActivity.class, intent(ProvinceSelectActivity.class), R.id.lv_province, "北京");
		toCity = shadowOf(p2).getNextStartedActivity();
		c = pick(CitySelectActivity.class, toCity, R.id.lv_city, "北京市");
		toDist = shadowOf(c).getNextStartedActivity();
		d = pick(DistrictSelectActivity.class, toDist, R.id.lv_district, "东城区");
		toVill = shadowOf(d).getNextStartedActivity();
		v = pick(VillageSelectActivity.class, toVill, R.id.lv_village, "景山街道");
		back(v, d, toVill);
		// An unreachable port makes the city screen's store lookup fail; finally restores the
		// shop.baseUrl property so later tests reach the server.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			back(d, c, toDist);
			idleUntil(c::isFinishing);
		} finally {
			HttpUtil.baseUrl = System.getProperty("shop.baseUrl");
		}
		back(c, p2, toCity);
		assertTrue(p2.isFinishing());
		// The lookup failure still finishes the chain, with code 3.
		assertEquals(3, shadowOf(p2).getResultCode());
	}

	@Test
	public void theProductListStoresTheChosenCity() {
		Activity list = Robolectric.buildActivity(ProductListActivity.class, intent(ProductListActivity.class, "categoryId", "10005")).setup().get();
		list.findViewById(R.id.tv_area).performClick();
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		// The product list asks for an area with request code 0, and the province result goes
		// straight back to it.
		assertEquals(0, started.requestCode);
		back(chain(started.intent, "广东", "广州市", "天河区", "石牌街道"), list, started.intent);
		// A completed chain makes the list store city id, city name and store id in preferences.
		assertEquals("4401", SharedPrefs.getPreference(list, "cityId", ""));
		assertEquals("广州市", SharedPrefs.getPreference(list, "cityName", ""));
		assertEquals("11167", SharedPrefs.getPreference(list, "storeId", ""));

		list.findViewById(R.id.tv_area).performClick();
		started = shadowOf(list).getNextStartedActivityForResult();
		Activity p = Robolectric.buildActivity(ProvinceSelectActivity.class, started.intent).setup().get();
		// Backing out of a fresh chain is read by the list as no change, which it reports in a
		// toast.
		p.onBackPressed();
		back(p, list, started.intent);
		assertEquals("区域未修改", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aProvinceWithoutCitiesSaysTheListIsEmpty() {
		Robolectric.buildActivity(CitySelectActivity.class, intent(CitySelectActivity.class, "provId", "99", "provName", "无")).setup();
		// Province 99 has no cities, so the city screen toasts the empty list once its load
		// returns.
		idleUntil(() -> "该列表为空".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void olderPickerWalksProvinceCityRegion() {
		Activity a = Robolectric.buildActivity(AddressSelectActivity.class, intent(AddressSelectActivity.class)).setup().get();
		ListView lv = a.findViewById(R.id.listview);
		// The older picker reuses one list for each level and swaps its rows on every tap, so the
		// loop looks the list up again each time; the province level has 3 rows.
		idleUntil(() -> lv.getAdapter().getCount() == 3);
		String[] names = { "广东", "广州市", "天河区" };
		for (String name : names) {
			ListView now = a.findViewById(R.id.listview);
			int i = 0;
			while (!name.equals(text(row(now, i), R.id.tv_address))) i++;
			now.performItemClick(row(now, i), i, i);
		}
		assertTrue(a.isFinishing());
		// It finishes with code 0 and extras named provice, cityId and regionId.
		assertEquals(0, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("广东", r.getStringExtra("provice"));
		assertEquals("4401", r.getStringExtra("cityId"));
		assertEquals("440106", r.getStringExtra("regionId"));

		// With fromSubmit set, the picker opens on the districts of the city id in preferences,
		// here 4404.
		SharedPrefs.putPreference(RuntimeEnvironment.getApplication(), "cityId", "4404");
		Intent fromSubmit = intent(AddressSelectActivity.class).putExtra("fromSubmit", true);
		ListView regions = Robolectric.buildActivity(AddressSelectActivity.class, fromSubmit).setup().get().findViewById(R.id.listview);
		assertEquals("香洲区", text(row(regions, 0), R.id.tv_address));
		assertEquals("金湾区", text(row(regions, 1), R.id.tv_address));

		// AddressSelectActivity2 only has to start without finishing.
		assertFalse(Robolectric.buildActivity(AddressSelectActivity2.class).setup().get().isFinishing());
	}
}
