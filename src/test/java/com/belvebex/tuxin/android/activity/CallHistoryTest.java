/*
 * Drives the call history list, the contact profile and the call maps against seeded phone data.
 * setUp gives PhoneProvider one contact and four calls, and stores a CallRecord holding both
 * sides' positions for the second call. historyRow opens the history list and polls until the
 * wanted row is laid out; waitForBothMarkers waits for the map's two-marker control, and fix feeds
 * a location through the shadow LocationManager. Each test clicks through these screens and checks
 * the intents started, the texts shown, or the map's stored location.
 */
package com.belvebex.tuxin.android.activity;

import static com.belvebex.testsupport.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.android.activity.MessagingTest;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.tuxin.android.R;

/** J28-J30: the call history from the call log with each call's locations, a contact's calls, and the maps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallHistoryTest {

	/**
	 * A number in the phone book, named "Li Lei" in setUp.
	 */
	static final String OTHER = "13900000002";
	/**
	 * A number with no contact and no stored CallRecord.
	 */
	static final String STRANGER = "13700000003";

	/**
	 * The stored location record of the incoming call with OTHER, which the history rows and maps
	 * display.
	 */
	CallRecord record;

	@Before
	public void setUp() {
		PhoneProvider phone = PhoneProvider.install();
		phone.addContact("Li Lei", OTHER);
		long now = System.currentTimeMillis();
		// two calls with Li Lei within five minutes make one row; the second kept both positions
		phone.addCall(OTHER, CallLog.Calls.OUTGOING_TYPE, now - 600000L, 0);
		// The calls are set 10 minutes and 7 minutes before now (600000 and 420000 ms), 3 minutes
		// apart.
		phone.addCall(OTHER, CallLog.Calls.INCOMING_TYPE, now - 420000L, 95);
		phone.addCall(STRANGER, CallLog.Calls.MISSED_TYPE, now - 60000L, 0);
		phone.addCall("-2", CallLog.Calls.MISSED_TYPE, now - 30000L, 0); // a withheld caller, as older Android logs him
		record = new CallRecord();
		record.phoneNumber = OTHER;
		record.inOrOut = EnumInOut.IN;
		// Same timestamp as the incoming call, matching the record to that call.
		record.createdDate = new Date(now - 420000L);
		record.myLat = 39.9;
		record.myLng = 116.3;
		record.myRadius = 40f;
		record.theOtherSideAddress = "Zhongguancun Street 1";
		record.theOtherSideLat = 39.95;
		record.theOtherSideLng = 116.35;
		record.theOtherSideRadius = 30f;
		// The incoming call is the second row inserted into a fresh calls table, so autoincrement
		// gives it _id 2.
		record.linkedCallHistoryId = 2L;
		record.save();
	}

	@Test
	public void callHistoryShowsGroupedCallsWithTheirLocationsAndLinks() throws Exception {
		View row = historyRow(OTHER);
		assertEquals("Zhongguancun Street 1", text(row, R.id.call_history_the_other_side_address));
		// The record has coordinates for my side but no address text, so the row shows the
		// fallback text.
		assertEquals("Unknown address", text(row, R.id.call_history_my_address));
		// The second call-type icon shows because this row stands for two calls.
		assertEquals(View.VISIBLE, row.findViewById(R.id.call_history_call_type_icon2).getVisibility());
		// STRANGER has no stored record, so his row hides the other side's address.
		assertEquals(View.GONE, historyRow(STRANGER).findViewById(R.id.call_log_the_other_side_address_container).getVisibility());

		row.findViewById(R.id.list_item_middle_container).performClick();
		Intent call = App.nextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + OTHER, call.getDataString());
		row.findViewById(R.id.block_thumbnail_container).performClick();
		assertEquals(OTHER, App.nextStartedActivity().getStringExtra("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL"));

		// Finds the withheld row by its label, then climbs parents until it reaches the list's
		// direct child, so the click lands in that row's own container.
		View withheld = MessagingTest.shown((View) row.getParent(), App.context().getString(R.string.unknown_number));
		while (withheld.getParent() != row.getParent()) {
			withheld = (View) withheld.getParent();
		}
		withheld.findViewById(R.id.list_item_middle_container).performClick();
		// No dial intent is started for a withheld number.
		assertNull(shadowOf(App.context()).getNextStartedActivity());
	}

	@Test
	public void contactCallDetailsOpenTheirMapInPlace() throws Exception {
		final ProfileDetailActivity profile = App.open(new Intent(App.context(), ProfileDetailActivity.class)
				.putExtra("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL", OTHER));
		final ListView list = (ListView) profile.findViewById(android.R.id.list);
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the name from the phone book, more than one list child and the
				// distance line are all present.
				return "Li Lei".equals(text(profile.getWindow().getDecorView(), R.id.profile_detail_full_name))
						&& list.getChildCount() > 1 && list.findViewById(R.id.list_item_profile_detail_distance).isShown();
			}
		});
		// The record's two points (39.9, 116.3) and (39.95, 116.35) are about 7.0 km apart.
		assertEquals("Distance between us: 6.9 km – 7.1 km", text(list, R.id.list_item_profile_detail_distance));
		list.findViewById(R.id.list_item_profile_detail_whole_container).performClick();
		waitForBothMarkers(profile);
		App.screenshot(profile, "call_profile_map");

		// Back closes the embedded map but leaves the profile activity running.
		profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, profile.findViewById(R.id.profile_detail_baiduMapFrameLayout).getVisibility());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void callRecordMapShowsBothSides() throws Exception {
		historyRow(OTHER).findViewById(R.id.call_history_map_icon).performClick();
		MapActivity map = App.open(App.nextStartedActivity());
		waitForBothMarkers(map);
		App.screenshot(map, "call_record_map");
	}

	@Test
	public void myLocationOnTheCallMapKeepsAGpsFixOverLaterNetworkFixes() throws Exception {
		historyRow(OTHER).findViewById(R.id.call_history_map_icon).performClick();
		MapActivity map = App.open(App.nextStartedActivity());
		waitForBothMarkers(map);
		map.findViewById(R.id.my_location_button_container).performClick();
		// A GPS fix arrives first; its location object is kept as a reference once the map holds
		// it.
		fix(LocationManager.GPS_PROVIDER, 39.91);
		App.waitFor(() -> ReflectionHelpers.getField(map.mMapView.getMap(), "myLocationData") != null);
		Object gps = ReflectionHelpers.getField(map.mMapView.getMap(), "myLocationData");
		// A later network fix at another latitude; idling the main looper lets its handling run
		// before the map is checked for the same GPS object.
		fix(LocationManager.NETWORK_PROVIDER, 39.99);
		ShadowLooper.idleMainLooper();
		assertSame(gps, ReflectionHelpers.getField(map.mMapView.getMap(), "myLocationData"));
	}

	/** The phone's new fix from that provider (the device's part). */
	static void fix(String provider, double lat) {
		// Every fix uses longitude 116.30 and 20 m accuracy, with both wall-clock and
		// elapsed-realtime stamps set to now.
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(116.30);
		fix.setAccuracy(20f);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	@Test
	public void messageLocationMapShowsTheSendersPlaceInItsInfoWindow() throws Exception {
		// what a message row's location icon hands on: the sender's position as the other side
		CallRecord message = new CallRecord();
		message.phoneNumber = OTHER;
		message.createdDate = new Date();
		message.theOtherSideAddress = "Zhongguancun Street 1";
		message.theOtherSideLat = 39.95;
		message.theOtherSideLng = 116.35;
		message.theOtherSideRadius = 30f;
		// The NETWORK location type is what the title below reports as "Network".
		final LocationMapDetailActivity map = App.open(new Intent(App.context(), LocationMapDetailActivity.class)
				.putExtra("KEY_CALL_RECORD", message).putExtra("LOCATION_TYPE_FOR_MAP", "NETWORK"));
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Zhongguancun Street 1".equals(text(map.infoWindow, R.id.map_popup_address));
			}
		});
		// The title combines the phone-book name of OTHER, the location type and the 30 m radius.
		assertEquals("Location of Li Lei (Network, accurate to 30 m)", text(map.infoWindow, R.id.map_popup_title));
		App.screenshot(map, "message_location_map");
	}

	/** The call history screen, once the row of this number has its locations. */
	static View historyRow(final String number) throws Exception {
		// Each call opens a fresh history activity and returns that activity's row.
		final Activity history = App.open(new Intent(App.context(), CallHistoryListActivity.class));
		// A one-element array lets the anonymous callable hand the found row back.
		final View[] row = new View[1];
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) history.findViewById(android.R.id.list);
				for (int i = 0; i < list.getChildCount(); i++) {
					View child = list.getChildAt(i);
					TextView phoneNumber = (TextView) child.findViewById(R.id.phone_number);
					// STRANGER's row is taken as soon as his number shows, because without a
					// record his my-address container never appears; any other row must wait until
					// that container is shown.
					if (phoneNumber != null && number.equals(phoneNumber.getText().toString())
							&& (number.equals(STRANGER) || child.findViewById(R.id.call_log_my_address_container).isShown())) {
						row[0] = child;
						return true;
					}
				}
				return false;
			}
		});
		App.screenshot(history, "call_history");
		return row[0];
	}

	static void waitForBothMarkers(final Activity map) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The two-marker control is the condition for both the profile map and the call
				// map.
				return map.findViewById(R.id.two_layer_markers_icon_container).isShown();
			}
		});
	}
}
