/*
 * Stand-in for the Baidu map SDK's MarkerOptions (com.baidu.mapapi.map). The anchor is the point of
 * the icon, as fractions of its width and height, that sits on the position.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {

	private LatLng position;
	private String title;
	private Bundle extraInfo;
	private BitmapDescriptor icon;
	private int zIndex;
	private float anchorX = 0.5f;
	private float anchorY = 1.0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions extraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions anchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		return this;
	}

	/**
	 * The stand-in map is always seen from straight above, so perspective changes nothing.
	 */
	public MarkerOptions perspective(boolean perspective) {
		return this;
	}

	@Override
	Overlay createOverlay() {
		Marker marker = new Marker();
		marker.position = position;
		marker.title = title;
		marker.extraInfo = extraInfo;
		marker.icon = icon;
		marker.zIndex = zIndex;
		marker.anchorX = anchorX;
		marker.anchorY = anchorY;
		return marker;
	}
}
