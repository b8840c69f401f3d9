/*
 * Stand-in for the Baidu map SDK's OverlayOptions (com.baidu.mapapi.map): the description from which
 * BaiduMap.addOverlay makes an overlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	/**
	 * A new overlay with a copy of these options' current values.
	 */
	abstract Overlay createOverlay();
}
