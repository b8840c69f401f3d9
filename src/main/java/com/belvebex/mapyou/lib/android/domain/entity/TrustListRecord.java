/*
 * ActiveAndroid table of contacts, each stored with a contact name, a phone number and the date
 * the entry was created.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name="TrustListRecord")
public class TrustListRecord extends Model implements Serializable{
	
	@Column(name="contactName")
	public String contactName;
	
	@Column(name="phoneNumber")
	public String phoneNumber;	
	
	@Column(name="createdDate")
	public Date createdDate;

}
