/*
 * Drives receipt of a message from a second phone from start to finish. setUp starts the server on
 * a fixed port, registers both numbers and puts the friend in this phone's group. Each test has
 * the friend send over HTTP, runs the service that the push starts, and reads back the stored
 * GroupMemberLocation rows. Every wait goes through App.waitFor, which idles the main looper
 * between checks, so background work and UI updates keep moving while a test waits. The outcome is
 * read from notifications, the app's static wake lock and the map's info window.
 */
package com.belvebex.mapyou.lib.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;

import com.activeandroid.query.Select;
import com.baidu.mapapi.map.MapView;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.PhoneCallStatus;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.testsupport.ThisPhone;
import com.belvebex.tuxin.android.activity.GroupLocationActivity;
import com.belvebex.tuxin.android.systemservice.CallMonitorSystemService;

import stubserver.MapyouServer;

/**
 * J24: what the friend's phone sends reaches this phone through the server replacement and the push
 * stand-in, is stored with its files, and is announced.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PushedMessageTest {

	static final String ME = "13800000001";
	static final String FRIEND = "13800000002";

	MapyouServer server;
	OtherPhone friend;
	GroupMember member;

	@Before
	public void setUp() throws Exception {
		server = App.startServer();
		PhoneProvider.install().addContact("Bob", FRIEND);
		friend = new OtherPhone(FRIEND);
		ThisPhone.register(ME);
		// get(0) takes the first member of the group that addGroup returns; the tests compare
		// stored rows against this member's id and its user id.
		member = ThisPhone.addGroup(FRIEND).get(0);
	}

	@After
	public void tearDown() {
		// Stops the server after every test; App.startServer keeps retrying while the port is
		// bound, so a server left running would stall the next setUp until its retries run out.
		server.stop();
	}

	/** Runs the service that the push receiver starts for the next push, as the system does, until the message is stored. */
	GroupMemberLocation receive() throws Exception {
		// Counting rows before the service runs makes the wait below end only on a newly stored
		// row, not on rows left by an earlier receive in the same test.
		final int before = new Select().from(GroupMemberLocation.class).execute().size();
		ThisPhone.runNextService();
		App.waitFor(() -> new Select().from(GroupMemberLocation.class).execute().size() > before);
		// Ordering by Id descending picks the most recently inserted row, which is the one whose
		// arrival the wait just saw.
		return new Select().from(GroupMemberLocation.class).orderBy("Id DESC").executeSingle();
	}

	/** Waits until the app has dealt with the push: it then lets the phone sleep again. */
	static void handled() throws Exception {
		// Reads the app's static wake lock by reflection; its release marks the end of handling
		// even on paths that store or announce nothing, which is why the not-announced tests wait
		// here instead of on a row or a notification.
		App.waitFor(() -> !ReflectionHelpers.<PowerManager.WakeLock>getStaticField(MapyouAndroidCommonUtils.class, "wakeLock").isHeld());
	}

	/** The map opens the info window of the sender's message. */
	static void showsItsInfoWindow(final Activity map) throws Exception {
		// The map's info window field is read by reflection and the check passes once it is
		// non-null; the screenshot name is fixed, so every call overwrites the same image.
		App.waitFor(() -> ReflectionHelpers.getField(((MapView) map.findViewById(R.id.map)).getMap(), "infoWindow") != null);
		App.screenshot(map, "j24-map");
	}

	/** The screen the system reports in front. */
	static void inFront(Class<?> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(App.context(), screen);
		// Building an activity in a test does not make the activity manager report it as the front
		// screen, so the task list is replaced with one task whose top activity is the given
		// screen.
		shadowOf((ActivityManager) App.context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	static NotificationManager notifications() {
		return (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	Notification announced(final String title) throws Exception {
		// Waits for any notification but checks only the first one, so callers must cancel earlier
		// notifications before expecting a new title.
		App.waitFor(() -> shadowOf(notifications()).size() > 0);
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals(title, shadowOf(notification).getContentTitle().toString());
		return notification;
	}

	/** A file as the other phone's camera or microphone left it. */
	static File file(File dir, String name) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// Writes the file's own name as its content so each upload is non-empty; the tests later
		// look up the received copy by that same name.
		out.write(name.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void aPushedTextIsStoredAndItsNotificationOpensTheMap() throws Exception {
		// The fourth argument is the latitude; when it is given, send also fills longitude, radius
		// and location type, so the stored row gets lat 39.91.
		friend.send("Message", ME, "hi there", "39.91");
		GroupMemberLocation row = receive();
		assertEquals("hi there", row.message);
		assertEquals(member.getId(), row.groupMemberId);
		assertEquals(39.91, row.lat, 0.0001);
		Notification notification = announced("Message from Bob");
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.belvebex.tuxin.android.activity.GroupLocationActivity", opens.getComponent().getClassName());
		// The map intent picks the info window by the sender's user id, not by the member id;
		// opening it then waits for that window to show.
		assertEquals(member.userId.longValue(), opens.getLongExtra("KEY_INFO_WINDOW_USER_ID", 0));
		showsItsInfoWindow(App.open(opens));
	}

	@Test
	public void aLongTextIsFetchedByItsId() throws Exception {
		// A 4000-character text, which receive must still store in full and untruncated.
		char[] text = new char[4000];
		Arrays.fill(text, 'x');
		friend.send("Message", ME, new String(text), null);
		assertEquals(new String(text), receive().message);
	}

	@Test
	public void aLongTextThatCannotBeFetchedIsNotAnnounced() throws Exception {
		// new char[4000] is all '\0', so replace turns it into the same 4000-'x' text as the test
		// above.
		friend.send("Message", ME, new String(new char[4000]).replace('\0', 'x'), null);
		// Waits only until the push receiver has queued its service, without running it, so the
		// server can be stopped before the service makes any request.
		App.waitFor(() -> shadowOf(App.context()).peekNextStartedService() != null);
		// the connection is lost before this phone fetches the text
		server.stop();
		ThisPhone.runNextService();
		// No row is stored on this path, so receive() would time out; the released wake lock marks
		// that the service has finished.
		handled();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void twoTextsInQuickSuccessionAreEachStoredAsSent() throws Exception {
		friend.send("Message", ME, "first", null);
		friend.send("Message", ME, "second", "39.91");
		// Both services run before any wait, so the two pushes are handled close together; neither
		// may overwrite or reorder the other.
		ThisPhone.runNextServices(2);
		App.waitFor(() -> new Select().from(GroupMemberLocation.class).where("groupMemberId = ?", member.getId()).execute().size() == 2);
		List<GroupMemberLocation> rows = new Select().from(GroupMemberLocation.class).where("groupMemberId = ?", member.getId()).orderBy("Id").execute();
		assertEquals("first", rows.get(0).message);
		// The first text was sent without a latitude, so its lat must stay null and not take the
		// second message's 39.91.
		assertNull(rows.get(0).lat);
		assertEquals("second", rows.get(1).message);
		assertEquals(39.91, rows.get(1).lat, 0.0001);
	}

	@Test
	public void photoAndVoiceAreFetchedAndTheirNotificationsOpenTheConversation() throws Exception {
		File sent = App.context().getCacheDir();
		// A photo goes up as a large and a small jpg sharing a prefix, with empty text and no
		// location.
		friend.send("Photo", ME, "", null, file(sent, "7777_large.jpg"), file(sent, "7777_small.jpg"));
		assertEquals(GroupMemberLocation.EnumGrMemLocType.IMAGE, receive().enumGrMemLocType);
		assertTrue(MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "7777_small.jpg").exists());
		Intent opens = shadowOf(announced("Bob sent you a photo").contentIntent).getSavedIntent();
		assertEquals(MessageHistoryListActivity.class.getName(), opens.getComponent().getClassName());
		// The photo notification targets the conversation screen, keyed by member id, whereas the
		// text notification targets the map, keyed by user id.
		assertEquals(member.getId().longValue(), opens.getLongExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", 0));
		final Activity conversation = App.open(opens);
		App.waitFor(() -> conversation.findViewById(R.id.image_left_container).getVisibility() == View.VISIBLE);

		// Clears the photo notification so that announced, which reads only the first
		// notification, sees the voice one.
		notifications().cancelAll();
		friend.send("Voice", ME, "", null, file(sent, "8888.3gp"));
		assertEquals(GroupMemberLocation.EnumGrMemLocType.VOICE, receive().enumGrMemLocType);
		assertTrue(MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "8888.3gp").exists());
		announced("Bob sent you a voice message");
	}

	@Test
	public void aMemberWithNotificationsOffIsStoredButNotAnnounced() throws Exception {
		// The flag is saved so that it is in the stored member row when the push is handled.
		member.enableNotification = false;
		member.save();
		friend.send("Message", ME, "quietly", null);
		assertEquals("quietly", receive().message);
		handled();
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void aTextIsShownInTheOpenConversationOrOnTheOpenMapInsteadOfANotification() throws Exception {
		App.open(new Intent(App.context(), MessageHistoryListActivity.class).putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", member.getId()));
		// With the conversation reported in front, the incoming text must be marked viewed and
		// must trigger a vibration instead of a notification.
		inFront(MessageHistoryListActivity.class);
		friend.send("Message", ME, "while reading", "39.91");
		assertTrue(receive().isViewed);
		handled();
		assertTrue(shadowOf((Vibrator) App.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		Activity map = App.open(new Intent(App.context(), GroupLocationActivity.class));
		inFront(GroupLocationActivity.class);
		friend.send("Message", ME, "on the map", "39.91");
		receive();
		handled();
		showsItsInfoWindow(map);
		// Neither message posted a notification, since each arrived while its screen was in front.
		assertEquals(0, shadowOf(notifications()).size());

		// a call ends while the map is open: the same broadcast, without extras, reaches the map
		Intent callEnded = new Intent().putExtra("CALL_STATUS_KEY", PhoneCallStatus.IDLE);
		// startCommand(0, 1) delivers callEnded with flags 0 and start id 1; the assertion holds
		// only if the service calls stopSelf while handling the idle status.
		assertTrue(shadowOf(Robolectric.buildService(CallMonitorSystemService.class, callEnded).create().startCommand(0, 1).get()).isStoppedBySelf());
	}
}
