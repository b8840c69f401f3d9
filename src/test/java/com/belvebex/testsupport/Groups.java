package com.belvebex.testsupport;

import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.activeandroid.query.Select;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.AbstractPhoneBookListActivity;
import com.belvebex.mapyou.lib.android.activity.MainActivity;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.User;

/**
 * Users known to the server replacement, the app's account, and the app's first group made the way a
 * new user makes it: launch, tick the contacts in the phone-book picker, confirm.
 */
public class Groups {

	/** This phone's account, as registration leaves it. */
	public static void signIn(String phoneNumber) throws Exception {
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", OtherPhone.registerUser(phoneNumber))
				.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", phoneNumber).commit();
	}

	/**
	 * Launches the signed-in app on its first start with these contacts known as registered, waits
	 * until the picker has ticked them, and confirms; answers the map intent that the app then starts.
	 */
	public static Intent createFirstGroup(final String... registered) throws Exception {
		App.prefs().edit().putStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", new HashSet<String>(Arrays.asList(registered))).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		final AbstractPhoneBookListActivity picker = App.open(App.nextStartedActivity());
		App.waitFor(() -> picker.getSelectedPhoneNumbersInPhoneBook().size() == registered.length);
		App.clickMenu(picker, R.id.confirm_add);
		return App.nextStartedActivity();
	}

	/** The stored member with that phone number (in any group), or null. */
	public static GroupMember member(String phoneNumber) {
		return new Select().from(GroupMember.class).innerJoin(User.class).on("User.Id = GroupMember.userId")
				.where("User.phoneNumber = ?", phoneNumber).executeSingle();
	}

	/** The row at that index of the screen's list, once the app has bound it (a contact row gets its click listener last). */
	public static View row(Activity screen, final int index) throws Exception {
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		App.waitFor(() -> list.getChildCount() > index && (list.getChildAt(index).findViewById(R.id.list_item_middle_container) == null
				|| list.getChildAt(index).findViewById(R.id.list_item_middle_container).hasOnClickListeners()));
		return list.getChildAt(index);
	}
}
