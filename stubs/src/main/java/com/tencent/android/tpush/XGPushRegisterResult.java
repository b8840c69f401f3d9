/*
 * Stand-in for the XG push client's XGPushRegisterResult (com.tencent.android.tpush): the device's
 * token.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

	private final String token;

	XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
