/*
 * Stand-in for the Baidu map SDK's UiSettings (com.baidu.mapapi.map). The stand-in map has no pan or
 * zoom gestures; the flag is kept, and taps on markers and the map are reported either way.
 */
package com.baidu.mapapi.map;

public class UiSettings {

	boolean allGesturesEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		this.allGesturesEnabled = enabled;
	}
}
