/*
 * Mutable holder for what is shown about one contact on the map: identity, display data, two flags
 * and the member's location. Callers fill it through the setters. getGroupMemberLocation lazily
 * creates an empty location so readers can write into it without null checks. clone copies the
 * fields into a new instance by hand, sharing the photo bitmap but cloning the location.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.graphics.Bitmap;

import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;

public class ContactAddressInfo
{
    Long userId;

    Long groupMemberId;

    String contactName;

    String phoneNumber;

    Bitmap photoIcon;

    /**
     * Both flags start as false rather than null, so their getters return false until a setter
     * stores another value.
     */
    Boolean isMySelf = false;

    Boolean isMarkerInBunch = false;

    GroupMemberLocation groupMemberLocation;


    public Long getUserId()
    {
        return userId;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public Long getGroupMemberId() {
        return groupMemberId;
    }

    public void setGroupMemberId(Long groupMemberId)
    {
        this.groupMemberId = groupMemberId;
    }

    public String getContactName()
    {
        return contactName;
    }

    public void setContactName(String contactName)
    {
        this.contactName = contactName;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public Bitmap getPhotoIcon()
    {
        return photoIcon;
    }

    public void setPhotoIcon(Bitmap photoIcon)
    {
        this.photoIcon = photoIcon;
    }

    public Boolean getIsMySelf()
    {
        return isMySelf;
    }

    public void setIsMySelf(Boolean isMySelf)
    {
        this.isMySelf = isMySelf;
    }

    public GroupMemberLocation getGroupMemberLocation()
    {
        // Creating the location on first read means this getter never returns null, and the new
        // object stays attached to this contact, so later reads get the same instance.
        if(groupMemberLocation == null) groupMemberLocation = new GroupMemberLocation();
        return groupMemberLocation;
    }

    public void setGroupMemberLocation(GroupMemberLocation groupMemberLocation)
    {
        this.groupMemberLocation = groupMemberLocation;
    }

    public Boolean getIsMarkerInBunch()
    {
        return isMarkerInBunch;
    }

    public void setIsMarkerInBunch(Boolean isMarkerInBunch)
    {
        this.isMarkerInBunch = isMarkerInBunch;
    }

    /**
     * Builds the copy with new rather than super.clone. Ids, strings and the Bitmap are shared
     * references, and only the location goes through its own clone method.
     */
    @Override
    public ContactAddressInfo clone() throws CloneNotSupportedException
    {
        ContactAddressInfo clonedContactAddressInfo = new ContactAddressInfo();
        clonedContactAddressInfo.userId = this.userId;
        clonedContactAddressInfo.groupMemberId = this.groupMemberId;
        clonedContactAddressInfo.contactName = this.contactName;
        clonedContactAddressInfo.phoneNumber = this.phoneNumber;
        clonedContactAddressInfo.photoIcon = this.photoIcon;
        // Reads the field directly instead of calling the lazy getter, so a null location stays
        // null in the copy rather than being created.
        clonedContactAddressInfo.groupMemberLocation = this.groupMemberLocation == null ? null : this.groupMemberLocation.clone();
        clonedContactAddressInfo.isMySelf = this.isMySelf;
        clonedContactAddressInfo.isMarkerInBunch = this.isMarkerInBunch;
        return  clonedContactAddressInfo;
    }
}
