/*
 * Handles location fixes taken for a call record. tryToGetLocation asks the shared client for
 * network fixes and registers this object as the listener. Each good fix disconnects the client,
 * is logged, and is kept as the best so far if it is the first or has a smaller accuracy value.
 * The kept fix is then saved through SetMyLatLngInLocalAndRemoteDBAsyncTask against the local call
 * record and the remote record id, but only when Wi-Fi or a network connection is up. When the
 * manifest meta-data mock_location is "yes", fixed test coordinates are saved instead. The handler
 * goes to that task and is also sent message 0 if processing throws after a fix was kept.
 */
package com.belvebex.tuxin.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.listener.LocationListener;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.asynctask.SetMyLatLngInLocalAndRemoteDBAsyncTask;

public class LocationListenerForCall implements LocationListener {
	/**
	 * Counts fixes that passed the error check. It appears in the debug text and in the gate
	 * below.
	 */
	private int locationRequestCount = 0;
	private Context context;
	private CallRecord localCallRecord;
	private Long myRemoteCallRecordId;
	private Handler handler;
	private SharedPreferences sharedPref;
	
	public LocationListenerForCall(Context context, Handler handler, CallRecord localCallRecord, Long myRemoteCallRecordId){
		this.context = context;
		this.localCallRecord = localCallRecord;
		this.myRemoteCallRecordId = myRemoteCallRecordId;
		this.handler = handler;
		locationRequestCount = 0;
		sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}

	/**
	 * Best fix so far across callbacks. It survives disconnect, so a fix from a later request is
	 * compared against it.
	 */
	LocationData location;
	@Override
	public void onLocationChanged(LocationData loc) {
		try {
			if (loc.getHasError() || loc == null)
				return;
			
			// Stops updates as soon as a usable fix arrives, before any logging or saving.
			MapyouAndroidConstants.myLocationClient.disconnect();
			
			// prepare to logging or debug.
			String getLocationText = locationRequestCount + ": " +
				"Get location is: " +
				"Latitude = " + loc.getLatitude() + "; " +
				"Longitude = " + loc.getLongitude() + "; " +
				"Radius = " + loc.getAccuracy() + "; " +
				"LocType = " + loc.getEnumLocationType();
			Log.d("MAPYOU_ANDROID", getLocationText);
			if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED))
				Toast.makeText(context, getLocationText, Toast.LENGTH_SHORT).show();
			
			if (location == null) {
				location = loc;
			}else if (loc.getAccuracy() != null && location.getAccuracy() != null && loc.getAccuracy() < location.getAccuracy()){
				location = loc;
				Log.d("MAPYOU_ANDROID", "Find the better location");
				if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED))
					Toast.makeText(context, "Find the better location", Toast.LENGTH_SHORT).show();
			}
			
			locationRequestCount++;
			// After the increment the count is at least 1, so every fix that reaches this point
			// goes on to the saving step.
			if (locationRequestCount >= 1){
				// If the meta-data mock_location is yes, we set the location to a fixed test location.
				if (MapyouAndroidCommonUtils.GetMetaValue(context, "mock_location").equals("yes")) {
					Location mockLocation = new Location("NETWORK");
					mockLocation.setLatitude(39.987112);
					mockLocation.setLongitude(116.318526);
					mockLocation.setProvider("network");
					mockLocation.setAccuracy(60.3944F);
					location = new LocationData(mockLocation);
				}
				
				// Without connectivity nothing is saved and the handler is not notified.
				if (MapyouAndroidCommonUtils.IsWifiConnected(context) || MapyouAndroidCommonUtils.IsOnline(context)) {
					new SetMyLatLngInLocalAndRemoteDBAsyncTask(context, localCallRecord, 
							myRemoteCallRecordId,
							handler,
							location.getLatitude(),
							location.getLongitude(),
							MapyouAndroidCommonUtils.GetAddressStringByAddrStr(context, location.getAddress()),
							location.getAccuracy()).execute();
				}
			}
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class LocationListenerForCall, method onLocationChanged: ", e);
			
			// If we get any exception, but we have got a location already, we still notify the handler.
			if (location != null)
				handler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onTimeout() {
		// This timeout toast is always shown, unlike the debug-only toasts in onLocationChanged.
		MapyouAndroidConstants.myLocationClient.disconnect();
		Toast.makeText(context, context.getString(R.string.get_location_time_out), Toast.LENGTH_SHORT).show();		
	}
	
	public void tryToGetLocation(){
		// Requests NETWORK fixes with a 2000 ms interval and a distance of 0. Fixes and timeouts
		// come back to this listener.
		MapyouAndroidConstants.myLocationClient.requestLocationData(EnumGetLocationType.NETWORK, 2000L, 0, this);
	}
	
}
