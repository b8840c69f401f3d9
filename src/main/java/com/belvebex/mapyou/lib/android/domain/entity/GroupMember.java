/*
 * ActiveAndroid table linking a user id to a group id, with the membership's server-side id, its
 * creation date and a notification flag that starts true for newly constructed instances.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "GroupMember")
public class GroupMember extends Model implements Serializable {

	@Column(name = "groupId")
	public Long groupId;

	@Column(name = "userId")
	public Long userId;

	@Column(name = "groupMemberIdOnServer")
	public Long groupMemberIdOnServer;

	@Column(name = "createdDate")
	public Date createdDate;

	@Column(name = "enableNotification")
	public Boolean enableNotification = true;

}
