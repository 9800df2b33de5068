/*
 * Checks how SearchCityActivity picks a city: from the first list, by filtering all cities with
 * typed text, and from lists kept in SharedPrefs. A pick stores cityName and cityId in
 * preferences, sets RESULT_OK with the city name, and then the activity finishes. The downloaded
 * lists are kept in preferences together with a lastUpdate time and reused on later visits. The
 * tests observe this by making the server unreachable or by seeding the preferences directly.
 */
package com.vallafen.catalogue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.activity.SearchCityActivity;
import com.vallafen.utils.HttpUtil;
import com.vallafen.utils.SharedPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchCityActivityTest extends CatalogueTest {

	/**
	 * Passes the current city and waits for more than one row, because a failed download leaves a
	 * single row.
	 */
	private static SearchCityActivity open() {
		SearchCityActivity a = Robolectric.buildActivity(SearchCityActivity.class, new Intent().putExtra("city", "北京市")).setup().get();
		ListView cities = a.findViewById(R.id.listview_city);
		idleUntil(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 1);
		return a;
	}

	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void aHotCityIsChosen() {
		SearchCityActivity a = open();
		ListView cities = a.findViewById(R.id.listview_city);
		// The count is written as 1 + 3 + 5 and recurs below, so a cached or refetched list must
		// give the same nine rows.
		assertEquals(1 + 3 + 5, cities.getAdapter().getCount());
		tap(cities, 2);
		assertEquals("广州市", SharedPrefs.getPreference(a, "cityName", ""));
		assertEquals("4401", SharedPrefs.getPreference(a, "cityId", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("广州市", shadowOf(a).getResultIntent().getStringExtra("city"));
		// Finishing is waited for, since it completes after the result has been set.
		idleUntil(a::isFinishing);
	}

	@Test
	public void typedTextFiltersAllCitiesAndTheListsAreKept() {
		SearchCityActivity a = open();
		ListView results = a.findViewById(R.id.listview_search);
		((EditText) a.findViewById(R.id.et_search)).setText("海");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listview_city).getVisibility());
		assertEquals(2, results.getAdapter().getCount());
		tap(results, 1);
		assertEquals("珠海市", SharedPrefs.getPreference(a, "cityName", ""));
		assertEquals("4404", SharedPrefs.getPreference(a, "cityId", ""));
		idleUntil(a::isFinishing);

		((EditText) a.findViewById(R.id.et_search)).setText("S");
		assertEquals(View.VISIBLE, a.findViewById(R.id.listview_city).getVisibility());
		assertEquals(View.GONE, results.getVisibility());

		// within 15 days the lists come from the copy kept at the last download
		String base = HttpUtil.baseUrl;
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			assertEquals(1 + 3 + 5, ((ListView) open().findViewById(R.id.listview_city)).getAdapter().getCount());
		} finally {
			HttpUtil.baseUrl = base;
		}
	}

	@Test
	public void aFailedDownloadIsTriedAgainOnTheNextVisit() {
		String base = HttpUtil.baseUrl;
		// With the download failing, only the single row is shown; with the server back, the next
		// open downloads all nine rows, so the failure was not kept as the list.
		HttpUtil.baseUrl = "http://127.0.0.1:1";
		try {
			SearchCityActivity a = Robolectric.buildActivity(SearchCityActivity.class, new Intent().putExtra("city", "北京市")).setup().get();
			ListView cities = a.findViewById(R.id.listview_city);
			idleUntil(() -> cities.getAdapter() != null);
			assertEquals(1, cities.getAdapter().getCount());
		} finally {
			HttpUtil.baseUrl = base;
		}
		assertEquals(1 + 3 + 5, ((ListView) open().findViewById(R.id.listview_city)).getAdapter().getCount());
	}

	@Test
	public void aCityNameWithASpaceChangesTheStore() {
		// the lists kept from today's download
		Context app = RuntimeEnvironment.getApplication();
		// A lastUpdate of now, with both lists stored as JSON, makes the activity use them without
		// downloading; the one city in allCityXml has a space in its name.
		SharedPrefs.putPreference(app, "lastUpdate", String.valueOf(System.currentTimeMillis()));
		SharedPrefs.putPreference(app, "hotCityXml", "{\"cityList\":[]}");
		SharedPrefs.putPreference(app, "allCityXml", "{\"cityList\":[{\"cityName\":\"Guangzhou City\",\"cityNum\":\"4401\"}]}");
		SearchCityActivity a = open();
		// Position 1 is that one city, after the first row; the pick must save the storeId
		// asserted below.
		tap(a.findViewById(R.id.listview_city), 1);
		idleUntil(a::isFinishing);
		assertEquals("11167", SharedPrefs.getPreference(a, "storeId", ""));
	}
}
