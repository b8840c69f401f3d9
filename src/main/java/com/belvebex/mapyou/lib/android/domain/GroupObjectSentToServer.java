package com.belvebex.mapyou.lib.android.domain;

import java.util.List;

/**
 * A new location group as sent to the server. Gson writes the fields, so their names are the JSON
 * keys of add_new_group: the owner's user id on the server, the group name and the members' phone
 * numbers as the phone book holds them.
 */
public class GroupObjectSentToServer {

	Long userIdOnServer;

	String groupName;

	List<String> phoneNumberList;

	public void setUserIdOnServer(Long userIdOnServer) {
		this.userIdOnServer = userIdOnServer;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setPhoneNumberList(List<String> phoneNumberList) {
		this.phoneNumberList = phoneNumberList;
	}
}
