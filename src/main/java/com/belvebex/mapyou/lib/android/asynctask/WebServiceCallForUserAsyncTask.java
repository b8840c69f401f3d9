/*
 * Reports a phone call to the server as a GET request whose path encodes my account key, the other
 * party's number, the direction and the network type. The reply's other-side user, my call record
 * id and the isRemoteUserChanged flag are put into a HashMap. On a failure, doInBackground waits
 * and tries once more. onPostExecute hands a non-null result to the handler in a Bundle, on the UI
 * thread.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkType;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.ws.domain.WsCallRecordTheOtherSideUser;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

/**
 * Reports a call event to the server and passes the other side's user to the handler.
 */
public class WebServiceCallForUserAsyncTask extends AsyncTask<Void, Void, Map<String, Object>>{
	private Context context;
	private Handler handler;
	private String phoneNumber;
	/**
	 * True reports the call as EnumInOut.IN, false as OUT.
	 */
	private boolean incomingFlag;
	private Long myAccountPrimaryKey;
    /**
     * Its current value is copied into the result map under KEY_IS_REMOTE_USER_CHANGED.
     */
    private Boolean isRemoteUserChanged = false;
	
	public WebServiceCallForUserAsyncTask(Context context, Handler handler, String phoneNumber, boolean incomingFlag, Long myAccountPrimaryKey) {
		this.context = context;
		this.handler = handler;
		this.phoneNumber = phoneNumber;
		this.incomingFlag = incomingFlag;
		this.myAccountPrimaryKey = myAccountPrimaryKey;
	}

	@Override
	protected Map<String, Object> doInBackground(Void...params) {
		Map<String, Object> wsCallRecordTheOtherSideUserMap = null;
		try {
		    
			// Any exception, including a null reply body dereferenced in backgroundWork, leads to
			// the single retry below.
			wsCallRecordTheOtherSideUserMap = backgroundWork();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class WebServiceCallForUserAsyncTask, method doInBackground: : First try to access remote host fail!", e);
			try {
			    // wait, then try once more
				Thread.sleep(MapyouAndroidConstants.SLEEP_TIME_FOR_ANOTHER_TRY_CONNECT_INTERNET);
				
				wsCallRecordTheOtherSideUserMap = backgroundWork();
			} catch (InterruptedException intE) {
				Log.w("MAPYOU_ANDROID", "Warn in class WebServiceCallForUserAsyncTask, method doInBackground: sleep is interrupted! ", e);
			} catch (Exception e2) {
				Log.e("MAPYOU_ANDROID", "Error in class WebServiceCallForUserAsyncTask, method doInBackground: Second try to access remote host fail!", e2);
			} 
		} 
		// Null when both attempts failed or the wait was interrupted; onPostExecute then sends
		// nothing.
		return wsCallRecordTheOtherSideUserMap;
	}

	private Map<String, Object> backgroundWork() {
        RestTemplate restTemplate = null;
        String urlWithPhoneNumberParam = null;
        // Defaults to THREE_G and is switched to WIFI only when Wi-Fi is connected, so any other
        // connection is reported as THREE_G.
        EnumNetworkType networkType = EnumNetworkType.THREE_G;
        
        // Uses the short read timeout, so a slow server fails fast and reaches the retry path.
        restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
        
        if(MapyouAndroidCommonUtils.IsWifiConnected(context)) {
            networkType = EnumNetworkType.WIFI;
        }
        
        // For example, key 42, number 12345 and an incoming call append "/42/12345/", then the
        // string form of EnumInOut.IN, then "/" and the network type's string form.
        urlWithPhoneNumberParam = MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/user/callMakingEvent")+"/"+myAccountPrimaryKey+"/"+this.phoneNumber+"/"+(incomingFlag?EnumInOut.IN:EnumInOut.OUT)+"/"+networkType;
        WsCallRecordTheOtherSideUser wsCallRecordTheOtherSideUser = restTemplate.getForObject(urlWithPhoneNumberParam, WsCallRecordTheOtherSideUser.class);
        WsUser theOtherSideWsUser = wsCallRecordTheOtherSideUser.getTheOtherSideUser();
        Map<String, Object> wsCallRecordTheOtherSideUserLocalUserHashMap = new HashMap<String, Object>();
        wsCallRecordTheOtherSideUserLocalUserHashMap.put("KEY_WS_THE_OTHER_SIDE_USER", theOtherSideWsUser);
        wsCallRecordTheOtherSideUserLocalUserHashMap.put("KEY_WS_MY_CALL_RECORD_ID", wsCallRecordTheOtherSideUser.getMyCallRecordId());
        wsCallRecordTheOtherSideUserLocalUserHashMap.put("KEY_IS_REMOTE_USER_CHANGED", this.isRemoteUserChanged);
        
        return wsCallRecordTheOtherSideUserLocalUserHashMap;
	}
	
	/**
	 * Called in the ui thread after doInBackground is executed; passes the result map to the handler.
	 */
	@Override
	protected void onPostExecute(Map<String, Object> wsCallRecordTheOtherSideUserMap) {
	    if (wsCallRecordTheOtherSideUserMap != null) {
	        try {
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                // The cast is needed because putSerializable takes a Serializable; backgroundWork
                // always builds a HashMap, so it holds.
                bundle.putSerializable("KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER", (HashMap<String, Object>)wsCallRecordTheOtherSideUserMap);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception e) {
                Log.e("MAPYOU_ANDROID", "Error in class WebServiceCallForUserAsyncTask, method onPostExecute: ", e);
            }
	    }
	}

}
