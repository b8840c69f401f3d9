/*
 * Gathers what the device knows about one phone number in the background and hands it to the
 * caller's Handler: an app user record, the matching phone book contact and number, a thumbnail
 * and a display name. doInBackground fills four result fields, using two helpers that choose
 * between the user record and the phone book contact. onPostExecute then packs those fields into a
 * Bundle on the UI thread. An exception during the lookup is only logged, so the message is still
 * sent with whatever fields were filled before it.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.service.UserService;

public class FetchLocalStoreInfoByPhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private String phoneNumber;
    private Handler handler;
    private UserService userService = UserService.getInstance();
    private PhoneBookService phoneBookService = PhoneBookService.getInstance();

    /**
     * Result fields written in doInBackground and read in onPostExecute; each stays null when no
     * source supplies a value.
     */
    private Bitmap thumbNailPhotoBitmap = null;
    private String contactName = null;
    private String phoneNumberFromPhoneBook = null;
    private User theOtherSideUser = null;


    public FetchLocalStoreInfoByPhoneNumberAsyncTask(Handler handler, Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // If this call throws, the catch below also skips the phone book lookup and both
            // helpers, so every result field stays null.
            theOtherSideUser = userService.getOrCreateUserByPhoneNumber(phoneNumber);
            PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, phoneNumber, true, false);
            // A number is reported only when a phone book contact matched, so the receiver can
            // tell a stored contact from an unknown number.
            phoneNumberFromPhoneBook = phoneBookContact != null ? phoneBookContact.getPhoneNumber() : null;

            findAndAssignPhotoThumbnail(theOtherSideUser, phoneBookContact);
            findAndAssignContactName(theOtherSideUser, phoneBookContact);

        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID","Error in class FetchLocalStoreInfoByPhoneNumberAsyncTask, method doInBackground: ",e);
        }

        return null;
    }

    /**
     * Name priority is the user's fullName when non-null and non-empty, otherwise the phone book
     * display name; for example fullName "" with display name "Ann" gives "Ann". With neither,
     * contactName stays null.
     */
    private void findAndAssignContactName(User theOtherSideUser, PhoneBookContact phoneBookContact) {
        if (theOtherSideUser != null) {
            String fullName = theOtherSideUser.fullName;
            if (fullName != null && !"".equals(fullName)) {
                contactName = fullName;
            } else if (phoneBookContact != null && phoneBookContact.getDisplayName() != null) {
                contactName = phoneBookContact.getDisplayName();
            }
        } else if (phoneBookContact != null && phoneBookContact.getDisplayName() != null) {
            contactName = phoneBookContact.getDisplayName();
        }
    }

    /**
     * Photo priority is the user's photoPath decoded at the photo_thumbnail_size dimension,
     * otherwise the phone book thumbnail; with neither, the bitmap stays null.
     */
    private void findAndAssignPhotoThumbnail(User theOtherSideUser, PhoneBookContact phoneBookContact) {
        if (theOtherSideUser != null) {
            // When photoPath is set but decoding returns null, the phone book thumbnail is used
            // instead.
            if (theOtherSideUser.photoPath != null) {
                Bitmap theOtherSideUserPhotoFromLocal = MapyouAndroidCommonUtils.GetPhotoBitmap(context, theOtherSideUser.photoPath, context.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_size), null);
                if (theOtherSideUserPhotoFromLocal != null) {
                    thumbNailPhotoBitmap = theOtherSideUserPhotoFromLocal;
                } else if (phoneBookContact != null && phoneBookContact.getThumbnailPhoto() != null) {
                    thumbNailPhotoBitmap = phoneBookContact.getThumbnailPhoto();
                }
            } else if (phoneBookContact != null && phoneBookContact.getThumbnailPhoto() != null) {
                thumbNailPhotoBitmap = phoneBookContact.getThumbnailPhoto();
            }
        } else if (phoneBookContact != null && phoneBookContact.getThumbnailPhoto() != null) {
            thumbNailPhotoBitmap = phoneBookContact.getThumbnailPhoto();
        }
    }

    @Override
    protected void onPostExecute(Void param) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        // A null contactName falls back to the queried phone number, so the name key has a value
        // whenever the number was given.
        bundle.putString("KEY_THE_OTHER_USER_CONTACT_NAME",(contactName == null ? phoneNumber: contactName));
        // This and the next two values may be null; the receiver must check each one.
        bundle.putString("KEY_THE_OTHER_USER_PHONE_NUMBER_IN_PHONE_BOOK",  phoneNumberFromPhoneBook);
        bundle.putParcelable("KEY_PHOTO_THUMBNAIL_BITMAP", thumbNailPhotoBitmap);
        bundle.putSerializable("KEY_THE_OTHER_SIDE_USER", theOtherSideUser);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

}
