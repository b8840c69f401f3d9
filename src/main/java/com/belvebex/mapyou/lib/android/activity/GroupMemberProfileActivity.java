/*
 * Shows the profile of one group member, found by the phone number, contact name and member id in
 * the launching intent. onCreate binds the views and then starts three background loads: the
 * contact name and photo through FetchLocalStoreInfoByPhoneNumberAsyncTask, which posts back to a
 * Handler; the member's last located position from GroupLocationService; and the member record
 * that drives the notification toggle. The fields groupMemberLocation and groupMember are written
 * by those loads and read later by click listeners, so the map and toggle handlers expect their
 * load to have completed. The map area and message button open other activities, carrying the
 * loaded location or the member's identifiers.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;

import java.text.SimpleDateFormat;

public class GroupMemberProfileActivity extends AbstractBaseActivity {
    private String phoneNumber;
    private Long groupMemberId;
    /**
     * Holds this activity so the anonymous click listeners can use it as the Intent context; it is
     * assigned in the constructor.
     */
    private Activity activity;
    String contactName;

    View characterTextContainer;
    View locationInfoContainer;
    ToggleButton notificationToggleButton;
    TextView addressTextView;
    TextView locationTimeTextView;
    TextView locationTypeTextView;
    TextView latTextView;
    TextView lngTextView;
    TextView radiusTextView;
    View individualMessageButton;

    View groupMemberMapContainer;

    /**
     * Written on a background thread by setupLocationInformation, then read by its onPostExecute
     * and by the map click listener.
     */
    GroupMemberLocation groupMemberLocation;
    /**
     * Loaded by the task in setupNotificationToggleButton; toggle clicks write into this same
     * instance and save it.
     */
    GroupMember groupMember;

    GroupLocationService groupLocationService = GroupLocationService.getInstance();

    public GroupMemberProfileActivity() {
        this.activity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Bundle bundle = getIntent().getExtras();
        phoneNumber = bundle.getString("INTENT_KEY_PHONE_NUMBER");
        contactName = bundle.getString("INTENT_KEY_CONTACT_NAME");
        // Bundle.getLong returns 0 when the key is absent, so a missing id becomes 0 rather than
        // null.
        groupMemberId = bundle.getLong("INTENT_KEY_GROUP_MEMBER_ID");
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.group_member_profile);
        characterTextContainer = findViewById(R.id.character_view_container);
        locationInfoContainer = findViewById(R.id.location_info_container);
        notificationToggleButton = (ToggleButton) findViewById(R.id.groupMemberNotificationToggleButton);
        addressTextView = (TextView) findViewById(R.id.groupMemberAddress);
        locationTimeTextView = (TextView) findViewById(R.id.locationTime);
        latTextView = (TextView) findViewById(R.id.groupMemberLat);
        lngTextView = (TextView) findViewById(R.id.groupMemberLng);
        radiusTextView = (TextView) findViewById(R.id.groupMemberRadius);
        locationTypeTextView = (TextView) findViewById(R.id.groupMemberLocationType);
        groupMemberMapContainer = findViewById(R.id.groupMemberMapContainer);
        individualMessageButton = findViewById(R.id.individualMessageButton);
        setTitle(R.string.details);

        // These run after every view field is bound, because each setup method reads those fields.
        setupContactDetailViews();
        setupNotificationToggleButton();
        setupLocationInformation();
        setupMapOnClickListener();
        setupMessageButtonOnClickListener();
    }

    private void setupMessageButtonOnClickListener() {
        individualMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent messageHistoryIntent = new Intent(activity, MessageHistoryListActivity.class);
                messageHistoryIntent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
                messageHistoryIntent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
                messageHistoryIntent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);

                startActivity(messageHistoryIntent);
            }
        });
    }

    private void setupMapOnClickListener() {
        groupMemberMapContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target map activity class comes from the shared constants; the member's
                // location is packed into a CallRecord as the "other side" position, together with
                // the phone number.
                Intent mapIntent = new Intent(activity, MapyouAndroidConstants.mapActivity);
                CallRecord callRecord = new CallRecord();
                callRecord.phoneNumber = phoneNumber;
                callRecord.createdDate = groupMemberLocation.createdDate;
                callRecord.theOtherSideAddress = groupMemberLocation.address;
                callRecord.theOtherSideLat = groupMemberLocation.lat;
                callRecord.theOtherSideLng = groupMemberLocation.lng;
                callRecord.theOtherSideRadius = groupMemberLocation.radius;

                mapIntent.putExtra("KEY_CALL_RECORD", callRecord);
                // The location type travels as the enum's name string, or null when none was
                // recorded.
                mapIntent.putExtra("LOCATION_TYPE_FOR_MAP", groupMemberLocation.enumLocationType == null ? null : groupMemberLocation.enumLocationType.name());
                startActivity(mapIntent);
            }
        });
    }

    private void setupLocationInformation() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread; the result is kept in the field and read in
                // onPostExecute on the UI thread.
                groupMemberLocation = groupLocationService.getLastGroupMemberLocationWithLatLngByGroupMember(groupMemberId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // With no stored location, the whole location section is hidden, not left blank.
                if (groupMemberLocation == null) {
                    locationInfoContainer.setVisibility(View.GONE);
                } else {
                    locationInfoContainer.setVisibility(View.VISIBLE);
                    addressTextView.setText(groupMemberLocation.address);
                    // Formats the timestamp as year-month-day with 24-hour time, using the
                    // device's default time zone.
                    locationTimeTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(groupMemberLocation.createdDate));
                    latTextView.setText(groupMemberLocation.lat.toString());
                    lngTextView.setText(groupMemberLocation.lng.toString());
                    // A radius of 50 displays as "50" followed by the meter string; a null radius
                    // displays as empty text.
                    radiusTextView.setText(groupMemberLocation.radius == null ? "" : groupMemberLocation.radius.toString() + getString(R.string.meter));
                    EnumLocationType enumLocationType = groupMemberLocation.enumLocationType;
                    // A null type counts as network positioning; only a non-null type other than
                    // NETWORK shows as GPS.
                    locationTypeTextView.setText(enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK) ? getString(R.string.network_positioning) : getString(R.string.gps_positioning));
                }
            }
        }.execute();
    }


    private void setupNotificationToggleButton() {
        notificationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state is read on the UI thread and captured as final so the
                // background task can use it.
                final boolean isChecked = ((ToggleButton) view).isChecked();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The new setting is written into the loaded member and persisted off the
                        // main thread.
                        groupMember.enableNotification = isChecked;
                        groupMember.save();
                        return null;
                    }
                }.execute();
            }
        });

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                groupMember = groupLocationService.getGroupMemberById(groupMemberId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A member with no stored preference shows notifications as enabled.
                notificationToggleButton.setChecked(groupMember.enableNotification == null ? true : groupMember.enableNotification);
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupContactDetailViews() {
        TextView phoneNumberTextView = (TextView) findViewById(R.id.group_member_profile_phone_number);
        phoneNumberTextView.setText(phoneNumber);
        // Created on the main thread, so handleMessage runs on the UI thread and can touch views;
        // the fetch task delivers the name and thumbnail in the message's data bundle.
        Handler localInfoCallForUserByCallHistoryIdHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                    Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
                    String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");

                    assignValueToContactNameAndPhotoThumbnailView(contactName, photoThumbnailBitmap);

                } catch (Exception e) {
                    // Any failure while reading the bundle or updating views is logged here
                    // instead of being propagated.
                    Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
                }
            }

            private void assignValueToContactNameAndPhotoThumbnailView(String contactName, Bitmap thumbNailPhotoBitmap) {
                ImageView photoImageView = (ImageView) findViewById(R.id.group_member_profile_photo);
                photoImageView.setVisibility(View.VISIBLE);
                // The name row appears only for a non-null, non-empty name.
                if (contactName != null && !contactName.equals("")) {
                    TextView contactNameTextView = (TextView) findViewById(R.id.group_member_profile_full_name);
                    contactNameTextView.setVisibility(View.VISIBLE);
                    contactNameTextView.setText(contactName);
                    // A letter avatar replaces the photo only when there is no thumbnail and the
                    // name is not just the phone number; if the name equals the number, the photo
                    // view stays visible.
                    if (thumbNailPhotoBitmap == null && contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)){
                        TextView characterTextView = (TextView) characterTextContainer.findViewById(R.id.character_view_text);
                        characterTextView.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName));
                        // The background colour is derived from the phone number, so the same
                        // number always gets the same colour.
                        int colorInt = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
                        int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
                        characterTextContainer.setBackgroundDrawable(new RoundedDrawable(colorInt, radius));
                        characterTextContainer.setVisibility(View.VISIBLE);
                        photoImageView.setVisibility(View.GONE);
                    }
                }
                // A thumbnail is shown whenever one arrives, whether or not a name was found.
                if (thumbNailPhotoBitmap != null) {
                    photoImageView.setImageBitmap(thumbNailPhotoBitmap);
                }
            }
        };

        // Looks up locally stored contact information for this phone number and reports it to the
        // handler above.
        new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByCallHistoryIdHandler, this, phoneNumber).execute();
    }
}
