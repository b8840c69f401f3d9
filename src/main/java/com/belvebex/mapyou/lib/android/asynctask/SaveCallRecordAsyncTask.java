/*
 * Saves one call record in the background, first filling in a missing linkedCallHistoryId from the
 * device's latest call history entry. Nothing is reported back to the caller, and exceptions are
 * not caught.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.belvebex.mapyou.lib.android.domain.CallHistory;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;

public class SaveCallRecordAsyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private CallRecord localCallRecord;
    /**
     * Static, so every instance shares one service reference.
     */
    private static CallHistoryService callHistoryService = CallHistoryService.getInstance();


    public SaveCallRecordAsyncTask(Context context, CallRecord localCallRecord) {
        this.context = context;
        this.localCallRecord = localCallRecord;
    }

    @Override
    protected Void doInBackground(Void... params) {
        //if the call record is not linked yet, link it to the id following the last local call history
        if (localCallRecord.linkedCallHistoryId == null) {
            CallHistory lastCallHistory = callHistoryService.getLastCallHistory(context);
            if (lastCallHistory != null && lastCallHistory.getId() != null) {
                // The history id is a string; for example, a last id of "41" links the record to
                // 42. A non-numeric id makes parseLong throw, and the record is not saved. With no
                // last entry or a null id, the record is saved unlinked.
                localCallRecord.linkedCallHistoryId = Long.parseLong(lastCallHistory.getId()) + 1L;
            }
        }
        localCallRecord.save();
        return null;
    }

}
