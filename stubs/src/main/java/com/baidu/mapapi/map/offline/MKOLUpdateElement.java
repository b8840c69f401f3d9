/*
 * Stand-in for the Baidu map SDK's MKOLUpdateElement (com.baidu.mapapi.map.offline): a city's offline
 * map on the device; ratio is how much of it is downloaded, in percent. The stand-in never has a newer
 * version to offer, so update stays false.
 */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {

	public int cityID;
	public String cityName;
	public int ratio;
	public boolean update;

	MKOLUpdateElement(int cityID, String cityName) {
		this.cityID = cityID;
		this.cityName = cityName;
	}
}
