/*
 * Turns one incoming message intent into a stored message record and an alert for the user.
 * onHandleIntent runs on the service worker thread: initParams copies the extras into fields, then
 * an UpdateMessagingAsyncTask resolves the sender, downloads any attached file or long text, and
 * saves the record when the sender belongs to a group. Its onPostExecute hands a Handler to
 * FetchLocalStoreInfoByPhoneNumberAsyncTask, whose reply supplies the contact name and picks a
 * broadcast, a notification, or only sound and vibration. Each return path of onPostExecute and
 * the handler releases the wake lock and opens workDone, which lets onHandleIntent return.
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
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumBroadcastType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles incoming message intents one at a time. The fields carry the parsed message from
 * initParams to the background task and then to the main-thread handler that decides how to alert
 * the user; onHandleIntent waits until that handler is done, so the next message cannot change them
 * before.
 */
public class ReceiveMessagingSystemService extends IntentService {

	/**
	 * Set again on every onHandleIntent call, then used by the background task and the main-thread
	 * handler, together with editor below.
	 */
	SharedPreferences 	sharedPref;
    SharedPreferences.Editor editor;
	/**
	 * Filled in doInBackground; senderUser is read later as the info-window user id for location
	 * notifications.
	 */
	User 				senderUser; 
	/**
	 * Stays null when the sender belongs to no group, and that null is what sends the handler down
	 * the non-group dialog or notification path.
	 */
	GroupMember 		groupMember; 
	/**
	 * Also the key checked against the not-ask-again set for non-group senders.
	 */
	String 				senderPhoneNumber; 
	String 				senderContactName;
	/**
	 * Holds a numeric server id instead of text until doInBackground replaces it for large
	 * messages.
	 */
	String 				message; 
	String 				fileName; 
	/**
	 * Null when the extra is missing or empty, and the same for lng and radius.
	 */
	Double 				lat; 
	Double 				lng; 
	Float 				radius; 
	String 				address; 
	EnumLocationType 	enumLocationType;
	GroupMemberLocation.EnumGrMemLocType enumGrMemLocType;
	String  			receivedMessageType;
	Date 				sendingTime;
	/**
	 * A fresh variable per intent starts closed, so one already opened by the previous message
	 * cannot let block() return at once.
	 */
	ConditionVariable 	workDone;
	UserService         userService        	 = UserService.getInstance();
	GroupLocationService groupLocationService = GroupLocationService.getInstance();  

