/*
 * Robolectric tests of what a tap on the launcher icon leads to, with a new stub server started
 * before each test and stopped after it. launch() opens the splash screen, checks that it starts
 * MainActivity, opens that too and returns the intent MainActivity then starts. With no account
 * stored, the route goes to the welcome page and on to registration, and two launches leave
 * exactly one shortcut-install broadcast. With an account stored, the first launch leads to the
 * contact picker, and once a group is confirmed the next launch goes straight to the map screen.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.tuxin.android.activity.GroupLocationActivity;
import com.belvebex.tuxin.android.activity.RegisterStep1Activity;

import stubserver.MapyouServer;

/**
 * J1: a tap on the launcher icon, and where MainActivity sends the user by account and first launch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	/**
	 * Assigned in startServer before every test and stopped in stopServer after it, so no test
	 * reuses another's server.
	 */
	MapyouServer server;

	@Before
	public void startServer() throws Exception {
		server = App.startServer();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aNewUserGoesFromTheLauncherIconToRegistrationAndTheShortcutIsAskedForOnce() throws Exception {
		Intent next = launch();
		// Nothing was written to the preferences in this test, so MainActivity has no account and
		// routes to the welcome page.
		assertEquals(WelcomePageActivity.class.getName(), next.getComponent().getClassName());
		Activity welcome = App.open(next);
		welcome.findViewById(R.id.welcome_page_button).performClick();
		assertEquals(RegisterStep1Activity.class.getName(), App.nextStartedActivity().getComponent().getClassName());

		// The broadcasts below are counted over both launches of this test, so a count of 1 means
		// the second launch did not ask for the shortcut again.
		launch();
		int shortcuts = 0;
		for (Intent broadcast : shadowOf(App.context()).getBroadcastIntents()) {
			// The legacy launcher action for adding a home-screen shortcut; its
			// EXTRA_SHORTCUT_INTENT must point back at the splash screen.
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
				shortcuts++;
				assertEquals(SplashScreenActivity.class.getName(),
						((Intent) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());
			}
		}
		assertEquals(1, shortcuts);
	}

	@Test
	public void aRegisteredUserPicksTheDefaultGroupUntilTheFirstGroupIsCreatedThenStartsOnTheMap() throws Exception {
		PhoneProvider.install().addContact("Friend", "13800000002");
		// A stored account key is what makes MainActivity treat this phone as registered; the
		// value 1 is only checked for presence here.
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 1).commit();
		Intent next = launch();
		assertEquals(PhoneBookListForNewLocationGroupActivity.class.getName(), next.getComponent().getClassName());
		// No group exists yet, so the picker is opened to create one named "Default Group".
		assertEquals("Default Group", next.getStringExtra("KEY_GROUP_NAME"));

		final Activity picker = App.open(next);
		// The picker fills its list asynchronously, so this waits until the first row shows the
		// contact added above.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) picker.findViewById(android.R.id.list);
				return list.getChildCount() > 0
						&& "Friend".equals(((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString());
			}
		});
		((ListView) picker.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.list_item_middle_container).performClick();
		// Picks the confirm item of the options menu as if it were tapped, which creates the group
		// and opens the map.
		picker.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.confirm_add, 0);
		assertEquals(GroupLocationActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());

		next = launch();
		assertEquals(GroupLocationActivity.class.getName(), next.getComponent().getClassName());
		// Once a group exists, launching goes to the map directly, with CLEAR_TOP so that any
		// existing map screen is reused and the screens above it are closed.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** A tap on the launcher icon: the splash screen opens MainActivity, which routes; returns where to. */
	private static Intent launch() throws Exception {
		// Builds the intent the launcher sends: ACTION_MAIN with CATEGORY_LAUNCHER, aimed at the
		// splash screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(App.context(),
				SplashScreenActivity.class);
		App.open(launcher);
		Intent main = App.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		App.open(main);
		// Whatever MainActivity started next is its routing decision, returned for the caller to
		// check.
		return App.nextStartedActivity();
	}
}
