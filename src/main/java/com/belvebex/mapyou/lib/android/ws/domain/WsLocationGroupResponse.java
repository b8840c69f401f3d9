package com.belvebex.mapyou.lib.android.ws.domain;

import java.util.Date;
import java.util.Map;

/**
 * Server's view of a location group: its server ID, name, members and creation date.
 */
public class WsLocationGroupResponse {

	/**
	 * The ID of the group on the server
	 */
	Long groupIdOnServer;

	String	groupName;

	/**
	 * Key is friend user id, value is friend user nick name
	 */
	Map<Long, String>	groupMemberMap;
	
	Date createdDate;

	public Long getGroupIdOnServer() {
		return groupIdOnServer;
	}

	public void setGroupIdOnServer(Long groupIdOnServer) {
		this.groupIdOnServer = groupIdOnServer;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the stored map itself, so changes made by a caller show up in this object.
	 */
	public Map<Long, String> getGroupMemberMap() {
		return groupMemberMap;
	}

	public void setGroupMemberMap(Map<Long, String> groupMemberMap) {
		this.groupMemberMap = groupMemberMap;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

}
