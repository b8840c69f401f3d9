/*
 * Stand-in for the Baidu map SDK's MKOLSearchRecord (com.baidu.mapapi.map.offline): a city whose
 * offline map can be downloaded; size is in bytes.
 */
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {

	public int cityID;
	public String cityName;
	public int size;

	MKOLSearchRecord(int cityID, String cityName, int size) {
		this.cityID = cityID;
		this.cityName = cityName;
		this.size = size;
	}
}
