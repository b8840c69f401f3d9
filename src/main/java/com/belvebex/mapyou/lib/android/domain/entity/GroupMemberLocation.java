/*
 * Stores one entry posted by a group member: a position (lat, lng, radius, address, location type,
 * timeout flag) together with a message and an optional file name. EnumGrMemLocType records which
 * kind of entry a row is, and EnumSendStatus tracks its sending progress, starting at NOT_STARTED.
 * The isSentOut and isViewed flags start false on new instances. clone builds a new, unsaved
 * instance that copies every column field.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;

import java.io.Serializable;
import java.util.Date;

@Table(name = "GroupMemberLocation")
public class GroupMemberLocation extends Model implements Serializable {

	@Column(name = "groupMemberId")
	public Long groupMemberId;

	@Column(name = "lat")
	public Double lat;

	@Column(name = "lng")
	public Double lng;

	@Column(name = "radius")
	public Float radius;

	@Column(name = "address")
	public String address;

	@Column(name = "locationTimeoutIndicator")
	public Boolean locationTimeoutIndicator;

	@Column(name = "enumLocationType")
	public EnumLocationType enumLocationType;

	@Column(name = "message")
	public String message;

	@Column(name = "createdDate")
	public Date createdDate;

	@Column(name = "isSentOut")
	public Boolean isSentOut = false;

	@Column(name = "enumGrMemLocType")
	public EnumGrMemLocType enumGrMemLocType;

	public static enum EnumGrMemLocType {
		MESSAGE, GROUP_MESSAGE, LOCATION, IMAGE, GROUP_IMAGE, VOICE, GROUP_VOICE
	}

	@Column(name = "enumSendStatus")
	public EnumSendStatus enumSendStatus = EnumSendStatus.NOT_STARTED;

	@Column(name = "isViewed")
	public Boolean isViewed = false;

	@Column(name = "fileName")
	public String fileName;

	public static enum EnumSendStatus {
		NOT_STARTED, IN_PROGRESS, SUCCEED, ERROR
	}

	/**
	 * Builds the copy with the constructor instead of super.clone(), so it has no database id and
	 * save() on it inserts a new row. Fields are copied by reference, so the copy and the original
	 * share the same Date object.
	 */
	@Override
	public GroupMemberLocation clone() throws CloneNotSupportedException {
		GroupMemberLocation temp = new GroupMemberLocation();
		temp.groupMemberId = this.groupMemberId;
		temp.lat = this.lat;
		temp.lng = this.lng;
		temp.radius = this.radius;
		temp.address = this.address;
		temp.locationTimeoutIndicator = this.locationTimeoutIndicator;
		temp.enumLocationType = this.enumLocationType;
		temp.message = this.message;
		temp.createdDate = this.createdDate;
		temp.isSentOut = this.isSentOut;
		temp.enumGrMemLocType = this.enumGrMemLocType;
		temp.enumSendStatus = this.enumSendStatus;
		temp.isViewed = this.isViewed;
		temp.fileName = this.fileName;
		return temp;
	}

}
