package com.belvebex.mapyou.lib.android.domain;

/**
 * One phone-book number with its contact's display name, plus whether the number is registered on
 * the server. The flag defaults to false rather than null.
 */
public class Contacts {

	String id;

	String phoneNumber;

	String displayName;

	Boolean isPhoneRegisteredOnServer = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public Boolean getIsPhoneRegisteredOnServer() {
		return isPhoneRegisteredOnServer;
	}

	public void setIsPhoneRegisteredOnServer(Boolean isPhoneRegisteredOnServer) {
		this.isPhoneRegisteredOnServer = isPhoneRegisteredOnServer;
	}
}