	public ReceiveMessagingSystemService() {
		super(ReceiveMessagingSystemService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        editor     = sharedPref.edit();
        
        // Only in debug mode does a toast mark each received intent.
        boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
        if(debugEnabled) {
        	Toast.makeText(this, "Messaging is received!", Toast.LENGTH_SHORT).show();
        }
        
		// A null intent does nothing beyond the optional debug toast.
		if(intent!=null) {
			try {
				initParams(intent);
				
				// Update Messaging Asynchronously
				workDone = new ConditionVariable();
				new UpdateMessagingAsyncTask().execute();
				// Waits with no timeout until the task or its handler calls open(), so the fields
				// stay untouched by the next queued intent meanwhile.
				workDone.block();
				
			}
			catch(Exception e) {
				// An exception from initParams lands here before the task is created, so no
				// message is stored or announced.
				Log.e("MAPYOU_ANDROID","Error in class: ReceiveMessagingSystemService, method: onStartCommand", e);
			}
		}
	}
	
	/**
	 * Reads each extra as a string; numeric and enum extras that are null or empty become null
	 * fields, while unparseable numbers or unknown enum names throw to onHandleIntent.
	 */
	protected void initParams(final Intent intent) {
		Bundle extras = intent.getExtras();

        senderPhoneNumber 	= extras.getString("MESSAGING_SENDER_PHONE_NUMBER");
        message				= extras.getString("MESSAGING_LOC_INFO_MESSAGE");
        fileName			= extras.getString("MESSAGING_LOC_INFO_FILE_NAME");
        
        String latStr       = extras.getString("MESSAGING_LOC_INFO_LAT");
        if(latStr!=null && !latStr.equals("")){
        	lat             = Double.parseDouble(latStr);
        }
        else{
        	lat = null;
        }

        String lngStr       = extras.getString("MESSAGING_LOC_INFO_LNG");
        if(lngStr!=null && !lngStr.equals("")){
        	lng             = Double.parseDouble(lngStr);
        }
        else{
        	lng = null;
        }

        String radiusStr    = extras.getString("MESSAGING_LOC_INFO_RADIUS");
        if(radiusStr!=null && !radiusStr.equals("")){
        	radius          = Float.parseFloat(radiusStr);
        }
        else{
        	radius = null;
        }

        address				= extras.getString("MESSAGING_LOC_INFO_ADDRESS");
        
        // The time extra has no empty check: a missing or non-numeric value throws
        // NumberFormatException here.
        sendingTime			= new Date(Long.parseLong(extras.getString("MESSAGING_LOC_INFO_RECEIVED_TIME")));
        
        String enumLocationTypeStr	= extras.getString("MESSAGING_LOC_INFO_TYPE");
        if(enumLocationTypeStr!=null && !enumLocationTypeStr.equals("")){
        	enumLocationType		= EnumLocationType.valueOf(enumLocationTypeStr);
        }
        else{
        	enumLocationType = null;
        }
        
        String enumGrMemLocTypeStr	= extras.getString("MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE");
        if(enumGrMemLocTypeStr!=null && !enumGrMemLocTypeStr.equals("")){
        	enumGrMemLocType		= GroupMemberLocation.EnumGrMemLocType.valueOf(enumGrMemLocTypeStr);
        }
        else{
        	enumGrMemLocType = null;
        }
        
        // Equal to GCM_MESSAGE_LARGE_MESSAGING when message carries an id for the full text on the
        // server.
        receivedMessageType = extras.getString("GCM_RECEIVED_MESSAGE_TYPE");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind; the service is only started with intents.
		return null;
	}

	
	/**
	 * Broadcast to display the dialog for a message from a sender not in any group.
	 */
	private void sendGlobalBroadcastToDisplayNonGroupDialog(final GroupMemberLocation groupMemberLocation) {
		// The empty default means a sender gets the dialog until their number is in this set.
		Set<String> notificationHashsetForNonGroupMember = sharedPref.getStringSet("MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING", new HashSet<String>());
		
		// If it has NOT been recorded not to ask again, then resend broadcast
		if( ! notificationHashsetForNonGroupMember.contains( senderPhoneNumber ) ) {
				
			MapyouAndroidCommonUtils.Vibrate(getApplicationContext(), 1000);
			
			// Broadcast to display dialog of new group member
			Intent intent = new Intent("MAPYOU_BROADCAST_RECEIVER_INTENT");
			intent.putExtra("KEY_TYPE_BROADCAST_RECEIVER",EnumBroadcastType.MESSAGE_FROM_NON_GROUP_MEMBER);
			intent.putExtra("KEY_PHONE_NUMBER", senderPhoneNumber);
			intent.putExtra("KEY_CONTACT_NAME", senderContactName);
			intent.putExtra("KEY_GROUP_MEMBER_LOCATION", groupMemberLocation);
			// sendBroadcastSync runs the matching local receivers before it returns, here on the
			// handler's thread.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
		}
	}
	
	/**
	 * Display notification when message is received from a sender not in any group.
	 */
	private void generateNotificationForNonGroupMember(Context context, String title, String message, final GroupMemberLocation groupMemberLocation) {
		
		// The indicator and member extras let the location activity show the join dialog when
		// opened from the notification.
		Intent intent = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
		
		// Record to display dialog for new group member when activity is started from Notification
		// Pass group_member related to this messaging
		intent.putExtra("KEY_NEW_GROUP_MEMBER_INDICATOR", true);
		intent.putExtra("KEY_PHONE_NUMBER", senderPhoneNumber);
		intent.putExtra("KEY_CONTACT_NAME", senderContactName);
		intent.putExtra("KEY_GROUP_MEMBER_LOCATION", groupMemberLocation);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with the same target class makes these PendingIntents match whatever
		// their extras, so FLAG_UPDATE_CURRENT gives an earlier pending intent for this activity
		// the extras set here.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		MapyouAndroidCommonUtils.DisplayNotification(context, title, message, pendingIntent, senderPhoneNumber, true);
	}	
	
	/**
	 * Display notification when message is received from a group member.
	 */
	private void generateNotificationForGroupMember(Context context, String title, String message) {
		// No usable coordinate opens the message history, otherwise the map: lat extra "" gives
		// null and "0" gives 0.0, both history; "1.5" opens the location activity.
		Intent intent;
		if(lat == null || lat.equals(0.0)){
			intent = new Intent(context, MessageHistoryListActivity.class);
			// groupMember must be non-null here; the handler calls this only on its group-member
			// branch.
			intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", this.groupMember.getId());
			intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", senderContactName);
			intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", senderPhoneNumber);
			
		}
		else{
			intent=new Intent(context,MapyouAndroidConstants.groupLocationActivity);
			intent.putExtra("GROUP_ID",   groupMember==null?null:groupMember.groupId);
			intent.putExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION",  lat);
			intent.putExtra("LNG_FROM_GROUP_LOCATION_NOTIFICATION",  lng);
			intent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION", enumLocationType);
			intent.putExtra("KEY_INFO_WINDOW_USER_ID", senderUser.getId());
		}
	
			
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		MapyouAndroidCommonUtils.DisplayNotification(context, title, message, pendingIntent, senderPhoneNumber, false);
		
		// Record group member Id for notification
		if( groupMember!=null ){
			// Records which member and group last notified; the non-group branch writes 0 to both
			// keys instead.
			editor.putLong("GROUP_MEMBER_ID_FOR_NOTIFICATION", groupMember.getId());
			editor.putLong("GROUP_ID_FOR_NOTIFICATION", groupMember.groupId);
			editor.apply();
		}
	}
	
	// Async task to store the received message and notify the user
	private class UpdateMessagingAsyncTask extends AsyncTask<Void,Void, Void> {
		
		/**
		 * Built in doInBackground and read later on the main thread by the handler. Null when
		 * doInBackground failed; the message is then not announced.
		 */
		GroupMemberLocation groupMemberLocation;

		@Override
		protected Void doInBackground(Void... params) {
			
			try{
				senderUser  = userService.getOrCreateUserByPhoneNumber(senderPhoneNumber);
				groupMember = groupLocationService.getLocationGroupMemberByUser(senderUser);
				
				// Download file if fileName exists.
				if(fileName!=null){
					// Images fetch the file name plus "_small.jpg", voice messages plus ".3gp";
					// other types download nothing.
					if(enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.IMAGE) || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE)) {
						MapyouAndroidCommonUtils.DownloadFileFromServer(getApplicationContext(), fileName+"_small.jpg", UpdateMessagingAsyncTask.this);
					}
					else if(enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.VOICE) || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE)){
						MapyouAndroidCommonUtils.DownloadFileFromServer(getApplicationContext(), fileName+".3gp", UpdateMessagingAsyncTask.this);
					}
				}
				
				
				 //If message is large messaging; download	message from server.
				 
