/*
 * Stand-in for the Baidu map SDK's CircleOptions (com.baidu.mapapi.map).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Records settings; createOverlay copies them, unchecked, into a new Circle when
 * BaiduMap.addOverlay runs.
 */
public class CircleOptions extends OverlayOptions {

	private LatLng center;
	private int radius;
	private Stroke stroke;
	private int fillColor;
	private int zIndex;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		this.stroke = stroke;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	@Override
	Overlay createOverlay() {
		Circle circle = new Circle();
		circle.center = center;
		circle.radius = radius;
		circle.stroke = stroke;
		circle.fillColor = fillColor;
		circle.zIndex = zIndex;
		return circle;
	}
}
