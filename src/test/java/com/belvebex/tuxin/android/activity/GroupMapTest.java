/*
 * Tests the group map: member markers and their info windows, the member strip, bunching, my own
 * position, adding and removing members, profiles and group messaging. setUp starts the stub
 * server, puts three contacts in the phone book, signs in and creates a group with Bob and Carol.
 * Tests store GroupMemberLocation rows with located before opening the map, then wait on marker
 * and strip counts through openMap. tap sends real touch events so the map's own hit testing
 * chooses the marker.
 */
package com.belvebex.tuxin.android.activity;

import static com.belvebex.testsupport.Groups.member;
import static com.belvebex.testsupport.Groups.row;
import static com.belvebex.testsupport.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.belvebex.mapyou.lib.android.activity.GroupMemberProfileActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.activity.PhoneBookListForGroupMemberListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.tuxin.android.R;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.Groups;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.MapOverlays;
import com.belvebex.testsupport.PhoneProvider;

import stubserver.MapyouServer;

/** The group map: members' markers, my own position, adding and removing members, profiles, group messaging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupMapTest {

	/**
	 * Only Bob and Carol are registered and put in the group; Dave is only a phone-book contact.
	 */
	static final String BOB = "13800000002", CAROL = "13800000003", DAVE = "13800000004";
	MapyouServer server;
	PhoneProvider phone;
	/**
	 * The intent that createFirstGroup returns, used to open the group's map.
	 */
	Intent mapIntent;

	@Before
	public void setUp() throws Exception {
		server = App.startServer();
		phone = PhoneProvider.install();
		phone.addContact("Bob", BOB);
		phone.addContact("Carol", CAROL);
		phone.addContact("Dave", DAVE);
		Groups.signIn("13800000001");
		OtherPhone.registerUser(BOB);
		OtherPhone.registerUser(CAROL);
		mapIntent = Groups.createFirstGroup(BOB, CAROL);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A location row as the app stores a received (or, from me, a sent) message. */
	static GroupMemberLocation located(String phoneNumber, double lat, double lng, int minutesAgo, String message, boolean sentOut) {
		GroupMemberLocation location = new GroupMemberLocation();
		// Looks up the stored group member by number; the row is attached to that member.
		location.groupMemberId = member(phoneNumber).getId();
		location.lat = lat;
		location.lng = lng;
		location.radius = 30f;
		location.address = message + " street";
		location.enumLocationType = EnumLocationType.GPS;
		location.message = message;
		// For example, minutesAgo 30 dates the row 1,800,000 ms before now.
		location.createdDate = new Date(System.currentTimeMillis() - minutesAgo * 60000L);
		location.isSentOut = sentOut;
		location.enumGrMemLocType = sentOut ? EnumGrMemLocType.GROUP_MESSAGE : EnumGrMemLocType.MESSAGE;
		location.save();
		return location;
	}

	GroupLocationActivity openMap(Intent intent, final int markers) throws Exception {
		final GroupLocationActivity map = App.open(intent);
		// Waits for the expected number of titled markers and at least one strip icon.
		App.waitFor(() -> MapOverlays.titled(map.mMap).size() == markers && map.groupMemberLinearLayout.getChildCount() > 0);
		return map;
	}

	static Marker markerOf(GroupLocationActivity map, String name) throws Exception {
		for (Marker marker : MapOverlays.titled(map.mMap)) {
			// Matches on the prefix built from someone_location and the name, since titles can
			// carry more text after it.
			if (marker.getTitle().startsWith(map.getString(R.string.someone_location, name))) {
				return marker;
			}
		}
		return null;
	}

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Down and up 50 ms apart at the same point, then 300 ms of main-looper time so the
		// resulting click handling runs.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	/** Taps the marker's icon on the map view. */
	static void tap(GroupLocationActivity map, Marker marker) {
		Point point = map.mMap.getProjection().toScreenLocation(marker.getPosition());
		// Aims 5 pixels above the marker's projected position, so the touch falls on the icon.
		tap(map.mapView, point.x, point.y - 5);
	}

	/** Waits until the info window shows that text. */
	static void infoWindowShows(final GroupLocationActivity map, final String text) throws Exception {
		App.waitFor(() -> text.equals(text(map.infoWindow, R.id.map_popup_address)));
	}

	View stripIcon(GroupLocationActivity map, String phoneNumber) {
		// Strip icons use the member's userId as their view id.
		return map.groupMemberLinearLayout.findViewById(member(phoneNumber).userId.intValue());
	}

	@Test
	public void membersLatestLocationsAreMarkersWithInfoWindowsStripAndQuickReply() throws Exception {
		located(BOB, 39.90, 116.40, 30, "old", false);
		// Bob has rows from 30 and 5 minutes ago; only the newer "new" row should show.
		located(BOB, 39.95, 116.45, 5, "new", false);
		located(CAROL, 31.23, 121.47, 10, "hi", false);
		GroupLocationActivity map = openMap(mapIntent, 2);
		assertEquals(2, map.groupMemberLinearLayout.getChildCount());

		Marker bob = markerOf(map, "Bob");
		tap(map, bob);
		infoWindowShows(map, "new");
		assertEquals(View.VISIBLE, map.quickReplyContainer.getVisibility());
		assertEquals(BOB, map.getReceiverPhoneNumber());
		assertEquals(1, MapOverlays.of(map.mMap, Circle.class).size());
		App.screenshot(map, "j7-bob-selected");

		float zoomOnBob = map.mMap.getMapStatus().zoom;
		// The both-markers control zooms out from the zoom level set for Bob.
		map.bothMarkerIconContainer.performClick();
		assertTrue(map.mMap.getMapStatus().zoom < zoomOnBob);

		stripIcon(map, CAROL).performClick();
		infoWindowShows(map, "hi");
		assertEquals(CAROL, map.getReceiverPhoneNumber());
	}

	@Test
	public void aVoiceThatCannotBePlayedLeavesTheMapMovable() throws Exception {
		GroupMemberLocation voice = located(BOB, 39.90, 116.40, 5, "", false);
		voice.enumGrMemLocType = EnumGrMemLocType.VOICE;
		// The file name 1234 gives the player path 1234.3gp below.
		voice.fileName = "1234";
		voice.save();
		// its file never arrived, so the player cannot open it
		ShadowMediaPlayer.addException(DataSource.toDataSource(MapyouAndroidCommonUtils.GetExternalFilePath(App.context(), "1234.3gp")), new IOException("no file"));
		GroupLocationActivity map = openMap(mapIntent, 1);
		ImageView popup = (ImageView) map.infoWindow.findViewById(R.id.map_popup_image);
		tap(map, markerOf(map, "Bob"));
		// The grey voice icon is shown once the player fails.
		App.waitFor(() -> shows(popup, R.drawable.voice_3_grey));
		// Tapping the messaging container switches the popup to the group-messaging icon.
		tap(map.messagingContainer, 5, 5);
		App.waitFor(() -> shows(popup, R.drawable.message_icon_for_group_messaging));
		// The map must still accept gestures after the failed playback.
		assertTrue(ReflectionHelpers.<Boolean>getField(map.mMap.getUiSettings(), "allGesturesEnabled"));
	}

	static boolean shows(ImageView image, int drawable) {
		// Compares constant states because each getDrawable call returns a new drawable instance.
		return image.getDrawable() != null && image.getDrawable().getConstantState() == image.getContext().getDrawable(drawable).getConstantState();
	}

	@Test
	public void membersCloserThan100MetresAreBunchedTogether() throws Exception {
		located(BOB, 39.9000, 116.4000, 5, "a", false);
		// 0.0005 degrees of latitude is roughly 55 m, under 100 m, so the two markers are bunched:
		// they are moved apart in longitude and linked by two polylines.
		located(CAROL, 39.9005, 116.4000, 5, "b", false);
		GroupLocationActivity map = openMap(mapIntent, 2);
		assertTrue(markerOf(map, "Bob").getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		assertNotEquals(markerOf(map, "Bob").getPosition().longitude, markerOf(map, "Carol").getPosition().longitude, 1e-6);
		assertEquals(2, MapOverlays.of(map.mMap, Polyline.class).size());
		App.screenshot(map, "rule-bunched");
	}

	@Test
	public void myPositionIsLocatedOnStartUpWhenThatSettingIsOn() throws Exception {
		located(BOB, 39.90, 116.40, 5, "a", false);
		located(CAROL, 31.23, 121.47, 5, "b", false);
		// The value 1 turns on locating my position at start-up.
		App.prefs().edit().putInt("SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP", 1).commit();
		LocationManager locationManager = (LocationManager) App.context().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The network provider must be enabled for the simulated network fix to be delivered.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final GroupLocationActivity map = openMap(mapIntent, 2);
		assertEquals(GroupLocationActivity.TAG_MY_LOCATION_BUTTON_ENABLED, map.myLocationButton.getTag());

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(30.0);
		here.setLongitude(120.0);
		here.setAccuracy(50f);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(here);
		App.waitFor(() -> map.myCurrentLocation != null);
		// Once my position is known, two polylines are expected with the two members located.
		assertEquals(2, MapOverlays.of(map.mMap, Polyline.class).size());
		assertTrue(MapOverlays.of(map.mMap, Marker.class).contains(map.myLocationListener.myLocationMarker));
		App.screenshot(map, "j8-me-located");

		// A second press turns my location off, clearing it and its lines.
		map.myLocationButtonContainer.performClick();
		assertNull(map.myCurrentLocation);
		assertEquals(0, MapOverlays.of(map.mMap, Polyline.class).size());
	}

	@Test
	public void membersAreAddedFromThePhoneBookThroughThePlusIcon() throws Exception {
		GroupLocationActivity map = openMap(mapIntent, 0);
		map.addMoreMembersIconContainer.performClick();
		PhoneBookListForGroupMemberListActivity picker = App.open(App.nextStartedActivity());
		// Dave is the first row, as the only contact not already in the group.
		assertEquals(DAVE, text(row(picker, 0), R.id.phone_number));
		row(picker, 0).findViewById(R.id.list_item_middle_container).performClick();
		App.clickMenu(picker, R.id.confirm_add);
		Intent back = App.nextStartedActivity();
		assertEquals(GroupLocationActivity.class.getName(), back.getComponent().getClassName());
		// After confirming, Dave is stored in the same group as Bob.
		assertEquals(member(BOB).groupId, member(DAVE).groupId);
		assertEquals(3, openMap(back, 0).groupMemberLinearLayout.getChildCount());
	}

	@Test
	public void aLongPressOnAMemberRemovesHim() throws Exception {
		located(BOB, 39.90, 116.40, 5, "a", false);
		final GroupLocationActivity map = openMap(mapIntent, 1);
		stripIcon(map, BOB).performLongClick();
		map.getWindow().getDecorView().findViewById(R.id.deleteOptionContainer).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> member(BOB) == null && MapOverlays.titled(map.mMap).isEmpty() && map.groupMemberLinearLayout.getChildCount() == 1);
		// Removing Bob also removes his stored location rows.
		assertEquals(0, new Select().from(GroupMemberLocation.class).execute().size());
	}

	@Test
	public void aMemberProfileShowsHisLastLocationAndKeepsHisNotificationSwitch() throws Exception {
		GroupMemberLocation withoutAccuracy = located(BOB, 39.90, 116.40, 5, "a", false);
		withoutAccuracy.radius = null; // as the app stores a location that came with accuracy 0
		withoutAccuracy.save();
		GroupLocationActivity map = openMap(mapIntent, 1);
		stripIcon(map, BOB).performLongClick();
		map.getWindow().getDecorView().findViewById(R.id.viewProfileOptionContainer).performClick();
		final GroupMemberProfileActivity profile = App.open(App.nextStartedActivity());
		App.waitFor(() -> profile.findViewById(R.id.location_info_container).getVisibility() == View.VISIBLE);
		assertEquals("a street", text(profile.getWindow().getDecorView(), R.id.groupMemberAddress));
		// A null radius is shown as empty text.
		assertEquals("", text(profile.getWindow().getDecorView(), R.id.groupMemberRadius));
		App.screenshot(profile, "j11-profile");

		profile.findViewById(R.id.groupMemberNotificationToggleButton).performClick();
		// The switch writes false to Bob's stored member row.
		App.waitFor(() -> Boolean.FALSE.equals(member(BOB).enableNotification));
		profile.findViewById(R.id.groupMemberMapContainer).performClick();
		assertEquals(MapActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
		profile.findViewById(R.id.individualMessageButton).performClick();
		assertEquals(MessageHistoryListActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myMarkerLeadsToGroupMessagingThatReachesEveryMember() throws Exception {
		located(BOB, 39.90, 116.40, 5, "a", false);
		located(BOB, 31.23, 121.47, 1, "to all", true);
		located(CAROL, 31.23, 121.47, 1, "to all", true);
		GroupLocationActivity map = openMap(mapIntent, 2);
		assertEquals(2, map.groupMemberLinearLayout.getChildCount()); // the members; I am on the map only
		tap(map, markerOf(map, map.getString(R.string.me)));
		infoWindowShows(map, "to all");
		assertEquals(View.VISIBLE, map.quickReplyLabel.getVisibility());

		final OtherPhone bobsPhone = new OtherPhone(BOB);
		((EditText) map.findViewById(R.id.message_to_be_sent)).setText("dinner at 7");
		map.findViewById(R.id.send_message_button).performClick();
		final StringBuilder bobGot = new StringBuilder();
		// Appends the pushes Bob has received on each poll until the text appears.
		App.waitFor(() -> bobGot.append(bobsPhone.pushes()).indexOf("dinner at 7") >= 0);
		assertTrue(bobGot.toString().contains("GROUP_MESSAGE"));
		// Two rows marked SUCCEED, one for each member who received the message.
		App.waitFor(() -> new Select().from(GroupMemberLocation.class).where("message = ? and enumSendStatus = 'SUCCEED'", "dinner at 7").execute().size() == 2);

		tap(map.messagingContainer, 5, 5);
		// The messaging container opens the message history in group-messaging mode.
		MessageHistoryListActivity history = App.open(App.nextStartedActivity());
		assertTrue(history.getIsGroupMessaging());
		App.screenshot(history, "j18-history");
	}
}
