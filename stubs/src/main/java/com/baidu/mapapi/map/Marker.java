/*
 * Stand-in for the Baidu map SDK's Marker (com.baidu.mapapi.map). getExtraInfo returns the very Bundle
 * that was given to MarkerOptions.extraInfo.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	LatLng position;
	String title;
	Bundle extraInfo;
	BitmapDescriptor icon;
	float anchorX;
	float anchorY;

	Marker() {
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
