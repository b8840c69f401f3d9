/*
 * Stand-in for the Baidu map SDK's Circle (com.baidu.mapapi.map): a circle of a radius in metres.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Circle extends Overlay {

	LatLng center;
	int radius;
	Stroke stroke;
	int fillColor;

	Circle() {
	}
}
