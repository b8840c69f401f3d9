/*
 * Persists one call record through ActiveAndroid's Model: the call direction, the phone number,
 * and a position (address, latitude, longitude, radius) for both this device and the other side.
 * It also keeps a creation date, paths to a small and a large map image, and a linked call-history
 * id. Every field is a boxed type, so any column can stay null.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;

import java.io.Serializable;
import java.util.Date;

public class CallRecord extends Model implements Serializable {

	@Column(name = "inOrOut")
	public EnumInOut inOrOut;

	@Column(name = "phoneNumber")
	public String phoneNumber;

	@Column(name = "myAddress")
	public String myAddress;

	@Column(name = "myLat")
	public Double myLat;

	@Column(name = "myLng")
	public Double myLng;

	@Column(name = "myRadius")
	public Float myRadius;

	@Column(name = "theOtherSideAddress")
	public String theOtherSideAddress;

	@Column(name = "theOtherSideLat")
	public Double theOtherSideLat;

	@Column(name = "theOtherSideLng")
	public Double theOtherSideLng;

	@Column(name = "theOtherSideRadius")
	public Float theOtherSideRadius;

	@Column(name = "createdDate")
	public Date createdDate;

	@Column(name = "staticMapImagePathSmall")
	public String staticMapImagePathSmall;

	@Column(name = "staticMapImagePathLarge")
	public String staticMapImagePathLarge;

	@Column(name = "linkedCallHistoryId")
	public Long linkedCallHistoryId;

}
