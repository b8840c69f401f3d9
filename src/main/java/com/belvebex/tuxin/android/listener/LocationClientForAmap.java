/*
 * Adapts the AMap location SDK to the app's LocationClient contract. requestLocationData stores
 * the request settings and listener, starts AMap updates through LocationManagerProxy and arms a
 * GetLocationTimeoutThread. When AMap delivers a fix, onLocationChanged(AMapLocation) cancels that
 * timeout, turns the fix into a LocationData and hands it to the stored listener. If the handler
 * built in setupTimeout gets its message first, the listener gets onTimeout instead. disconnect
 * cancels the timeout, clears the cached fix and removes the AMap updates. Two lazily created
 * instances are kept, one per getter, and every construction writes the same static preferences
 * field.
 */
package com.belvebex.tuxin.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.core.AMapLocException;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.listener.LocationClient;
import com.belvebex.mapyou.lib.android.listener.LocationListener;
import com.belvebex.mapyou.lib.android.thread.GetLocationTimeoutThread;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;

public class LocationClientForAmap extends LocationClient implements AMapLocationListener {
	/**
	 * Latest fix from AMap. It is passed to each new timeout thread and cleared by disconnect.
	 */
	private AMapLocation location;
	LocationManagerProxy locationManagerProxy = null;
	/**
	 * Static, so each new client overwrites it. It is read only to decide whether debug toasts are
	 * shown.
	 */
	private static SharedPreferences sharedPref;
	
	/**
	 * Current timeout worker. It is replaced on each request and set to null by disconnect.
	 */
	GetLocationTimeoutThread getLocationTimeoutThread;
	LocationListener locationListener;
	
	EnumGetLocationType enumGetLocationType;
	long duration;
	float distance;
	
	// Singleton design pattern.
	private static LocationClient instance = null;	
	/**
	 * Second, separate client, so two callers can each keep their own request settings and
	 * listener in its instance fields.
	 */
	private static LocationClient anotherInstance = null;
	public LocationClientForAmap(Context context) {
		super(context);
		
		locationManagerProxy = LocationManagerProxy.getInstance(context);
		
		sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", 
				Context.MODE_PRIVATE);
	}
		
	/**
	 * Creates the client on the first call. Later calls return the same object and ignore their
	 * context argument.
	 */
	public static LocationClient getInstance(Context context){
		if (instance == null){
			instance = new LocationClientForAmap(context);
		}
		
		return instance;
	}
	
	public static LocationClient getAnotherInstance(Context context){
		if (anotherInstance == null){
			anotherInstance = new LocationClientForAmap(context);
		}
		
		return anotherInstance;
	}
	
	@Override
	public void requestLocationData(EnumGetLocationType enumGetLocationType, long duration, float distance, LocationListener locationListener){
		this.enumGetLocationType = enumGetLocationType;
		this.duration = duration;
		this.distance = distance;
		this.locationListener = locationListener;
		
		// Only NETWORK turns GPS off; every other type enables it. enumGetLocationType must not be
		// null here.
		boolean useGps = enumGetLocationType.equals(EnumGetLocationType.NETWORK)? false:true;
		locationManagerProxy.setGpsEnable(useGps);
		// This object is registered as the AMap listener, with duration and distance passed
		// straight through as the update interval and minimum distance.
		locationManagerProxy.requestLocationData("lbs", duration, distance, this);
		// The timeout is armed after the request is issued. A fix that arrives later cancels it
		// through interruptTimeoutThread.
		this.setupTimeout();
	}

	private void setupTimeout(){
		// The no-argument Handler binds to the calling thread's Looper, so setupTimeout must run
		// on a thread that has one. handleMessage then runs on that thread.
		Handler timeOutHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The get location attempt failed.
				if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED))
					Toast.makeText(context, "Get location timeout! Disconnect location client!", Toast.LENGTH_SHORT).show();
				// locationListener is read when the message arrives, so after a newer request the
				// newer listener gets the timeout.
				if (locationListener != null)
					locationListener.onTimeout();
			}
		};
		// A request made while the previous one still waits replaces its timeout.
		if (getLocationTimeoutThread != null) {
			getLocationTimeoutThread.interrupt();
		}
		// The cached fix is passed here. It is null on the first request and after disconnect.
		getLocationTimeoutThread = new GetLocationTimeoutThread(location, timeOutHandler);
        getLocationTimeoutThread.start();
	}
	
	private void interruptTimeoutThread(){
		// The isAlive check leaves a finished or never-started thread alone, and then no toast is
		// shown.
		if (getLocationTimeoutThread!=null && getLocationTimeoutThread.isAlive()){
			if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED))
				Toast.makeText(context, "Get location in time limit. Interrupt timeout thread!", Toast.LENGTH_SHORT).show();
			getLocationTimeoutThread.interrupt();
		}
	}
	
	@Override
	public void disconnect(){
		this.interruptTimeoutThread();
		this.location = null;
		this.getLocationTimeoutThread = null;
		if (locationManagerProxy != null) {
			locationManagerProxy.removeUpdates(this);
		}
	}

	/**
	 * Plain Location callback, left empty. Fixes are handled by the AMapLocation overload below.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}
	
	@Override
	public void onLocationChanged(AMapLocation location) {
		this.interruptTimeoutThread();
		
		this.location = location;
		AMapLocException exception = this.location.getAMapException();
		
		LocationData locationData = new LocationData();
		// A non-null exception with error code 0 still counts as success. Only a nonzero code
		// marks the data as failed, and then no coordinates or address are copied.
		if (exception != null && 0 != exception.getErrorCode()) {
			locationData.setHasError(true);
		} else {
			locationData.setHasError(false);
			
			locationData.setAddress(location.getAddress());
			locationData.setCountry(location.getCountry());
			locationData.setAccuracy(this.location.getAccuracy());
			// The provider name is mapped to the app's location type, which listeners use to tell
			// GPS fixes from network fixes.
			locationData.setEnumLocationType(TuxinAndroidUtils.getEnumLocationTypeByLocType(this.location.getProvider()));
			locationData.setLatitude(this.location.getLatitude());
			locationData.setLongitude(this.location.getLongitude());
		}
		// This is the listener from the last requestLocationData call. It receives both good and
		// failed fixes, so it must check getHasError.
		locationListener.onLocationChanged(locationData);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
}
