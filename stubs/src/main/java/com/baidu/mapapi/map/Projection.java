/*
 * Stand-in for the Baidu map SDK's Projection (com.baidu.mapapi.map): turns map positions into pixels
 * of the map view and back, by the spherical Mercator projection, with the map's centre in the middle
 * of the view and a world 256 pixels wide at zoom 0, doubling with each zoom level.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

	static final double TILE_SIZE = 256;

	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	public Point toScreenLocation(LatLng latLng) {
		MapStatus status = map.mapStatus;
		double scale = worldSize(status.zoom);
		double x = map.width() / 2.0 + (worldX(latLng) - worldX(status.target)) * scale;
		double y = map.height() / 2.0 + (worldY(latLng) - worldY(status.target)) * scale;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	LatLng fromScreenLocation(float x, float y) {
		MapStatus status = map.mapStatus;
		double scale = worldSize(status.zoom);
		double worldX = worldX(status.target) + (x - map.width() / 2.0) / scale;
		double worldY = worldY(status.target) + (y - map.height() / 2.0) / scale;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
		return new LatLng(latitude, worldX * 360 - 180);
	}

	/**
	 * How many pixels a radius in metres covers around a latitude.
	 */
	float metresToPixels(double metres, double latitude) {
		double metresPerWorld = 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(latitude));
		return (float) (metres / metresPerWorld * worldSize(map.mapStatus.zoom));
	}

	static double worldSize(float zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	/**
	 * 0 at 180 degrees west, 1 at 180 degrees east.
	 */
	static double worldX(LatLng latLng) {
		return (latLng.longitude + 180) / 360;
	}

	/**
	 * 0 at the top of the Mercator world, 1 at its bottom.
	 */
	static double worldY(LatLng latLng) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latLng.latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
