/*
 * Checks UserService and GroupLocationService directly against the database, with no server
 * running. Phone numbers written in different formats resolve to one user stored as digits only. A
 * group response from the server is inserted once and then read back through the service's cursor
 * loaders. loadInBackground is called directly, so the loaders' queries run on the test thread.
 */
package com.belvebex.mapyou.lib.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;
import com.belvebex.testsupport.App;

/**
 * The app's services on the database that the ActiveAndroid replacement keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private final UserService userService = UserService.getInstance();
	private final GroupLocationService groupLocationService = GroupLocationService.getInstance();

	@Test
	public void userIsFoundByNumberInAnyFormatElseCreatedOnce() {
		User user = userService.getOrCreateUserByPhoneNumber("138-0000 0001");

		assertEquals("13800000001", userService.getUserById(user.getId()).phoneNumber);
		// The form with parentheses and no separators matches the user created from the dashed,
		// spaced form, because both reduce to the same digits.
		assertEquals(user.getId(), userService.getOrCreateUserByPhoneNumber("(138)00000001").getId());
		// A different number gets a new user instead of matching the existing one.
		assertNotEquals(user.getId(), userService.getOrCreateUserByPhoneNumber("13800000002").getId());
	}

	@Test
	public void groupFromServerIsStoredOnceAndReadBackByItsLoaders() {
		Map<Long, String> members = new HashMap<Long, String>();
		members.put(71L, "138-0000-0001");
		members.put(72L, "13900000002");
		WsLocationGroupResponse response = new WsLocationGroupResponse();
		response.setGroupIdOnServer(7L);
		response.setGroupName("Family");
		response.setGroupMemberMap(members);
		response.setCreatedDate(new Date(1400000000000L));

		assertEquals(2, groupLocationService.insertNewGroupByResponseReturnedFromServer(response).size());
		// A second insert with the same server group id 7 returns null instead of a member list,
		// so the group is stored only once.
		assertNull(groupLocationService.insertNewGroupByResponseReturnedFromServer(response));

		LocationGroup group = groupLocationService.getGroupByServerId(7L);
		assertEquals(new Date(1400000000000L), group.createdDate);
		Cursor memberRows = ((CursorLoader) groupLocationService.getCursorLoaderForGroupMemberListRecordByGroupId(
				App.context(), group.getId())).loadInBackground();
		Set<String> numbers = new HashSet<String>();
		while (memberRows.moveToNext()) {
			// Column 1 of the member loader's rows holds the phone number; collecting into a set
			// ignores row order, and the dashed number comes back as plain digits.
			numbers.add(memberRows.getString(1));
		}
		assertEquals(new HashSet<String>(Arrays.asList("13800000001", "13900000002")), numbers);

		Cursor groupRows = ((CursorLoader) groupLocationService.getCursorLoaderForAllGroupListRecord(App.context()))
				.loadInBackground();
		groupRows.moveToFirst();
		assertEquals(1, groupRows.getCount());
		// The group loader returns exactly one row, which shows that the repeated insert added
		// nothing.
		assertEquals("Family", groupRows.getString(groupRows.getColumnIndexOrThrow("groupName")));
	}
}
