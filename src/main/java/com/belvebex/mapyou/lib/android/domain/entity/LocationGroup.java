/*
 * ActiveAndroid table of groups holding the server-side group id, a name and a creation date.
 * toString returns only the name, so widgets that render items through toString, such as an
 * ArrayAdapter, show the group name, or null if it is unset.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name="LocationGroup")
public class LocationGroup extends Model implements Serializable{

	@Column(name="groupIdOnServer")
	public Long groupIdOnServer;
	
	@Column(name="groupName")
	public String groupName;
	
	@Column(name="createdDate")
	public Date createdDate;

	@Override
	public String toString() {
		return groupName;
	}

}
