/*
 * Pairs a mark category with a count; both are nullable wrapper fields set and read through plain
 * accessors.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

public class WsMarkCategoryCount {

	WsMarkCategory markCategory;

	Integer count;

	public WsMarkCategory getMarkCategory() {
		return markCategory;
	}

	public void setMarkCategory(WsMarkCategory markCategory) {
		this.markCategory = markCategory;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

}
