/*
 * Pulls a passcode out of incoming SMS messages and posts it to a Handler supplied by the creator.
 * There is no no-argument constructor, so instances are built and registered from code, with the
 * context that is later used to read the template string.
 */
package com.belvebex.mapyou.lib.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;

import com.belvebex.mapyou.lib.R;

public class SmsReceiver extends BroadcastReceiver {
	
	Context context;
	Handler smsHandler;
	
	public SmsReceiver(Context context, Handler smsHandler) {
		this.context = context;
		this.smsHandler = smsHandler;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
		    Bundle bundle = intent.getExtras();
		    if (bundle != null) {
		        Object[] pdus = (Object[]) bundle.get("pdus");
		        if (pdus.length > 0) {
		            // Only the first PDU is read, so text carried in later parts of a multipart
		            // message is not seen.
		            byte[] pdu = (byte[]) pdus[0];
		            SmsMessage objSmsMsg = SmsMessage.createFromPdu(pdu);
		            
		            Message message = smsHandler.obtainMessage();
		            Bundle smsBundle = new Bundle();
		            smsBundle.putString("KEY_SMS_RECEIVED", getPasscodeBySmsMessage(objSmsMsg));
		            message.setData(smsBundle);
		            smsHandler.sendMessage(message);
		        }
		    }
		}
	}
	
	private String getPasscodeBySmsMessage(SmsMessage smsMessage) {
		String msgBody = smsMessage.getDisplayMessageBody();
		String reference = context.getString(R.string.sms_template); 
		// The body must start with the template text, and the trimmed remainder is the passcode;
		// any other message posts null under KEY_SMS_RECEIVED.
		if(msgBody.startsWith(reference)) {
			msgBody = msgBody.substring(reference.length()).trim();
		} else {
			msgBody = null;
		}
		
		return msgBody;
	}

}
