/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate (com.baidu.mapapi.map): a change of centre and zoom.
 * A change to bounds picks, when it is applied, the largest zoom at which the bounds fit the map view.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

	private final LatLng target;
	private final Float zoom;
	private final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	MapStatus applyTo(MapStatus current, int width, int height) {
		if (bounds == null) {
			return new MapStatus(target, zoom == null ? current.zoom : zoom);
		}
		LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		double spanX = Projection.worldX(bounds.northeast) - Projection.worldX(bounds.southwest);
		double spanY = Projection.worldY(bounds.southwest) - Projection.worldY(bounds.northeast);
		double fitZoom = MapStatus.MAX_ZOOM;
		if (spanX > 0) {
			fitZoom = Math.min(fitZoom, log2(width / (Projection.TILE_SIZE * spanX)));
		}
		if (spanY > 0) {
			fitZoom = Math.min(fitZoom, log2(height / (Projection.TILE_SIZE * spanY)));
		}
		return new MapStatus(center, (float) fitZoom);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}
}
