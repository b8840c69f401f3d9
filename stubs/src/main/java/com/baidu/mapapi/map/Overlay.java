/*
 * Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map): something drawn on the map. An
 * overlay keeps its state after it is removed; removing it again does nothing.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {

	BaiduMap map;
	int zIndex;

	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}
}
