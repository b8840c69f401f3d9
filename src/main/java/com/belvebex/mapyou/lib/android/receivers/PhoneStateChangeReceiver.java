/*
 * Turns phone-state broadcasts into start requests for the service class named by
 * MapyouAndroidConstants.callMonitorSystemService. This happens only when call location sharing is
 * enabled and an account id is stored. Outgoing-call broadcasts are handled from the intent
 * itself. Every other broadcast is classified by the current call state read from a cached
 * TelephonyManager. Ringing starts carry a direction flag and a number, while off-hook and idle
 * starts carry only the status.
 */
package com.belvebex.mapyou.lib.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.PhoneCallStatus;

public class PhoneStateChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Static and filled lazily on the first enabled broadcast, then reused by later receiver
	 * instances.
	 */
	private static TelephonyManager tm;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		//get app shared preferences
		SharedPreferences sharedPref = context.getSharedPreferences(
		        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		boolean callLocationSharingPluginEnable = sharedPref.getBoolean(
				"CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false);
		
		long myAccountId = sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0);
		
		// An account id of 0 is the default when none is stored, so an unregistered device exits
		// here just as a disabled plugin does.
		if(!callLocationSharingPluginEnable || myAccountId == 0) {			
			return;
		}
		
		if(tm == null) {
			tm =  (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		
		if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){
			//outgoing
			Intent outgoingCallRingingIntent = new Intent(context, MapyouAndroidConstants.callMonitorSystemService);
			outgoingCallRingingIntent.putExtra("INCOMING_FLAG_KEY", false); //outgoing
			outgoingCallRingingIntent.putExtra("RINGING_PHONE_NUMBER_KEY", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
			outgoingCallRingingIntent.putExtra("CALL_STATUS_KEY", PhoneCallStatus.RINGING);
			context.startService(outgoingCallRingingIntent);
			
		} else {
			// The state comes from TelephonyManager at the time of delivery, not from any state
			// extra carried by the broadcast.
			switch (tm.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
					Toast.makeText(context, "CALL_STATE_RINGING", Toast.LENGTH_SHORT).show();
				}
				
				//incoming
				Intent inComingCallRingingIntent = new Intent(context, MapyouAndroidConstants.callMonitorSystemService);
				// Incoming calls are flagged true and take their number from
				// EXTRA_INCOMING_NUMBER, whereas the outgoing branch above uses EXTRA_PHONE_NUMBER
				// with the flag false.
				inComingCallRingingIntent.putExtra("INCOMING_FLAG_KEY", true);
				inComingCallRingingIntent.putExtra("RINGING_PHONE_NUMBER_KEY", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
				inComingCallRingingIntent.putExtra("CALL_STATUS_KEY", PhoneCallStatus.RINGING);
				context.startService(inComingCallRingingIntent);
				
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
					Toast.makeText(context, "EXTRA_STATE_OFFHOOK", Toast.LENGTH_SHORT).show();
				}
				
				// Unlike the ringing cases, no direction flag or phone number is attached; only
				// the status reaches the service.
				Intent inOutCallOffHookIntent = new Intent(context, MapyouAndroidConstants.callMonitorSystemService);
				inOutCallOffHookIntent.putExtra("CALL_STATUS_KEY", PhoneCallStatus.OFFHOOK);
				context.startService(inOutCallOffHookIntent);
				
				break;
				
			case TelephonyManager.CALL_STATE_IDLE:
				if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
					Toast.makeText(context, "EXTRA_STATE_IDLE", Toast.LENGTH_SHORT).show();
				}
				
				Intent inOutCallIdleIntent = new Intent(context, MapyouAndroidConstants.callMonitorSystemService);
				inOutCallIdleIntent.putExtra("CALL_STATUS_KEY", PhoneCallStatus.IDLE);
				context.startService(inOutCallIdleIntent);
				
				break;
			}
		}
		
	}

}
