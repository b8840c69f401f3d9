package com.belvebex.mapyou.lib.android.domain;

import android.graphics.Bitmap;

/**
 * A phone-book contact found by number: its contact id, display name, the number as the phone book
 * stores it, and the photos once they are loaded.
 */
public class PhoneBookContact {

	Long contactId;

	String displayName;

	String phoneNumber;

	Bitmap thumbnailPhoto;

	Bitmap realSizePhoto;

	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Bitmap getThumbnailPhoto() {
		return thumbnailPhoto;
	}

	public void setThumbnailPhoto(Bitmap thumbnailPhoto) {
		this.thumbnailPhoto = thumbnailPhoto;
	}

	public void setRealSizePhoto(Bitmap realSizePhoto) {
		this.realSizePhoto = realSizePhoto;
	}
}
