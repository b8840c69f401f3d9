/*
 * Checks the settings screen and the trust list through their UI and the SharedPreferences they
 * write. Static helpers read and tap navigation drawer entries, pick a choice in a setting's
 * drop-down, and find a contact row by name. trusted() runs CheckIfEnableLocationListenerAsyncTask
 * in trust-list mode and reports whether it posted to its handler, so tests check the trust list's
 * effect and not only its rows. Other tests cover switching debug mode by header taps, Back during
 * deletion, and the don't-ask-again box on a location request prompt.
 */
package com.belvebex.mapyou.lib.android.activity;

import static com.belvebex.testsupport.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.CheckIfEnableLocationListenerAsyncTask;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.service.TrustListService;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.tuxin.android.activity.GroupLocationActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

	/** The labels of the screen's drawer entries. */
	static List<String> drawerEntries(Activity screen) {
		// Each adapter item is cast to String, so the drawer's adapter is expected to hold plain
		// labels.
		ListView drawer = (ListView) screen.findViewById(R.id.navigation_drawer_list);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			labels.add((String) drawer.getAdapter().getItem(i));
		}
		return labels;
	}

	/** Taps a drawer entry and builds the screen it opens. */
	public static <T extends Activity> T openFromDrawer(Activity screen, String label) throws Exception {
		ListView drawer = (ListView) screen.findViewById(R.id.navigation_drawer_list);
		// The position tapped is the label's index among the drawer entries.
		shadowOf(drawer).performItemClick(drawerEntries(screen).indexOf(label));
		return App.open(App.nextStartedActivity());
	}

	/** Opens a setting's drop-down and taps one of the other choices in it. */
	static void choose(Activity screen, int settingId, int dropDownId, String choice) {
		// Tapping the setting's label opens its drop-down; every child is read as a TextView and
		// compared by text.
		screen.findViewById(settingId).performClick();
		ViewGroup dropDown = (ViewGroup) screen.findViewById(dropDownId);
		assertEquals(View.VISIBLE, dropDown.getVisibility());
		for (int i = 0; i < dropDown.getChildCount(); i++) {
			if (((TextView) dropDown.getChildAt(i)).getText().toString().equals(choice)) {
				dropDown.getChildAt(i).performClick();
				return;
			}
		}
		// Fails the test when no child carries that text.
		throw new AssertionError(choice + " is not offered");
	}

	/**
	 * Opens settings directly, without the map or its drawer.
	 */
	static SystemConfigurationActivity openSettings() throws Exception {
		return App.open(new Intent(App.context(), SystemConfigurationActivity.class));
	}

	/** Clicks an item of the screen's options menu, as a tap on it in the action bar. */
	/** The clickable row of a contact list once the row shows the contact's name, or null. */
	static View rowOf(Activity screen, String name) {
		// A missing list gives null, as does no row showing the name; only rows currently laid out
		// are checked.
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.contact_name)).getText().toString())) {
				return row.findViewById(R.id.list_item_middle_container);
			}
		}
		return null;
	}

	@Test
	public void eachChoiceIsKeptUnderTheKeyItsReadersRead() throws Exception {
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 1L).commit();
		LocationGroup group = new LocationGroup();
		group.groupName = "Family";
		group.save();
		GroupLocationActivity map = App.open(new Intent(App.context(), GroupLocationActivity.class));
		// Call history is absent until call location sharing is turned on further down.
		assertFalse(drawerEntries(map).contains("Call history"));
		SystemConfigurationActivity settings = openFromDrawer(map, "Settings");

		// the friends' location feature: its first-time information leads to the map's guide
		settings.findViewById(R.id.getFriendLocationToggle).performClick();
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the information dialog and idling the looper should start the map with the
		// plugin extra set, the route into its guide.
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent guide = App.nextStartedActivity();
		assertEquals(GroupLocationActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(guide.getBooleanExtra("KEY_INDICATOR_FROM_GET_LOCATION_PLUGIN", false));

		choose(settings, R.id.location_visibility_text, R.id.location_visibility_selection_container, "Trusted people only");
		// The trusted-people row shows only for Trusted people only and hides again for Everyone.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.trusted_people_text_linear_layout).getVisibility());
		choose(settings, R.id.location_visibility_text, R.id.location_visibility_selection_container, "Everyone");
		assertEquals(View.GONE, settings.findViewById(R.id.trusted_people_text_linear_layout).getVisibility());
		choose(settings, R.id.getLocationWhenSendingMessageText, R.id.getLocationWhenSendingMessageContainer, "No");
		choose(settings, R.id.getMyLocationWhenStartupText, R.id.getMyLocationWhenStartupContainer, "Yes");

		// call location sharing: first-time information, then the drawer slides in with the call history
		settings.findViewById(R.id.callLocationSharingToggle).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Idling 1.5 s of main-looper time lets the delayed drawer opening run.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		App.screenshot(settings, "settings-drawer"); // drawing lets the drawer slide
		// Left at 0 means the drawer list has slid fully into view.
		assertEquals(0, settings.findViewById(R.id.navigation_drawer_list).getLeft());
		assertTrue(drawerEntries(settings).contains("Call history"));
		settings.drawerLayout.closeDrawers();
		choose(settings, R.id.show_recipient_address_as_text, R.id.show_recipient_address_as_selection_container, "Text only");
		// Text only hides the map-thumbnail network setting; Map and text brings it back so Wi-Fi
		// only can be chosen.
		assertEquals(View.GONE, settings.findViewById(R.id.network_type_for_map_thumbnail_layout).getVisibility());
		choose(settings, R.id.show_recipient_address_as_text, R.id.show_recipient_address_as_selection_container, "Map and text");
		choose(settings, R.id.network_type_text, R.id.network_type_selection_container, "Wi-Fi only");

		// kept where the readers read them (location requests and calls, sending, map start-up, calls, drawer)
		assertEquals(2, App.prefs().getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION", -1));
		assertEquals(0, App.prefs().getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", -1));
		assertEquals(1, App.prefs().getInt("SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP", -1));
		assertEquals(0, App.prefs().getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", -1));
		assertEquals(0, App.prefs().getInt("SHARED_PREFERRENCE_NETWORK_TYPE", -1));
		assertTrue(App.prefs().getBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", false));
		assertTrue(App.prefs().getBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false));

		// and shown again on the next visit
		SystemConfigurationActivity again = openFromDrawer(map, "Settings");
		assertEquals("Everyone", text(again, R.id.location_visibility_text));
		assertEquals("No", text(again, R.id.getLocationWhenSendingMessageText));
		assertEquals("Yes", text(again, R.id.getMyLocationWhenStartupText));
		assertEquals("Map and text", text(again, R.id.show_recipient_address_as_text));
		assertEquals("Wi-Fi only", text(again, R.id.network_type_text));
		App.screenshot(again, "settings");
	}

	/** Whether the visibility rule lets that number see my location when only trusted people may. */
	static boolean trusted(String number) throws Exception {
		// Any message reaching the handler counts as allowed; the task is awaited, then the main
		// looper idled so its posted message gets handled.
		final boolean[] allowed = { false };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				allowed[0] = true;
			}
		};
		final AsyncTask<?, ?, ?> rule = new CheckIfEnableLocationListenerAsyncTask(App.context(), handler, number,
				EnumLocationVisibility.TRUST_LIST).execute();
		App.waitFor(() -> rule.getStatus() == AsyncTask.Status.FINISHED);
		ShadowLooper.idleMainLooper();
		return allowed[0];
	}

	@Test
	public void trustedPeopleComeFromThePhoneBookAndDecideWhoSeesMyLocation() throws Exception {
		PhoneProvider phone = PhoneProvider.install();
		// Numbers are stored with spaces while trusted() asks with digits only, so the rule must
		// match across that formatting.
		phone.addContact("Ann", "138 0000 0001");
		phone.addContact("Bob", "138 0000 0002");
		SystemConfigurationActivity settings = openSettings();
		choose(settings, R.id.location_visibility_text, R.id.location_visibility_selection_container, "Trusted people only");
		assertEquals("No trusted people yet", text(settings, R.id.trusted_people_text));
		settings.findViewById(R.id.trusted_people_text).performClick();
		final ActivityController<TrustListActivity> trustList = Robolectric
				.buildActivity(TrustListActivity.class, App.nextStartedActivity()).setup();

		// Add opens the phone-book picker.
		App.clickMenu(trustList.get(), R.id.add_record);
		final PhoneBookListForTrustListActivity picker = App.open(App.nextStartedActivity());
		App.waitFor(() -> rowOf(picker, "Ann") != null && rowOf(picker, "Ann").hasOnClickListeners());
		rowOf(picker, "Ann").performClick();
		App.clickMenu(picker, R.id.confirm_add);
		App.waitFor(() -> picker.isFinishing());
		// Pausing and resuming makes the trust list show the contact added in the picker.
		trustList.pause().resume();
		App.waitFor(() -> rowOf(trustList.get(), "Ann") != null && rowOf(trustList.get(), "Ann").hasOnClickListeners());
		App.screenshot(trustList.get(), "trust-list");
		// Only the added contact is let through; the other phone-book contact is not.
		assertTrue(trusted("13800000001"));
		assertFalse(trusted("13800000002"));
		assertEquals("Ann", text(openSettings(), R.id.trusted_people_text));

		// Selecting the row and removing it must also withdraw the permission.
		rowOf(trustList.get(), "Ann").performClick();
		App.clickMenu(trustList.get(), R.id.remove_record);
		App.waitFor(() -> rowOf(trustList.get(), "Ann") == null);
		assertFalse(trusted("13800000001"));
	}

	@Test
	public void backWhileTrustedPeopleAreBeingDeletedStillDeletesThem() throws Exception {
		PhoneProvider.install().addContact("Ann", "13800000001");
		TrustListService.getInstance().addPhoneNumberInTrustList("13800000001");
		final TrustListActivity trustList = Robolectric.buildActivity(TrustListActivity.class).setup().get();
		App.waitFor(() -> rowOf(trustList, "Ann") != null && rowOf(trustList, "Ann").hasOnClickListeners());
		rowOf(trustList, "Ann").performClick();
		// Deletion tasks are held on a paused executor so Back is pressed while they are pending;
		// running them afterwards must still remove the number.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		App.clickMenu(trustList, R.id.remove_record);
		trustList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertFalse(trusted("13800000001"));
	}

	@Test
	public void twentyTapsOnTheHeaderTurnDebugModeAndItsDatabaseBrowserOnAndOff() throws Exception {
		LocationGroup group = new LocationGroup();
		group.groupName = "Family";
		group.save();
		SystemConfigurationActivity settings = openSettings();
		View header = settings.findViewById(R.id.main_setting_header);
		View openDbManager = settings.findViewById(R.id.openDbManager);
		// 19 taps leave debug mode off; the 20th turns it on with a toast.
		for (int i = 0; i < 19; i++) {
			header.performClick();
		}
		assertEquals(View.GONE, openDbManager.getVisibility());
		header.performClick();
		assertEquals("Debug mode has activated!", ShadowToast.getTextOfLatestToast());
		assertTrue(App.prefs().getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", false));

		openDbManager.performClick();
		AndroidDatabaseManager browser = App.open(App.nextStartedActivity());
		ListView tables = (ListView) browser.findViewById(R.id.database_manager_table_list);
		for (int i = 0; i < tables.getAdapter().getCount(); i++) {
			// Selects the LocationGroup table so its rows are listed.
			if ("LocationGroup".equals(tables.getAdapter().getItem(i))) {
				shadowOf(tables).performItemClick(i);
			}
		}
		// The group saved at the start shows up among the table's rows.
		assertTrue(text(browser, R.id.database_manager_rows).contains("Family"));
		App.screenshot(browser, "database-browser");

		// Twenty more taps turn it off; reading with a true default shows the key is stored as
		// false, not removed.
		for (int i = 0; i < 20; i++) {
			header.performClick();
		}
		assertFalse(App.prefs().getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", true));
		assertEquals(View.GONE, openDbManager.getVisibility());
	}

	@Test
	public void anUntickedDontAskAgainOnTheLocationRequestPromptIsKept() throws Exception {
		PhoneProvider.install().addContact("Ann", "13800000001");
		// Extras of an incoming location request, which make the screen show its prompt.
		App.open(new Intent(App.context(), SystemConfigurationActivity.class)
				.putExtra("GET_FRIENDS_LOCATION_PLUGIN_REQUESTER_PHONE_NUMBER", "13800000001")
				.putExtra("GET_FRIENDS_LOCATION_PLUGIN_GROUPMEMBER_LOCATION_ID", 5L)
				.putExtra("GET_FRIENDS_LOCATION_PLUGIN_ENUM_LOCATION_TYPE", EnumLocationType.NETWORK));
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox dontAskAgain = (CheckBox) prompt.findViewById(R.id.checkbox);
		// Ticking and unticking leaves the box clear; declining must store false rather than leave
		// the key unset, since the read defaults to true.
		dontAskAgain.performClick();
		dontAskAgain.performClick();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(App.prefs().getBoolean("GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY", true));
	}
}
