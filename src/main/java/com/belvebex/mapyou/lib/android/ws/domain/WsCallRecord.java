package com.belvebex.mapyou.lib.android.ws.domain;

/**
 * The other side's call record as the server returns it: the location shared during the call. The
 * values stay null until the other side has sent its location.
 */
public class WsCallRecord extends WsBaseObject {

	Double lat;

	Double lng;

	String address;

	Float radius;

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}

	public Float getRadius() {
		return radius;
	}
}
