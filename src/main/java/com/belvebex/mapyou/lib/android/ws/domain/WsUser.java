package com.belvebex.mapyou.lib.android.ws.domain;

/**
 * A user as the server returns it. isAutoCreate marks a user the server created for an
 * unregistered number, isCompany a company number; both stay false when the JSON omits them.
 */
public class WsUser extends WsBaseObject {

	String phoneNumber;

	boolean isAutoCreate;

	boolean isCompany;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public boolean getIsAutoCreate() {
		return isAutoCreate;
	}

	public boolean getIsCompany() {
		return isCompany;
	}
}
