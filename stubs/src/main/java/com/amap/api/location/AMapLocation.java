/*
 * Stand-in for the AMap location SDK's AMapLocation (com.amap.api.location): a fix from Android's own
 * location providers, whose provider is "gps" for a GPS fix and "lbs" (AMap's network provider) for
 * any other. The stand-in does no reverse geocoding, so address and country are null.
 */
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	AMapLocation(Location location) {
		super(location);
		setProvider(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? LocationManagerProxy.GPS_PROVIDER : LocationManagerProxy.LBS_PROVIDER);
	}

	public AMapLocException getAMapException() {
		return new AMapLocException(0);
	}

	public String getAddress() {
		return null;
	}

	public String getCountry() {
		return null;
	}
}
