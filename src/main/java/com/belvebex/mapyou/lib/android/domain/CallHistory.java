package com.belvebex.mapyou.lib.android.domain;

/**
 * One row of the platform call log. Every value is kept as the log's string: the id, the number,
 * the duration in seconds, the type ("1" incoming, "2" outgoing, otherwise missed) and the date in
 * epoch milliseconds.
 */
public class CallHistory {

	String id;

	String phoneNumber;

	String duration;

	String type;

	String createdDate;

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

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
}
