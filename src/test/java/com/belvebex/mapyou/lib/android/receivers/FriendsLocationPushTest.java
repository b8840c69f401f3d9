/*
 * Robolectric tests of pushes about friends' locations and registrations, passed through the stub
 * server to this phone's push receiver and run with ThisPhone.runNextService. In the first half,
 * another phone asks this phone for its location: ask sets up a group and sends the request, and
 * answer waits for this phone's wake lock to be released before reading what the asking phone
 * received, so visibility settings, the plugin switch and a location timeout decide that reply. In
 * the second half, this phone asks the friend, and the friend's upload or timeout becomes a stored
 * row, a notification and a map centred on the spot. The last test checks that a contact's
 * registration marks them registered in the picker.
 */
package com.belvebex.mapyou.lib.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager.WakeLock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.PhoneBookListForTrustListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.TrustListService;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.testsupport.ThisPhone;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;

import stubserver.MapyouServer;

/**
 * Pushes about friends' locations and registrations, from the push stand-in's broadcast to the app's push receiver
 * on: answering a location request (J22), receiving the asked-for location (J23), a contact's registration (J25).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsLocationPushTest {

	/**
	 * This phone's number, registered in setUp.
	 */
	static final String ME = "13900000001";
	/**
	 * A contact in this phone's book; created as an OtherPhone in setUp.
	 */
	static final String FRIEND = "13900000002";
	/**
	 * A contact in this phone's book who registers only in the last test.
	 */
	static final String NEWCOMER = "13900000003";

	MapyouServer server;
	/**
	 * The asking and answering other phone used by most tests.
	 */
	OtherPhone friend;

	@Before
	public void setUp() throws Exception {
		server = App.startServer();
		PhoneProvider phoneBook = PhoneProvider.install();
		phoneBook.addContact("Friend", FRIEND);
		phoneBook.addContact("Newcomer", NEWCOMER);
		// Making the OtherPhone registers the number; the last test relies on the same step to
		// cause a registration push.
		friend = new OtherPhone(FRIEND);
		ThisPhone.register(ME);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Puts this phone at a place (or nowhere), as its network provider reports it to the location manager.
	 */
	void placePhoneAt(Double lat, double lng) throws Exception {
		// With a null latitude the fix stays null and the longitude is ignored, so the phone has
		// no last known location.
		Location fix = null;
		if (lat != null) {
			fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			// 25 m accuracy, time now, so the fix counts as fresh.
			fix.setAccuracy(25);
			fix.setTime(System.currentTimeMillis());
		}
		shadowOf((LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** The phone puts this phone into a group of its own and asks for its location, which this phone then handles. */
	@SuppressWarnings("unchecked")
	void ask(OtherPhone asking) throws Exception {
		// The group's member map is keyed by member id, and its one key is this phone's
		// membership.
		Map<String, Object> group = OtherPhone.map(OtherPhone.addGroup(asking.id, ME));
		String memberId = ((Map<String, Object>) group.get("groupMemberMap")).keySet().iterator().next();
		// The server answers "true" once the request is sent to this phone.
		assertEquals("true", OtherPhone.get("/webservice/group_location/update_individual_location_in_group_request/" + memberId + "/NETWORK"));
		// Runs the service that the request's push started on this phone.
		ThisPhone.runNextService();
	}

	/** What the asking phone gets once this phone has dealt with the request (the app then lets its wake lock go). */
	List<Map<String, String>> answer(OtherPhone asking) throws Exception {
		// The static wake lock is released when handling ends, whether or not a reply was sent, so
		// an empty list afterwards means no answer.
		App.waitFor(() -> !ReflectionHelpers.<WakeLock>getStaticField(MapyouAndroidCommonUtils.class, "wakeLock").isHeld());
		return asking.pushes();
	}

	List<Map<String, String>> answerTo(OtherPhone asking) throws Exception {
		ask(asking);
		return answer(asking);
	}

	void assertAnsweredWithLocation(List<Map<String, String>> answer) {
		// Exactly one push, of the group-location type, with the coordinates from placePhoneAt.
		assertEquals(1, answer.size());
		assertEquals("GCM_RECEIVE_GROUP_LOCATION_TYPE", answer.get(0).get("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals(31.2304, Double.parseDouble(answer.get(0).get("UPLOAD_LOC_INFO_LAT")), 1e-6);
		assertEquals(121.4737, Double.parseDouble(answer.get(0).get("UPLOAD_LOC_INFO_LNG")), 1e-6);
	}

	void setVisibility(EnumLocationVisibility visibility) {
		// The plugin switch is turned on together with the visibility, so only the visibility
		// varies in the test below.
		App.prefs().edit().putBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", true)
				.putInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION", visibility.getValueInt()).commit();
	}

	@Test
	public void requestIsAnsweredWithThisPhonesLocation() throws Exception {
		// Only the switch is set; with the default visibility, the friend in the phone book is
		// answered.
		App.prefs().edit().putBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", true).commit();
		placePhoneAt(31.2304, 121.4737);
		assertAnsweredWithLocation(answerTo(friend));
	}

	@Test
	public void visibilitySettingDecidesWhoGetsAnAnswer() throws Exception {
		placePhoneAt(31.2304, 121.4737);
		OtherPhone stranger = new OtherPhone("13900000009");
		setVisibility(EnumLocationVisibility.NOBODY);
		// NOBODY: the friend gets no reply.
		assertEquals(0, answerTo(friend).size());
		setVisibility(EnumLocationVisibility.TRUST_LIST);
		// TRUST_LIST with an empty trust list: still no reply.
		assertEquals(0, answerTo(friend).size());
		TrustListService.getInstance().addPhoneNumberInTrustList(FRIEND);
		// The same request is answered once the friend's number is trusted.
		assertAnsweredWithLocation(answerTo(friend));
		setVisibility(EnumLocationVisibility.PHONE_BOOK);
		// PHONE_BOOK: 13900000009 is not among the contacts, so it gets nothing.
		assertEquals(0, answerTo(stranger).size());
		setVisibility(EnumLocationVisibility.EVERYONE);
		// EVERYONE answers even that stranger.
		assertAnsweredWithLocation(answerTo(stranger));
	}

	@Test
	public void withoutAFixInTimeTheTimeoutIsReported() throws Exception {
		App.prefs().edit().putBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", true).commit();
		placePhoneAt(null, 0);
		// The timer from any earlier request, read so that the new one can be told apart from it.
		Object earlierTimer = ReflectionHelpers.getField(MapyouAndroidConstants.myLocationClient, "getLocationTimeoutThread");
		ask(friend);
		// the location client's timer for this request: after 60 s without a fix it sends message 0 to its handler;
		// here that message is sent at once
		Object[] timer = new Object[1];
		// The one-element array lets the lambda keep the thread it found; the wait ends once a
		// different timer exists.
		App.waitFor(() -> (timer[0] = ReflectionHelpers.getField(MapyouAndroidConstants.myLocationClient, "getLocationTimeoutThread")) != null
				&& timer[0] != earlierTimer);
		((Thread) timer[0]).interrupt();
		((Handler) ReflectionHelpers.getField(timer[0], "mHandler")).sendEmptyMessage(0);
		// Interrupting the thread stops it from sending a second message after the one sent here.
		List<Map<String, String>> answer = answer(friend);
		assertEquals(1, answer.size());
		// With no fix, the reply is the timeout type instead of a location.
		assertEquals("GCM_GROUP_LOCATION_TIMEOUT_TYPE", answer.get(0).get("GCM_RECEIVED_MESSAGE_TYPE"));
	}

	@Test
	public void withTheFeatureOffANotificationOffersToTurnItOnAndThenAnswers() throws Exception {
		// The plugin switch is left off here, so the request becomes a notification instead of a
		// reply.
		placePhoneAt(31.2304, 121.4737);
		ask(friend);
		// Title and text come from resources, with the friend's contact name put into the text.
		Notification notification = notification(App.context().getString(R.string.get_your_location),
				App.context().getString(R.string.want_to_get_your_location, "Friend"));
		// Opens the screen that tapping the notification would open.
		App.open(shadowOf(notification.contentIntent).getSavedIntent());
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(App.context().getString(R.string.enable_get_friends_location), shadowOf(offer).getTitle());
		// "don't ask again" ticked and unticked again is not kept
		offer.findViewById(R.id.checkbox).performClick();
		offer.findViewById(R.id.checkbox).performClick();
		// Read with a default of true, so false means the box's final unticked state was what got
		// stored.
		assertFalse(App.prefs().getBoolean("GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY", true));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button turns the plugin on; this waits for the stored switch.
		App.waitFor(() -> App.prefs().getBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", false));
		// Runs the service that the screen started to send the answer.
		ThisPhone.runNextService();
		// started from the screen, this run holds no wake lock: the answer itself is awaited
		List<Map<String, String>> answer = new ArrayList<Map<String, String>>();
		// addAll is true once pushes arrive; the list is kept across tries and the wait ends when
		// it holds anything.
		App.waitFor(() -> answer.addAll(friend.pushes()) || !answer.isEmpty());
		assertAnsweredWithLocation(answer);
	}

	/** Waits for the app's notification, checks what it says and returns it. */
	Notification notification(String title, String text) throws Exception {
		ShadowNotificationManager notifications = shadowOf((NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE));
		// Exactly one notification is expected before its title and text are checked.
		App.waitFor(() -> notifications.size() == 1);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals(title, shadowOf(notification).getContentTitle());
		assertEquals(text, shadowOf(notification).getContentText());
		return notification;
	}

	/** This phone asks the friend, a member of its group, for a location (J21); the id of the request the friend gets. */
	String askFriend(GroupMember member) throws Exception {
		// Sends this phone's request for the member's location through the server, which pushes it
		// to the friend.
		OtherPhone.get("/webservice/group_location/update_individual_location_in_group_request/" + member.groupMemberIdOnServer + "/NETWORK");
		// The request id that the friend must quote when it uploads its location or a timeout.
		return friend.pushes().get(0).get("GROUP_MEMBER_LOCATION_ID");
	}

	@Test
	public void askedForLocationIsStoredAndItsNotificationOpensTheMapThere() throws Exception {
		// A group with only the friend; its one member is the one asked.
		GroupMember member = ThisPhone.addGroup(FRIEND).get(0);
		OtherPhone.post("/webservice/group_location/uploadLocInfoForGroup", "GROUP_MEMBER_LOCATION_ID", askFriend(member),
				"UPLOAD_LOC_INFO_LAT", "31.2304", "UPLOAD_LOC_INFO_LNG", "121.4737", "UPLOAD_LOC_INFO_ADDRESS", "People's Square", "UPLOAD_LOC_INFO_RADIUS", "25");
		// Runs the service that the friend's upload started on this phone.
		ThisPhone.runNextService();
		// Title names the friend; text is the uploaded address.
		Notification notification = notification(App.context().getString(R.string.someone_location, "Friend"), "People's Square");
		// The uploaded latitude is stored as the member's last location.
		assertEquals(31.2304, GroupLocationService.getInstance().getLastGroupMemberLocationWithLatLngByGroupMember(member.getId()).lat, 1e-6);

		Activity map = App.open(shadowOf(notification.contentIntent).getSavedIntent());
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// The map has opened on the location once it reaches zoom 20.
		App.waitFor(() -> mapView.getMap().getMapStatus().zoom == 20);
		// The point is converted from a network fix to the map's coordinates before projection,
		// and must land within 1 px of the map's centre.
		Point there = mapView.getMap().getProjection().toScreenLocation(
				TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(31.2304, 121.4737), EnumLocationType.NETWORK));
		assertEquals(mapView.getWidth() / 2, there.x, 1);
		assertEquals(mapView.getHeight() / 2, there.y, 1);
	}

	@Test
	public void twoLocationsInQuickSuccessionAreEachStoredWhereTheyWere() throws Exception {
		GroupMember member = ThisPhone.addGroup(FRIEND).get(0);
		// Both requests go out before either answer, so two uploads arrive together.
		String first = askFriend(member);
		String second = askFriend(member);
		OtherPhone.post("/webservice/group_location/uploadLocInfoForGroup", "GROUP_MEMBER_LOCATION_ID", first,
				"UPLOAD_LOC_INFO_LAT", "31.2304", "UPLOAD_LOC_INFO_LNG", "121.4737", "UPLOAD_LOC_INFO_ADDRESS", "People's Square", "UPLOAD_LOC_INFO_RADIUS", "25");
		OtherPhone.post("/webservice/group_location/uploadLocInfoForGroup", "GROUP_MEMBER_LOCATION_ID", second,
				"UPLOAD_LOC_INFO_LAT", "39.9087", "UPLOAD_LOC_INFO_LNG", "116.3975", "UPLOAD_LOC_INFO_ADDRESS", "Tiananmen", "UPLOAD_LOC_INFO_RADIUS", "25");
		// Runs the services that the two upload pushes started.
		ThisPhone.runNextServices(2);
		App.waitFor(() -> new Select().from(GroupMemberLocation.class).where("groupMemberId = ?", member.getId()).execute().size() == 2);
		// Ordered by row id, each upload has its own row with its own address and latitude, not
		// one overwritten by the other.
		List<GroupMemberLocation> rows = new Select().from(GroupMemberLocation.class).where("groupMemberId = ?", member.getId()).orderBy("Id").execute();
		assertEquals("People's Square", rows.get(0).address);
		assertEquals(31.2304, rows.get(0).lat, 1e-6);
		assertEquals("Tiananmen", rows.get(1).address);
		assertEquals(39.9087, rows.get(1).lat, 1e-6);
	}

	@Test
	public void timeoutOfTheAskedForLocationIsAnnounced() throws Exception {
		GroupMember member = ThisPhone.addGroup(FRIEND).get(0);
		// The friend reports that no fix came in time for this request.
		OtherPhone.get("/webservice/group_location/locationTimeout/" + askFriend(member));
		ThisPhone.runNextService();
		notification(App.context().getString(R.string.location_timeout_title, "Friend"),
				App.context().getString(R.string.location_timeout_content, App.context().getString(R.string.network)));
		// A timeout stores no location for the member.
		assertNull(GroupLocationService.getInstance().getLastGroupMemberLocationWithLatLngByGroupMember(member.getId()));
	}

	@Test
	public void contactWhoJustRegisteredIsMarkedRegisteredInThePicker() throws Exception {
		// Registering the newcomer pushes a registration event to this phone.
		new OtherPhone(NEWCOMER);
		ThisPhone.runNextService();
		// The newcomer's number joins the set of registered numbers kept in the preferences.
		App.waitFor(() -> App.prefs().getStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", Collections.<String>emptySet()).contains(NEWCOMER));

		PhoneBookListForTrustListActivity picker = Robolectric.buildActivity(PhoneBookListForTrustListActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		// Both contacts are listed once the picker has loaded.
		App.waitFor(() -> list.getChildCount() == 2);
		View row = list.getChildAt(0);
		assertEquals(NEWCOMER, ((TextView) row.findViewById(R.id.phone_number)).getText().toString());
		// The registered indicator is shown on the newcomer's row.
		assertEquals(View.VISIBLE, row.findViewById(R.id.registered_phone_indicator_image_view).getVisibility());
	}
}
