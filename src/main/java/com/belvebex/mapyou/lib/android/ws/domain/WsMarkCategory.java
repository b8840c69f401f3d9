/*
 * A mark category that adds only a category name to the base object.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

public class WsMarkCategory extends WsBaseObject {

	String categoryName;

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
}
