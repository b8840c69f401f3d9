/*
 * Stand-in for the Baidu map SDK's BaiduMapOptions (com.baidu.mapapi.map). The stand-in map draws
 * neither a compass nor zoom controls, so these settings change nothing.
 */
package com.baidu.mapapi.map;

public class BaiduMapOptions {

	public BaiduMapOptions compassEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}
}
