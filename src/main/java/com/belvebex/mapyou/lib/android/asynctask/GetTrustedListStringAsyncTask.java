/*
 * Builds a comma-separated string of the trust list's contact names in the background and sends it
 * to the Handler under one key. The StringBuilder field carries the text from doInBackground to
 * onPostExecute. When no name was collected, a localized placeholder text is sent instead. If an
 * exception stops the loop partway, the names appended so far are still sent.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.List;

public class GetTrustedListStringAsyncTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Handler handler;
    private TrustListService trustListService = TrustListService.getInstance();
    private StringBuilder trustListRecordStringBuilder = new StringBuilder();

    public GetTrustedListStringAsyncTask(Handler handler, Context context) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            List<TrustListRecord> trustListRecords = trustListService.getAllTrustListRecord();
            if(trustListRecords != null)
            {
                for(TrustListRecord trustListRecord : trustListRecords)
                {
                    String contactName = trustListRecord.contactName;
                    // Null and empty names are skipped, so a list whose records are all nameless
                    // produces the placeholder. Each kept name is followed by ", ".
                    if(contactName != null && !contactName.equals("")){
                        trustListRecordStringBuilder.append(contactName + ", ");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID","Error in class FetchLocalStoreInfoByPhoneNumberAsyncTask, method doInBackground: ",e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        String trustListRecordString = trustListRecordStringBuilder.toString();
        // The string is empty when the list is null or empty, when every name was blank, or when
        // the service threw before anything was appended. Otherwise the last two characters are
        // cut, for example "Ann, Bob, " (length 10) becomes "Ann, Bob".
        if(trustListRecordString.equals(""))
        {
            bundle.putString("KEY_TRUST_LIST_STRING", context.getString(R.string.there_is_no_record_in_trust_list));
        }
        else
        {
            //remove the trailing comma and space
            bundle.putString("KEY_TRUST_LIST_STRING", trustListRecordString.substring(0, trustListRecordString.length() -2));
        }

        msg.setData(bundle);
        handler.sendMessage(msg);
    }

}
