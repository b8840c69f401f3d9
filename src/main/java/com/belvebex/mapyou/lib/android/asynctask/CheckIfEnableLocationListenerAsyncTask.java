/*
 * Decides in the background whether the other side's phone number may see this device's location
 * under the chosen visibility mode. It then either notifies a handler or releases a wake lock.
 * PHONE_BOOK requires a matching phone book contact, TRUST_LIST requires a matching trust list
 * record, and EVERYONE always passes.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.service.TrustListService;

public class CheckIfEnableLocationListenerAsyncTask extends AsyncTask<Void, Void, Boolean> {

  private Context context;
  private PhoneBookService phoneBookService = PhoneBookService.getInstance();
  private TrustListService trustListService = TrustListService.getInstance();
  private String theOtherSidePhoneNumber;
  private EnumLocationVisibility enumLocationVisibility;
  private Handler handler;

  public CheckIfEnableLocationListenerAsyncTask(Context context, Handler handler,
      String theOtherSidePhoneNumber, EnumLocationVisibility enumLocationVisibility) {
    this.context = context;
    this.handler = handler;
    this.theOtherSidePhoneNumber = theOtherSidePhoneNumber;
    this.enumLocationVisibility = enumLocationVisibility;
  }

  /*
   * Check if the other side's number is allowed to see the location under the given visibility
   */
  @Override
  protected Boolean doInBackground(Void... arg) {

    try {

      // Any other mode, a lookup that finds nothing, or an exception falls through to false. A
      // null mode also ends as false, because it throws on equals inside the try.
      if (enumLocationVisibility.equals(EnumLocationVisibility.PHONE_BOOK)) {
        // Check Android phone book
        PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(
            context, theOtherSidePhoneNumber, true, false);

        if (phoneBookContact != null) {
          return true;
        }
        // Check If Phone Number is trusted list record in MAPYOU DB
      } else if (enumLocationVisibility.equals(EnumLocationVisibility.TRUST_LIST)) {

        TrustListRecord trustListRecord = trustListService
            .getTrustListRecordByPhoneNumber(theOtherSidePhoneNumber);

        if (trustListRecord != null) {
          return true;
        }

      } else if (enumLocationVisibility.equals(EnumLocationVisibility.EVERYONE)) {

        return true;
      }

    } catch (Exception e) {
      Log.e("MAPYOU_ANDROID",
          "Error in class CheckPhoneBookContactByPhoneNumberAsyncTask, method doInBackground: ", e);
    }
    return false;
  }

  @Override
  protected void onPostExecute(Boolean returnResult) {

    // On true the handler receives an empty message with what 0 and the wake lock is left alone.
    // On false the wake lock is released here through the shared utility.
    if (returnResult) {
      handler.sendEmptyMessage(0);
    } else {
      MapyouAndroidCommonUtils.ReleaseWakeLock(context);
    }
  }
}
