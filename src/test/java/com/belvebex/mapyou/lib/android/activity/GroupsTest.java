/*
 * setUp starts the stub server, installs a phone book of three contacts, signs in ME, registers
 * BOB on the server and builds the first group, keeping the intent that opens its map. tearDown
 * stops the server after each test. Each test moves between screens by opening the next started
 * activity. It checks results in the database through group() and member() and in the
 * SELECTED_GROUP_ID preference. Asynchronous work is awaited with App.waitFor.
 */
package com.belvebex.mapyou.lib.android.activity;

import static com.belvebex.testsupport.Groups.member;
import static com.belvebex.testsupport.Groups.row;
import static com.belvebex.testsupport.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.Groups;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.testsupport.ThisPhone;
import com.belvebex.tuxin.android.activity.GroupLocationActivity;

import stubserver.MapyouServer;

/** Groups and their members: the first group, managing groups from the drawer, unknown senders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GroupsTest {

	/**
	 * Only BOB is registered in setUp. CAROL is registered inside one test, and DAVE never is.
	 */
	static final String ME = "13800000001", BOB = "13800000002", CAROL = "13800000003", DAVE = "13800000004";
	MapyouServer server;
	Intent mapIntent;

	@Before
	public void setUp() throws Exception {
		server = App.startServer();
		PhoneProvider phone = PhoneProvider.install();
		phone.addContact("Bob", BOB);
		phone.addContact("Carol", CAROL);
		phone.addContact("Dave", DAVE);
		Groups.signIn(ME);
		OtherPhone.registerUser(BOB);
		mapIntent = Groups.createFirstGroup(BOB);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns null when no group has that name, which the deletion check relies on.
	 */
	static LocationGroup group(String name) {
		return new Select().from(LocationGroup.class).where("groupName = ?", name).executeSingle();
	}

	@Test
	public void theDefaultGroupIsCreatedFromThePhoneBookAndTheMapOpens() throws Exception {
		assertEquals(GroupLocationActivity.class.getName(), mapIntent.getComponent().getClassName());
		LocationGroup group = group("Default Group");
		// The group was sent to the server, got its id back, and Bob's member row points to the
		// local group.
		assertNotNull(group.groupIdOnServer);
		assertEquals(group.getId(), member(BOB).groupId);
		assertEquals(group.getId().longValue(), App.prefs().getLong("SELECTED_GROUP_ID", 0));
	}

	@Test
	public void groupsAreManagedFromTheDrawer() throws Exception {
		GroupLocationActivity map = App.open(mapIntent);
		ListView drawer = (ListView) map.findViewById(R.id.navigation_drawer_list);
		// Drawer row 1 opens the group list.
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		GroupListActivity groups = App.open(App.nextStartedActivity());
		assertEquals("Default Group", text(row(groups, 0), R.id.group_name));

		OtherPhone.registerUser(CAROL);
		App.clickMenu(groups, R.id.add_record);
		AddNewGroupActivity naming = App.open(App.nextStartedActivity());
		((EditText) naming.findViewById(R.id.group_name)).setText("Family");
		naming.findViewById(R.id.create_new_group_next).performClick();
		final AbstractPhoneBookListActivity picker = App.open(App.nextStartedActivity());
		// Confirming waits until the picker has two numbers selected.
		App.waitFor(() -> picker.getSelectedPhoneNumbersInPhoneBook().size() == 2);
		App.clickMenu(picker, R.id.confirm_add);
		final GroupLocationActivity familyMap = App.open(App.nextStartedActivity());
		LocationGroup family = group("Family");
		assertEquals(family.getId(), member(CAROL).groupId);
		final ViewGroup strip = (ViewGroup) familyMap.findViewById(R.id.group_map_member_list);
		// The new group's map shows a strip with two entries.
		App.waitFor(() -> strip.getChildCount() == 2);
		assertEquals(family.getId().longValue(), App.prefs().getLong("SELECTED_GROUP_ID", 0));
	}

	@Test
	public void aGroupIsRenamedAndDeleted() throws Exception {
		// The controller is kept so the list can be paused and resumed after the rename, which
		// reloads its rows.
		ActivityController<GroupListActivity> screen = Robolectric.buildActivity(GroupListActivity.class).setup();
		GroupListActivity groups = screen.get();
		// A row must be selected before the edit and remove menu items act on it.
		row(groups, 0).findViewById(R.id.group_list_container).performClick();
		App.clickMenu(groups, R.id.edit_record);
		final EditLocationGroupActivity editing = App.open(App.nextStartedActivity());
		final EditText name = (EditText) editing.findViewById(R.id.group_name);
		App.waitFor(() -> name.getText().toString().equals("Default Group"));
		name.setText("Home");
		editing.findViewById(R.id.save_edit_group).performClick();
		App.waitFor(() -> editing.isFinishing());
		screen.pause().resume();
		assertEquals("Home", text(row(groups, 0), R.id.group_name));

		App.clickMenu(groups, R.id.remove_record);
		App.waitFor(() -> group("Home") == null);
		// Deleting the group also deleted Bob's member row.
		assertNull(member(BOB));
	}

	@Test
	public void aGroupsMembersAreListedAddedAndRemoved() throws Exception {
		App.prefs().edit().putLong("SELECTED_GROUP_ID", 99).commit(); // another group is the one on the map
		GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class).setup().get();
		row(groups, 0).findViewById(R.id.group_list_navigation_next).performClick();
		Intent membersIntent = App.nextStartedActivity();
		GroupMemberListActivity members = App.open(membersIntent);
		assertEquals(BOB, text(row(members, 0), R.id.phone_number));

		App.clickMenu(members, R.id.add_record);
		AbstractPhoneBookListActivity picker = App.open(App.nextStartedActivity());
		// The picker's first two rows are Carol and Dave, and the click picks Dave.
		assertEquals(CAROL, text(row(picker, 0), R.id.phone_number));
		assertEquals(DAVE, text(row(picker, 1), R.id.phone_number));
		row(picker, 1).findViewById(R.id.list_item_middle_container).performClick();
		App.clickMenu(picker, R.id.confirm_add);
		assertEquals(GroupLocationActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
		// Dave joined Bob's group, so both rows share one group id.
		assertEquals(member(BOB).groupId, member(DAVE).groupId);

		members = App.open(membersIntent);
		// the list rebinds a row's view to the other member, and back (as on a scroll), before their lookups answer
		final ListView list = (ListView) members.findViewById(android.R.id.list);
		final View rowView = row(members, 0);
		final String shown = text(rowView, R.id.contact_name);
		list.getAdapter().getView(1, rowView, list);
		rowView.findViewById(R.id.list_item_middle_container).performClick();
		// The rebound row was clicked before its lookup answered, so nothing is marked for
		// deletion.
		assertEquals(0, members.getGroupMemberListRecordIdsForDelete().size());
		final List<String> names = new ArrayList<String>();
		((TextView) rowView.findViewById(R.id.contact_name)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) { names.add(s.toString()); }
			public void afterTextChanged(Editable s) {}
		});
		list.getAdapter().getView(0, rowView, list);
		App.waitFor(() -> shown.equals(text(rowView, R.id.contact_name)) && rowView.findViewById(R.id.list_item_middle_container).hasOnClickListeners());
		// On rebinding, the name is first cleared and then set only to this row's own member. The
		// lookup for the other member, answering late, never writes into the reused view.
		assertEquals(Arrays.asList("", shown), names);
		// Row 1 is Bob. Removing it deletes Bob and keeps Dave.
		row(members, 1).findViewById(R.id.list_item_middle_container).performClick();
		App.clickMenu(members, R.id.remove_record);
		App.waitFor(() -> member(BOB) == null);
		assertNotNull(member(DAVE));
	}

	@Test
	public void aMessageFromSomeoneInNoGroupAsksToAddHimAndAddsHim() throws Exception {
		App.open(mapIntent);
		// The other phone sends only after this phone has a push token.
		App.waitFor(() -> App.prefs().getString("XG_PUSH_SERVICE_TOKEN", null) != null);
		// Dave belongs to no group, so the message triggers the question dialog.
		new OtherPhone(DAVE).send("Message", ME, "hello", "39.9");
		ThisPhone.runNextService();
		final String asking = App.context().getString(R.string.receive_message_from_non_group_member_title);
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && asking.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertEquals(GroupLocationActivity.class.getName(), App.nextStartedActivity().getComponent().getClassName());
		assertEquals(member(BOB).groupId, member(DAVE).groupId);
		// Accepting added Dave to Bob's group and stored the message under Dave's member row.
		List<GroupMemberLocation> messages = new Select().from(GroupMemberLocation.class).where("groupMemberId = ?", member(DAVE).getId()).execute();
		assertEquals("hello", messages.get(0).message);
	}
}
