package com.belvebex.mapyou.lib.android.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.PhoneBookListForNewLocationGroupActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Holds no state of its own and is created lazily on first use. It reads phone-book data through
 * the ContentResolver and exchanges the phone-book numbers with the server.
 */
public class PhoneBookService {
    private static PhoneBookService instance;

    //Singleton pattern começa aqui
    private PhoneBookService() {
    }

    public static PhoneBookService getInstance() {
        if (instance == null) {
            instance = new PhoneBookService();
        }

        return instance;
    }

    /**
     * Returns the first phone-book row that matches the normalized number, or null if nothing
     * matches or any step throws. Photos are loaded only when their flag is set, and the cursor is
     * always closed.
     */
    public PhoneBookContact getPhoneBookContactByPhoneNumber(Context context, String phoneNumber, boolean doFetchThumbnailPhoto, boolean doFetchRealSizePhoto) {
        phoneNumber = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber);

        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup._ID };

        ContentResolver contentResolver = context.getContentResolver();
        //The PhoneLookup.CONTENT_FILTER_URI is a cool URI that will find some potetial numbers even if we match only partially
        //however, we only want to return a number if that number exactly matches our phone number.
        phoneNumber = MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB(phoneNumber, PhoneLookup.NUMBER);
        // From this point phoneNumber holds the where clause, not the number. It is passed as the
        // selection with no arguments.
        Cursor contactLookup = contentResolver.query(uri, projection, phoneNumber, null, null);

        PhoneBookContact phoneBookContact = null;
        try {
            if (contactLookup != null && contactLookup.getCount() > 0) {
                // A count above zero guarantees that this moves onto row 0. Only that first match
                // is used.
                contactLookup.moveToNext();
                phoneBookContact = getPhoneBookContactByCursor(contactLookup);
                if (doFetchThumbnailPhoto) {
                    Bitmap thumbnailPhoto = fetchPhotoThumbnailInPhoneBook(context, phoneBookContact.getContactId());
                    phoneBookContact.setThumbnailPhoto(thumbnailPhoto);
                }
                if (doFetchRealSizePhoto) {
                    Bitmap realSizePhoto = fetchPhotoRealSizeInPhoneBook(context, phoneBookContact.getContactId());
                    phoneBookContact.setRealSizePhoto(realSizePhoto);
                }
            }
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class PhoneBookService, method getPhoneBookContactByPhoneNumber: ", e);
            // A failure while loading a photo also drops the partly built contact, so callers
            // never get a half-filled result.
            phoneBookContact = null;
        } finally {
            if (contactLookup != null) {
                contactLookup.close();
            }
        }

        return phoneBookContact;
    }

    /**
     * The cursor must already be on a row, and it must contain the three PhoneLookup columns from
     * the caller's projection.
     */
    private PhoneBookContact getPhoneBookContactByCursor(Cursor contactLookup) {
        PhoneBookContact phoneBookContact = new PhoneBookContact();
        phoneBookContact.setDisplayName(contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.DISPLAY_NAME)));
        phoneBookContact.setPhoneNumber(contactLookup.getString(contactLookup.getColumnIndex(PhoneLookup.NUMBER)));

        Long contactId = contactLookup.getLong(contactLookup.getColumnIndex(PhoneLookup._ID));
        phoneBookContact.setContactId(contactId);

        return phoneBookContact;
    }

    /**
     * Reads the small PHOTO blob from the contact's photo directory. Returns null when the id is
     * null, there is no row or blob, or decoding throws.
     */
    public Bitmap fetchPhotoThumbnailInPhoneBook(Context context, Long contactId) {
        Bitmap photoBitmap = null;
        if (contactId != null) {
            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = context.getContentResolver().query(photoUri, new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Index 0 is PHOTO, the only projected column.
                        byte[] data = cursor.getBlob(0);
                        if (data != null) {
                            photoBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MAPYOU_ANDROID", "Error in class PhoneBookService, method fetchPhotoThumbnailInPhoneBook: ", e);
                } finally {
                    cursor.close();
                }
            }
        }

        return photoBitmap;
    }

    /**
     * Tries the full-size display photo first. When opening it throws an IOException, it falls
     * back to the thumbnail scaled to 200x200. Returns null for a null id.
     */
    public Bitmap fetchPhotoRealSizeInPhoneBook(Context context, Long contactId) {
        Bitmap photoBitmap = null;
        if (contactId != null) {
            try {
                Uri displayPhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
                AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
                try {
                    photoBitmap = BitmapFactory.decodeStream(fd.createInputStream());
                } finally {
                    fd.close();
                }
            } catch (IOException e) {
                Log.w("MAPYOU_ANDROID", "Error in class PhoneBookService, method fetchPhotoRealSizeInPhoneBook: ", e);
                //如果内置联系人图片无法使用，那么尝试从thumbnail里面找
                Bitmap thumbnailImageBitmap = fetchPhotoThumbnailInPhoneBook(context, contactId);
                // A thumbnail 200 pixels wide or wider is not used, so the result stays null in
                // that case.
                if (thumbnailImageBitmap != null && thumbnailImageBitmap.getWidth() < 200) {
                    photoBitmap = MapyouAndroidCommonUtils.ResizeImageForImageView(thumbnailImageBitmap, 200, 200);
                    //如果resize成功了，那么删除掉thumbnailImageBitmap来释放内存
                    if (thumbnailImageBitmap != photoBitmap) {
                        thumbnailImageBitmap.recycle();
                    }
                }
            }
        }

        return photoBitmap;
    }

    /**
     * Returns the number as stored in the phone book when a contact matches, otherwise the input
     * unchanged.
     */
    public String getPhoneNumberInPhoneBookByPhoneNumber(Context context, String phoneNumber) {
        PhoneBookContact phoneBookContact = getPhoneBookContactByPhoneNumber(context, phoneNumber, false, false);
        String correctPhoneNumber = phoneNumber;
        if (phoneBookContact != null && phoneBookContact.getPhoneNumber() != null) {
            correctPhoneNumber = phoneBookContact.getPhoneNumber();
        }

        return correctPhoneNumber;
    }

    /**
     * Returns one row per phone data entry, not per contact, so a contact with several numbers
     * appears several times.
     */
    public CursorLoader getCursorLoaderForAllContacts(Context context) {
        String sortOrder =  Phone.SORT_KEY_PRIMARY + " ASC";
        String[] projection = new String[]{Phone._ID, Phone.DATA1, Phone.DISPLAY_NAME};
        return new CursorLoader(context, Phone.CONTENT_URI, projection, null, null, sortOrder);
    }

    /**
     * With a null or empty search, every phone row is read. The result lists registered numbers
     * first and then the others, each in sort-key order. It is null if the query or iteration
     * throws.
     */
    public List<Contacts> getNonDuplicatedContacts(Context context, String searchString) {
        String sortOrder =  Phone.SORT_KEY_PRIMARY + " ASC";
        String selection = null;
        String[] selectionArgs = null;
        if (searchString != null && !searchString.equals("")) {
            if (searchString == null) {
                selectionArgs = null;
            } else {
                // The wildcards give a substring match. The search text is bound as an argument,
                // not spliced into the SQL.
                selectionArgs = new String[]{"%" + searchString + "%"};
            }

            //如果搜索字符串全部都是数字，那么我们判断用户是想搜索电话号码，所以我们就基于电话号码来搜索
            //如果不是全部都是数字，那么我们就基于用户名字来搜索
            if (searchString.matches("[0-9]+")) {
                // Strips '-' and then ' ' from the stored number inside SQL, so the all-digit
                // search "5551234" matches a stored "555-1234".
                String column = MapyouAndroidCommonUtils.GetReplacedStringForSqlite(Phone.DATA1, "-", "");
                column = MapyouAndroidCommonUtils.GetReplacedStringForSqlite(column, " ", "");
                selection = column + " LIKE ?";
            } else {
                selection = Phone.DISPLAY_NAME + " LIKE ?";
            }
        }
        String[] projection = new String[]{Phone._ID, Phone.DATA1, Phone.DISPLAY_NAME};
        Cursor contactsCursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        List<Contacts> contactsList = null;
        try {
            contactsList = new ArrayList<Contacts>();
            List<Contacts> contactsListOthers = new ArrayList<Contacts>();
            contactsCursor.moveToFirst();
            Contacts contacts = null;
            while (!contactsCursor.isAfterLast()) {
                contacts = getContactsByCursor(context, contactsCursor);
                // A row is skipped when its number equals the last entry of either list. Because
                // of that, only duplicates that sit next to each other in the sorted cursor are
                // dropped.
                if (!isContactsExisting(contacts, contactsList) && !isContactsExisting(contacts, contactsListOthers)) {
                    if (contacts.getIsPhoneRegisteredOnServer()) {
                        contactsList.add(contacts);
                    } else {
                        contactsListOthers.add(contacts);
                    }
                }
                contactsCursor.moveToNext();
            }
            // Unregistered numbers are appended after all registered ones.
            contactsList.addAll(contactsListOthers);
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ", e);
            contactsList = null;
        } finally {
            contactsCursor.close();
        }

        return contactsList;
    }

    /**
     * Compares only against the list's last element. Numbers are normalized and compared ignoring
     * case. Returns false for an empty list or when either number is null.
     */
    private boolean isContactsExisting(Contacts contacts, List<Contacts> contactsList) {
        if (contacts == null || contactsList == null || contactsList.size() == 0) {
            return false;
        }

        boolean isExisting = false;
        String phoneNumberFromSpecifiedContacts = contacts.getPhoneNumber();
        String phoneNumberFromLastContactsInList = contactsList.get(contactsList.size() - 1).getPhoneNumber();

        if (phoneNumberFromSpecifiedContacts != null && phoneNumberFromLastContactsInList != null) {
            String phoneNumberFromSpecifiedContactsWithoutSpecialCharacter = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumberFromSpecifiedContacts);
            String phoneNumberFromLastContactsInListWithoutSpecialCharacter = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumberFromLastContactsInList);
            if (phoneNumberFromSpecifiedContactsWithoutSpecialCharacter.equalsIgnoreCase(phoneNumberFromLastContactsInListWithoutSpecialCharacter)) {
                isExisting = true;
            }
        }

        return isExisting;
    }

    private Contacts getContactsByCursor(Context context, Cursor contactsCursor) {
        Contacts contacts = new Contacts();
        contacts.setId(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(Phone._ID)));
        contacts.setPhoneNumber(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(Phone.DATA1)));
        contacts.setDisplayName(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME)));
        SharedPreferences sharedPreferences = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        // If no set has been stored yet, the empty default marks every number as unregistered. The
        // set is re-read for every row.
        Set<String> registeredPhoneNumberSet = sharedPreferences.getStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", new HashSet<String>());
        String phoneNumber = contacts.getPhoneNumber();
        if (MapyouAndroidCommonUtils.IsPhoneNumberRegisteredOnServer(phoneNumber, registeredPhoneNumberSet)) {
            contacts.setIsPhoneRegisteredOnServer(true);
        } else {
            contacts.setIsPhoneRegisteredOnServer(false);
        }

        return contacts;
    }

    /**
     * The first three column names match the loader's _id, data1 and display_name, so the same
     * list code can read either cursor. The indicator is stored as the string "true" or "false". A
     * null list gives a null cursor.
     */
    public Cursor generateCursorAsPerContactsList(List<Contacts> contactsList) {
        MatrixCursor matrixCursor = null;
        if (contactsList == null) {
            matrixCursor = null;
        } else {
            String[] columnNames = { "_id", "data1",
                    "display_name", "IS_PHONE_NUMBER_REGISTERED_ON_SERVER_INDICATOR"};
            matrixCursor = new MatrixCursor(columnNames);
            for (Contacts contactsInList : contactsList) {
                String[] row = new String[] { contactsInList.getId(), contactsInList.getPhoneNumber(),
                        contactsInList.getDisplayName(), contactsInList.getIsPhoneRegisteredOnServer().toString() };
                matrixCursor.addRow(row);
            }
        }

        return matrixCursor;
    }

    /**
     * Posts every normalized phone-book number and the stored user id (0 when none is stored) as
     * form fields. Returns the server's registered numbers as a set, or null on any failure or an
     * empty body.
     */
    public Set<String> uploadPhoneNumberListToServer(Context context) {
        List<String> allPhoneNumberList = getAllReasonablePhoneNumberList(context);
        MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        Long myUserId = sharedPreferences.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0);
        variables.add("allPhoneNumberListJsonString", gson.toJson(allPhoneNumberList));
        variables.add("userId", myUserId.toString());

        MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
        try {
            ResponseEntity<List> responseEntity = restTemplate.exchange(MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/user/uploadPhoneNumberList"),
                    HttpMethod.POST, restTemplate.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED), List.class);
            List<String> registeredPhoneNumberList = responseEntity.getBody();
            if (registeredPhoneNumberList != null) {
                return new HashSet<String>(registeredPhoneNumberList);
            }
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to get registered phone number list from server!", e);
        }

        return null;
    }

    /**
     * Keeps only normalized numbers longer than 5 characters: "12345" is dropped and "123456" is
     * kept. Returns null when reading the contacts failed.
     */
    public List<String> getAllReasonablePhoneNumberList(Context context) {
        List<Contacts> allContacts = this.getNonDuplicatedContacts(context, null);
        List<String> listOfPhoneNumber = null;
        if (allContacts != null) {
            listOfPhoneNumber = new ArrayList<String>();
            for (Contacts contact : allContacts) {
                String phoneNumber = contact.getPhoneNumber();
                String phoneNumberWithoutSpecialCharacter = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber);
                //判断phoneNumber是否是合理的电话号码，最起码应该有个数吧, 所以我们就先判断一下phoneNumber的长度是不是超过n那么长, n in (5, 6.....)
                if (phoneNumberWithoutSpecialCharacter != null && phoneNumberWithoutSpecialCharacter.length() > 5) {
                    listOfPhoneNumber.add(phoneNumberWithoutSpecialCharacter);
                }
            }
        }

        return listOfPhoneNumber;
    }

    /**
     * Shows an indeterminate dialog, uploads and stores the registered set off the UI thread, then
     * opens the selection page. The onPostExecute part runs on the UI thread, where dismissing the
     * dialog and starting the activity must happen.
     */
    public void uploadContactListToServerAndRedirectToPhoneBookSelectionPage(final Activity activity) {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.please_wait),
                activity.getString(R.string.looking_for_your_friends_in_progress), true);

        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Set<String> registeredPhoneNumberSetOnServer = uploadPhoneNumberListToServer(activity);
                SharedPreferences sharedPreferences = activity.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
                Editor editor = sharedPreferences.edit();
                // When the upload failed the set is null. putStringSet with null removes the key,
                // so later reads fall back to the empty set.
                editor.putStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", registeredPhoneNumberSetOnServer);
                // commit writes synchronously, which is acceptable off the UI thread. It makes
                // sure the set is saved before the next page reads it.
                editor.commit();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressDialog.dismiss();

                Intent intent = new Intent(activity, PhoneBookListForNewLocationGroupActivity.class);
                intent.putExtra("KEY_GROUP_NAME", "Default Group");
                activity.startActivity(intent);
            }
        }).execute();
    }
}
