/*
 * Turns selected phone numbers into trust list records built from their phone book contacts and
 * saves them as one batch through the service, which avoids duplicate entries. Numbers without a
 * matching contact are skipped. The stored number is the contact's number with special characters
 * removed, not the input string. The Handler receives an empty message after the background work,
 * whether or not saving succeeded, because exceptions are only logged.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InsertTrustedListRecordsAsyncTask extends AsyncTask<Void, Void, Void> {
    Context context;
    Handler handler;

    TrustListService trustListService = TrustListService.getInstance();
    PhoneBookService phoneBookService = PhoneBookService.getInstance();
    List<String> phoneNumbersForInsertion;

    public InsertTrustedListRecordsAsyncTask(Context context, Handler handler, List<String> phoneNumbersForInsertion) {
        this.context = context;
        this.handler = handler;
        this.phoneNumbersForInsertion = phoneNumbersForInsertion;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            List<TrustListRecord> trustListRecords = new ArrayList<TrustListRecord>();
            for (String phoneNumber : phoneNumbersForInsertion) {
                // A null result means no contact matched, and the number is dropped without
                // notice.
                PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, phoneNumber, false, false);
                if (phoneBookContact != null) {
                    TrustListRecord trustListRecord = new TrustListRecord();
                    // Normalizing keeps stored numbers in one format regardless of how the phone
                    // book formats them.
                    trustListRecord.phoneNumber = MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneBookContact.getPhoneNumber());
                    trustListRecord.contactName = phoneBookContact.getDisplayName();
                    trustListRecord.createdDate = new Date();
                    trustListRecords.add(trustListRecord);
                }
            }

            // Saving happens once after the loop, so an exception inside the loop means no record
            // from this call is saved.
            trustListService.addTrustListWithoutDuplication(trustListRecords);
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class InsertTrustedListRecordsAsyncTask, method doInBackground: ", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // Signals completion only; it carries no data and is sent on success and failure alike.
        handler.sendEmptyMessage(0);

    }

}
