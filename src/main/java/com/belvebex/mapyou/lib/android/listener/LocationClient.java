package com.belvebex.mapyou.lib.android.listener;

import android.content.Context;

import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;

/**
 * Base for location providers; results reach the listener passed to requestLocationData.
 */
public abstract class LocationClient {

	protected Context context;

	public LocationClient(Context aContext) {
		super();
		this.context = aContext;
	}

	/***
	 * 
	 * aEnumGetLocationType; aMinTime; //minimum time interval between two continous location updates in milliseconds
	 * aMinDistance; //minimum distance intervals between two continousl ocation updates in meters aLocationListener; the
	 * location listener class registered after calling this method;
	 */

	public abstract void requestLocationData(EnumGetLocationType aEnumGetLocationType, long aMinTime,
			float aMinDistance, LocationListener aLocationListener);

	/**
	 * Stops updates. RequestLocationListener calls it after accepting a fix and on timeout.
	 */
	public abstract void disconnect();

}
