package com.belvebex.mapyou.lib.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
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
import org.robolectric.util.ReflectionHelpers;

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
import android.widget.TextView;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallRecordService;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.Paused;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.activity.MapRingingActivity;
import com.belvebex.tuxin.android.listener.LocationClientForAmap;
import com.belvebex.tuxin.android.systemservice.CallMonitorSystemService;

import stubserver.MapyouServer;

/** J26/J27: location sharing during a call, from the phone's call broadcasts to the overlay and the map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallLocationSharingTest {

	static final String ME = "13800000001";
	static final String OTHER = "13900000002";

	MapyouServer server;
	PhoneProvider phone;
	ServiceController<CallMonitorSystemService> service;

	@Before
	public void setUp() throws Exception {
		// other test runs on this machine may hold the port for a while
		for (long end = System.currentTimeMillis() + 300000L; server == null; Thread.sleep(500)) {
			try {
				server = App.startServer();
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
		}
		// a fresh process: the app's static telephony and location clients belong to this test's phone
		ReflectionHelpers.setStaticField(PhoneStateChangeReceiver.class, "tm", null);
		ReflectionHelpers.setStaticField(LocationClientForAmap.class, "instance", null);
		MapyouAndroidConstants.myLocationClient = LocationClientForAmap.getInstance(App.context());
		phone = PhoneProvider.install();
		phone.addContact("Li Lei", OTHER);
		phone.addCall(OTHER, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - 3600000L, 60);
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", register(ME))
				.putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", true).commit();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ConnectivityManager cm = (ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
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
		final long theirRecord = otherPhoneCalls("OUT");
		phoneState(TelephonyManager.CALL_STATE_RINGING, OTHER);
		View overlay = overlay();
		assertEquals("Zhongguancun Street 1", text(overlay, R.id.ringing_screen_the_other_side_address));
		assertEquals("Unknown address", text(overlay, R.id.ringing_screen_my_address));
		assertEquals("Distance between us: 6.9 km – 7.1 km", text(overlay, R.id.ringing_screen_distance));
		assertEquals(39.9, json(http("GET", "/webservice/call_record/getTheOtherSideCallRecord/" + theirRecord, null)).getDouble("lat"), 0);

		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(overlays().isEmpty());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// the record waits for the call-log entry that the phone writes next
		Paused.waitFor(new Callable<Boolean>() {
			public Boolean call() {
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
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
		final MapRingingActivity map = App.open(Paused.nextStartedActivity());
		assertTrue(overlays().isEmpty());
		Paused.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.findViewById(R.id.two_layer_markers_icon_container).getVisibility() == View.VISIBLE;
			}
		});
		App.screenshot(map, "call_map");

		map.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		assertEquals(overlay, overlays().get(0));
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void outgoingCallReportsMyPositionToTheCalledPhone() throws Exception {
		final long theirRecord = otherPhoneCalls("IN");
		App.context().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, OTHER));
		startedService();
		Paused.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return json(http("GET", "/webservice/call_record/getTheOtherSideCallRecord/" + theirRecord, null)).has("lat");
			}
		});
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void callerWithAnUnknownNumberStartsNothing() throws Exception {
		CallMonitorSystemService.localCallRecord = null; // as in a fresh process
		phoneState(TelephonyManager.CALL_STATE_RINGING, null);
		assertNull(CallMonitorSystemService.localCallRecord);
		assertTrue(overlays().isEmpty());
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	@Test
	public void unregisteredOtherSideGetsMyPositionOnlyAndCloseRemovesTheOverlay() throws Exception {
		phoneState(TelephonyManager.CALL_STATE_RINGING, OTHER);
		View overlay = overlay();
		assertEquals("Unknown address", text(overlay, R.id.ringing_screen_my_address));
		assertEquals(View.GONE, overlay.findViewById(R.id.ringing_screen_the_other_side_address_container).getVisibility());
		overlay.findViewById(R.id.ringScreenCloseImageContainer).performClick();
		assertTrue(overlays().isEmpty());
		phoneState(TelephonyManager.CALL_STATE_IDLE, null);
	}

	/** The other phone, registered, reports its side of the call (IN or OUT) and its position, as its app does. */
	long otherPhoneCalls(String direction) throws Exception {
		long record = json(http("GET", "/webservice/user/callMakingEvent/" + register(OTHER) + "/" + ME + "/" + direction + "/WIFI", null)).getLong("myCallRecordId");
		http("POST", "/webservice/call_record/updateLatLng", "callRecordId=" + record + "&lat=39.95&lng=116.35&address=Zhongguancun+Street+1&radius=30");
		return record;
	}

	static View overlay() throws Exception {
		Paused.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !overlays().isEmpty();
			}
		});
		return overlays().get(0);
	}

	/** The phone's call-state broadcast, handed on to the service that the receiver starts. */
	void phoneState(int state, String number) {
		shadowOf((TelephonyManager) App.context().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
		App.context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		startedService();
	}

	void startedService() {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(App.context()).getNextStartedService();
		if (service == null) {
			service = Robolectric.buildService(CallMonitorSystemService.class, intent).create();
		}
		service.withIntent(intent).startCommand(0, 1);
	}

	/** The ringing overlays among the windows on screen. */
	static List<View> overlays() {
		List<View> overlays = new ArrayList<View>();
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(App.context().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (view.findViewById(R.id.ringScreenCloseImageContainer) != null) {
				overlays.add(view);
			}
		}
		return overlays;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static long register(String number) throws Exception {
		return json(http("POST", "/webservice/user/registerUser", "phoneNumber=" + number + "&fullName=" + number)).getLong("id");
	}

	static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	/** A plain HTTP call to the server replacement, as a phone's app makes it. */
	static String http(String method, String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + App.PORT + path).openConnection();
		connection.setRequestMethod(method);
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getInputStream();
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
