/*
 * Robolectric tests of location sharing during a call, driven the way the phone drives it:
 * phoneState sets the telephony call state and sends the phone-state broadcast, then
 * startedService lets the receiver run and hands the service intent it started to a single
 * CallMonitorSystemService controller that is created on first use and reused. setUp registers
 * this phone on the stub server, enables the call-sharing plugin, marks Wi-Fi as connected and
 * gives the location manager a network fix. otherPhoneCalls plays the registered other side,
 * reporting its call and position through the server, and overlays finds the ringing windows among
 * those the window manager holds. Tests end with an IDLE state so the service can stop.
 */
package com.belvebex.mapyou.lib.android.receivers;

import static com.belvebex.testsupport.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallRecordService;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.activity.MapRingingActivity;
import com.belvebex.tuxin.android.systemservice.CallMonitorSystemService;

import stubserver.MapyouServer;

/** J26/J27: location sharing during a call, from the phone's call broadcasts to the overlay and the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallLocationSharingTest {

	/**
	 * This phone's number, registered on the server in setUp.
	 */
	static final String ME = "13800000001";
	/**
	 * The other side's number; it is in the phone book as "Li Lei" and is only registered on the
	 * server by otherPhoneCalls.
	 */
	static final String OTHER = "13900000002";

	MapyouServer server;
	PhoneProvider phone;
	/**
	 * Null until the first startedService call, then kept so that RINGING and IDLE reach the same
	 * service instance within a test.
	 */
	ServiceController<CallMonitorSystemService> service;

	@Before
	public void setUp() throws Exception {
		// other test runs on this machine may hold the port for a while
		server = App.startServer();
		phone = PhoneProvider.install();
		phone.addContact("Li Lei", OTHER);
		// An outgoing call to the other side an hour earlier, lasting 60 seconds, already in the
		// call log.
		phone.addCall(OTHER, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 3600000L, 60);
		// registerUser returns this phone's account id on the server, which is stored as the
		// account key that the app reads.
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", OtherPhone.registerUser(ME))
				.putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", true).commit();
		// Wi-Fi is both the type-WIFI network and the active one, so the app sees a connected
		// Wi-Fi link.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// This phone's fix: 39.9, 116.3 with 40 m accuracy, current time, as the last known
		// network location.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.9);
		here.setLongitude(116.3);
		here.setAccuracy(40f);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void incomingCallSharesBothPositionsOnTheOverlayUntilTheCallEnds() throws Exception {
		// OUT: the other phone reports that it is calling this phone, and its position; its record
		// id is kept to read back later.
		final long theirRecord = otherPhoneCalls("OUT");
		phoneState(TelephonyManager.CALL_STATE_RINGING, OTHER);
		View overlay = overlay();
		assertEquals("Zhongguancun Street 1", text(overlay, R.id.ringing_screen_the_other_side_address));
		assertEquals("Unknown address", text(overlay, R.id.ringing_screen_my_address));
		// The two fixes are 0.05 degrees apart in both latitude and longitude, about 5.6 km north
		// and 4.3 km east, so roughly 7 km, shown as a range.
		assertEquals("Distance between us: 6.9 km – 7.1 km", text(overlay, R.id.ringing_screen_distance));
		// This phone's latitude has reached the other side's call record on the server.
		assertEquals(39.9, new JSONObject(OtherPhone.get("/webservice/call_record/getTheOtherSideCallRecord/" + theirRecord)).getDouble("lat"), 0);

		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
		// IDLE removes the overlay and the service stops itself.
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// the record waits for the call-log entry that the phone writes next
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The record is found through its linked call-log id, and it must carry both the
				// other side's address and this phone's latitude.
				CallRecord record = CallRecordService.getInstance().getCallRecordByLinkedHistoryId(2L);
				return record != null && "Zhongguancun Street 1".equals(record.theOtherSideAddress) && record.myLat == 39.9;
			}
		});
	}

	@Test
	public void tappingTheOverlayOpensTheMapOfBothSidesAndBackReturnsToTheOverlay() throws Exception {
		otherPhoneCalls("OUT");
		phoneState(TelephonyManager.CALL_STATE_RINGING, OTHER);
		View overlay = overlay();
		// A down and an up at the same point 10 ms apart make a tap on the overlay.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		final MapRingingActivity map = App.open(App.nextStartedActivity());
		// Opening the map removes the overlay window.
		assertTrue(overlays().isEmpty());
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the markers for both sides are shown on the map.
				return map.findViewById(R.id.two_layer_markers_icon_container).getVisibility() == View.VISIBLE;
			}
		});
		App.screenshot(map, "call_map");

		// Back finishes the map and puts back the very same overlay view, not a new one.
		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		assertEquals(overlay, overlays().get(0));
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void outgoingCallReportsMyPositionToTheCalledPhone() throws Exception {
		final long theirRecord = otherPhoneCalls("IN");
		// IN: the other phone reported that it receives the call; this phone starts it with the
		// outgoing-call broadcast instead of a ringing state.
		App.context().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, OTHER));
		startedService();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The record gains "lat" only once this phone has uploaded its position.
				return new JSONObject(OtherPhone.get("/webservice/call_record/getTheOtherSideCallRecord/" + theirRecord)).has("lat");
			}
		});
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void callerWithAnUnknownNumberStartsNothing() throws Exception {
		// The field is static and so outlives earlier tests in the same run; clearing it means the
		// assertion below sees only what this ringing creates.
		CallMonitorSystemService.localCallRecord = null; // as in a fresh process
		// A null incoming number stands for a caller whose number is unknown.
		phoneState(TelephonyManager.CALL_STATE_RINGING, null);
		assertNull(CallMonitorSystemService.localCallRecord);
		assertTrue(overlays().isEmpty());
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void unregisteredOtherSideGetsMyPositionOnlyAndCloseRemovesTheOverlay() throws Exception {
		// The other side never reported, so only this phone's position is known and the other
		// side's address container is hidden.
		phoneState(TelephonyManager.CALL_STATE_RINGING, OTHER);
		View overlay = overlay();
		assertEquals("Unknown address", text(overlay, R.id.ringing_screen_my_address));
		assertEquals(View.GONE, overlay.findViewById(R.id.ringing_screen_the_other_side_address_container).getVisibility());
		// The close button removes the overlay while the call is still ringing.
		overlay.findViewById(R.id.ringScreenCloseImageContainer).performClick();
		assertTrue(overlays().isEmpty());
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/** The other phone, registered, reports its side of the call (IN or OUT) and its position, as its app does. */
	long otherPhoneCalls(String direction) throws Exception {
		// Path segments: the other phone's user id from registering it, this phone's number, the
		// direction and the network type; the reply carries the other side's own record id.
		long record = new JSONObject(OtherPhone.get("/webservice/user/callMakingEvent/" + OtherPhone.registerUser(OTHER) + "/" + ME + "/" + direction + "/WIFI")).getLong("myCallRecordId");
		// Uploads the other side's fix, 39.95, 116.35 with 30 m radius, and its address to its
		// record.
		OtherPhone.post("/webservice/call_record/updateLatLng", "callRecordId", String.valueOf(record), "lat", "39.95", "lng", "116.35", "address", "Zhongguancun Street 1", "radius", "30");
		return record;
	}

	static View overlay() throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !overlays().isEmpty();
			}
		});
		// The first ringing overlay once at least one is on screen.
		return overlays().get(0);
	}

	/** The phone's call-state broadcast, handed on to the service that the receiver starts. */
	void phoneState(int state, String number) {
		// The shadow call state is set before the broadcast so anything reading the telephony
		// manager sees the new state; the number travels as EXTRA_INCOMING_NUMBER.
		shadowOf((TelephonyManager) App.context().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		App.context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		startedService();
	}

	void startedService() {
		// Running the main looper delivers the broadcast, so the receiver has started the service
		// before the started-service intent is taken.
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(App.context()).getNextStartedService();
		// Created only once per test so later states go to the service that handled RINGING.
		if (service == null) {
			service = Robolectric.buildService(CallMonitorSystemService.class, intent).create();
		}
		// Each state change is a new start command with flags 0 and start id 1.
		service.withIntent(intent).startCommand(0, 1);
	}

	/** The ringing overlays among the windows on screen. */
	static List<View> overlays() {
		List<View> overlays = new ArrayList<View>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(App.context().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			// A window counts as a ringing overlay when it contains the close-button container.
			if (view.findViewById(R.id.ringScreenCloseImageContainer) != null) {
				overlays.add(view);
			}
		}
		return overlays;
	}
}
