/*
 * Receives one pushed group-location message per intent, stores the reported position for the
 * matching group member and then alerts the user. onHandleIntent runs on the service's worker
 * thread and copies the extras into instance fields. It then starts an AsyncTask whose background
 * step reads those fields to save a location row. Its main-thread step looks up the contact name
 * and either broadcasts to the open map screen or posts a notification. A ConditionVariable holds
 * the worker thread until that main-thread step opens it, and initParameters runs first so no
 * value from the previous message carries over.
 */
package com.belvebex.mapyou.lib.android.systemservice;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Date;

public class ReceiveGroupLocationSystemService extends IntentService {
    /**
     * Reopened for every message and then used by the worker thread, the background task and the
     * main-thread handler.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    GroupLocationService groupLocationService = GroupLocationService.getInstance();
    UserService userService = UserService.getInstance();
    /**
     * Parsed from the extras; lat, lng, address, radius and time stay null for a timeout message,
     * and the background task may overwrite lat, lng and type with the last stored location.
     */
    Long groupMemberIdOnServer;
    EnumLocationType enumLocationType;
    Double lat;
    Double lng;
    String address;
    Float radius;
    Date uploadedTime;
    String requesteePhoneNumber;
    boolean locationTimeoutIndicator;
    /**
     * Replaced before each task starts; it is opened either when no member is found or at the end
     * of the contact lookup handler.
     */
    ConditionVariable workDone;

    public ReceiveGroupLocationSystemService(){
        super(ReceiveGroupLocationSystemService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A timeout message carries no coordinates, so without this reset it would inherit the
        // previous message's lat, lng, address, radius and time.
        initParameters();
        sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)){
            Toast.makeText(this, "Receive Group Location info message is received!", Toast.LENGTH_SHORT).show();
        }

