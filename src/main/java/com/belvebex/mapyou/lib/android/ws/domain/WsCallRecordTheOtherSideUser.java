/*
 * Plain data holder that pairs the user's own call record id with the user on the other side and a
 * list of per-mark-category counts. Its getters and setters store and return the given references
 * directly.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

import java.util.List;

public class WsCallRecordTheOtherSideUser {

	Long					myCallRecordId;

	WsUser					theOtherSideUser;
	
	List<WsMarkCategoryCount>	markCategoryCountList;

	public Long getMyCallRecordId() {
		return myCallRecordId;
	}

	public void setMyCallRecordId(Long myCallRecordId) {
		this.myCallRecordId = myCallRecordId;
	}

	public WsUser getTheOtherSideUser() {
		return theOtherSideUser;
	}

	public void setTheOtherSideUser(WsUser theOtherSideUser) {
		this.theOtherSideUser = theOtherSideUser;
	}

	public List<WsMarkCategoryCount> getMarkCategoryCountList() {
		return markCategoryCountList;
	}

	public void setMarkCategoryCountList(List<WsMarkCategoryCount> markCategoryCountList) {
		this.markCategoryCountList = markCategoryCountList;
	}

}
