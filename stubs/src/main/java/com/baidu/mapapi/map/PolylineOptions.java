/*
 * Stand-in for the Baidu map SDK's PolylineOptions (com.baidu.mapapi.map).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;
	private int width = 5;
	private int color = 0xFF000000;
	private boolean dottedLine;
	private int zIndex;

	/**
	 * Keeps any list as given, null included, and a null list makes createOverlay throw
	 * NullPointerException; the Baidu SDK's points rejects a null list or fewer than two points at
	 * once.
	 */
	public PolylineOptions points(List<LatLng> points) {
		this.points = points;
		return this;
	}

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions dottedLine(boolean dottedLine) {
		this.dottedLine = dottedLine;
		return this;
	}

	public PolylineOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	@Override
	Overlay createOverlay() {
		Polyline polyline = new Polyline();
		polyline.points = new ArrayList<LatLng>(points);
		polyline.width = width;
		polyline.color = color;
		polyline.dottedLine = dottedLine;
		polyline.zIndex = zIndex;
		return polyline;
	}
}
