/*
 * Deletes trust list records by id, one at a time in the background, then notifies a handler when
 * the task ends.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.List;

public class DeleteTrustedListRecordsAsyncTask extends AsyncTask<Void, Void, Void> {

  TrustListService trustListService = TrustListService.getInstance();
  List<Long> trustListRecordIdsForDelete;
  Handler handler;

  public DeleteTrustedListRecordsAsyncTask(Handler handler,
      List<Long> trustListRecordIdsForDelete) {
    this.handler = handler;
    this.trustListRecordIdsForDelete = trustListRecordIdsForDelete;
  }

  @Override
  protected Void doInBackground(Void... params) {
    try {
      // Iterates the list it was given. A failure stops the remaining deletions, but the handler
      // is still notified.
      for (Long trustListRecordId : trustListRecordIdsForDelete) {
        trustListService.deleteRecord(trustListRecordId);
      }

    } catch (Exception e) {
      Log.e("MAPYOU_ANDROID",
          "Error in class DeleteTrustedListRecordsAsyncTask, method doInBackground: ", e);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    // The message carries no data, so it signals only that the task ended, not how many records
    // were deleted.
    handler.sendEmptyMessage(0);
  }
}
