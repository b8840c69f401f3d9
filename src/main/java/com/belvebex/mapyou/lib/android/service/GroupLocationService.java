/*
 * Keeps the device's copy of location groups, their members and each member's location, text,
 * photo and voice rows, and turns that data into member icon strips, map markers, info windows and
 * paged history cursors. Reads and writes go through BaseDao queries, ActiveAndroid models and
 * Select builders, content-provider CursorLoaders and raw SQLite queries. Uploads and requests go
 * to the server through MapyouRestTemplate and block the calling thread. Rows this device sends
 * are saved with isSentOut set, while queries for a member's own reports filter on isSentOut = 0,
 * which keeps the two directions apart. Several methods share state through the
 * COOL_DIAN_SHARED_PREFERRENCES preferences, notably SELECTED_GROUP_ID, the account key and
 * one-time guide flags, and deletes cascade by hand from location rows to members to the group.
 */
package com.belvebex.mapyou.lib.android.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Select;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.GroupMemberProfileActivity;
import com.belvebex.mapyou.lib.android.asynctask.DeleteGroupMemberListRecordsAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.db.DatabaseHelper;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.domain.EnumAlign;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.SendMessageResponse;
import com.belvebex.mapyou.lib.android.domain.SendMessageResponseListWrapper;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.loader.MapyouGroupMemberCursorLoader;
import com.belvebex.mapyou.lib.android.ui.customview.MapyouAlertDialogBuilder;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Single shared instance of the service; getInstance creates it on the first call with a plain
 * null check and no locking, and every later caller gets that same object together with its two
 * helper service references.
 */
public class GroupLocationService {

	private static GroupLocationService instance;
	
	/**
	 * One DAO per entity type, all from the generic BaseDao factory; since the type parameter is
	 * erased at run time, every query below also passes the entity class explicitly.
	 */
	private static final BaseDao<LocationGroup> daoGroup = BaseDao.getInstance();
	private static final BaseDao<GroupMember> daoGroupMember = BaseDao.getInstance();
	private static final BaseDao<GroupMemberLocation> daoGroupMemberLocation = BaseDao.getInstance();
	private static final BaseDao<User> daoUser = BaseDao.getInstance();
	
	/**
	 * Helper services fetched once in the constructor: phone-book lookups supply display names and
	 * thumbnails, and the user service finds or creates User rows by phone number.
	 */
	private PhoneBookService phoneBookService;
	private UserService userService;
	
	
	private GroupLocationService() {
		phoneBookService = PhoneBookService.getInstance();
		userService = UserService.getInstance();
	}
	
	public static GroupLocationService getInstance() {
		if (instance == null) {
			instance = new GroupLocationService();
		}
		return instance;
	}
	
