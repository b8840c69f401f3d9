/*
 * Drives the conversation screen, the group map's quick reply, the my-location picker and the
 * full-size photo screen under Robolectric, and checks what reaches a second phone through a local
 * stub server. setUp starts the server, adds the friend to the phone book, registers this phone,
 * gives the location manager a network fix and creates a group with the friend, keeping that
 * member for the intents and rows the tests build. Helpers open the conversation, read the newest
 * GroupMemberLocation row, take the friend's push, and play the device's camera, microphone and
 * fixes. tearDown stops the server after each test.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumSendStatus;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.testsupport.ThisPhone;
import com.belvebex.tuxin.android.activity.GroupLocationActivity;
import com.belvebex.tuxin.android.activity.MyLocationMapActivity;

import stubserver.MapyouServer;

/**
 * Sending from the conversation page and the map (J14-J17), the conversation itself (J19) and a
 * photo full size (J20), against the server replacement; the friend is a second phone on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MessagingTest {

	/**
	 * Number registered for this phone in setUp; the friend addresses its photo to it.
	 */
	static final String ME = "13800000001";
	/**
	 * The friend's number: put in the phone book, used for the second phone and for the group the
	 * conversation targets.
	 */
	static final String FRIEND = "13800000002";

	/**
	 * A new server per test, stopped in tearDown; one test locks on it to hold back a reply,
	 * another stops and restarts it.
	 */
	MapyouServer server;
	/**
	 * The second phone; its pushes show what the server delivered.
	 */
	OtherPhone friend;
	/**
	 * First member of the group made with the friend; its id addresses the conversation and stored
	 * rows, and its userId the map's member icon.
	 */
	GroupMember member;

	@Before
	public void setUp() throws Exception {
		server = App.startServer();
		PhoneProvider.install().addContact("Bob", FRIEND);
		friend = new OtherPhone(FRIEND);
		// The fix given after registration has latitude 39.9087, which the send tests later expect
		// in the friend's push.
		ThisPhone.register(ME);
		where(39.9087, 116.3975);
		member = ThisPhone.addGroup(FRIEND).get(0);
	}

	@After
	public void tearDown() {
		// Runs after every test, including those that stopped and restarted the server.
		server.stop();
	}

	/** The phone's network fix (the device's part). */
	static void where(double lat, double lng) {
		// A network fix with 25 m accuracy and the current time, handed to the shadow location
		// manager.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(25);
		fix.setTime(System.currentTimeMillis());
		locationManager().simulateLocation(fix);
	}

	static ShadowLocationManager locationManager() {
		// Robolectric shadow of the app context's location manager, shared by where() and
		// chooseMyLocation().
		return shadowOf((LocationManager) App.context().getSystemService(Context.LOCATION_SERVICE));
	}

	ActivityController<MessageHistoryListActivity> conversation() throws Exception {
		// Builds the conversation with the three extras it reads (member id, contact name, phone
		// number) and runs it to resumed with setup().
		final ActivityController<MessageHistoryListActivity> page = Robolectric.buildActivity(MessageHistoryListActivity.class,
				new Intent(App.context(), MessageHistoryListActivity.class)
						.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", member.getId())
						.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", "Friend")
						.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", FRIEND)).setup();
		// Returns only once the screen holds a latitude, so later sends carry the fix from setUp
		// rather than none.
		App.waitFor(() -> page.get().getLocationData().getLatitude() != null);
		return page;
	}

	static void type(Activity page, String text) {
		((EditText) page.findViewById(R.id.message_to_be_sent)).setText(text);
	}

	GroupMemberLocation lastRow() {
		// The row with the highest Id counts as the newest message; executeSingle is expected to
		// give null on an empty table.
		return new Select().from(GroupMemberLocation.class).orderBy("Id DESC").executeSingle();
	}

	/** Waits until there are that many messages and the last one has that status. */
	GroupMemberLocation waitFor(final int rows, final EnumSendStatus status) throws Exception {
		// Count and status must match together, so a row still being sent, or an extra row, keeps
		// the wait going.
		App.waitFor(() -> new Select().from(GroupMemberLocation.class).execute().size() == rows && lastRow().enumSendStatus == status);
		return lastRow();
	}

	Map<String, String> nextPush() throws Exception {
		List<Map<String, String>> pushes = friend.pushes();
		// Each call expects exactly one push from friend.pushes(); tests that send twice call this
		// once per send.
		assertEquals(1, pushes.size());
		return pushes.get(0);
	}

	@Test
	public void textWithMyLocationFromTheConversationAndItsDraft() throws Exception {
		ActivityController<MessageHistoryListActivity> page = conversation();
		type(page.get(), "half written");
		// Tearing the page down with text typed is the step that should keep the draft.
		page.pause().stop().destroy();

		final MessageHistoryListActivity again = conversation().get();
		// The new page restores the draft asynchronously, so the test waits for the text instead
		// of checking right after setup.
		App.waitFor(() -> "half written".equals(((EditText) again.findViewById(R.id.message_to_be_sent)).getText().toString()));
		type(again, "hello");
		final View sending = again.findViewById(android.R.id.list);
		// Holding the monitor on server keeps the reply back, so the wait inside the block sees
		// the list row's loading animation before the send can finish.
		synchronized (server) { // the server answers once this lets go
			again.findViewById(R.id.send_message_button).performClick();
			App.waitFor(() -> sending.findViewById(R.id.loadingGif) != null && sending.findViewById(R.id.loadingGif).getVisibility() == View.VISIBLE);
		}
		// Once the lock is released the send completes, leaving one stored row with the typed
		// text.
		assertEquals("hello", waitFor(1, EnumSendStatus.SUCCEED).message);
		Map<String, String> push = nextPush();
		assertEquals("hello", push.get("MESSAGING_LOC_INFO_MESSAGE"));
		// The latitude from setUp's fix travels with the text.
		assertEquals("39.9087", push.get("MESSAGING_LOC_INFO_LAT"));
		App.screenshot(again, "j14-conversation");
	}

	/** The group map, once the friend's icon on its member strip has been tapped. */
	Activity mapWithTheFriendTapped() throws Exception {
		final Activity map = App.open(new Intent(App.context(), GroupLocationActivity.class));
		// The member strip's icon uses the member's userId as its view id, so the wait ends once
		// the strip is built.
		App.waitFor(() -> map.findViewById(member.userId.intValue()) != null);
		map.findViewById(member.userId.intValue()).performClick();
		return map;
	}

	@Test
	public void quickReplyOnTheMap() throws Exception {
		final Activity map = mapWithTheFriendTapped();
		// Tapping the friend's icon should reveal the quick reply box, which reuses the composer's
		// view ids.
		App.waitFor(() -> map.findViewById(R.id.quickReplyContainer).getVisibility() == View.VISIBLE);
		type(map, "from the map");
		map.findViewById(R.id.send_message_button).performClick();
		// On the map the only sign of success waited on is the toast; the push then confirms text
		// and latitude.
		App.waitFor(() -> ShadowToast.showedToast("Message sent."));
		Map<String, String> push = nextPush();
		assertEquals("from the map", push.get("MESSAGING_LOC_INFO_MESSAGE"));
		assertEquals("39.9087", push.get("MESSAGING_LOC_INFO_LAT"));
	}

	@Test
	public void comingBackToTheConversationWhileItsGuideShowsMovesToTheNextGuide() throws Exception {
		final Activity map = mapWithTheFriendTapped();
		App.waitFor(() -> map.findViewById(R.id.message_history_icon_container).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.message_history_icon_container).performClick();
		// Built as a controller from the started intent so the test can drive pause, stop, restart
		// and resume itself.
		ActivityController<MessageHistoryListActivity> page = Robolectric.buildActivity(MessageHistoryListActivity.class, App.nextStartedActivity()).setup();
		View screen = page.get().getWindow().getDecorView();
		// On first entry the type-message guide is on screen.
		assertNotNull(shown(screen, page.get().getString(R.string.lbl_guide_type_message)));
		// Stopping and restarting while that guide shows should replace it with the location-icon
		// guide.
		page.pause().stop().restart().resume();
		assertNull(shown(screen, page.get().getString(R.string.lbl_guide_type_message)));
		assertNotNull(shown(screen, page.get().getString(R.string.lbl_guide_location_icon)));
	}

	/**
	 * Opens my-location from the composer, clears the location there or lets the phone find one
	 * (the device's new fix at lat), confirms, and hands the answer back as the system does.
	 */
	void chooseMyLocation(ActivityController<MessageHistoryListActivity> page, Double lat) throws Exception {
		// Clearing the last known network fix leaves the picker only the fix given below.
		locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		page.get().findViewById(R.id.location_found_container).performClick();
		final Activity myLocation = App.open(App.nextStartedActivity());
		// Null means clear the location; a number makes the device report a fix at that latitude
		// and longitude 116.30.
		if (lat == null) {
			myLocation.findViewById(R.id.no_my_location_container).performClick();
		} else {
			where(lat, 116.30);
			// The picker's private currentMarker being set shows the new fix has been placed on
			// its map.
			App.waitFor(() -> ReflectionHelpers.getField(myLocation, "currentMarker") != null);
		}
		// Done is found by its label or content description through shown().
		shown(myLocation.getWindow().getDecorView(), myLocation.getString(R.string.done)).performClick();
		Intent back = App.nextStartedActivity();
		// The picker answers by starting the conversation again, not by a result, so the intent
		// names MessageHistoryListActivity.
		assertEquals(MessageHistoryListActivity.class.getName(), back.getComponent().getClassName());
		// The intent is delivered between stop and restart, the order an activity already in the
		// back stack goes through.
		page.pause().stop().newIntent(back).restart().resume();
	}

	@Test
	public void myLocationIsClearedOrChosenForWhatISend() throws Exception {
		ActivityController<MessageHistoryListActivity> page = conversation();
		chooseMyLocation(page, null);
		// Clearing leaves the screen without a latitude.
		assertNull(page.get().getLocationData().getLatitude());
		type(page.get(), "nowhere");
		page.get().findViewById(R.id.send_message_button).performClick();
		waitFor(1, EnumSendStatus.SUCCEED);
		// With no location the push carries the latitude as an empty string.
		assertEquals("", nextPush().get("MESSAGING_LOC_INFO_LAT"));

		chooseMyLocation(page, 39.95);
		type(page.get(), "here");
		page.get().findViewById(R.id.send_message_button).performClick();
		// Two rows now, the newest of them sent.
		waitFor(2, EnumSendStatus.SUCCEED);
		// 39.95 is the latitude chooseMyLocation gave through where().
		assertEquals("39.95", nextPush().get("MESSAGING_LOC_INFO_LAT"));
	}

	@Test
	public void myLocationMapKeepsOneMapWhenItIsRecreated() throws Exception {
		conversation().get().findViewById(R.id.location_found_container).performClick();
		ActivityController<MyLocationMapActivity> myLocation = Robolectric.buildActivity(MyLocationMapActivity.class, App.nextStartedActivity()).setup();
		myLocation.recreate(); // as a turn of the phone does
		// After recreation the map container must hold one child, not one per creation.
		assertEquals(1, ((ViewGroup) myLocation.get().findViewById(R.id.map)).getChildCount());
	}

	/** The view that shows this text or is described by it, such as a message in the list or an action in the action bar. */
	public static View shown(View view, String text) {
		// Matches on content description first, then on a TextView's text; a null description
		// becomes the string "null" through String.valueOf.
		if (text.equals(String.valueOf(view.getContentDescription())) || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		View found = null;
		// Depth-first over the children, stopping at the first match; a view that is not a
		// ViewGroup ends the loop at once and returns null.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = shown(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}

	/** The bubble of the received message that shows this text (any, for null), once the app has bound it. */
	static View bubble(final Activity page, final String text) throws Exception {
		// One-element array so the lambda can hand the found view out.
		final View[] bubble = new View[1];
		App.waitFor(() -> {
			View list = page.findViewById(android.R.id.list);
			// Null text takes the first left-hand bubble in the list; otherwise the view showing
			// the text is the starting point.
			bubble[0] = text == null ? list.findViewById(R.id.message_frame_left) : shown(list, text);
			// Climbs from the matched text to the enclosing left-hand bubble frame.
			while (bubble[0] != null && bubble[0].getId() != R.id.message_frame_left) {
				bubble[0] = (View) bubble[0].getParent();
			}
			// Waiting for a click listener makes sure the adapter has bound the row, not just
			// inflated it.
			return bubble[0] != null && bubble[0].hasOnClickListeners();
		});
		return bubble[0];
	}

	/** Binds the list row that holds this view to the item at that position, as the list does with a row it recycles. */
	static View bind(View inRow, int position) {
		// Climbs until the view whose parent is the ListView, which is the row itself.
		while (!(inRow.getParent() instanceof ListView)) {
			inRow = (View) inRow.getParent();
		}
		ListView list = (ListView) inRow.getParent();
		// Passing the row as convertView makes the adapter rebind that same view, as it does on
		// recycling.
		return list.getAdapter().getView(position, inRow, list);
	}

	/** Waits until the background tasks that the app has queued so far have run and handed back their results. */
	static void afterQueuedTasks() throws Exception {
		// An empty task queued after the app's; execute() uses AsyncTask's serial executor, so it
		// finishes only after the tasks queued before it.
		final AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		App.waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/** Whether the player that the screen or list keeps is playing. */
	static boolean playing(Object owner) {
		// Reads the owner's private mPlayer field; no player counts as not playing.
		MediaPlayer player = ReflectionHelpers.getField(owner, "mPlayer");
		return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/** A photo as the camera or gallery leaves it (the device's part). */
	static File picture(File file) throws Exception {
		// A 640x480 solid blue bitmap written as JPEG at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * rows is how many messages should exist so far: 1 after the camera photo, 2 after the gallery
	 * one.
	 */
	void photoReachesTheFriend(int rows) throws Exception {
		String fileName = waitFor(rows, EnumSendStatus.SUCCEED).fileName;
		Map<String, String> push = nextPush();
		// The push type and file name must match the stored row, and the server must serve a
		// non-empty large version under that name.
		assertEquals("GCM_IMAGE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals(fileName, push.get("MESSAGING_LOC_INFO_FILE_NAME"));
		assertTrue(OtherPhone.get("/webservice/messaging/requestFile/" + fileName + "_large.jpg").length() > 0);
	}

	@Test
	public void photoFromTheCameraOrTheGallery() throws Exception {
		ActivityController<MessageHistoryListActivity> controller = conversation();
		MessageHistoryListActivity page = controller.get();
		page.findViewById(R.id.additional_message_type_button).performClick();
		page.findViewById(R.id.take_a_photo).performClick();
		// The camera request is the activity started for a result; its EXTRA_OUTPUT uri is where
		// the app expects the photo.
		Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
		// Stop while the camera is in front, write the photo, then restart, deliver RESULT_OK with
		// no data and resume, the order the system uses when a result comes back.
		controller.pause().stop();
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		controller.restart();
		shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
		controller.resume();
		photoReachesTheFriend(1);

		page.findViewById(R.id.choose_a_picture).performClick();
		controller.pause().stop();
		// Choosing a picture opens a preview screen, which itself asks the gallery for a picture.
		final Activity preview = App.open(App.nextStartedActivity());
		Intent gallery = shadowOf(preview).getNextStartedActivityForResult().intent;
		File picked = picture(new File(App.context().getCacheDir(), "picked.jpg"));
		// The gallery answers with the picked file's uri as the data.
		shadowOf(preview).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		App.waitFor(() -> preview.findViewById(R.id.photoPreviewImageView).getVisibility() == View.VISIBLE);
		App.screenshot(preview, "j16-preview");
		shown(preview.getWindow().getDecorView(), preview.getString(R.string.lbl_send)).performClick();
		// Sending finishes the preview; the conversation then comes back and the second photo goes
		// out.
		assertTrue(preview.isFinishing());
		controller.restart().resume();
		photoReachesTheFriend(2);
		App.screenshot(page, "j16-conversation");
	}

	/** What the microphone leaves where the recorder was told to write, and what the player finds there (the device's part). */
	static void recorded(String path) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		// Writes fixed bytes at path, which the voice test later expects the server to return
		// unchanged.
		out.write("#!AMR\n voice".getBytes("UTF-8"));
		out.close();
		// Registers the path with ShadowMediaPlayer as 3000 ms long, so a player given it can be
		// prepared; the list shows that length as 3''.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Test
	public void voiceIsRecordedPlayedBackAndSent() throws Exception {
		final MessageHistoryListActivity page = conversation().get();
		page.findViewById(R.id.additional_message_type_button).performClick();
		page.findViewById(R.id.record_voice).performClick();
		page.findViewById(R.id.recordButtonContainer).performClick();
		// Recording starts asynchronously; the wait reads the page's private mRecorder until its
		// shadow reports recording.
		App.waitFor(() -> shadowOf(ReflectionHelpers.<MediaRecorder>getField(page, "mRecorder")).getState() == ShadowMediaRecorder.STATE_RECORDING);
		// The output path the app gave the recorder is where the recording must appear.
		recorded(shadowOf(ReflectionHelpers.<MediaRecorder>getField(page, "mRecorder")).getOutputPath());
		page.findViewById(R.id.stopButtonContainer).performClick();
		page.findViewById(R.id.playButton).performClick();
		App.waitFor(() -> playing(page));
		App.screenshot(page, "j17-playing");
		page.findViewById(R.id.sendButton).performClick();
		String fileName = waitFor(1, EnumSendStatus.SUCCEED).fileName;
		Map<String, String> push = nextPush();
		assertEquals("GCM_VOICE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals(fileName, push.get("MESSAGING_LOC_INFO_FILE_NAME"));
		// The server serves the voice under fileName plus .3gp with exactly the bytes recorded()
		// wrote.
		assertEquals("#!AMR\n voice", OtherPhone.get("/webservice/messaging/requestFile/" + fileName + ".3gp"));
	}

	@Test
	public void stoppingBeforeTheRecorderIsPreparedStartsNoRecording() throws Exception {
		final MessageHistoryListActivity page = conversation().get();
		page.findViewById(R.id.additional_message_type_button).performClick();
		page.findViewById(R.id.record_voice).performClick();
		List<Runnable> preparing = new ArrayList<Runnable>();
		// Capturing the executor's runnables holds back the recorder's preparation so the stop tap
		// can come first.
		ShadowPausedAsyncTask.overrideExecutor(preparing::add); // the prepare waits until the stop tap
		page.findViewById(R.id.recordButtonContainer).performClick();
		// Restored at once so only the record tap's task is held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		MediaRecorder recorder = ReflectionHelpers.getField(page, "mRecorder");
		page.findViewById(R.id.stopButtonContainer).performClick();
		// The held prepare runs after stop, then the main looper is idled to deliver its result;
		// the recorder must not end up recording.
		preparing.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(recorder).getState() != ShadowMediaRecorder.STATE_RECORDING);
	}

	/** A message the friend sent at that time, as the push receiver stores it. */
	GroupMemberLocation received(String message, long time, EnumGrMemLocType type) {
		// fileName repeats the message, so voice and image rows find their files by it, for
		// example 1234.3gp or 1111_small.jpg; isSentOut false makes it an incoming row.
		GroupMemberLocation row = new GroupMemberLocation();
		row.groupMemberId = member.getId();
		row.message = message;
		row.fileName = message;
		row.enumGrMemLocType = type;
		row.isSentOut = false;
		row.createdDate = new Date(time);
		row.save();
		return row;
	}

	@Test
	public void olderMessagesLoadAtTheTopUnderTimeSections() throws Exception {
		// Start is the current minute floor minus 40 minutes; 60 messages 30 s apart run from
		// start to start plus 29.5 minutes, two per minute.
		long start = (System.currentTimeMillis() / 60000 - 40) * 60000;
		for (int i = 0; i < 60; i++) {
			received("message " + i, start + i * 30000, EnumGrMemLocType.MESSAGE);
		}
		MessageHistoryListActivity page = conversation().get();
		final ListView list = (ListView) page.findViewById(android.R.id.list);
		// 75 is the newest 50 messages (10 to 59) plus 25 headers, one per minute of messages.
		App.waitFor(() -> list.getAdapter().getCount() == 50 + 25);
		assertEquals(App.context().getString(R.string.common_utils_today) + " "
				+ new SimpleDateFormat("HH:mm").format(new Date(start + 5 * 60000)), ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		App.screenshot(page, "j19-sections");
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling to the top and reporting idle to the list's private scroll listener is what
		// asks for older messages.
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener").onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 90 is all 60 messages plus 30 one-minute headers.
		App.waitFor(() -> list.getAdapter().getCount() == 60 + 30);
	}

	@Test
	public void aFailedLongMessageShowsItsErrorOnScreenAndIsResentFromIt() throws Exception {
		String text = "again, a message long enough to need several lines in its bubble on this phone's screen";
		MessageHistoryListActivity page = conversation().get();
		// With the server down the send ends in ERROR.
		server.stop();
		type(page, text);
		page.findViewById(R.id.send_message_button).performClick();
		waitFor(1, EnumSendStatus.ERROR);
		final View list = page.findViewById(android.R.id.list);
		App.waitFor(() -> list.findViewById(R.id.errorImage) != null && list.findViewById(R.id.errorImage).getVisibility() == View.VISIBLE);
		App.screenshot(page, "j19-failed");
		Rect onScreen = new Rect();
		View error = list.findViewById(R.id.errorImage);
		// The error icon must be fully on screen: its visible rectangle is as wide as the view.
		assertTrue(error.getGlobalVisibleRect(onScreen) && onScreen.width() == error.getWidth());
		// The text wraps onto several lines, so the check is made against a multi-line bubble.
		assertTrue(((TextView) list.findViewById(R.id.messaging_right)).getLineCount() > 1);
		// Restarted on App.PORT before tapping the icon, which resends the same row: the row count
		// stays 1.
		server.start(App.PORT);
		error.performClick();
		waitFor(1, EnumSendStatus.SUCCEED);
		assertEquals(text, nextPush().get("MESSAGING_LOC_INFO_MESSAGE"));
	}

	@Test
	public void voicePlaysAndMessagesAreCopiedOrDeletedFromTheList() throws Exception {
		received("copy me", System.currentTimeMillis() - 60000, EnumGrMemLocType.MESSAGE);
		// Voice row whose name 1234 leads to 1234.3gp in the external file path; recorded() gives
		// it 3000 ms, shown as 3''.
		GroupMemberLocation voice = received("1234", System.currentTimeMillis(), EnumGrMemLocType.VOICE);
		recorded(MapyouAndroidCommonUtils.GetExternalFilePath(App.context(), "1234.3gp"));
		final MessageHistoryListActivity page = conversation().get();
		bubble(page, "3''").performClick();
		// The player is kept by the first fragment, not by the activity.
		App.waitFor(() -> playing(page.getSupportFragmentManager().getFragments().get(0)));
		// the list binds the voice row again while the clip plays; a tap on it still stops the clip
		MediaPlayer clip = ReflectionHelpers.getField(page.getSupportFragmentManager().getFragments().get(0), "mPlayer");
		View voiceRow = bubble(page, "3''");
		// The row's position comes from the list so the rebind shows the same voice message.
		bind(voiceRow, ((ListView) page.findViewById(android.R.id.list)).getPositionForView(voiceRow));
		bubble(page, "3''").performClick();
		// END means the tap released the clip's player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(clip).getState());

		bubble(page, "copy me").performLongClick();
		page.findViewById(R.id.copyOptionContainer).performClick();
		assertEquals("copy me", ((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		bubble(page, "copy me").performLongClick();
		page.findViewById(R.id.deleteOptionContainer).performClick();
		App.waitFor(() -> shown(page.findViewById(android.R.id.list), "copy me") == null);
		// Deleting the text row leaves the voice row as the newest.
		assertEquals(voice.getId(), lastRow().getId());
	}

	@Test
	public void aPhotoRowBoundAgainBeforeItsPictureIsReadKeepsThePictureOfTheMessageItShows() throws Exception {
		// Both photos fall in the same minute, so one header is row 0 and the photos are rows 1
		// and 2.
		long minute = System.currentTimeMillis() / 60000 * 60000;
		picture(MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "1111_small.jpg"));
		picture(MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "2222_small.jpg"));
		received("1111", minute, EnumGrMemLocType.IMAGE); // rows 1 and 2, under one time section
		received("2222", minute + 1000, EnumGrMemLocType.IMAGE);
		ActivityController<MessageHistoryListActivity> page = conversation();
		View bubble = bubble(page.get(), null);
		ImageView picture = (ImageView) bubble.findViewById(R.id.image_left);
		afterQueuedTasks();
		page.pause().resume(); // empties the list's picture cache
		bind(bubble, 2);
		afterQueuedTasks();
		// The bitmap read for position 2.
		Bitmap second = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		bind(bubble, 1); // its picture is read in the background
		bind(bubble, 2); // before that ends, the row shows the second photo again, from the cache
		afterQueuedTasks();
		// The same Bitmap instance shows the late read for position 1 did not overwrite the row.
		assertSame(second, ((BitmapDrawable) picture.getDrawable()).getBitmap());
	}

	@Test
	public void aPhotoFullSizeIsFetchedFromTheServerAndSavedToTheGallery() throws Exception {
		File sent = App.context().getCacheDir();
		// The friend uploads large and small versions of 5555, so the server holds the full-size
		// file.
		friend.send("Photo", ME, "", "39.91", picture(new File(sent, "5555_large.jpg")), picture(new File(sent, "5555_small.jpg")));
		// Only the small version is put on this phone, as the list needs it.
		picture(MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "5555_small.jpg"));
		received("5555", System.currentTimeMillis(), EnumGrMemLocType.IMAGE);
		final MessageHistoryListActivity page = conversation().get();
		bubble(page, null).performClick();
		final DisplayPhotoActivity photo = App.open(App.nextStartedActivity());
		// The loading animation going away marks the fetch's end, after which the large file must
		// exist locally.
		App.waitFor(() -> photo.findViewById(R.id.loadingGif).getVisibility() == View.GONE);
		assertTrue(MapyouAndroidCommonUtils.GetFileByFileName(App.context(), "5555_large.jpg").exists());
		App.screenshot(photo, "j20-photo");
		photo.findViewById(R.id.displayPhotoContainer).performLongClick();
		photo.findViewById(R.id.publishFileToGalleryContainer).performClick();
		App.waitFor(() -> ShadowToast.showedToast(photo.getString(R.string.phone_saved_successfully)));
	}
}
