/*
 * Sends a voice message tagged with the sender's location, in the background. It fills in a
 * missing address from the coordinates and creates local records per recipient if none were passed
 * in. It then uploads the voice file name and drops records of recipients the server reports as
 * unregistered. Those recipients are shown, and the remaining records are marked SUCCEED or, if
 * anything in the upload phase fails, ERROR. No handler is notified, so callers learn the outcome
 * only through the stored record status.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.Activity;
import android.content.SharedPreferences;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * In group messaging, the messages will be sent to all other group members. 
 * If not group messaging, then only one specific user will receive the message. 
 */
public class SendVoiceWithLocationAsyncTask extends AsyncTask<Void, Void, Void>{
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
	private UserService userService = UserService.getInstance();
	
	Activity activity;
	Boolean isGroupMessaging;
	LocationData locationData;
	Double lat;
	Double lng;
	Float radius;
	String address;
	EnumLocationType enumLocationType;
	Long groupMemberId;
    Date currentDate;
    File voiceFile;
    /**
     * Null means no local records exist yet; doInBackground creates them before uploading.
     */
    List<GroupMemberLocation> groupMemberLocationList;
    /**
     * When non-null, this name is uploaded instead of voiceFile's name; local records still use
     * voiceFile's name.
     */
    String existingVoiceFileName;
	SharedPreferences sharedPref;
	
	/**
	 * activity and locationData are dereferenced here, so both must be non-null.
	 */
	public SendVoiceWithLocationAsyncTask(Activity activity, Boolean isGroupMessaging, LocationData locationData, Long groupMemberId, 
            File voiceFile, List<GroupMemberLocation> groupMemberLocationList, String existingVoiceFileName) {
		this.activity = activity;
		this.isGroupMessaging = isGroupMessaging;
		this.locationData = locationData;
		this.lat = locationData.getLatitude();
		this.lng = locationData.getLongitude();
		this.radius = locationData.getAccuracy();
		this.address = locationData.getAddress();
		this.enumLocationType = locationData.getEnumLocationType();
		this.groupMemberId = groupMemberId;
        this.voiceFile = voiceFile;
        this.groupMemberLocationList = groupMemberLocationList;
        this.existingVoiceFileName = existingVoiceFileName; 
		this.sharedPref = activity.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Activity.MODE_PRIVATE);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// One timestamp shared by record creation and the final status update.
		this.currentDate = new Date();
        
        // if lat is not null, but address is null, then call GetAddressByLocation to get it
        if (address == null && lat != null) {
			// The lookup runs before records are saved, so new records already carry the looked-up
			// address. The result is also written back into the caller's LocationData.
			address = MapyouAndroidCommonUtils.GetAddressStringByAddrStr(activity, MapyouAndroidCommonUtils.GetAddressByLocation(activity, locationData));
			locationData.setAddress(address);
		}
        
		// The address lookup and record creation sit outside the try, so exceptions from them are
		// not turned into ERROR status here.
		if (this.groupMemberLocationList == null) {
			saveInitialGroupMemberLocationToLocalDb();
		}
		
		try {
			// sendMessageResponseList holds the server responses for the recipients of this message
			List<SendMessageResponse> sendMessageResponseList = groupLocationService.uploadVoiceMessageToServer(activity, lat, lng, address, radius, enumLocationType, 
                    existingVoiceFileName==null?(voiceFile.getName()):existingVoiceFileName, isGroupMessaging, groupMemberId);
			
			// contact info of the recipients that are not registered
			Map<String, String> contactInfo = userService.getUnregisteredContactInfoBySendMessageResponseList(activity, sendMessageResponseList);
			
			// remove the messages of unregistered recipients from groupMemberLocationList
			groupLocationService.removeMessageForUnregisteredUser(groupMemberLocationList, contactInfo);
	            
            // show the user which recipients are not registered
			groupLocationService.displayUnregisteredContactForSendingMessage(activity, contactInfo);
			// The list has already been filtered, so only registered recipients' records are
			// marked SUCCEED.
			groupLocationService.updateExistingGroupMemberLocationList(GroupMemberLocation.EnumSendStatus.SUCCEED, groupMemberLocationList, 
					currentDate, lat, lng, radius, address, enumLocationType);
			
		} catch (Exception e) {
			// Any failure in upload, lookup of unregistered contacts or filtering marks the
			// current records ERROR.
			groupLocationService.updateExistingGroupMemberLocationList(GroupMemberLocation.EnumSendStatus.ERROR, groupMemberLocationList, 
					currentDate, lat, lng, radius, address, enumLocationType);
			Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send photo!", e);
		}
		return null;
	}
	
	private void saveInitialGroupMemberLocationToLocalDb() {
		// group message
		if (isGroupMessaging) {
			// isGroupMessaging is unboxed here, so it must be non-null.
			groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE);
		} 
		// one person message
		else {
			groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.VOICE);
		}
	}

	/**
	 * @param enumGrMemLocType
	 * @return the saved group member locations
	 */
	private List<GroupMemberLocation> saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType enumGrMemLocType) {
		// This local list shadows the field; the caller stores the returned list.
		List<GroupMemberLocation> groupMemberLocationList = new ArrayList<GroupMemberLocation>();
		
		// group voice
		if (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE)) {
			// With no SELECTED_GROUP_ID stored, group id 0 is used; a null member list yields an
			// empty result.
			List<GroupMember> groupMemberList = groupLocationService.getGroupMemberListByGroupId(sharedPref.getLong("SELECTED_GROUP_ID", 0L));
			if (groupMemberList != null) {
				for (GroupMember groupMember: groupMemberList) {
					// The message column of each record holds the name derived from voiceFile's
					// name, not the uploaded existingVoiceFileName.
					groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMember.getId(), lat, lng, radius, address, enumLocationType, MapyouAndroidCommonUtils.GetFileNameByFullName(voiceFile.getName()), enumGrMemLocType, currentDate));					
				}	
			}
		}
		// simple voice
		else {
			groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMemberId, lat, lng, radius, address, enumLocationType, MapyouAndroidCommonUtils.GetFileNameByFullName(voiceFile.getName()), enumGrMemLocType, currentDate));
		}
		return groupMemberLocationList;
	}

}
