/*
 * Pairs a contact's map info with a bitmap, both given at construction and replaceable through
 * setters. The bitmap is held apart from the contact's own photoIcon. Neither object is copied, so
 * changes to the contact that was passed in show through this pair.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.graphics.Bitmap;

public class ContactAddressInfoBitmap
{
    ContactAddressInfo contactAddressInfo;

    Bitmap bitmap;

    public ContactAddressInfoBitmap(ContactAddressInfo contactAddressInfo, Bitmap bitmap)
    {
        this.contactAddressInfo = contactAddressInfo;
        this.bitmap = bitmap;
    }

    public ContactAddressInfo getContactAddressInfo()
    {
        return contactAddressInfo;
    }

    public void setContactAddressInfo(ContactAddressInfo contactAddressInfo)
    {
        this.contactAddressInfo = contactAddressInfo;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }
}
