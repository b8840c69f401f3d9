/*
 * Stand-in for the Baidu map SDK's MapStatus (com.baidu.mapapi.map): the map's centre and zoom level,
 * held in the range the map supports.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 21;

	final LatLng target;
	public final float zoom;

	MapStatus(LatLng target, float zoom) {
		this.target = target;
		this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
