/*
 * Follows a location request from the group map to a member and back. setUp starts the stub
 * server, puts FRIEND in the phone book, registers this phone and makes a group with FRIEND and
 * STRANGER. It then turns the feature preference on, opens GroupLocationActivity and waits for
 * both member icons. askForLocationOf taps a member's icon, whose view id is the member's userId,
 * and then the button it reveals. The first test reads the friend's pushes, posts his answer to
 * the server and runs the service the app starts; the second expects the not-registered dialog.
 */
package com.belvebex.tuxin.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.testsupport.ThisPhone;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;

import stubserver.MapyouServer;

/**
 * Asking a group member for their location from the map (J21), and their answer shown on the open map (J23).
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsLocationTest {

	static final String FRIEND = "13900000002";
	/**
	 * Never registered on the server, unlike FRIEND, whose OtherPhone is created in setUp.
	 */
	static final String STRANGER = "13900000005";

	MapyouServer server;
	OtherPhone friend;
	List<GroupMember> members;
	GroupLocationActivity map;

	@Before
	public void setUp() throws Exception {
		server = App.startServer();
		PhoneProvider.install().addContact("Friend", FRIEND);
		friend = new OtherPhone(FRIEND);
		ThisPhone.register("13900000001");
		members = ThisPhone.addGroup(FRIEND, STRANGER);
		// Set before the activity is built, so the map starts with the feature on.
		App.prefs().edit().putBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", true).commit();
		map = Robolectric.buildActivity(GroupLocationActivity.class).setup().get();
		App.waitFor(() -> map.groupMemberLinearLayout.getChildCount() == 2);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Taps the member's icon on the map, then the get-location button that it shows. */
	void askForLocationOf(GroupMember member) throws Exception {
		map.findViewById(member.userId.intValue()).performClick();
		App.waitFor(() -> map.getFriendLocationIconContainer.isShown());
		map.getFriendLocationIconContainer.performClick();
	}

	@Test
	public void memberAskedFromTheMapGetsTheRequestAndTheirAnswerShowsOnTheOpenMap() throws Exception {
		askForLocationOf(members.get(0));
		App.waitFor(() -> map.getString(R.string.successfully_send_group_update_request).equals(ShadowToast.getTextOfLatestToast()));
		// The request push carries GROUP_MEMBER_LOCATION_ID, which the friend's upload below sends
		// back to link his answer to this request.
		List<Map<String, String>> requests = friend.pushes();
		assertEquals("GCM_REQUEST_GROUP_LOCATION_TYPE", requests.get(0).get("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals("NETWORK", requests.get(0).get("GROUP_LOCATION_TYPE"));

		// the friend's phone answers; here the map is in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The task list reports the group map as the top activity, so the app treats the map as
		// open in front.
		task.topActivity = new ComponentName(map, GroupLocationActivity.class);
		shadowOf((ActivityManager) map.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		OtherPhone.post("/webservice/group_location/uploadLocInfoForGroup", "GROUP_MEMBER_LOCATION_ID", requests.get(0).get("GROUP_MEMBER_LOCATION_ID"),
				"UPLOAD_LOC_INFO_LAT", "31.2304", "UPLOAD_LOC_INFO_LNG", "121.4737", "UPLOAD_LOC_INFO_ADDRESS", "People's Square", "UPLOAD_LOC_INFO_RADIUS", "25");
		// Runs the service the app starts after the server passes the friend's answer on.
		ThisPhone.runNextService();

		App.waitFor(() -> map.markerListInMap.size() == 1 && map.mMap.getMapStatus().zoom == 20);
		// The expected position is the raw coordinates converted the way the app converts a
		// network location.
		LatLng there = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(31.2304, 121.4737), EnumLocationType.NETWORK);
		assertEquals(there.latitude, map.markerListInMap.get(0).getPosition().latitude, 1e-9);
		Point centre = map.mMap.getProjection().toScreenLocation(there);
		// The marker must sit at the map view's centre, within one pixel in each direction.
		assertEquals(map.mapView.getWidth() / 2, centre.x, 1);
		assertEquals(map.mapView.getHeight() / 2, centre.y, 1);
	}

	@Test
	public void askingAMemberWhoIsNotRegisteredSaysSo() throws Exception {
		askForLocationOf(members.get(1));
		// after the progress dialog, the answer
		App.waitFor(() -> map.getString(R.string.info_user_not_register_title).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}
}
