/*
 * Stand-in for the AMap location SDK's AMapLocException (com.amap.api.location.core): the error of a
 * location result; error code 0 means none. The stand-in only hands on the device's fixes, so its
 * results carry no error.
 */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
