/*
 * Stand-in for the AMap location SDK 1.x's LocationManagerProxy (com.amap.api.location). It hands
 * requests on to Android's own LocationManager: "gps" asks the GPS provider, and "lbs" (or "network")
 * asks the network provider, and also the GPS provider while GPS is enabled. Fixes arrive as
 * AMapLocations on the looper of the thread that asked, starting with the newest last known fix of
 * those providers, when there is one. A new request for a listener replaces its earlier one.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	static final String GPS_PROVIDER = "gps";
	static final String LBS_PROVIDER = "lbs";

	private static LocationManagerProxy instance;

	private final Context context;
	private final LocationManager locationManager;
	private final Map<AMapLocationListener, List<LocationListener>> requests = new HashMap<AMapLocationListener, List<LocationListener>>();
	private boolean gpsEnable = true;

	private LocationManagerProxy(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * One proxy per application.
	 */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		Context applicationContext = context.getApplicationContext();
		if (instance == null || instance.context != applicationContext) {
			instance = new LocationManagerProxy(applicationContext);
		}
		return instance;
	}

	public void setGpsEnable(boolean enable) {
		this.gpsEnable = enable;
	}

	public synchronized void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		List<String> providers = new ArrayList<String>();
		if (GPS_PROVIDER.equals(provider)) {
			providers.add(LocationManager.GPS_PROVIDER);
		} else {
			providers.add(LocationManager.NETWORK_PROVIDER);
			if (gpsEnable) {
				providers.add(LocationManager.GPS_PROVIDER);
			}
		}
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		final List<LocationListener> forwarders = new ArrayList<LocationListener>();
		Location lastKnown = null;
		for (String androidProvider : providers) {
			if (!locationManager.getAllProviders().contains(androidProvider)) {
				continue;
			}
			LocationListener forwarder = new Forwarder(listener);
			locationManager.requestLocationUpdates(androidProvider, minTime, minDistance, forwarder, looper);
			forwarders.add(forwarder);
			Location location = locationManager.getLastKnownLocation(androidProvider);
			if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
				lastKnown = location;
			}
		}
		requests.put(listener, forwarders);
		if (lastKnown != null) {
			final AMapLocation location = new AMapLocation(lastKnown);
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					// only while this request still stands
					if (requests.get(listener) == forwarders) {
						listener.onLocationChanged(location);
					}
				}
			});
		}
	}

	public synchronized void removeUpdates(AMapLocationListener listener) {
		List<LocationListener> forwarders = requests.remove(listener);
		if (forwarders != null) {
			for (LocationListener forwarder : forwarders) {
				locationManager.removeUpdates(forwarder);
			}
		}
	}

	/**
	 * Hands one request's fixes and provider news from Android on to the AMap listener.
	 */
	private static class Forwarder implements LocationListener {
		private final AMapLocationListener listener;

		Forwarder(AMapLocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			listener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
