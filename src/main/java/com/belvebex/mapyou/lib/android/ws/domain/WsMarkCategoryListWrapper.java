/*
 * Wraps a list of mark category counts in one object; the constructor stores the given list
 * reference, and the setter can replace it later.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

import java.util.List;

public class WsMarkCategoryListWrapper {

	List<WsMarkCategoryCount> markCategoryCountList;

	public WsMarkCategoryListWrapper(List<WsMarkCategoryCount> markCategoryCountList) {
		super();
		this.markCategoryCountList = markCategoryCountList;
	}

	public List<WsMarkCategoryCount> getMarkCategoryCountList() {
		return markCategoryCountList;
	}

	public void setMarkCategoryCountList(List<WsMarkCategoryCount> markCategoryCountList) {
		this.markCategoryCountList = markCategoryCountList;
	}

}