				if(receivedMessageType!=null && receivedMessageType.equals("GCM_MESSAGE_LARGE_MESSAGING")){
					// Parses the id held in message and swaps in the text fetched from the server,
					// before the record copies message.
					message = groupLocationService.getLargeMessageFromServer(getApplicationContext(), Long.parseLong(message));
				}
				
				// Built for every sender, because the non-group dialog and notification carry it
				// even though it is not saved.
				groupMemberLocation = prepareGroupMemberLocation();
				// The message is only stored when the sender is a group member.
				if( groupMember!=null) {
					groupMemberLocation.groupMemberId = groupMember.getId();
					groupMemberLocation.save();
				}
				// Marks the stored data as not yet reviewed, also for senders in no group.
				editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
				editor.apply();
			}
			catch(Exception e){
				Log.e("MAPYOU_ANDROID", "Error occured in Class UpdateMessagingAsyncTask, method doInBackground!", e);
				// Null tells onPostExecute to skip announcing and just finish.
				groupMemberLocation = null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The failure path still has to release the wake lock and open workDone, or
			// onHandleIntent would block forever.
			if(groupMemberLocation == null) {
				MapyouAndroidCommonUtils.ReleaseWakeLock(getApplicationContext());
				workDone.open();
				return;
			}
		
			// Created in onPostExecute, so the no-argument Handler uses that thread's looper and
			// handleMessage runs there.
			Handler handler = new Handler() {
				
				
				@Override
                public void handleMessage(final android.os.Message msg) {
	           
	               Bundle bundle = msg.getData();
	               // Every broadcast and notification built below reads this contact name, so it
	               // must be set first.
	               senderContactName = bundle.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
	            
	               if(groupMember==null) {
	            	   // If received message is not from a member in group, 
	            	   // broadcast to display group join dialog.
						editor.putLong("GROUP_MEMBER_ID_FOR_NOTIFICATION", 0);
						editor.putLong("GROUP_ID_FOR_NOTIFICATION", 0);
						editor.apply();
	            	   // While an activity is visible the sender is asked by an in-app dialog;
	            	   // otherwise a notification does it.
	            	   if( MapyouApplication.isActivityVisible() ) {
		            	   sendGlobalBroadcastToDisplayNonGroupDialog(groupMemberLocation);
	            	   }
	            	   else{
	            		   notificationSetupForNonGroupMember();
	            	   }    
	               }
					
	               else if(groupMember.enableNotification == null || groupMember.enableNotification.booleanValue() == true ) {
	            	   
	            	   // Set up notification if the group member is enabled for notification
	            	   
	            	   Long currentGroupId = sharedPref.getLong("SELECTED_GROUP_ID",-1);
	            	   
	            	   // With the screen off, every group-member message ends in a notification.
	            	   if( MapyouAndroidCommonUtils.IsScreenOn( getApplicationContext() )) {
	            		  
	            		   // The history list already shows the message, so the user only hears
	            		   // and feels it. Each early return must release the wake lock and open
	            		   // workDone itself because it skips the release at the end.
	            		   if( MapyouAndroidCommonUtils.IsActivityForeground(getApplicationContext(), MessageHistoryListActivity.class.getCanonicalName())  ) {
		            		   MapyouAndroidCommonUtils.Vibrate(getApplicationContext(), 500);
		            		   MapyouAndroidCommonUtils.PlayNotificationAlarm(getApplicationContext());
		            		   MapyouAndroidCommonUtils.ReleaseWakeLock(getApplicationContext());
		            		   workDone.open();
		            		   return;
	            		   }
	            		   
	            		   // If group location activity is foreground, and group id is equal to current pinging message group id,
	            		   // display info window and no notification
	            		   else if( MapyouAndroidCommonUtils.IsActivityForeground(getApplicationContext(), MapyouAndroidConstants.groupLocationActivity.getCanonicalName()) &&	               				currentGroupId.equals( groupMember.groupId )	) {
	            			   // Messages without coordinates fall through to the notification
	            			   // even when the map is showing.
	            			   if(lat != null && !lat.equals(0.)){	// check is valid location or not        	   
			            		   MapyouAndroidCommonUtils.Vibrate(getApplicationContext(), 500);
			            		   MapyouAndroidCommonUtils.PlayNotificationAlarm(getApplicationContext());
			            		   
			            		   // Lets the open map center on the sender instead of posting a
			            		   // notification.
			            		   Intent bIntent = new Intent("INTENT_FILTER_FINISH_MESSAGE_RECEIVER");
			            		   bIntent.putExtra("LAT_FROM_GROUP_LOCATION_FOR_FORGROUND", lat);
			            		   bIntent.putExtra("LNG_FROM_GROUP_LOCATION_FOR_FORGROUND", lng);
			            		   bIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
			            		   bIntent.putExtra("GROUP_ID", groupMember.groupId);
			            		   LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(bIntent);
			            		   
			            		   MapyouAndroidCommonUtils.ReleaseWakeLock(getApplicationContext());
			            		   workDone.open();
			            		   return;
			            	   }
	            		   }
		            	   
	            	   }
	            	   
	            	   // Reached when the screen is off, when neither activity is in front, or
	            	   // when the map shows another group or the message lacks coordinates.
	            	   notificationSetupForGroupMember();
	            	   
	            	   
	            	   
	               }
	               
	               MapyouAndroidCommonUtils.ReleaseWakeLock(getApplicationContext());
	               workDone.open();
	           
				}

				
				protected void notificationSetupForGroupMember(){
					// Image and voice messages get a type title and an empty body; any other type,
					// including null, shows the text since a constant's equals(null) is false.
					if(GroupMemberLocation.EnumGrMemLocType.IMAGE.equals(enumGrMemLocType) || GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE.equals(enumGrMemLocType)) {
						generateNotificationForGroupMember(getApplicationContext(), getString(R.string.image_message_received_title, senderContactName), "");
					}
					else if(GroupMemberLocation.EnumGrMemLocType.VOICE.equals(enumGrMemLocType) || GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE.equals(enumGrMemLocType)){
						generateNotificationForGroupMember(getApplicationContext(), getString(R.string.voice_message_received_title, senderContactName), "");
					}
					else{
						generateNotificationForGroupMember(getApplicationContext(), getString(R.string.message_received_title, senderContactName), message);
					}
				}
				
				protected void notificationSetupForNonGroupMember(){
					// Same not-ask-again check as the broadcast path, so a muted sender gets
					// neither dialog nor notification.
					Set<String> notificationHashsetForNonGroupMember = sharedPref.getStringSet("MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING", new HashSet<String>());
					// If it has NOT been recorded not to ask again, then display notification
					if( ! notificationHashsetForNonGroupMember.contains( senderPhoneNumber ) ) {
						if(GroupMemberLocation.EnumGrMemLocType.IMAGE.equals(enumGrMemLocType) || GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE.equals(enumGrMemLocType)) {
							generateNotificationForNonGroupMember(getApplicationContext(), getString(R.string.image_message_received_title, senderContactName), "", groupMemberLocation);
						}
						else if(GroupMemberLocation.EnumGrMemLocType.VOICE.equals(enumGrMemLocType) || GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE.equals(enumGrMemLocType)){
							generateNotificationForNonGroupMember(getApplicationContext(), getString(R.string.voice_message_received_title, senderContactName), "", groupMemberLocation);
						}
						else{
							generateNotificationForNonGroupMember(getApplicationContext(), getString(R.string.message_received_title, senderContactName), message, groupMemberLocation);
						}
					}
					
				}
			};
			
	        // The handler runs only when this lookup posts its message, so workDone stays closed
	        // until then.
	        new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler,getApplicationContext(), senderPhoneNumber).execute();
		}
		
		private GroupMemberLocation prepareGroupMemberLocation() {
			GroupMemberLocation groupMemberLocation = new GroupMemberLocation();
			groupMemberLocation.message		= message;
			groupMemberLocation.fileName	= fileName;
			// Zero counts as no value: lat "0" parses to 0.0 and is stored as null, as for lng and
			// radius.
			groupMemberLocation.lat			= (lat!=null && lat!=0)?lat:null;
			groupMemberLocation.lng			= (lng!=null && lng!=0)?lng:null;
			groupMemberLocation.radius		= (radius!=null && radius!=0)?radius:null;
			groupMemberLocation.address		= address;
			groupMemberLocation.enumLocationType = enumLocationType;
			groupMemberLocation.createdDate  = sendingTime;
			groupMemberLocation.isSentOut 	= false;
			groupMemberLocation.enumGrMemLocType = enumGrMemLocType;
			// The message counts as already seen when the screen is on and either the history list
			// or the map is in front.
			if(MapyouAndroidCommonUtils.IsScreenOn(getApplicationContext()) &&
					(MapyouAndroidCommonUtils.IsActivityForeground(getApplicationContext(), MessageHistoryListActivity.class.getCanonicalName())
					|| MapyouAndroidCommonUtils.IsActivityForeground(getApplicationContext(), MapyouAndroidConstants.groupLocationActivity.getCanonicalName())	)) {
				groupMemberLocation.isViewed = true;
			}
			return groupMemberLocation;
		}
	
		
	}
	
	
}
