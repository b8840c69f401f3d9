package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * A person known by phone number; group members point to it by userId. The number is stored
 * without special characters.
 */
@Table(name = "User")
public class User extends Model implements Serializable {

	@Column(name = "phoneNumber")
	public String phoneNumber;

	@Column(name = "fullName")
	public String fullName;

	@Column(name = "photoPath")
	public String photoPath;

}
