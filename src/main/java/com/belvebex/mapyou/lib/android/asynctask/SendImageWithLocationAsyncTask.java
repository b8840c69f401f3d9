/*
 * Sends a photo with its location to the server. The constructor copies the location fields;
 * doInBackground fills a missing address by reverse geocoding. When no existing list of
 * GroupMemberLocation rows is given, it writes large and small JPEG copies and creates those rows.
 * It then uploads, handles recipients who are not registered, and marks the rows SUCCEED or ERROR.
 * The fileName and currentDate fields tie together the local files, the saved rows and the upload.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.SendMessageResponse;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class SendImageWithLocationAsyncTask extends AsyncTask<Void, Void, Void> {

    Activity activity;
    GroupLocationService groupLocationService = GroupLocationService.getInstance();
    private UserService userService = UserService.getInstance();
    LocationData locationData;
    /**
     * Copied from locationData in the constructor; address may be replaced in doInBackground.
     */
    Double lat, lng;
    String address;
    Float radius;
    Boolean isGroupMessaging;
    EnumLocationType enumLocationType;
    Date currentDate;
    Long groupMemberId;
    Bitmap photoPictureBitmap;
    List<GroupMemberLocation> groupMemberLocationList;
    /**
     * Provides the selected group id used when a group image creates its rows.
     */
    SharedPreferences sharedPref;
    String fileName;

    public SendImageWithLocationAsyncTask(Activity activity, Boolean isGroupMessaging, LocationData locationData, Long groupMemberId, Bitmap photoPictureBitmap, List<GroupMemberLocation> groupMemberLocationList, String fileName) {
        this.activity = activity;
        this.isGroupMessaging = isGroupMessaging;
        this.locationData = locationData;
        this.lat = locationData.getLatitude();
        this.lng = locationData.getLongitude();
        this.radius = locationData.getAccuracy();
        this.address = locationData.getAddress();
        this.enumLocationType = locationData.getEnumLocationType();
        this.groupMemberId = groupMemberId;
        this.photoPictureBitmap = photoPictureBitmap;
        this.groupMemberLocationList = groupMemberLocationList;
        sharedPref = activity.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        // A null fileName is replaced by a random long string; this base name forms both JPEG file
        // names and is passed to the upload.
        if (fileName == null) {
            this.fileName = MapyouAndroidCommonUtils.GetRandomLongString();
        } else {
            this.fileName = fileName;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        // One timestamp shared by the rows created below and by the status update, whichever
        // branch runs.
        currentDate = new Date();

        // Geocodes only when the address is missing and a latitude exists. The result is also
        // written into the same locationData object the caller passed in.
        if (address == null && lat != null) {
            address = MapyouAndroidCommonUtils.GetAddressStringByAddrStr(activity, MapyouAndroidCommonUtils.GetAddressByLocation(activity, locationData));
            locationData.setAddress(address);
        }
        try {
            // A null list means new rows: files and rows are created here. A given list skips both
            // steps, and only its rows are updated.
            if (groupMemberLocationList == null) {
                storePicturesInLocal();
                saveInitialGroupMemberLocationToLocalDb();
            }
            // Runs after the local rows exist, so an upload failure leaves them in place and the
            // catch marks them ERROR.
            List<SendMessageResponse> sendMessageResponseList = groupLocationService.uploadImageMessageToServer(activity, lat, lng, address, radius, enumLocationType, fileName, isGroupMessaging, groupMemberId);

            // The map built from the upload responses is passed to the next two steps before the
            // status update.
            Map<String, String> contactInfoMap = userService.getUnregisteredContactInfoBySendMessageResponseList(activity, sendMessageResponseList);
            groupLocationService.removeMessageForUnregisteredUser(groupMemberLocationList, contactInfoMap);
            groupLocationService.displayUnregisteredContactForSendingMessage(activity, contactInfoMap);

            groupLocationService.updateExistingGroupMemberLocationList(GroupMemberLocation.EnumSendStatus.SUCCEED, groupMemberLocationList, currentDate, lat, lng, radius, address,enumLocationType);
        } catch (Exception e) {
            // Any exception in the try, including file writes or row creation, marks the list
            // ERROR; if it happened before the rows were created, the list passed here may still
            // be null.
            groupLocationService.updateExistingGroupMemberLocationList(GroupMemberLocation.EnumSendStatus.ERROR, groupMemberLocationList, currentDate, lat, lng, radius, address,enumLocationType);
            Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send photo!", e);
        }
        return null;
    }

    /**
     * Writes a copy fitted to the screen size and one fitted to a seventh of each dimension; for
     * example, a 1080x1920 screen gives 154x274 through integer division. The original bitmap is
     * recycled at the end, so it cannot be drawn afterwards.
     */
    private void storePicturesInLocal() {
        int[] phoneScreenSize = MapyouAndroidCommonUtils.GetPhoneScreenSize(activity);
        Bitmap bitmapLarge = MapyouAndroidCommonUtils.ResizeImageForImageView(photoPictureBitmap, phoneScreenSize[0], phoneScreenSize[1]);
        MapyouAndroidCommonUtils.WriteImageToFile(activity, bitmapLarge, fileName + "_large.jpg");
        if (bitmapLarge != photoPictureBitmap)//the resized bitmap may be the original object
        {
            bitmapLarge.recycle();
        }

        int smallPhotoWidth = phoneScreenSize[0] / 7;
        int smallPhotoHeight = phoneScreenSize[1] / 7;
        Bitmap bitmapSmall = MapyouAndroidCommonUtils.ResizeImageForImageView(photoPictureBitmap, smallPhotoWidth, smallPhotoHeight);
        MapyouAndroidCommonUtils.WriteImageToFile(activity, bitmapSmall, fileName + "_small.jpg");
        if (bitmapSmall != photoPictureBitmap)//the resized bitmap may be the original object
        {
            bitmapSmall.recycle();
        }

        // The caller's bitmap is recycled here as well, so this method must run at most once per
        // task.
        photoPictureBitmap.recycle();
    }

    /**
     * isGroupMessaging selects the row type, GROUP_IMAGE or IMAGE; the returned list replaces the
     * field later used by the upload and the status updates.
     */
    private void saveInitialGroupMemberLocationToLocalDb() {
        if (isGroupMessaging) {
            groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE);
        } else {
            groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.IMAGE);
        }
    }

    private List<GroupMemberLocation> saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType enumGrMemLocType) {
        List<GroupMemberLocation> groupMemberLocationList = new ArrayList<>();
        if (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE)) {
            // The group comes from the stored SELECTED_GROUP_ID, defaulting to 0 when absent. One
            // row is saved per member, and a null member list gives an empty list. groupMemberId
            // is not used on this path.
            List<GroupMember> groupMemberList = groupLocationService.getGroupMemberListByGroupId(sharedPref.getLong("SELECTED_GROUP_ID", 0L));
            if (groupMemberList != null) {
                for (GroupMember groupMember : groupMemberList) {
                    groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMember.getId(), lat, lng, radius, address, enumLocationType, fileName, enumGrMemLocType, currentDate));
                }
            }
        } else {
            // The single-recipient path saves exactly one row, for groupMemberId.
            groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMemberId, lat, lng, radius, address, enumLocationType, fileName, enumGrMemLocType, currentDate));
        }

        return groupMemberLocationList;
    }

}
