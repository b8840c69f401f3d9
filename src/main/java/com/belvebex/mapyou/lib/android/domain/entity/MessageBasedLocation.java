/*
 * ActiveAndroid table holding a location answer, keyed by its server-side id and the requestee's
 * phone number. Each row carries coordinates, radius, resolved address, location type, a timeout
 * flag, and creation and modification dates. All fields are boxed types, so each column can stay
 * null until it is filled in.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;

import java.io.Serializable;
import java.util.Date;

@Table(name="MessageBasedLocation")
public class MessageBasedLocation extends Model implements Serializable{
	
	@Column(name="messageBasedLocationIdOnServer")
	public Long messageBasedLocationIdOnServer;
	
	@Column(name="requesteePhoneNumber")
	public String requesteePhoneNumber;
	
	@Column(name="lat")
	public Double lat;
	
	@Column(name="lng")
	public Double lng;
	
	@Column(name="radius")
	public Float radius;
	
	@Column(name="address")
	public String address;
	
	@Column(name="locationTimeoutIndicator")
	public Boolean locationTimeoutIndicator;
	
	@Column(name="enumLocationType")
    public EnumLocationType enumLocationType;
	
	@Column(name="createdDate")
	public Date createdDate;
	
	@Column(name="modifiedDate")
	public Date modifiedDate;

}
