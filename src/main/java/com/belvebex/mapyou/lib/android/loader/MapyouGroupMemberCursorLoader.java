/*
 * Builds an in-memory two-column cursor for one group's members, with each row holding the
 * member's id and the phone number of the user that member points to.
 */
package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.List;

public class MapyouGroupMemberCursorLoader extends CursorLoader {
	
	private UserService userService = UserService.getInstance();
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	
	Long groupId;
	
	public MapyouGroupMemberCursorLoader(Context context, Long groupId) {
		super(context);
		this.groupId = groupId;
	}

	@Override
	public Cursor loadInBackground() {
		String[] columns = new String[] {BaseColumns._ID, "GROUP_MEMBER_PHONE_NUMBER"};
		MatrixCursor mc = new MatrixCursor(columns);

		// One row is added per member, in list order; an empty member list gives a cursor with no
		// rows.
		List<GroupMember> returnedGroupMembers = groupLocationService.getGroupMemberListByGroupId(groupId);
		for (GroupMember member : returnedGroupMembers) {
			String[] rowValue = new String[2];
			rowValue[0] = member.getId().toString();
			User user = userService.getUserById(member.userId);
			// When no user matches member.userId, the phone column stays null but the row is still
			// added.
			if(user != null) {
				rowValue[1] = user.phoneNumber;
			}
			mc.addRow(rowValue);
		}
	    
		return mc;
	}
}
