/*
 * Sends a text message tagged with the sender's location, in the background. If no pending records
 * were passed in, it first saves one local record per recipient. It then looks up a missing
 * address from the coordinates and uploads the message. Records for recipients the server reports
 * as unregistered are dropped, those recipients are shown to the user, and the remaining records
 * are marked SUCCEED or ERROR. The location fields are read from LocationData in the constructor.
 * currentDate is set at the start of doInBackground and shared by the saving and status-update
 * steps, so both carry one timestamp.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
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

/**
 * In group messaging, the messages will be sent to all other group members. 
 * If not group messaging, then only one specific user will receive the message. 
 */
public class SendMessageWithLocationAsyncTask extends AsyncTask<Void, Void, Void>{
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
	UserService userService = UserService.getInstance();
	
	// notified with the send result, may be null
	Handler callBackHandler;
	Activity activity;
    String messageText;
    Date currentDate;
	Boolean isGroupMessaging;
	LocationData locationData;
	Double lat;
	Double lng;
	Float radius;
	String address;
	EnumLocationType enumLocationType;
	Long groupMemberId;
	/**
	 * Null means no local records exist yet; doInBackground then creates and assigns them before
	 * uploading.
	 */
	List<GroupMemberLocation> groupMemberLocationList;
	SharedPreferences sharedPref;
	
	/**
	 * activity and locationData are dereferenced here, so both must be non-null; lat, lng, radius,
	 * address and location type keep the values LocationData held at construction.
	 */
	public SendMessageWithLocationAsyncTask(Activity activity, String messageText, Boolean isGroupMessaging, 
			LocationData locationData, Long groupMemberId, List<GroupMemberLocation> groupMemberLocationList,
			Handler callBackHandler) {
		this.activity = activity;
        this.messageText = messageText;
		this.isGroupMessaging = isGroupMessaging;
		this.locationData = locationData;
		this.lat = locationData.getLatitude();
		this.lng = locationData.getLongitude();
		this.radius = locationData.getAccuracy();
		this.address = locationData.getAddress();
		this.enumLocationType = locationData.getEnumLocationType();
		this.groupMemberId = groupMemberId;
		this.groupMemberLocationList = groupMemberLocationList;
		this.callBackHandler = callBackHandler;
		// Only read later for SELECTED_GROUP_ID, when group records have to be created.
		this.sharedPref = activity.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Activity.MODE_PRIVATE);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Set before any record is saved, so the saved records and the later status update share
		// this one date.
		this.currentDate = new Date();
        
        try {
	        // Saving happens inside the try, so a failure while saving takes the ERROR path and
	        // the handler gets 0. It also runs before the address lookup, so new records hold the
	        // original address until the status update passes the looked-up one.
	        if (groupMemberLocationList == null) {
	        	saveInitialGroupMemberLocationToLocalDb();
	        }
	        
	        // if lat is not null, but address is null, then call GetAddressByLocation to get it
	        if (address == null && lat != null) {
				// The looked-up address is also written back into the caller's LocationData
				// object, so the caller sees the filled-in value.
				address = MapyouAndroidCommonUtils.GetAddressStringByAddrStr(activity, MapyouAndroidCommonUtils.GetAddressByLocation(activity, locationData));
				locationData.setAddress(address);
			}
            
            // sendMessageResponseList holds the server responses for the recipients of this message
			List<SendMessageResponse> sendMessageResponseList = groupLocationService.uploadMessagingToServer(activity, lat, lng, address, radius, enumLocationType, messageText, isGroupMessaging, groupMemberId);
			
			// contact info of the recipients that are not registered
			Map<String, String> unregisteredContactInfoMap = userService.getUnregisteredContactInfoBySendMessageResponseList(activity, sendMessageResponseList);
			
			// remove the messages of unregistered recipients from groupMemberLocationList
			groupLocationService.removeMessageForUnregisteredUser(groupMemberLocationList, unregisteredContactInfoMap);
            
            // show the user which recipients are not registered
            groupLocationService.displayUnregisteredContactForSendingMessage(activity, unregisteredContactInfoMap);
            
            // By now the list no longer holds unregistered recipients, so only records of
            // registered recipients get SUCCEED.
            groupLocationService.updateExistingGroupMemberLocationList(GroupMemberLocation.EnumSendStatus.SUCCEED, groupMemberLocationList, 
            		currentDate, lat, lng, radius, address, enumLocationType);
            
            // 2 = no unregistered recipients, 1 = otherwise
            if (callBackHandler != null) {
                // An empty map sends 2. A null map or any unregistered entry sends 1. For example,
                // a map holding one unregistered contact has size 1, which fails the <= 0 test, so
                // 1 is sent.
                if (unregisteredContactInfoMap != null && unregisteredContactInfoMap.size() <= 0) {
                    callBackHandler.sendEmptyMessage(2);
                } else {
                    callBackHandler.sendEmptyMessage(1);
                }
            }
		} catch (Exception e) {
			// Reached by a failure in saving, address lookup, upload or filtering; the records are
			// marked ERROR with the same currentDate.
			Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send message!", e);
			groupLocationService.updateExistingGroupMemberLocationList(GroupMemberLocation.EnumSendStatus.ERROR, groupMemberLocationList, 
            		currentDate, lat, lng, radius, address, enumLocationType);
			
            if (callBackHandler != null) {
                // 0 = sending failed
                callBackHandler.sendEmptyMessage(0);            
            }
		}
		return null;
	}

	/**
	 * isGroupMessaging is unboxed here, so it must be non-null; the resulting list replaces the
	 * null field.
	 */
	private void saveInitialGroupMemberLocationToLocalDb() {
        if (isGroupMessaging) {
			groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.GROUP_MESSAGE);
		} 
		// one person message
		else {
			groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.MESSAGE);
        }
	}

	/**
	 * @param enumGrMemLocType
	 * @return the saved group member locations
	 */
	private List<GroupMemberLocation> saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType enumGrMemLocType) {
		// This local list shadows the field; the caller assigns the returned list to the field.
		List<GroupMemberLocation> groupMemberLocationList = new ArrayList<GroupMemberLocation>();
		
		// group message
		if (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_MESSAGE)) {
			// With no SELECTED_GROUP_ID stored, group id 0 is used. A null member list leaves the
			// result empty, so there is nothing to mark afterwards.
			List<GroupMember> groupMemberList = groupLocationService.getGroupMemberListByGroupId(sharedPref.getLong("SELECTED_GROUP_ID", 0L));
			if (groupMemberList != null) {
				for (GroupMember groupMember: groupMemberList) {
					groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMember.getId(), lat, lng, radius, address, enumLocationType, messageText, enumGrMemLocType, currentDate));					
				}
			}
		}
		// simple message
		else {
			// Single recipient: one record for groupMemberId, saved with the message text.
			groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMemberId, lat, lng, radius, address, enumLocationType, messageText, enumGrMemLocType, currentDate));
		}
		return groupMemberLocationList;
	}
	


}
