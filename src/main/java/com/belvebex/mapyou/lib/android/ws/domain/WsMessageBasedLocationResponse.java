/*
 * Response to a message based location request, holding the server-side id of the message based
 * location and a status of not registered, succeeded, prohibited or server error, each set and
 * read through plain accessors.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

public class WsMessageBasedLocationResponse {
	
	private Long messageBasedLocationIdOnServer;
	
	private MessageBasedLocationResponseStatusEnum messageBasedLocationResponseStatusEnum;

	public Long getMessageBasedLocationIdOnServer() {
		return messageBasedLocationIdOnServer;
	}

	public void setMessageBasedLocationIdOnServer(Long messageBasedLocationIdOnServer) {
		this.messageBasedLocationIdOnServer = messageBasedLocationIdOnServer;
	}

	public MessageBasedLocationResponseStatusEnum getMessageBasedLocationResponseStatusEnum() {
		return messageBasedLocationResponseStatusEnum;
	}

	public void setMessageBasedLocationResponseStatusEnum(MessageBasedLocationResponseStatusEnum messageBasedLocationResponseStatusEnum) {
		this.messageBasedLocationResponseStatusEnum = messageBasedLocationResponseStatusEnum;
	}

}
