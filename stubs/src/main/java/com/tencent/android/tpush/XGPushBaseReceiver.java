/*
 * Stand-in for the XG push client's XGPushBaseReceiver (com.tencent.android.tpush). It turns the push
 * stand-in's broadcasts into the callbacks: action PUSH_MESSAGE (extra "content") into onTextMessage,
 * and action FEEDBACK (extras "operation" = "register" or "unregister", "errorCode", "token") into
 * onRegisterResult or onUnregisterResult. Tags and notifications are not part of the stand-in.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("content")));
		} else if (ACTION_FEEDBACK.equals(intent.getAction())) {
			int errorCode = intent.getIntExtra("errorCode", 0);
			if ("register".equals(intent.getStringExtra("operation"))) {
				onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token")));
			} else if ("unregister".equals(intent.getStringExtra("operation"))) {
				onUnregisterResult(context, errorCode);
			}
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult notifiShowedRlt);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);
}
