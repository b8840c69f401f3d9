package com.belvebex.mapyou.lib.android.ws.domain;

import java.io.Serializable;

/**
 * Common base of the objects read from the web service: the server's primary key.
 */
public class WsBaseObject implements Serializable {

	Long id;

	public Long getId() {
		return id;
	}
}