        try{
            if(null != intent) {
                Bundle messageBundle = intent.getExtras();
                // A missing or non-numeric id throws here; the catch logs it, no task starts,
                // block is never reached and the next message can run.
                groupMemberIdOnServer = Long.parseLong(messageBundle.getString("GROUP_MEMBER_ID"));
                // getBoolean returns false for an absent key, so a message without the flag is
                // handled as a real location.
                Boolean locationTimeoutIndicatorFromBundle = messageBundle.getBoolean("GCM_GROUP_LOCATION_TIMEOUT_INDICATOR");
                locationTimeoutIndicator = locationTimeoutIndicatorFromBundle == null ? false : locationTimeoutIndicatorFromBundle;

                // The string must match an EnumLocationType constant exactly, otherwise valueOf
                // throws and the message is dropped through the catch.
                enumLocationType = EnumLocationType.valueOf(messageBundle.getString("UPLOAD_LOC_INFO_LOCATION_TYPE"));
                if(!locationTimeoutIndicator){
                    lat = Double.parseDouble((messageBundle.getString("UPLOAD_LOC_INFO_LAT")));
                    lng = Double.parseDouble((messageBundle.getString("UPLOAD_LOC_INFO_LNG")));
                    address = messageBundle.getString("UPLOAD_LOC_INFO_ADDRESS");
                    radius = Float.parseFloat(messageBundle.getString("UPLOAD_LOC_INFO_RADIUS"));
                    // The time arrives as epoch milliseconds in a string, so "60000" becomes one
                    // minute past the epoch.
                    uploadedTime = new Date(Long.parseLong(messageBundle.getString("UPLOAD_LOC_INFO_RECEIVED_TIME")));
                }

                // A new ConditionVariable starts closed, so the block below waits until the task's
                // main-thread part opens it.
                workDone = new ConditionVariable();
                new UpdateGroupMemberLocationAsyncTask().execute();
                // The next message waits until this one is stored and announced, as both use the
                // fields.
                workDone.block();
            }

        }catch (Exception e){
            Log.e("MAPYOU_ANDROID", "Error in class: ReceiveGroupLocationSystemService, method: onStartCommand", e);
        }
    }

    private void initParameters() {
        groupMemberIdOnServer = null;
        enumLocationType =null ;
        lat =null ;
        lng = null;
        address = null;
        radius =null ;
        uploadedTime =null ;
        requesteePhoneNumber =null ;
        locationTimeoutIndicator = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does the database work off the main thread, then on the main thread hands the member's phone
     * number to a contact lookup whose reply drives the alert.
     */
    private class UpdateGroupMemberLocationAsyncTask extends AsyncTask<Void, Void, Void> {
        GroupMember groupMember;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // No local member with this server id means the message is ignored and
                // onPostExecute only opens workDone.
                groupMember = groupLocationService.getGroupMemberByIdOnServer(groupMemberIdOnServer);
                if(null != groupMember){
                    // Kept for the contact lookup and for DisplayNotification.
                    requesteePhoneNumber = userService.getUserById(groupMember.userId).phoneNumber;
                    if(!locationTimeoutIndicator){
                        // Timeout messages have no position, so no row is stored for them.
                        saveGroupMemberLocation(groupMember.getId());
                    }
                    // Runs for both kinds of message so that a timeout alert still points at the
                    // member's last known position.
                    assignLatestGMLIfIsTimeOut();

                    editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
                    editor.apply();
                }
            }catch (Exception e){
                Log.e("MAPYOU_ANDROID", "Error occured in Class UpdateMessageBasedLocationAsyncTask, method doInBackground!", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // If doInBackground threw after finding the member, this branch still runs with
            // whatever fields were set.
            if(null != groupMember) {
                // Created on the main thread, so handleMessage runs on the main looper when the
                // lookup task replies.
                Handler handler = new Handler(){
                    @Override
                    public void handleMessage (Message msg) {
                        String contactName = msg.getData().getString("KEY_THE_OTHER_USER_CONTACT_NAME");
                        // A null setting counts as enabled; with notifications off only the wake
                        // lock release and the open below run.
                        if(null == groupMember.enableNotification || groupMember.enableNotification == true){
                            if(locationTimeoutIndicator){
                                // The timeout text names the contact and says GPS or network
                                // according to the parsed type.
                                generateNotification(getApplicationContext(), getString(R.string.location_timeout_title, contactName),
                                        getString(R.string.location_timeout_content, enumLocationType.equals(EnumLocationType.GPS) ? getString(R.string.gps) : getString(R.string.network)));
                            }else {
                                // Falls back to -1 when no group is stored, and the in-app path
                                // needs this value to equal the member's group id.
                                Long currentGroupId = sharedPref.getLong("SELECTED_GROUP_ID", -1);
                                // The in-app path needs all three conditions (screen on, group
                                // location activity in front, same group selected); otherwise a
                                // notification with the address is shown.
                                if (MapyouAndroidCommonUtils.IsScreenOn(getApplicationContext())
                                        && MapyouAndroidCommonUtils.IsActivityForeground(getApplicationContext(), MapyouAndroidConstants.groupLocationActivity.getCanonicalName())
                                        && currentGroupId.equals(groupMember.groupId)) {
                                    MapyouAndroidCommonUtils.Vibrate(getApplicationContext(), 500);
                                    MapyouAndroidCommonUtils.PlayNotificationAlarm(getApplicationContext());
                                    Intent bIntent = new Intent("INTENT_FILTER_FINISH_MESSAGE_RECEIVER");
                                    bIntent.putExtra("LAT_FROM_GROUP_LOCATION_FOR_FORGROUND", lat);
                                    bIntent.putExtra("LNG_FROM_GROUP_LOCATION_FOR_FORGROUND", lng);
                                    bIntent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND", enumLocationType);
                                    bIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
                                    bIntent.putExtra("GROUP_ID", groupMember.groupId);
                                    // sendBroadcastSync delivers to registered receivers before it
                                    // returns, so they handle the update before the wake lock is
                                    // released.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(bIntent);
                                } else {
                                    generateNotification(getApplicationContext(), getString(R.string.someone_location, contactName),
                                            address);
                                }
                            }
                        }
                        // Runs whatever the notification setting, and opening workDone last lets
                        // onHandleIntent return so the next queued message starts.
                        MapyouAndroidCommonUtils.ReleaseWakeLock(getApplicationContext());
                        workDone.open();
                    }
                };

                // handleMessage above runs when this lookup replies with the contact name.
                new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, getApplicationContext(), requesteePhoneNumber).execute();

            }
            else {
                workDone.open();
            }
        }

        private void assignLatestGMLIfIsTimeOut() {
            // A null lat marks a timeout message and a zero lat is also treated as no position;
            // for example, a GPS timeout leaves lat null, so the last stored row that has
            // coordinates supplies lat, lng and its own location type.
            if(lat == null || lat.equals(0d)){
                GroupMemberLocation lastGroupMemberLocation = groupLocationService.getLastGroupMemberLocationWithLatLngByGroupMember(groupMember.getId());
                if(null != lastGroupMemberLocation){
                    lat = lastGroupMemberLocation.lat;
                    lng = lastGroupMemberLocation.lng;
                    enumLocationType = lastGroupMemberLocation.enumLocationType;
                }
            }
        }

        /**
         * Builds a new row from the parsed values, marked as not sent out, typed LOCATION and
         * dated by the uploaded time rather than the time of receipt.
         */
        private void saveGroupMemberLocation(Long groupMemberId) {
            GroupMemberLocation groupMemberLocation = new GroupMemberLocation();
            groupMemberLocation.groupMemberId = groupMemberId;

            groupMemberLocation.address = address;
            groupMemberLocation.lat = lat;
            groupMemberLocation.lng = lng;
            groupMemberLocation.radius = radius;
            groupMemberLocation.enumLocationType = enumLocationType;
            groupMemberLocation.createdDate = uploadedTime;
            groupMemberLocation.locationTimeoutIndicator = locationTimeoutIndicator;

            groupMemberLocation.isSentOut = false;
            groupMemberLocation.enumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;
            groupMemberLocation.save();
        }


        private void generateNotification(Context context, String title, String message) {
            Intent groupLocationActivityIntent = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
            groupLocationActivityIntent.putExtra("GROUP_ID", groupMember.groupId);
            groupLocationActivityIntent.putExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", lat);
            groupLocationActivityIntent.putExtra("LNG_FROM_GROUP_LOCATION_NOTIFICATION", lng);
            groupLocationActivityIntent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION", enumLocationType);
            groupLocationActivityIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
            groupLocationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification reuses one
            // PendingIntent for this activity and replaces its extras, so an older notification
            // opens with the latest group, position and user.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, groupLocationActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            MapyouAndroidCommonUtils.DisplayNotification(context, title, message, pendingIntent, requesteePhoneNumber, false);

            if(null != groupMember){
                // Records which member and group the latest notification refers to.
                editor.putLong("GROUP_MEMBER_ID_FOR_NOTIFICATION", groupMember.getId());
                editor.putLong("GROUP_ID_FOR_NOTIFICATION", groupMember.groupId);
                editor.apply();
            }
        }
    }
}
