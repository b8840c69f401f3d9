/*
 * Robolectric tests that open the offline-map screen from the settings drawer and check its lists:
 * searching for a city map, download progress, updating and removing the map, and how many hot
 * cities are shown. Lists are read through row and ratio, which first let the main looper run and
 * then look among a list's laid-out rows by their title text. Download progress moves only as the
 * looper's clock is advanced, so each percentage check depends on how much simulated time has
 * passed since the click. The offline-map records are changed in place through a fresh
 * MKOfflineMap, so the tests expect these to be the same records the screen reads, and the second
 * test puts the name it changes back.
 */
package com.belvebex.tuxin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.belvebex.mapyou.lib.android.activity.SettingsTest;
import com.belvebex.mapyou.lib.android.activity.SystemConfigurationActivity;
import com.belvebex.testsupport.App;
import com.belvebex.tuxin.android.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineMapTest {

	/** The row of a city in one of the screen's lists, or null. */
	static View row(Activity screen, int listId, String city) {
		// Posted main-thread work runs first, so list changes take effect before the rows are
		// read. Only laid-out children are searched, so a row scrolled out of view counts as
		// missing.
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) screen.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (city.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		// Null is what the removal check expects. It also makes ratio throw a NullPointerException
		// when the city is not listed.
		return null;
	}

	/**
	 * The progress text, from "0%" to "100%", of a city's row in the downloaded-maps list; the
	 * city must already be listed there.
	 */
	static String ratio(Activity screen, String city) {
		return ((TextView) row(screen, R.id.localmaplist, city).findViewById(R.id.ratio)).getText().toString();
	}

	@Test
	public void aCityMapIsFoundDownloadedUpdatedAndRemoved() throws Exception {
		SystemConfigurationActivity settings = App.open(new Intent(App.context(), SystemConfigurationActivity.class));
		BaidumapOfflineMapDownloadActivity offline = SettingsTest.openFromDrawer(settings, "Offline maps");
		ListView hotCities = (ListView) offline.findViewById(R.id.hot_city_list);
		// The test expects five hot cities with the whole-country map first; the second test
		// expects one fewer when no record carries that name.
		assertEquals(5, hotCities.getCount());
		assertEquals("全国概略图", ((TextView) hotCities.getChildAt(0).findViewById(R.id.title)).getText().toString());
		App.screenshot(offline, "offline-hot-cities");

		((TextView) offline.findViewById(R.id.city_name)).setText("杭州");
		// The search is expected to give one result, whose title differs from the typed text, so
		// later lookups use the result's name.
		offline.findViewById(R.id.search).performClick();
		assertEquals(1, ((ListView) offline.findViewById(R.id.citySearchResult)).getCount());
		row(offline, R.id.citySearchResult, "杭州市").findViewById(R.id.download).performClick();
		assertEquals("Please stay on this page while the map downloads.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.localmap_layout).getVisibility());
		assertEquals("0%", ratio(offline, "杭州市"));
		// The test expects 20% after 1000 ms of looper time, then 100% after a further 4500 ms:
		// 5500 ms in all, which covers five 20% steps with half a second to spare.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertEquals("20%", ratio(offline, "杭州市"));
		ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
		assertEquals("100%", ratio(offline, "杭州市"));

		// a newer version of the city's map comes out; the list of downloaded maps offers it
		MKOfflineMap maps = new MKOfflineMap();
		// The flag is set on the record that a new MKOfflineMap returns for the city's id, and the
		// screen is reopened so that it reads the record again.
		maps.getUpdateInfo(maps.searchCity("杭州").get(0).cityID).update = true;
		offline = SettingsTest.openFromDrawer(settings, "Offline maps");
		offline.findViewById(R.id.download_management_button).performClick();
		App.screenshot(offline, "offline-update");
		assertEquals("Update available", ((TextView) row(offline, R.id.localmaplist, "杭州市").findViewById(R.id.update_indicator)).getText().toString());
		row(offline, R.id.localmaplist, "杭州市").findViewById(R.id.update).performClick();
		assertEquals("0%", ratio(offline, "杭州市"));
		// The update restarts the row at 0% and needs the same 5500 ms of looper time to reach
		// 100%; after that the row no longer shows the update button.
		ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
		assertEquals("100%", ratio(offline, "杭州市"));
		assertEquals(View.GONE, row(offline, R.id.localmaplist, "杭州市").findViewById(R.id.update).getVisibility());

		row(offline, R.id.localmaplist, "杭州市").findViewById(R.id.remove).performClick();
		// Removal deletes the row itself, so row finds nothing.
		assertNull(row(offline, R.id.localmaplist, "杭州市"));
	}

	@Test
	public void theHotCitiesShowWhenTheCityListHasNoWholeCountryMap() throws Exception {
		// The first record found for "全国" is the whole-country map. Renaming it leaves the screen
		// with no whole-country entry, so the test expects 4 hot cities instead of 5.
		MKOLSearchRecord country = new MKOfflineMap().searchCity("全国").get(0);
		country.cityName = "概略图"; // a city list that names no whole-country map
		try {
			SystemConfigurationActivity settings = App.open(new Intent(App.context(), SystemConfigurationActivity.class));
			BaidumapOfflineMapDownloadActivity offline = SettingsTest.openFromDrawer(settings, "Offline maps");
			assertEquals(4, ((ListView) offline.findViewById(R.id.hot_city_list)).getCount());
		} finally {
			country.cityName = "全国概略图";
		}
	}
}
