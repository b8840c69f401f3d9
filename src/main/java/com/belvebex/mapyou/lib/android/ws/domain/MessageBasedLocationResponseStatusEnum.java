package com.belvebex.mapyou.lib.android.ws.domain;

/**
 * Outcome of a message based location request, as held in WsMessageBasedLocationResponse.
 */
public enum MessageBasedLocationResponseStatusEnum {

	/**
	 * The receiver user does not exist
	 */
	USER_NOT_REGISTERED(),
	/**
	 * The receiver user exists, and it accepts the message based location
	 * request.
	 */
	SUCCEED(),
	/**
	 * The receiver user denies the message based location request.
	 */
	PROHIBITED(),
	SERVER_ERROR();
}