	/**
	 * Builds one entry per stored member of the group, each carrying that member's newest received
	 * position, then appends the device owner's own entry last when one exists. Returns null when
	 * the member query returns null, and a list holding only the self entry, or nothing, when the
	 * group has no members. A member with no matching location row still gets an entry, with a
	 * null location.
	 */
	public List<ContactAddressInfo> getLatestContactAddressInfo(Context context, Long groupId) {
		List<ContactAddressInfo> contactAddressInfoList = null;
		
		List<GroupMember> groupMemberList = daoGroupMember.getMultipleObjectsFromDB("groupId = " + groupId, null, GroupMember.class);
		if (groupMemberList != null) {
			contactAddressInfoList = new ArrayList<ContactAddressInfo>();

			for (GroupMember groupMember : groupMemberList) {
				// Each member's User row is looked up by the stored userId to get the phone number
				// used for the phone-book match.
				User user = daoUser.getSingleObjectById(groupMember.userId, User.class);
				
				// Picks the member's newest received report: isSentOut = 0 excludes rows created
				// through saveGroupMemberLocation, which sets isSentOut to true, and rows without
				// both coordinates are skipped so the result can be placed on a map.
				GroupMemberLocation latestGroupMemberLocation = daoGroupMemberLocation.getSingleObjectFromDB("groupMemberId = " + groupMember.getId() 
						+ " and lat is not null and lng is not null and isSentOut = 0", "createdDate desc", GroupMemberLocation.class);
				
				ContactAddressInfo contactAddressInfo = new ContactAddressInfo();
				contactAddressInfo.setPhoneNumber(user.phoneNumber);
				// A phone-book match supplies the display name and thumbnail; without one the raw
				// phone number doubles as the name and a placeholder image is decoded, which
				// getMarkerIconByContactName later recognises because the name equals the number.
				PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, user.phoneNumber, true, false);
				if (phoneBookContact == null) {
					contactAddressInfo.setContactName(user.phoneNumber);
					contactAddressInfo.setPhotoIcon(BitmapFactory.decodeResource(context.getResources(),
			                R.drawable.person_image_empty));
				} else {
					contactAddressInfo.setContactName(phoneBookContact.getDisplayName());
					contactAddressInfo.setPhotoIcon(phoneBookContact.getThumbnailPhoto());
				}
				contactAddressInfo.setUserId(user.getId());
				contactAddressInfo.setGroupMemberId(groupMember.getId());
				contactAddressInfo.setGroupMemberLocation(latestGroupMemberLocation);
				
				contactAddressInfoList.add(contactAddressInfo);
			}
			// The self entry goes after every member entry, so callers that skip it by its
			// isMySelf flag still see members in DAO order.
			ContactAddressInfo myContactAddressInfo = getMyLatestContactAddressInfo(context, groupId);
			if (myContactAddressInfo != null) {
				contactAddressInfoList.add(myContactAddressInfo);
			}
		}
		return contactAddressInfoList;
	}
	
	/**
	 * Describes the device owner within the group, using the newest row this device sent to any
	 * member of the group (isSentOut = 1) that has both coordinates. Returns null if no such row
	 * exists.
	 */
	public ContactAddressInfo getMyLatestContactAddressInfo(Context context, Long groupId) {
		// Columns are qualified with their table names because both joined tables share column names
		GroupMemberLocation groupMemberLocation = new Select()
				.from(GroupMemberLocation.class)
				.innerJoin(GroupMember.class)
				.on("GroupMember.Id=GroupMemberLocation.groupMemberId")
				.where("GroupMember.groupId = ? and GroupMemberLocation.isSentOut = 1 and GroupMemberLocation.lat is not null and GroupMemberLocation.lng is not null", groupId)
				.orderBy("GroupMemberLocation.createdDate desc")
				.executeSingle();
		
		ContactAddressInfo contactAddressInfo = null;
		if (groupMemberLocation != null) {
			// The viewed flag is set only on the returned object; this method does not save the
			// row.
			groupMemberLocation.isViewed = true;
			contactAddressInfo = new ContactAddressInfo();
			contactAddressInfo.setPhoneNumber("000000000");	// Set a fake phone number
			contactAddressInfo.setContactName(context.getString(R.string.me));
			contactAddressInfo.setUserId(0L);	// Set user id to 0 because 0 is not valid for a user
			// Negating the group id gives an id no stored member row can have, since SQLite row
			// ids are positive; for group 7 the self entry uses -7, which also stays distinct per
			// group.
			contactAddressInfo.setGroupMemberId(-groupId);
			contactAddressInfo.setGroupMemberLocation(groupMemberLocation);
			contactAddressInfo.setIsMySelf(true);
			contactAddressInfo.setPhotoIcon(BitmapFactory.decodeResource(context.getResources(),
	                R.drawable.person_image_myself));
		}
		
		return contactAddressInfo;
	}

	public LocationGroup getGroupById(Long groupId) {
		return daoGroup.getSingleObjectById(groupId, LocationGroup.class);
	}
	
	/**
	 * Returns the row for one user in one group, or null; the same lookup as
	 * getGroupMemberByGroupIdAndUserId with the arguments in the other order.
	 */
	public GroupMember getGroupMemberByUserIdAndGroupId(Long userId, Long groupId) {
		return daoGroupMember.getSingleObjectFromDB("userId = " + userId + " and groupId = " + groupId, null, GroupMember.class);
	}

	public List<LocationGroup> getAllLocationGroups() {
		return daoGroup.getMultipleObjectsFromDB(null, null, LocationGroup.class);
	}

	/**
	 * With no filter and no ordering, whichever group row the DAO query yields first is treated as
	 * the default.
	 */
	public LocationGroup getDefaultLocationGroup() {
		return daoGroup.getSingleObjectFromDB(null, null, LocationGroup.class);
	}
	
	/**
	 * Stores a group received from the server with its members, but only when no local group
	 * already has that server id. Returns the newly saved members, an empty list when the response
	 * carries no members, and null when the response is null or the group was already present, so
	 * callers can tell nothing inserted from an empty group inserted.
	 */
	public List<GroupMember> insertNewGroupByResponseReturnedFromServer(
			WsLocationGroupResponse wsLocationGroupResponse) {
		List<GroupMember> groupMemberList = null;
		if (wsLocationGroupResponse != null) {
			LocationGroup locationGroupFromLocal = getGroupByServerId(wsLocationGroupResponse
					.getGroupIdOnServer());

			// Check if group was already stored in the local db
			if (locationGroupFromLocal == null) {
				LocationGroup locationGroup = new LocationGroup();
				locationGroup.groupIdOnServer = wsLocationGroupResponse
						.getGroupIdOnServer();
				locationGroup.groupName = wsLocationGroupResponse.getGroupName();
				locationGroup.createdDate = wsLocationGroupResponse.getCreatedDate();
				// The group is saved before any member so that getId below returns its new row id,
				// which each member stores as groupId.
				locationGroup.save();

				groupMemberList = new ArrayList<GroupMember>();
				// Map keys are the members' server ids and values their phone numbers; each number
				// is resolved to an existing or newly created User row.
				Map<Long, String> groupMemberMap = wsLocationGroupResponse
						.getGroupMemberMap();
				if (groupMemberMap != null && groupMemberMap.size() != 0) {
					for (Map.Entry<Long, String> entry : groupMemberMap.entrySet()) {
						GroupMember groupMember = new GroupMember();
						groupMember.groupMemberIdOnServer = entry.getKey();
						groupMember.userId = userService.getOrCreateUserByPhoneNumber(
								entry.getValue()).getId();
						groupMember.groupId = locationGroup.getId();
						// Members take the group's creation date from the response rather than
						// from the local clock.
						groupMember.createdDate = wsLocationGroupResponse
								.getCreatedDate();
						groupMember.save();

						groupMemberList.add(groupMember);
					}
				}
			}
		}
		return groupMemberList;
	}
	
	public LocationGroup getGroupByServerId(Long groupIdOnServer) {
		return daoGroup.getSingleObjectFromDB("groupIdOnServer=" + groupIdOnServer, null, LocationGroup.class);
	}

	public GroupMember getGroupMemberByIdOnServer(Long groupMemberIdOnServer) {
		return daoGroupMember.getSingleObjectFromDB("groupMemberIdOnServer=" + groupMemberIdOnServer, null, GroupMember.class);
	}
	
	/**
	 * You can also consider to use MapyouGroupMemberCursorLoader instead of this API
	 * 
	 * @param groupId
	 */
	public List<GroupMember> getGroupMemberListByGroupId(Long groupId) {
		// Newest rows first, since ordering is by descending Id.
		return daoGroupMember.getMultipleObjectsFromDB("groupId=" + groupId, "Id desc", GroupMember.class);		
	}
	
	public List<GroupMemberLocation> getGroupMemberLocationListByGroupMemberId(Long groupMemberId) {
		return daoGroupMemberLocation.getMultipleObjectsFromDB("groupMemberId=" + groupMemberId, "Id desc", GroupMemberLocation.class);
	}
	
	public GroupMemberLocation getGroupMemberLocationById(Long id) {
		return daoGroupMemberLocation.getSingleObjectById(id, GroupMemberLocation.class);
	}

	/**
	 * Deletes location rows, then members, then the group itself, children before parents, so no
	 * member or location row is left pointing at a removed group. An unknown id does nothing.
	 */
	public void deleteGroupById(Long groupId) {
		LocationGroup locationGroup = daoGroup.getSingleObjectById(groupId, LocationGroup.class);
		if (locationGroup != null) {
			List<GroupMember> groupMemberList = getGroupMemberListByGroupId(groupId);
			if (groupMemberList != null) {
				for (GroupMember groupMember : groupMemberList) {
					deleteGroupMember(groupMember);
				}
			}
			
			locationGroup.delete();
		}
	}

	public void deleteGroupMember(GroupMember groupMember) {
		// Location rows are deleted one by one before the member row, the order deleteGroupById
		// relies on.
		List<GroupMemberLocation> groupMemberLocationList = getGroupMemberLocationListByGroupMemberId(groupMember.getId());
		if (groupMemberLocationList != null) {
			for (GroupMemberLocation groupMemberLocation : groupMemberLocationList) {
				groupMemberLocation.delete();
			}
		}
		
		groupMember.delete();
	}
	
	/**
	 * Each id is looked up and passed to deleteGroupMember in list order; a null list does
	 * nothing.
	 */
	public void deleteGroupMemberAsPerIdList(List<Long> groupMemberIdListForDelete) {
		if (groupMemberIdListForDelete != null) {
			for(Long groupMemberId : groupMemberIdListForDelete) {
				GroupMember groupMember = daoGroupMember.getSingleObjectById(groupMemberId, GroupMember.class);
				
				deleteGroupMember(groupMember);
			}
		}
	}

	/**
	 * Lists all groups through the ActiveAndroid content provider, oldest first, returning only
	 * the columns a group list adapter shows.
	 */
	public Loader<Cursor> getCursorLoaderForAllGroupListRecord(Context context) {
		String sortOrder = "createdDate asc";
		String[] projection = new String[] { "Id as _id", /* Due to the required _id in CursorAdapter */ 
				"groupName", "createdDate" }; 
		return new CursorLoader(context,
				ContentProvider.createUri(LocationGroup.class, null), projection,
				null, null, sortOrder);
	}
	
	/**
	 * Creates a new CursorLoader on every call.
	 * 
	 * @param context
	 * @param groupId
	 */
	public Loader<Cursor> getCursorLoaderForGroupMemberListRecordByGroupId(Context context, Long groupId) {
		return new MapyouGroupMemberCursorLoader(context, groupId);
	}

	/**
	 * 
	 * @param mapPhoneNumberGroupMemberServerId
	 * @param groupId
	 * @return List of GroupMember or null if there's no insertion
	 */
	public ArrayList<GroupMember> insertGroupMembersByPhoneNumberList(
			Map<String, Double> mapPhoneNumberGroupMemberServerId,
			Long groupId) {
		// Adds or refreshes members of an existing group from a map of phone number to server
		// member id. For each entry the user is found or created and an existing row for that
		// group and user is reused, otherwise a new one is made; either way groupId, userId,
		// server id and createdDate are overwritten and saved. All rows from one call share the
		// same timestamp. Returns null when the map or groupId is null.
		ArrayList<GroupMember> groupMemberList = null;
		if (mapPhoneNumberGroupMemberServerId != null && groupId != null) {
			Date currentDate = new Date();
			groupMemberList = new ArrayList<GroupMember>();
			for (Map.Entry<String, Double> entry : mapPhoneNumberGroupMemberServerId.entrySet()) {
				String phoneNumber = entry.getKey();
				// The server id arrives as a Double and is cut to a long, so 4521.0 becomes 4521
				// and any fractional part is dropped.
				Long groupMemberServerId = entry.getValue().longValue();

				User user = userService.getOrCreateUserByPhoneNumber(phoneNumber);
				GroupMember groupMember = getGroupMemberByGroupIdAndUserId(groupId,
						user.getId());
				// Reusing the row keeps one member per group and user, so a phone number seen
				// again updates the same row rather than adding a second one.
				if (groupMember == null) {
					groupMember = new GroupMember();
				}

				groupMember.groupId = groupId;
				groupMember.userId = user.getId();
				groupMember.groupMemberIdOnServer = groupMemberServerId;
				groupMember.createdDate = currentDate;
				groupMember.save();

				groupMemberList.add(groupMember);
			}
		}
		return groupMemberList;
	}
	
	protected GroupMember getGroupMemberByGroupIdAndUserId(Long groupId,
			Long userId) {
		return daoGroupMember.getSingleObjectFromDB("groupId = " + groupId + " and userId = " + userId, null,
				GroupMember.class);
	}
	
	public GroupMember getGroupMemberById(Long id) {
		return daoGroupMember.getSingleObjectById(id, GroupMember.class);
	}
	
	/**
	 * Starts the background request that asks the server to update this contact's position by
	 * network location; the task shows its own progress dialog and result.
	 */
	public void clickNetworkLocationMenu(Context context, String phoneNumber, String contactName) {
		new SendUpdateIndividualLocationRequest(context, phoneNumber,
				EnumLocationType.NETWORK, contactName).execute();
	}

	/**
	 * For GPS, the first use shows an explanatory dialog and the request is sent only from its
	 * positive button, after the flag has been cleared; later calls skip the dialog and send at
	 * once. An unset flag reads as true, so the dialog appears until that button has been tapped
	 * once.
	 */
	public void clickGPSLocationMenu(final Context context, final String phoneNumber, final String contactName) {
		final SharedPreferences sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		boolean firstGPSPositioningValue = sharedPref.getBoolean(
				"SHARED_PREFERRENCE_FIRST_GPS_POSITIONING", true);
		if (firstGPSPositioningValue) {
			final AlertDialog alertDialog = MapyouAndroidCommonUtils
					.GetAndSetupInfoDialog(
							context,
							null,
							R.string.info_gps_positioning_title,
							R.string.info_gps_positioning_content);
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					context.getString(R.string.got_it),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							// Update this setting value so that user won't see this alert dialog the second time
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putBoolean(
									"SHARED_PREFERRENCE_FIRST_GPS_POSITIONING",
									false);
							editor.apply();

							new SendUpdateIndividualLocationRequest(context,
									phoneNumber, EnumLocationType.GPS,
									contactName).execute();
						}
					});
			alertDialog.show();
		} else {
			new SendUpdateIndividualLocationRequest(context, phoneNumber,
					EnumLocationType.GPS, contactName).execute();
		}
	}
	
	/**
	 * Clears the highlight from the currently selected member icon. Each child of the layout is
	 * treated as a ViewGroup whose first child holds a Boolean tag, true while highlighted;
	 * untagged children have a null tag and are skipped. The loop stops at the first highlighted
	 * one, relying on setupWrapperBorderForGroupMember clearing the selection before setting a new
	 * one.
	 */
	public void unselectAllGroupMembers(Context context, ViewGroup groupMemberLinearLayout) {
		int childcount = groupMemberLinearLayout.getChildCount();
		for (int i = 0; i < childcount; i++) {
			ViewGroup wrapper = (ViewGroup) groupMemberLinearLayout.getChildAt(i);
			View v = wrapper.getChildAt(0);
			Boolean isBlueCircle = (Boolean) v.getTag();
			if (isBlueCircle != null && isBlueCircle) {
				v.setBackgroundDrawable(context
						.getResources()
						.getDrawable(
								R.drawable.unselected_circle_around_container));
				v.setTag(false);
				break;
			}
		}
	}

	/**
	 * Like the query in getLatestContactAddressInfo this picks a received row with both
	 * coordinates, but it orders by descending Id, so it returns the most recently inserted row
	 * rather than the one with the newest createdDate.
	 */
	public GroupMemberLocation getLastGroupMemberLocationWithLatLngByGroupMember(
			Long groupMemberId) {
		return daoGroupMemberLocation.getSingleObjectFromDB("groupMemberId="
				+ groupMemberId
				+ " AND lat IS NOT NULL AND lng IS NOT NULL AND isSentOut = 0",
				"Id DESC", GroupMemberLocation.class);
	}
	
	/**
	 * Scans every group and its members, newest Id first, and returns the first member row for
	 * this user, or null when the user is null or belongs to no group. With several memberships,
	 * which one comes back depends on the DAO's group order.
	 */
	public GroupMember getLocationGroupMemberByUser(User user) {
		if (user == null) {
			return null;
		}

		List<LocationGroup> allLocationGroups = getAllLocationGroups();
		if (allLocationGroups != null) {
			for (LocationGroup locationGroup : allLocationGroups) {
				List<GroupMember> groupMemberList = getGroupMemberListByGroupId(locationGroup.getId());
				if (groupMemberList != null) {
					for (GroupMember groupMember : groupMemberList) {
						Long userIdInGroupMember = groupMember.userId;
						// Calling equals on the user's id means a member whose userId is null
						// never matches.
						if (user.getId().equals(userIdInGroupMember)) {
							return groupMember;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike getMyLatestContactAddressInfo this persists the viewed flag; an unknown id does
	 * nothing.
	 */
	public void updateIsViewedByGroupMemberLocationId(Long groupMemberLocationId) {
		GroupMemberLocation groupMemberLocation = getGroupMemberLocationById(groupMemberLocationId);
		if (groupMemberLocation != null) {
			groupMemberLocation.isViewed = true;
			groupMemberLocation.save();
		}
	}
	
	/**
	 * Finds every row of one group message: the same text stored with the same timestamp. The
	 * timestamp is compared as the millisecond number from getTime(), so rows must match to the
	 * millisecond.
	 */
	public List<GroupMemberLocation> getGroupMessageListByMessageAndCreatedDate(String message, Date createdDate) {
		return daoGroupMemberLocation.getMultipleObjectsFromDB(
				"message='" + escapeSqlString(message) + "' AND createdDate = "
						+ createdDate.getTime(), "Id asc", GroupMemberLocation.class);
	}
	
	/**
	 * Same lookup keyed on the file name, for group photo and voice rows that share one file.
	 */
	public List<GroupMemberLocation> getGroupMessageListByFileNameAndCreatedDate(String fileName, Date createdDate) {
		return daoGroupMemberLocation.getMultipleObjectsFromDB(
				"fileName='" + escapeSqlString(fileName) + "' AND createdDate = "
						+ createdDate.getTime(), "Id asc", GroupMemberLocation.class);
	}
	
	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private String escapeSqlString(String value) {
		// For example it's becomes it''s, which SQLite reads back as the original text inside the
		// quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Posts a text message as a URL-encoded form and returns the list from the response wrapper.
	 * Missing coordinates, address, radius or type are sent as empty strings rather than left out,
	 * and the sender is the account key from preferences, 0 when unset. Nothing is caught, so
	 * RestTemplate errors reach the caller, and because the call blocks on the network it has to
	 * run off the main thread.
	 */
	public List<SendMessageResponse> uploadMessagingToServer(
			Context context,
			Double lat, Double lng, String address, Float radius, EnumLocationType enumLocationType,
			String messageText, Boolean isGroupMessaging, Long groupMemberId) {
		final SharedPreferences sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
		
		HttpHeaders requestHeader = new HttpHeaders();
	    requestHeader.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
	    urlVariables.add("userId", String.valueOf(sharedPref.getLong(
				"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY",
				0L)));
	    
	    urlVariables.add("message", messageText);
	    urlVariables.add("lat", lat == null ? "" : lat.toString());
	    urlVariables.add("lng", lng == null ? "" : lng.toString());
	    urlVariables.add("address", address == null ? "" : address);
		urlVariables.add("radius", radius == null ? "" : radius.toString());
		urlVariables.add("enumLocationType", enumLocationType == null ? "" : enumLocationType.name());
	    
		HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(urlVariables, requestHeader);
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
		
		String url;
		// A group message targets the group stored as SELECTED_GROUP_ID and sends that group's
		// server id; an individual message sends the member's server id instead of the local row
		// id.
		if (isGroupMessaging) {
			urlVariables.add("groupId", getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0L)).groupIdOnServer.toString());
			url = "/webservice/messaging/sendGroupMessage";
		} else {
			urlVariables.add("groupMemberId", getGroupMemberById(groupMemberId).groupMemberIdOnServer.toString());
			url = "/webservice/messaging/sendMessage";
		}
		
		// GetFullURL builds the address from the path chosen above; the response body is mapped to
		// the wrapper type and its list returned.
		ResponseEntity<SendMessageResponseListWrapper> responseEntity = restTemplate.exchange(
				MapyouAndroidCommonUtils.GetFullURL(context, url), HttpMethod.POST,
				requestEntity, SendMessageResponseListWrapper.class);
		return responseEntity.getBody().getSendMessageResponseList();
	}
	
	/**
	 * Same request shape as uploadMessagingToServer but multipart, so the two JPEG files travel
	 * with the text fields. The file name is a base without extension: base photo1 sends
	 * photo1_large.jpg and photo1_small.jpg from external storage, the same names
	 * removeAndClearGroupMemberLocation and setupInfoWindow use.
	 */
	public List<SendMessageResponse> uploadImageMessageToServer(Context context, Double lat, Double lng,
			String address, Float radius, EnumLocationType enumLocationType,
			String fileName, Boolean isGroupMessaging, Long groupMemberId) {
		final SharedPreferences sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
		
		HttpHeaders requestHeader = new HttpHeaders();
        requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> urlVariables = new LinkedMultiValueMap<String, Object>();
        urlVariables.add("userId", String.valueOf(sharedPref.getLong(
        		"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY",
        		0L)));

        urlVariables.add("lat", lat == null ? "" : lat.toString());
	    urlVariables.add("lng", lng == null ? "" : lng.toString());
	    urlVariables.add("address", address == null ? "" : address);
	    urlVariables.add("radius", radius == null ? "" : radius.toString());
	    urlVariables.add("enumLocationType", enumLocationType == null ? "" : enumLocationType.name());
	    
	    Resource imageLarge = new FileSystemResource(MapyouAndroidCommonUtils.GetExternalFilePath(context, fileName
				+ "_large.jpg"));
	    urlVariables.add("uploadedImageLarge", imageLarge);
	    
	    Resource imageSmall = new FileSystemResource(MapyouAndroidCommonUtils.GetExternalFilePath(context, fileName
				+ "_small.jpg"));
	    urlVariables.add("uploadedImageSmall", imageSmall);
	    
	    String url;
		if (isGroupMessaging) {
			urlVariables.add("groupId", getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0L)).groupIdOnServer.toString());
			url = "/webservice/messaging/sendGroupPhoto";
		} else {
			urlVariables.add("groupMemberId", getGroupMemberById(groupMemberId).groupMemberIdOnServer.toString());
			url = "/webservice/messaging/sendPhoto";
		}
	    
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(urlVariables, requestHeader);
	    RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
	    
	    ResponseEntity<SendMessageResponseListWrapper> responseEntity = restTemplate.exchange(
				MapyouAndroidCommonUtils.GetFullURL(context, url), HttpMethod.POST,
				requestEntity, SendMessageResponseListWrapper.class);
		return responseEntity.getBody().getSendMessageResponseList();
	}

	/**
	 * Multipart upload of one voice file; unlike the photo upload the name already includes its
	 * extension and is used unchanged, while removeAndClearGroupMemberLocation appends .3gp to the
	 * stored base name when deleting.
	 */
	public List<SendMessageResponse> uploadVoiceMessageToServer(
			Context context, Double lat, Double lng,
			String address, Float radius, EnumLocationType enumLocationType,
			String fileNameWithExtension, Boolean isGroupMessaging, Long groupMemberId) {
		final SharedPreferences sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
		
		HttpHeaders requestHeader = new HttpHeaders();
        requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> urlVariables = new LinkedMultiValueMap<String, Object>();
        urlVariables.add("userId", String.valueOf(sharedPref.getLong(
        		"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY",
        		0L)));

        urlVariables.add("lat", lat == null ? "" : lat.toString());
	    urlVariables.add("lng", lng == null ? "" : lng.toString());
	    urlVariables.add("address", address == null ? "" : address);
	    urlVariables.add("radius", radius == null ? "" : radius.toString());
	    urlVariables.add("enumLocationType", enumLocationType == null ? "" : enumLocationType.name());
	    
	    Resource voiceResource = new FileSystemResource(MapyouAndroidCommonUtils.GetExternalFilePath(context, fileNameWithExtension));
	    urlVariables.add("uploadedVoice", voiceResource);
	    
	    String url;
		if (isGroupMessaging) {
			urlVariables.add("groupId", getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0L)).groupIdOnServer.toString());
			url = "/webservice/messaging/sendGroupVoice";
		} else {
			urlVariables.add("groupMemberId", getGroupMemberById(groupMemberId).groupMemberIdOnServer.toString());
			url = "/webservice/messaging/sendVoice";
		}
	    
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(urlVariables, requestHeader);
	    RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
	    
	    ResponseEntity<SendMessageResponseListWrapper> responseEntity = restTemplate.exchange(
				MapyouAndroidCommonUtils.GetFullURL(context, url), HttpMethod.POST,
				requestEntity, SendMessageResponseListWrapper.class);
		return responseEntity.getBody().getSendMessageResponseList();
	}

	/**
	 * Fetches the full text of one message by GET, appending the server-side row id as the last
	 * path segment, for example .../getLargeMessage/812; uses the short read timeout and returns
	 * the body as a String.
	 */
	public String getLargeMessageFromServer(Context context,
			Long groupMemberLocationIdOnServer) {
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);

		String urlWithGroupMemberLocationIdParam = MapyouAndroidCommonUtils.GetFullURL(
						context,
						"/webservice/messaging/getLargeMessage")
						+ "/" + groupMemberLocationIdOnServer;
		return restTemplate.getForObject(urlWithGroupMemberLocationIdParam,
				String.class);
	}
	
	/**
	 * Deletes one stored row and the local files that belong to it. Individual photo and voice
	 * rows remove their files and then the row. Group rows are found by sharing text or file name
	 * and timestamp, so every matching row is deleted, this one included, while the shared files
	 * are removed once. Any other type, such as a location or an individual text, deletes only the
	 * row; an unknown id does nothing.
	 */
	public void removeAndClearGroupMemberLocation(Context context, Long groupMemberLocationId) {
		GroupMemberLocation groupMemberLocation = getGroupMemberLocationById(groupMemberLocationId);
		if (groupMemberLocation != null) {
			switch (groupMemberLocation.enumGrMemLocType) {
			case IMAGE:
				MapyouAndroidCommonUtils.RemoveFiles(context, groupMemberLocation.fileName
						+ "_small.jpg", groupMemberLocation.fileName
						+ "_large.jpg");
				groupMemberLocation.delete();
				break;
				
			case VOICE:
				MapyouAndroidCommonUtils.RemoveFiles(context, groupMemberLocation.fileName
						+ ".3gp");
				groupMemberLocation.delete();
				break;
				
			// Group text has no files, so only the matching rows are removed.
			case GROUP_MESSAGE:
				List<GroupMemberLocation> groupMemberLocations = getGroupMessageListByMessageAndCreatedDate(
						groupMemberLocation.message, groupMemberLocation.createdDate);
				removeGroupMemberLocationInList(groupMemberLocations);
				break;
				
			case GROUP_IMAGE:
				MapyouAndroidCommonUtils.RemoveFiles(context, groupMemberLocation.fileName
						+ "_small.jpg", groupMemberLocation.fileName
						+ "_large.jpg");
				groupMemberLocations = getGroupMessageListByFileNameAndCreatedDate(
						groupMemberLocation.fileName, groupMemberLocation.createdDate);
				removeGroupMemberLocationInList(groupMemberLocations);
				break;
				
			case GROUP_VOICE:
				MapyouAndroidCommonUtils.RemoveFiles(context, groupMemberLocation.fileName
						+ ".3gp");
				groupMemberLocations = getGroupMessageListByFileNameAndCreatedDate(
						groupMemberLocation.fileName, groupMemberLocation.createdDate);
				removeGroupMemberLocationInList(groupMemberLocations);
				break;
				
			default:
				groupMemberLocation.delete();
				break;
			}
		}
	}
	
	private void removeGroupMemberLocationInList(
			List<GroupMemberLocation> groupMemberLocationList) {
		if (groupMemberLocationList != null) {
			for (GroupMemberLocation groupMemberLocation : groupMemberLocationList) {
				groupMemberLocation.delete();
			}
		}
	}
	
	/**
	 * Moves the highlight to the icon whose view id equals this user id.
	 */
	public void selectGroupMemberAsPerUser(Context context, ViewGroup groupMemberLinearLayout, Long userId) {
		unselectAllGroupMembers(context, groupMemberLinearLayout);
		setupWrapperBorderForGroupMember(context, groupMemberLinearLayout, userId);
	}
	
	/**
	 * Deletes, from the database and from the caller's list, the first row whose member's phone
	 * number matches according to IsPhoneNumberEqual, then returns, so each call removes at most
	 * one row. The list must be mutable because it is changed in place.
	 */
	public void removeGroupMemberLocationByPhoneNumber(String phoneNumber, List<GroupMemberLocation> groupMemberLocationList) {
		if (phoneNumber != null && groupMemberLocationList != null) {
			for (int i = 0; i < groupMemberLocationList.size(); i++) {
				GroupMemberLocation groupMemberLocation = groupMemberLocationList.get(i);
				
				Long groupMemberId = groupMemberLocation.groupMemberId;
				GroupMember groupMember = daoGroupMember.getSingleObjectById(groupMemberId, GroupMember.class);
				
				User user = daoUser.getSingleObjectById(groupMember.userId, User.class);
				
				if (MapyouAndroidCommonUtils.IsPhoneNumberEqual(phoneNumber, user.phoneNumber)) {
					groupMemberLocation.delete();
					// Removing by index is safe here only because the method returns right after,
					// so the loop never continues over the shifted list.
					groupMemberLocationList.remove(i);
					
					return;
				}
			}
		}
	}
	
	/**
	 * Keys are phone numbers; for each one removeGroupMemberLocationByPhoneNumber drops at most
	 * one matching row, so a number with two rows in the list keeps one of them.
	 */
	public void removeMessageForUnregisteredUser(List<GroupMemberLocation> groupMemberLocationList, Map<String, String> contactInfoMap) {
		if (contactInfoMap != null && contactInfoMap.size() > 0) {
			for (Map.Entry<String, String> entry : contactInfoMap.entrySet()) {
				removeGroupMemberLocationByPhoneNumber(entry.getKey(), groupMemberLocationList);
			}
		}
	}
	
	/**
	 * Decodes the my-location drawable and scales it to a square whose side is
	 * group_location_my_location_size in pixels.
	 */
	public Bitmap getMyLocationBitmap(Context context) {
		Bitmap myLocationPointBitmap = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.my_location);
		return MapyouAndroidCommonUtils.ResizeImageForImageView(
				myLocationPointBitmap,
				context.getResources().getDimensionPixelSize(R.dimen.group_location_my_location_size),
				context.getResources().getDimensionPixelSize(R.dimen.group_location_my_location_size));
	}
	
	/**
	 * Renders a distance label to a bitmap for use as a map marker. Distances above 50 add the
	 * contact's name through the distance_to_contact format, while 50 or less shows only the
	 * formatted distance: 120 gives name and distance, 30 just the distance. The unit is whatever
	 * the caller passes, the same value GetDistanceStringByValue formats.
	 */
	public Bitmap getDistContactBitmap(Context context, double distance, String contactName) {
		View distanceNumberMarkerContainer = LayoutInflater.from(context)
				.inflate(R.layout.distance_number_marker, null);
		TextView distanceTextView = (TextView) distanceNumberMarkerContainer.findViewById(R.id.distance_text);
		String distanceString = MapyouAndroidCommonUtils.GetDistanceStringByValue(context, distance);
		
		final double DISPLAY_CONTACT_NAME_IN_DIST_MARKER_DISTANCE = 50;
		if (distance > DISPLAY_CONTACT_NAME_IN_DIST_MARKER_DISTANCE) {
			distanceTextView.setText(context.getString(R.string.distance_to_contact, distanceString, contactName));
		} else {
			distanceTextView.setText(distanceString);
		}
		return MapyouAndroidCommonUtils.GetBitmapFromView(distanceNumberMarkerContainer);

	}

	/**
	 * Joins contact names with comma and space and cuts the trailing separator: names A and B
	 * build 'A, B, ', which is cut to 'A, B'. A null or empty list yields the empty string.
	 */
	public String getContactStrByContactAddressInfoList(
			List<ContactAddressInfo> contactAddressInfoList) {
		StringBuilder sb = new StringBuilder();
		String result;

		if (contactAddressInfoList == null || contactAddressInfoList.size() == 0) {
			result = sb.toString();
		} else {
			String middleStr = ", ";
			
			for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
					sb.append(contactAddressInfo.getContactName()).append(middleStr);
			}
			
			result = sb.substring(0, sb.length() - middleStr.length());
		}

		return result;
	}

	/**
	 * Removes from the contact list each contact whose number IsPhoneNumberEqual matches a member
	 * of the group; the break means each member removes at most one contact. groupId 0, the
	 * default this class reads for an unset SELECTED_GROUP_ID, skips the work.
	 */
	public void removeDefaultGroupMembersFromContactList(List<Contacts> contactsList, Long groupId) {
		if (contactsList != null && groupId != 0L) {
			List<GroupMember> groupMemberList = getGroupMemberListByGroupId(groupId);
			if (groupMemberList != null) {
				for (GroupMember groupMember : groupMemberList) {
					User user = userService.getUserById(groupMember.userId);

					Iterator<Contacts> contactsIterator = contactsList.iterator();
					while (contactsIterator.hasNext()) {
						Contacts contacts = contactsIterator.next();
						if (MapyouAndroidCommonUtils.IsPhoneNumberEqual(contacts.getPhoneNumber(), user.phoneNumber)) {
							contactsIterator.remove();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the member strip: clears it, then inflates one round icon per member, skipping the
	 * self entry. The icon view's id is set to the user id so setupWrapperBorderForGroupMember can
	 * find it and the click handler can report it. Members without a photo get a colored circle
	 * with the first character of their name, others their photo. Each icon gets click and
	 * long-click handlers; a null or empty list leaves the strip untouched.
	 */
	public void setupGroupMemberIconsInMap(
			final AbstractBaseActivity activity,
			List<ContactAddressInfo> contactAddressInfoList,
			final LinearLayout groupMemberLinearLayout,
			View groupMemberScrollView,
			final Handler onClickGroupMemberHandler,
			final Handler onLongClickGroupMemberDeleteHandler) {
		if (contactAddressInfoList != null && contactAddressInfoList.size() != 0) {
			groupMemberLinearLayout.removeAllViews();

			for (final ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
				if (contactAddressInfo.getIsMySelf()) {
					continue;
				}
				if (isChildAlreadyExistInGroupMemberLinearLayout(groupMemberLinearLayout, contactAddressInfo.getUserId())) {
					return;
				}
				
				// The scroll view becomes visible once a non-self member is about to be added.
				groupMemberScrollView.setVisibility(View.VISIBLE);
				
				final View groupMemberImageWholeContainer = LayoutInflater.from(activity).inflate(R.layout.group_member_image, null);
				View groupMemberImage = groupMemberImageWholeContainer.findViewById(R.id.group_member_image_container);
				View characterTextContainer = groupMemberImage.findViewById(R.id.group_member_character_view_container);
				ImageView roundedImage = (ImageView)groupMemberImage.findViewById(R.id.group_member_rounded_image);
				// The Long user id is cut to int here, and the same intValue conversion is used
				// when the icon is looked up again, so the two stay in step.
				groupMemberImage.setId(contactAddressInfo.getUserId().intValue());
				
				// Half the marker photo size makes the filled circle span the whole icon.
				int radius = activity.getResources().getDimensionPixelSize(R.dimen.target_small_photo_size_for_marker_in_map_dp) / 2;
				if (contactAddressInfo.getPhotoIcon() == null) {
					characterTextContainer.setVisibility(View.VISIBLE);
					roundedImage.setVisibility(View.GONE);
					
					// The fill color is derived from the phone number, not the name, and goes
					// through Color.parseColor, which expects a string such as #RRGGBB.
					int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(contactAddressInfo
							.getPhoneNumber()));
					characterTextContainer.setBackgroundDrawable(new RoundedDrawable(filledColor, radius));
					TextView textView = (TextView) groupMemberImage
							.findViewById(R.id.group_member_character_view_text);
					textView.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactAddressInfo
							.getContactName()));
				} else {
					roundedImage.setVisibility(View.VISIBLE);
					characterTextContainer.setVisibility(View.GONE);
					
					roundedImage.setImageBitmap(contactAddressInfo.getPhotoIcon());
				}
				
				groupMemberLinearLayout.addView(groupMemberImageWholeContainer);

				setupOnClickListenerForGroupMemberIcon(activity,
						groupMemberLinearLayout, onClickGroupMemberHandler,
						contactAddressInfo, groupMemberImage);
				setupOnLongClickListenerForGroupMemberIcon(activity,
						onLongClickGroupMemberDeleteHandler,
						contactAddressInfo, groupMemberImage);
				
			} // end of for

			// The reported count is the size of the whole list, a self entry included if present.
			activity.setNumberOfNonLocationMemberDisplayed(contactAddressInfoList.size());
		}
	}
	
	/**
	 * A long press lays an options panel over the whole window by adding it to the decor view.
	 * Tapping the panel background closes it, view profile closes it and opens this member's
	 * profile screen, and delete asks for confirmation first. Returning false leaves the long
	 * click unconsumed.
	 */
	protected void setupOnLongClickListenerForGroupMemberIcon(
			final Activity activity,
			final Handler onLongClickGroupMemberDeleteHandler,
			final ContactAddressInfo contactAddressInfo,
			View groupMemberImage) {
		groupMemberImage
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						final View view = View.inflate(activity, R.layout.long_click_group_member_options, null);
						final ViewGroup rootView = (ViewGroup)activity.getWindow().getDecorView();
						rootView.addView(view);
						
						setupClickListenerForWholeContainer(view, rootView);
						setupDeleteOptionItem(view, rootView);
						
						View viewProfileOptionContainer = view.findViewById(R.id.viewProfileOptionContainer);
						viewProfileOptionContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								rootView.removeView(view);
								
								// The profile screen receives the member id, phone number and name
								// as extras; self entries never reach this point because they get
								// no icon.
								Intent intent = new Intent(activity, GroupMemberProfileActivity.class);
								intent.putExtra("INTENT_KEY_GROUP_MEMBER_ID", contactAddressInfo.getGroupMemberId());
								intent.putExtra("INTENT_KEY_PHONE_NUMBER", contactAddressInfo.getPhoneNumber());
								intent.putExtra("INTENT_KEY_CONTACT_NAME", contactAddressInfo.getContactName());
								activity.startActivity(intent);
							}
						});
						
						return false;
					}

					// Delete confirmation: the dialog has no don't-ask-again box, and the cancel
					// and checkbox hooks do nothing.
					protected void setupDeleteOptionItem(final View view,
							final ViewGroup rootView) {
						View deleteOptionContainer = view.findViewById(R.id.deleteOptionContainer);
						deleteOptionContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								MapyouAlertDialogBuilder mapyouAlertDialogBuilder = new MapyouAlertDialogBuilder(activity) {
									@Override
									protected String getTitle() {
										return activity.getString(R.string.are_you_sure_to_delete_contact, contactAddressInfo.getContactName());
									}
									
									@Override
									protected String getContent() {
										return activity.getString(R.string.delete_contact_content, contactAddressInfo.getContactName());
									}
									
									@Override
									protected void clickPositiveButton() {
										// The handler is bound to the thread running
										// clickPositiveButton; when the delete task reports back
										// it closes the panel and sends an empty message to the
										// caller's handler.
										Handler callbackHandler = new Handler() {
											@Override
											public void handleMessage(Message msg) {
												super.handleMessage(msg);
												rootView.removeView(view);
												onLongClickGroupMemberDeleteHandler.sendEmptyMessage(0);
											}
										};
										// The task gets a one-item list holding this member's
										// local id.
										new DeleteGroupMemberListRecordsAsyncTask(activity, Collections.singletonList(contactAddressInfo.getGroupMemberId()), callbackHandler).execute();
									}
									
									@Override
									protected void performTickCheckbox() {}
									
									@Override
									protected void performUntickCheckbox() {}
									
									@Override
									protected boolean needDontAskAgainCheckbox() {
										return false;
									}
									
									@Override
									protected void clickNegativeButton() {}
								};
								mapyouAlertDialogBuilder.build().show();
							}
						});
					}
				});
	}

	/**
	 * A tap on the panel that no option handles removes it from the window.
	 */
	protected void setupClickListenerForWholeContainer(final View view,
			final ViewGroup rootView) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.removeView(view);
			}
		});
	}

	/**
	 * A tap on a member icon may show a guide, shows a toast with the name, moves the highlight to
	 * this icon and then hands the member's details to the caller's handler in a Bundle. The view
	 * id sent along equals the user id cut to int, as set in setupGroupMemberIconsInMap.
	 */
	protected void setupOnClickListenerForGroupMemberIcon(
			final AbstractBaseActivity activity,
			final LinearLayout groupMemberLinearLayout,
			final Handler onClickGroupMemberHandler,
			final ContactAddressInfo contactAddressInfo, View groupMemberImage) {
		groupMemberImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayGuideBehaviourScreen();
				
				String contactName = contactAddressInfo.getContactName();
				MapyouAndroidCommonUtils.ShowToast(activity, contactName, 400);
				
				setupWrapperBorderForGroupMember(activity, groupMemberLinearLayout, contactAddressInfo.getUserId());
				
				Message msg = onClickGroupMemberHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putLong("KEY_USER_ID_IN_MARKER", contactAddressInfo
						.getUserId());
				bundle.putString("KEY_CONTACT_NAME_IN_MARKER", contactAddressInfo
						.getContactName());
				bundle.putString("KEY_PHONE_NUMBER_IN_MARKER", contactAddressInfo
						.getPhoneNumber());
				bundle.putLong("KEY_GROUP_MEMBER_ID_IN_MARKER", contactAddressInfo
						.getGroupMemberId());
				bundle.putInt("KEY_VIEW_ID_IN_GROUP_MEMBER_LIST", v.getId());
				msg.setData(bundle);
				onClickGroupMemberHandler.sendMessage(msg);
			}

			// While FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY is unset or true, every tap shows
			// the send-message guide, and this method never changes that flag. Otherwise the
			// get-location guide appears only when its indicator is true, and the indicator is
			// then cleared.
			private void displayGuideBehaviourScreen() {
				final SharedPreferences sharedPref = activity.getSharedPreferences(
						"COOL_DIAN_SHARED_PREFERRENCES",
						Context.MODE_PRIVATE);
				
				if (sharedPref.getBoolean(
						"FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY", true)) {
					activity.displayGuideBehaviourScreen2(activity.getString(R.string.guide_behaviour_message_send_message_to_contact));
				} else if (sharedPref.getBoolean("KEY_INDICATOR_GET_LOCATION_PLUGIN_GUIDE_BEHAVIOUR_STARTED",
						 false)) {
					activity.displayGuideBehaviourScreen2(activity.getString(R.string.guide_behaviour_message_get_location_from_contact));
					
                	// Update this setting value so that user won't see this guide the second time
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("KEY_INDICATOR_GET_LOCATION_PLUGIN_GUIDE_BEHAVIOUR_STARTED", false);
					editor.apply();
				}
			}
		});
	}
	
	/**
	 * Compares each direct child's int id with the long user id; for user 42 a child with id 42
	 * matches. Returns false for a null layout or id.
	 */
	private boolean isChildAlreadyExistInGroupMemberLinearLayout(LinearLayout groupMemberLinearLayout, Long userId) {
		boolean exists = false;
		
		if (groupMemberLinearLayout == null || userId == null) {
			return exists;
		}
		
		int childcount = groupMemberLinearLayout.getChildCount();
		for (int i = 0; i < childcount; i++) {
			View v = groupMemberLinearLayout.getChildAt(i);
			int id = v.getId();
			if (id == userId.longValue()) {
				return true;
			}
		}
		
		return exists;
	}
	
	/**
	 * Clears any current highlight, then marks the icon whose id is the user id, searched among
	 * descendants by findViewById, with the selected circle and a true tag that
	 * unselectAllGroupMembers later looks for. An id with no icon leaves nothing selected.
	 */
	protected void setupWrapperBorderForGroupMember(Context context, ViewGroup groupMemberLinearLayout,
			Long userId) {
		unselectAllGroupMembers(context, groupMemberLinearLayout);
		
		View groupMemberContainer = groupMemberLinearLayout.findViewById(userId.intValue());
		if (groupMemberContainer != null) {
			groupMemberContainer.setBackgroundDrawable(context
					.getResources().getDrawable(
							R.drawable.selected_circle_around_container));
			groupMemberContainer.setTag(true);
		}
	}
	
	/**
	 * Builds a map marker for one contact: the photo, or a generated icon when there is none, is
	 * scaled to the target size, then framed and labelled by getCombinedMarkerIconBitmap. The
	 * scaled bitmap is recycled only when a different bitmap came back, so the returned one is
	 * never recycled here.
	 */
	public Bitmap getContactImageBitmap(final Context context,
			Bitmap photoIcon, String contactName, String phoneNumber, Date locationCreatedDate,
			boolean needTriangleOval,
			Boolean isViewed, int targetPhotoWidthPixel, int targetPhotoHeightPix) {
		Bitmap markerIconBitmap = MapyouAndroidCommonUtils.ResizeImageForImageView(
				photoIcon == null ? getMarkerIconByContactName(context,
						contactName, phoneNumber) : photoIcon,
				targetPhotoWidthPixel, targetPhotoHeightPix);
		
		Bitmap combinedMarkerIconBitmap = getCombinedMarkerIconBitmap(context,
				locationCreatedDate, markerIconBitmap, needTriangleOval,
				isViewed);

		if (markerIconBitmap != combinedMarkerIconBitmap) {
			markerIconBitmap.recycle();
		}

		return combinedMarkerIconBitmap;
	}
	
	/**
	 * A blank name, or one equal to the phone number (the fallback getLatestContactAddressInfo
	 * uses when no phone-book contact exists), gets the placeholder person image. Otherwise the
	 * first character is drawn on a square filled with the phone number's color, and the view is
	 * rendered to a bitmap.
	 */
	private Bitmap getMarkerIconByContactName(Context context, String contactName, String phoneNumber) {
		Bitmap bitmap;
		
		if (contactName == null || contactName.trim().equals("")
				|| contactName.equals(phoneNumber)) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.person_image_empty);
		} else {
			View firstCharacterView = LayoutInflater.from(context).inflate(R.layout.round_first_character_image, null);
			View characterTextContainer = firstCharacterView.findViewById(R.id.character_view_container);
			
			int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
			characterTextContainer.setBackgroundColor(filledColor);
			
			TextView textView = (TextView) firstCharacterView.findViewById(R.id.character_view_text);
			textView.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName));
			
			bitmap = MapyouAndroidCommonUtils.GetBitmapFromView(firstCharacterView);
		}
		
		return bitmap;
	}
	
	/**
	 * Layers the marker: a white border around the icon, then, if a timestamp exists, an optional
	 * pointer triangle and oval centered under it, a how-long-ago label on the left and a red dot
	 * when isViewed is false. A null isViewed counts as viewed. Intermediate bitmaps are recycled
	 * once combined; without a timestamp only the bordered icon is returned.
	 */
	private Bitmap getCombinedMarkerIconBitmap(Context context, Date createdDate,
			Bitmap markerIconBitmap, boolean needTriangleOval, Boolean isViewed) {
		Date currentDate = new Date();
		
		Bitmap photoIconWithBorder = MapyouAndroidCommonUtils.AddBorder(
				markerIconBitmap, context.getResources()
						.getDimensionPixelSize(
								R.dimen.map_marker_photo_icon_border_size),
				Color.WHITE);

		if (createdDate != null) {
			int pixelTriangleWidth = context.getResources()
					.getDimensionPixelSize(
							R.dimen.map_marker_locator_triangle_width_dp);
			int pixelTriangleHeight = context.getResources()
					.getDimensionPixelSize(
							R.dimen.map_marker_locator_triangle_height_dp);
			int pixelOvalWidth = context.getResources().getDimensionPixelSize(
					R.dimen.map_marker_locator_oval_width_dp);
			int pixelOvalHeight = context.getResources().getDimensionPixelSize(
					R.dimen.map_marker_locator_oval_height_dp);

			Bitmap photoIconWithBorderAndTriangle;
			// Without the pointer the bordered icon itself is carried forward under the second
			// name, so both names refer to one bitmap.
			if (needTriangleOval) {
				Bitmap triangleOvalBitmap = MapyouAndroidCommonUtils.DrawTriangleAndOval(context,
						pixelTriangleWidth, pixelTriangleHeight, pixelOvalWidth, pixelOvalHeight);
				photoIconWithBorderAndTriangle = MapyouAndroidCommonUtils.CombineImages(
						photoIconWithBorder, triangleOvalBitmap, EnumAlign.CENTER);
				triangleOvalBitmap.recycle();
			} else {
				photoIconWithBorderAndTriangle = photoIconWithBorder;
			}

			// Elapsed time from creation to now, turned into rough text by GetRoughTimeTextByTime,
			// with the ago string appended.
			String timeAgo = MapyouAndroidCommonUtils.GetRoughTimeTextByTime(context,
					MapyouAndroidCommonUtils.GetTimeDifferenceByDates(createdDate,
							currentDate))
					+ context.getString(R.string.ago);
			int textColor = context.getResources().getColor(R.color.accent_10);
			int backgroundColor = context.getResources().getColor(R.color.accent_20);
			int textSize = context.getResources().getDimensionPixelSize(
					R.dimen.group_map_marker_time_lable_text_size);

			Bitmap timeLabelBitmap = MapyouAndroidCommonUtils.DrawText(timeAgo, textSize, textColor,
					backgroundColor);
			
			Bitmap combinedMarkerIcon = MapyouAndroidCommonUtils.CombineImages(
					timeLabelBitmap, photoIconWithBorderAndTriangle, EnumAlign.LEFT);
			// Only an explicit false adds the dot, sized from one square dimension; the decoded
			// and scaled dot bitmaps are recycled straight after combining.
			if (isViewed != null && !isViewed) {
				int targetRedpointWidthPX = context.getResources().getDimensionPixelSize(
						R.dimen.group_map_marker_redpoint_size);
				int targetRedpointHeightPX = context.getResources().getDimensionPixelSize(
						R.dimen.group_map_marker_redpoint_size);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.redpoint);
				Bitmap redpoint = MapyouAndroidCommonUtils.ResizeImageForImageView(bitmap,
						targetRedpointWidthPX, targetRedpointHeightPX);
				
				combinedMarkerIcon = MapyouAndroidCommonUtils.CombineImagesWithRedpoit
						(redpoint, timeLabelBitmap, combinedMarkerIcon);
				
				bitmap.recycle();
				redpoint.recycle();
			}

			// Intermediates are recycled after the final composite exists, and the composite then
			// takes the place of the bordered icon as the result.
			if (timeLabelBitmap != null) {
				timeLabelBitmap.recycle();
			}

			if (photoIconWithBorderAndTriangle != null) {
				photoIconWithBorderAndTriangle.recycle();
			}
			if (photoIconWithBorder != null) {
				photoIconWithBorder.recycle();
			}

			photoIconWithBorder = combinedMarkerIcon;
		}

		return photoIconWithBorder;
	}
	
	/**
	 * Fills a map popup for one row type and returns the same view. Photos show the small JPEG at
	 * one fifth of the screen in each direction, for example 216 by 384 pixels on a 1080 by 1920
	 * screen, cropped to fill. Voice rows show a fixed grey icon with margins, text rows show the
	 * message in the address field, and location rows show title and formatted address. Any other
	 * type leaves visibility as it was.
	 */
	public View setupInfoWindow(Context context, ViewGroup infoWindow,
			String title, String address, GroupMemberLocation.EnumGrMemLocType enumGrMemLocType,
			String fileName, String messaging, int marginBottomPixel) {
		TextView titleView = (TextView) infoWindow
				.findViewById(R.id.map_popup_title);
		TextView addressView = (TextView) infoWindow
				.findViewById(R.id.map_popup_address);
		ImageView imageView = (ImageView) infoWindow
				.findViewById(R.id.map_popup_image);

		switch (enumGrMemLocType) {
		case IMAGE:
		case GROUP_IMAGE:
			int[] phoneScreenSize = MapyouAndroidCommonUtils.GetPhoneScreenSize(context);
			int smallPhotoWidth = phoneScreenSize[0] / 5;
			int smallPhotoHeight = phoneScreenSize[1] / 5;
			imageView.setLayoutParams(new LinearLayout.LayoutParams(smallPhotoWidth, smallPhotoHeight));
			titleView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);

			Bitmap imageBitmap = MapyouAndroidCommonUtils
					.GetBitmapFromImageFile(MapyouAndroidCommonUtils
							.GetFileByFileName(context, fileName
									+ "_small.jpg"));
			imageView.setImageBitmap(imageBitmap);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			break;

		case VOICE:
		case GROUP_VOICE:
			titleView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.voice_3_grey);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			int sizeOfVoiceIcon = (int)context.getResources().getDimension(R.dimen.group_location_voice_icon_size);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sizeOfVoiceIcon, sizeOfVoiceIcon);
			int marginOfVoiceIcon = (int)context.getResources().getDimension(R.dimen.group_location_voice_icon_margin);
			params.setMargins(marginOfVoiceIcon, marginOfVoiceIcon, marginOfVoiceIcon, marginOfVoiceIcon);
			imageView.setLayoutParams(params);
			break;

		case GROUP_MESSAGE:
		case MESSAGE:
			titleView.setVisibility(View.GONE);
			addressView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);

			addressView.setText(messaging);
			break;

		case LOCATION:
			titleView.setVisibility(View.VISIBLE);
			addressView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);

			titleView.setText(title);
			addressView.setText(MapyouAndroidCommonUtils.getAddressText(context,
					address));
			break;

		default:
			break;
		}
		
		View wholeContainer = infoWindow.findViewById(R.id.map_popup_whole_container);
		// Bottom padding moves the popup content up by the caller's margin in pixels.
		wholeContainer.setPadding(0, 0, 0, marginBottomPixel);

		return infoWindow;
	}

	/**
	 * 
	 * @param context
	 * @param groupMemberId
	 * @param pageNumber
	 */
	public Loader<Cursor> getCursorLoaderForAllMessagingAndLocationsByPhoneNumber(Context context,
			Long groupMemberId, int pageNumber) {
		// Selects this member's text, photo and voice rows of both individual and group kind, and
		// location rows only when both coordinates are set.
		String selection = "groupMemberId = " + groupMemberId
				+ " AND (enumGrMemLocType = 'MESSAGE'            OR enumGrMemLocType = 'GROUP_MESSAGE'            OR enumGrMemLocType = 'IMAGE'            OR enumGrMemLocType = 'GROUP_IMAGE'            OR enumGrMemLocType = 'VOICE'            OR enumGrMemLocType = 'GROUP_VOICE'            OR (enumGrMemLocType = 'LOCATION' AND lat IS NOT NULL AND lng IS NOT NULL)   )";
		
		// Page n asks for the newest n times NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET rows,
		// oldest first. The LIMIT clause rides inside the sort order string, which ends up after
		// ORDER BY; LIMIT a, b skips a rows and returns b. With 45 matching rows and 40 requested
		// it skips 5 and returns the last 40. Requesting more than exist gives a negative offset,
		// which SQLite treats as zero, so all rows come back; page 0 requests none.
		Integer requestNumberOfMessaging = MapyouAndroidConstants.NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET * pageNumber;
		String sortOrder = "createdDate ASC LIMIT (SELECT COUNT(*) FROM GroupMemberLocation WHERE "
				+ selection + ") - "
				+ requestNumberOfMessaging + ", "
				+ requestNumberOfMessaging;
		// createdDate is renamed created_date in the cursor, so readers must use that column name.
		String[] projection = new String[] { "Id as _id", // ListView item would
															// get this
															// _id
				"groupMemberId", "isSentOut", "message", "lat", "lng", "radius", "address", "enumLocationType",
				"createdDate as created_date", "enumGrMemLocType",
				"enumSendStatus", "fileName" };
		
        return new CursorLoader(context, ContentProvider.createUri(GroupMemberLocation.class, null),
                    projection, selection, null, sortOrder);
	}

	/**
	 * 
	 * @param context
	 * @param groupId
	 * @param pageNumber
	 * @return null if there is no group member related to this groupId
	 */
	public Loader<Cursor> getCursorLoaderForAllMessagingAndLocationsByGroupId(Context context,
			Long groupId, int pageNumber) {
		// Same paging scheme as the per-member loader, widened to every member of the group
		// through an IN list; the member query runs now, so members added later are not covered by
		// this loader.
		List<GroupMember> groupMemberList = getGroupMemberListByGroupId(groupId);
		
		Loader<Cursor> loader; // Return null if groupMemberList is null or empty
		if (groupMemberList != null && groupMemberList.size() != 0) {
			// Ids are joined with commas and the trailing comma is replaced before closing, so
			// members 9, 5 and 3 give (9,5,3).
			StringBuilder groupMemberIdsSb = new StringBuilder("(");
			
			for (GroupMember groupMember : groupMemberList) {
				groupMemberIdsSb.append(groupMember.getId() + ",");
			}
			groupMemberIdsSb.replace(groupMemberIdsSb.length() - 1,
					groupMemberIdsSb.length(), "");
			groupMemberIdsSb.append(")");

			String selection = "groupMemberId in " + groupMemberIdsSb
					+ " AND (enumGrMemLocType = 'MESSAGE'        OR enumGrMemLocType = 'GROUP_MESSAGE'        OR enumGrMemLocType = 'IMAGE'        OR enumGrMemLocType = 'GROUP_IMAGE'        OR enumGrMemLocType = 'VOICE'        OR enumGrMemLocType = 'GROUP_VOICE'        OR (enumGrMemLocType = 'LOCATION' AND lat IS NOT NULL AND lng IS NOT NULL))";

			Integer requestNumberOfMessaging = MapyouAndroidConstants.NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET * pageNumber;

			String sortOrder = "createdDate ASC LIMIT (SELECT COUNT(*) FROM GroupMemberLocation WHERE "
					+ selection + ") - "
					+ requestNumberOfMessaging + ", "
					+ requestNumberOfMessaging;

			String[] projection = new String[] { "Id as _id", // ListView item
																// would get
																// this _id
					"groupMemberId", "isSentOut", "message", "lat", "lng", "radius", "address", "enumLocationType",
					"createdDate as created_date", "enumGrMemLocType",
					"enumSendStatus", "fileName" };
			
            loader = new CursorLoader(context, ContentProvider.createUri(GroupMemberLocation.class, null),
                            projection, selection, null, sortOrder);
		} else {
			loader = null;
		}
		return loader;
	}
	
	/**
	 * TODO Use Model instead of writing sql query
	 * 
	 * @param context
	 * @param selection
	 */
	public int getNumOfMessaging(Context context, String selection) {
		// Counts rows in the messaging table matching a caller-supplied condition, which must be a
		// complete SQL expression placed after where. count always returns one row, so an empty
		// table yields 0; the cursor is closed before returning.
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor countCursor= db.rawQuery("select count(*) from messaging where " + selection, null);
		countCursor.moveToFirst();
		int count= countCursor.getInt(0);
		countCursor.close();
		
		return count;
	}

	/**
	 * TODO Use Model instead of unioning two separate tables(Messaging and GroupMemberLocation)
	 * 
	 * @param context
	 * @param userId
	 * @param pageNumber which page to query
	 */
	public Cursor generateMessageAndLocationHistoryCursorByPageNumberAndUserId(Context context, Long userId, int pageNumber) {
		// Returns one page of a user's combined history: messaging rows for that user whose
		// isSentOut is set, merged with location reports from every group membership of the user.
		// Location rows get isSentOut 0 and an empty message, and the type column tells the two
		// kinds apart. UNION also drops rows identical in every column. The caller owns the
		// returned cursor and must close it.
		Integer requestNumber = MapyouAndroidConstants.NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET * pageNumber;
		String allMessageLocationHistorySql = " select createdDate as created_date, address, lat, lng, radius, isSentOut, enumLocationType,"
						+ " message, 'message' as type from messaging where isSentOut IS NOT NULL AND " + "userId = " +  userId  + 
						" union select gml.createdDate as created_date, address, lat, lng, radius, 0 as isSentOut, enumLocationType,"
						+ " '' as message, 'location' as type from groupmemberlocation gml inner join groupmember gm"
						+ " on gm.Id = gml.groupMemberId where lat is not null and lng is not null and " + "gm.userId = " + userId;
		// As in the history loaders, ascending order with offset total - N keeps the newest N rows,
		// oldest first.
		String sql = "select * from (" +  allMessageLocationHistorySql + ") order by created_date asc " 
				+ "LIMIT (select count(*) from (" + allMessageLocationHistorySql + ")) - ?, ?;";
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Both placeholders receive the same number N: the first is subtracted from the total
		// count to form the offset, the second is the row count.
		return db.rawQuery(sql, new String[]{requestNumber.toString(), requestNumber.toString()});
	}

	/**
	 * Stores a row this device is sending, marked as sent out and in progress, and returns it with
	 * its new id. Zero counts as missing for lat, lng and radius, so a text saved with 0, 0 gets
	 * null coordinates and stays out of queries that require both. The text argument goes to
	 * fileName for photo and voice types, to message for text types, and is ignored for locations.
	 */
	public GroupMemberLocation saveGroupMemberLocation(Long groupMemberId,
			Double lat, Double lng, Float radius, String address,
			EnumLocationType enumLocationType, 
			String messageOrFileName,
			GroupMemberLocation.EnumGrMemLocType enumGrMemLocType,
			Date currentDate) {
		GroupMemberLocation groupMemberLocation = new GroupMemberLocation();
		groupMemberLocation.groupMemberId = groupMemberId;
		// The lat and lng would be 0 for group and individual message
		groupMemberLocation.lat = lat == null || lat == 0 ? null : lat;
		groupMemberLocation.lng = lng == null || lng == 0 ? null : lng;
		groupMemberLocation.radius = radius == null || radius == 0 ? null : radius;
		groupMemberLocation.address = address;
		groupMemberLocation.enumLocationType = enumLocationType;
		groupMemberLocation.isSentOut = true;
		groupMemberLocation.enumGrMemLocType = enumGrMemLocType;
		groupMemberLocation.createdDate = currentDate;
		groupMemberLocation.enumSendStatus = GroupMemberLocation.EnumSendStatus.IN_PROGRESS;
		
		switch (enumGrMemLocType) {
		case IMAGE:
		case VOICE:
		case GROUP_IMAGE:
		case GROUP_VOICE:
			groupMemberLocation.fileName = messageOrFileName;
			break;

		case GROUP_MESSAGE:
		case MESSAGE:
			groupMemberLocation.message = messageOrFileName;
			break;
			
		case LOCATION:
		default:
			break;
		}
		
		groupMemberLocation.save();
		return groupMemberLocation;
	}

	/**
	 * Overwrites status, time, position and location type on each row and saves it. Values are
	 * stored as given, so unlike saveGroupMemberLocation a zero coordinate stays zero instead of
	 * becoming null.
	 */
	public void updateExistingGroupMemberLocationList(
			GroupMemberLocation.EnumSendStatus status,
			List<GroupMemberLocation> groupMemberLocationList, Date currentTime,
			Double lat, Double lng, Float radius, String address,
			EnumLocationType enumLocationType) {
		if (groupMemberLocationList != null) {
			for (GroupMemberLocation groupMemberLocation : groupMemberLocationList) {
				groupMemberLocation.enumSendStatus = status;
				groupMemberLocation.createdDate = currentTime;
				groupMemberLocation.lat = lat;
				groupMemberLocation.lng = lng;
				groupMemberLocation.radius = radius;
				groupMemberLocation.address = address;
				groupMemberLocation.enumLocationType = enumLocationType;
				groupMemberLocation.save();
			}
		}
	}

	/**
	 * Plays a voice file while cycling the speaker icon through four frames, and returns a handler
	 * that stops the animation. new Handler() binds to the calling thread, so this must be called
	 * on a thread with a Looper, normally the main thread. The returned handler stops at the first
	 * message it gets, from playback completion or from the caller, and ignores later ones.
	 */
	public Handler playVoiceInMessageHistoryActivity(final ImageView voiceImage,
			final MediaPlayer mPlayer, final String absoluteFilePathWithExtension,
			final int voice_0, final int voice_1, final int voice_2,
			final int voice_3) {
		voiceImage.setImageResource(voice_0);
	    final Handler handler = new Handler();
	    // The Thread subclass is never started; it serves only as a Runnable that the handler
	    // reposts to itself every 300 ms, stepping frames 0, 1, 2, 3 and back to 0, so a full
	    // cycle takes 1.2 seconds on the handler's thread.
	    final Thread thread = new Thread(){
	        Integer currentFrame = 0;
			public void run() {
				switch(currentFrame){
	            case 0:
	                voiceImage.setImageResource(voice_0);
	                currentFrame=1;
	                break;
	            case 1:
	                voiceImage.setImageResource(voice_1);
	                currentFrame=2;
	                break;
	            case 2:
	                voiceImage.setImageResource(voice_2);
	                currentFrame=3;
	                break;
	            case 3:
	                voiceImage.setImageResource(voice_3);
	                currentFrame=0;
	                break;
	        	}
	            handler.postDelayed(this,300);
			}
	    };
	    
	    handler.postDelayed(thread,300);

	    // Removing the callback ends the reposting loop, and the last frame is then shown as the
	    // idle icon.
	    final Handler voiceAnimationInterruptedHandler = new Handler() {
	    	boolean isAnimationStopped = false;
	        @Override
	        public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            
            	if (!isAnimationStopped) {
            		handler.removeCallbacks(thread);
                	voiceImage.setImageResource(voice_3); // Revert the voice icon to the color grey
                	isAnimationStopped = true;
            	}
	        }
	    };
	    
	    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	voiceAnimationInterruptedHandler.sendEmptyMessage(0);
            }
        });
	    
	    // setDataSource, prepare and start run in the background because prepare blocks while
	    // reading the file. On an IOException the animation is stopped on the main thread in
	    // onPostExecute; the MediaPlayer itself stays with the caller.
	    new AsyncTask<Void, Void, Void>() {
	    	Boolean hasError = false;
			@Override
			protected Void doInBackground(Void... params) {
				try {
	        		mPlayer.setDataSource(absoluteFilePathWithExtension);
					mPlayer.prepare();
	        		mPlayer.start();
	        		hasError = false;
				} catch (IOException e) {
					hasError = true;
					Log.e("MAPYOU_ANDROID", "Error when play voice!", e);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (hasError) {
					handler.removeCallbacks(thread);
					voiceImage.setImageResource(voice_3); // Revert the voice icon to the color grey
				}
			};
		}.execute();
	    
	    return voiceAnimationInterruptedHandler;
	}

	/**
	 * Cancels notification 0 only when it was posted for this member, as recorded under
	 * GROUP_MEMBER_ID_FOR_NOTIFICATION. The stored value defaults to 0, so a member id of 0 also
	 * matches when nothing is recorded, and a null id never matches.
	 */
	public void removeNotificationAsperGroupMemberId(Context context,
			Long groupMemberId) {
		Long groupMemberIdForNotification = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE).getLong(
				"GROUP_MEMBER_ID_FOR_NOTIFICATION",
				0L);
		if (groupMemberIdForNotification.equals(groupMemberId)) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(0);
		}
	}
	
	/**
	 * Same check against the group id stored for the notification under GROUP_ID_FOR_NOTIFICATION.
	 */
	public void removeNotificationAsperGroupId(Context context,
			Long groupId) {
		Long groupIdForNotification = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE).getLong(
				"GROUP_ID_FOR_NOTIFICATION",
				0L);
		if (groupIdForNotification.equals(groupId)) {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(0);
		}
	}
	
	/**
	 * Shows a long toast naming contacts that are not registered, using the map's values as names
	 * joined with comma and space, with the last two characters cut. The toast is posted through
	 * runOnUiThread, so this may be called from a background thread. One entry picks
	 * contact_not_registered_odd, two or more pick contact_not_registered_even.
	 */
	public void displayUnregisteredContactForSendingMessage(
			final Activity activity, final Map<String, String> contactInfoMap) {
		if (contactInfoMap != null && contactInfoMap.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> entry : contactInfoMap.entrySet()) {
				sb.append(entry.getValue() + ", ");
			}
			final String contactString = sb.substring(0, sb.length() - 2);

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String s;
					if (contactInfoMap.size() == 1) {
						s = activity.getString(
								R.string.contact_not_registered_odd,
								contactString);
					} else {
						s = activity.getString(
								R.string.contact_not_registered_even,
								contactString);
					}
					Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	/**
	 * Background request asking the server to refresh one contact's position in the selected group
	 * by the given location type. As a non-static inner class it uses the enclosing service's
	 * lookups. onPreExecute shows a modal spinner, doInBackground resolves the member and calls
	 * the server, and onPostExecute closes the spinner and shows the outcome.
	 */
	protected class SendUpdateIndividualLocationRequest extends
			AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private String resultMessage;
		/**
		 * Three states: true when the server answered that the contact is registered, false when
		 * it answered not registered, null after any failure.
		 */
		private Boolean isUserRegistered = false;
		private Context context;
		private String phoneNumber;
		private EnumLocationType enumLocationType;
		private String contactName;

		public SendUpdateIndividualLocationRequest(Context context,
				String phoneNumber, EnumLocationType enumLocationType,
				String contactName) {
			this.context = context;
			this.phoneNumber = phoneNumber;
			this.enumLocationType = enumLocationType;
			this.contactName = contactName;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate dialog naming the contact and the location type in readable form.
			progressDialog = ProgressDialog.show(
					context,
					context.getString(R.string.please_wait),
					context.getString(
							R.string.fetching_individual_location_in_group,
							contactName,
							enumLocationType.getString(context)),
					true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				final SharedPreferences sharedPref = context.getSharedPreferences(
						"COOL_DIAN_SHARED_PREFERRENCES",
						Context.MODE_PRIVATE);

				RestTemplate restTemplate = new MapyouRestTemplate(
						MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);

				// The member is looked up in the group stored as SELECTED_GROUP_ID, 0 when none is
				// set; getOrCreateUserByPhoneNumber may add a User row even when no member is
				// found.
				Long selectedGroupId = sharedPref.getLong("SELECTED_GROUP_ID",
						0L);

				User user = userService.
						getOrCreateUserByPhoneNumber(phoneNumber);
				
				GroupMember groupMember = getGroupMemberByUserIdAndGroupId(user.getId(),
						selectedGroupId);
				// Throwing here sends a missing member through the same catch path as network
				// errors, so the user sees the could-not-reach-server text.
				if (groupMember == null) {
					throw new RuntimeException("Can not find group member by groupId = "
							+ selectedGroupId + "; phoneNumber = " + phoneNumber);
				}
				// GET with the member's server id and the type name as path segments; the Boolean
				// body says whether the contact is registered, and a null body also ends in the
				// toast branch.
				isUserRegistered = restTemplate
						.getForObject(
								MapyouAndroidCommonUtils
										.GetFullURL(
												context,
												"/webservice/group_location/update_individual_location_in_group_request")
										+ "/" + groupMember.groupMemberIdOnServer
										+ "/" + (enumLocationType == null ? null : enumLocationType.name()), Boolean.class);

				resultMessage = context.getString(R.string.successfully_send_group_update_request);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Can not connect to Server when trying to fetch individual location in group!", e);
				
				// Null marks failure so onPostExecute shows the error toast rather than the
				// not-registered dialog.
				isUserRegistered = null;
				resultMessage = context.getString(R.string.could_not_reach_server);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			progressDialog.dismiss();
			
			// Success and failure both end in a toast with resultMessage; only an explicit false
			// opens the not-registered dialog with the contact's name and number.
			if (isUserRegistered == null || isUserRegistered == true) {
				Toast.makeText(context, resultMessage, Toast.LENGTH_LONG)
						.show();
			} else {
				AlertDialog alertDialog = MapyouAndroidCommonUtils
						.GetAndSetupInfoDialog(
								context,
								null,
								context.getString(R.string.info_user_not_register_title),
								context.getString(
										R.string.info_show_user_not_register_content,
										contactName,
										phoneNumber));
				alertDialog.show();
			}
		}
	}
}
