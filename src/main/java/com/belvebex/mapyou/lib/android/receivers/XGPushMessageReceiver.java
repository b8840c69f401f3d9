/*
 * Receives callbacks from the Tencent XG push SDK, keeping the server's copy of the device's push
 * token in step with the SDK and routing pushed text messages to the app's background services.
 * Registration and unregistration results upload a token, or an empty string, through a GET
 * request run in an AsyncTask. Only a successful upload writes the token into shared preferences
 * under XG_PUSH_SERVICE_TOKEN, and later register and unregister results compare against that
 * value. Text messages are JSON objects whose GCM_RECEIVED_MESSAGE_TYPE field picks a service, and
 * the named fields are copied into that service's intent as string extras.
 */
package com.belvebex.mapyou.lib.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.systemservice.ReceiveGroupLocationSystemService;
import com.belvebex.mapyou.lib.android.systemservice.ReceiveMessagingSystemService;
import com.belvebex.mapyou.lib.android.systemservice.ReceiveNewUserRegistrationService;
import com.belvebex.mapyou.lib.android.systemservice.RequestGroupLocationSystemService;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestTemplate;

public class XGPushMessageReceiver extends XGPushBaseReceiver {

  @Override
	public void onRegisterResult(Context context, int errorCode,
        XGPushRegisterResult message) {
    if (context == null || message == null) {
      return;
    }
    
    String text = null;
    // Any errorCode other than 0 leaves text null, so nothing is uploaded and the debug toast
    // shows token=null.
    if (errorCode == 0) {
        text = message.getToken();
        
        // The token is uploaded unless it is the one stored, so a token given after an unbinding
        // (stored as an empty string) or a new token from the SDK reaches the server.
        if(!text.equals(context.getSharedPreferences(
            "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE).getString("XG_PUSH_SERVICE_TOKEN", null))) {          
          registerXingePushOnServer(context, text);
        }
    }

    //for debug code
    SharedPreferences sharedPref = context.getSharedPreferences(
        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
      Toast.makeText(context, "Receive XG onRegisterResult message; errorCode = " + errorCode + " token=" + text, Toast.LENGTH_LONG).show();
    }
  }
    
    
	@Override
	public void onUnregisterResult(Context context, int errorCode) {
    if (context == null) {
      return;
    }

    if(errorCode == 0) {
      // Any stored value counts as bound, including the empty string, so a second successful
      // unregistration uploads the empty token again.
      if(isXGPushServiceBind(context)) {
        // The stored value then becomes an empty string, which no later token equals, so
        // onRegisterResult uploads the next token.
        registerXingePushOnServer(context, "");
      }
    }
    
    //for debug code
    SharedPreferences sharedPref = context.getSharedPreferences(
        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
      Toast.makeText(context, "Receive XG onUnregisterResult message; errorCode = " + errorCode, Toast.LENGTH_LONG).show();
    }
	}
  
	/**
	 * Tag and notification callbacks have empty bodies, so those SDK events are ignored.
	 */
	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		
	}
	
	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		
	}
	

  @Override
  public void onTextMessage(Context context, XGPushTextMessage message) {
    if(message == null) {
      return;
    }
    String text = message.getContent();

    //for debug message
    SharedPreferences sharedPref = context.getSharedPreferences(
        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
      Toast.makeText(context, "Receive XG onTextMessage message; messageContent = " + text, Toast.LENGTH_LONG).show();
    }
    
    try {
      JSONObject paramsJsonObject = null;
      // Null or empty content does nothing, and no wake lock is taken.
      if(text != null && !(text.equals(""))) {
        paramsJsonObject = new JSONObject(text);
        String receivedMessageType = paramsJsonObject.getString("GCM_RECEIVED_MESSAGE_TYPE");
        // The lock is acquired once the type is read. This method releases it only in the
        // unknown-type branch and in the catch, so each dispatch branch leaves it held after
        // starting its service.
        MapyouAndroidCommonUtils.AcquireWakeLock(context);
        if("GCM_REQUEST_GROUP_LOCATION_TYPE".equals(receivedMessageType)) {
          Intent intentService = new Intent(context, RequestGroupLocationSystemService.class);
          // If a listed key is missing from the JSON, getString throws, the service is never
          // started, and the catch below releases the lock.
          prepareExtrasByReceivedParams(intentService, paramsJsonObject,
              "REQUESTER_PHONE_NUMBER",
              "GROUP_MEMBER_LOCATION_ID",
              "GROUP_LOCATION_TYPE"
              );
          context.startService(intentService);
          
        } else if("GCM_RECEIVE_GROUP_LOCATION_TYPE".equals(receivedMessageType)) {
          Intent intentService = new Intent(context, ReceiveGroupLocationSystemService.class);
          prepareExtrasByReceivedParams(intentService, paramsJsonObject,
              "GROUP_MEMBER_ID",
              "UPLOAD_LOC_INFO_LAT",
              "UPLOAD_LOC_INFO_LNG",
              "UPLOAD_LOC_INFO_ADDRESS",
              "UPLOAD_LOC_INFO_RADIUS",
              "UPLOAD_LOC_INFO_LOCATION_TYPE",
              "UPLOAD_LOC_INFO_RECEIVED_TIME"
              );
          context.startService(intentService);
          
        } else if("GCM_GROUP_LOCATION_TIMEOUT_TYPE".equals(receivedMessageType)) {
          Intent intentService = new Intent(context, ReceiveGroupLocationSystemService.class);
          prepareExtrasByReceivedParams(intentService, paramsJsonObject,
              "GROUP_MEMBER_ID",
              "UPLOAD_LOC_INFO_LOCATION_TYPE"
              );
          // This uses the same service as a received location and is told apart only by this
          // boolean flag and its smaller set of fields.
          intentService.putExtra("GCM_GROUP_LOCATION_TIMEOUT_INDICATOR", true);
          context.startService(intentService);
          
        } else if("GCM_MESSAGE_MESSAGING".equals(receivedMessageType) ||
            "GCM_MESSAGE_LARGE_MESSAGING".equals(receivedMessageType)) {
          Intent intentService = new Intent(context, ReceiveMessagingSystemService.class);
          // Normal and large text messages share this branch, and the message type itself is
          // copied in as an extra; the image and voice branch below does not copy it.
          prepareExtrasByReceivedParams(intentService, paramsJsonObject,
              "MESSAGING_SENDER_PHONE_NUMBER",
              "MESSAGING_LOC_INFO_MESSAGE",
              "MESSAGING_LOC_INFO_LAT",
              "MESSAGING_LOC_INFO_LNG",
              "MESSAGING_LOC_INFO_ADDRESS",
              "MESSAGING_LOC_INFO_RADIUS",
              "MESSAGING_LOC_INFO_TYPE",
              "MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE",
              "MESSAGING_LOC_INFO_RECEIVED_TIME",
              "GCM_RECEIVED_MESSAGE_TYPE"
              );
          context.startService(intentService);
          
        } else if("GCM_IMAGE_MESSAGING".equals(receivedMessageType) ||
            "GCM_VOICE_MESSAGING".equals(receivedMessageType)) {
          Intent intentService = new Intent(context, ReceiveMessagingSystemService.class);
          prepareExtrasByReceivedParams(intentService, paramsJsonObject,
              "MESSAGING_SENDER_PHONE_NUMBER",
              "MESSAGING_LOC_INFO_FILE_NAME",
              "MESSAGING_LOC_INFO_LAT",
              "MESSAGING_LOC_INFO_LNG",
              "MESSAGING_LOC_INFO_ADDRESS",
              "MESSAGING_LOC_INFO_RADIUS",
              "MESSAGING_LOC_INFO_TYPE",
              "MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE",
              "MESSAGING_LOC_INFO_RECEIVED_TIME"
              );
          context.startService(intentService);
          
        } else if("GCM_NEW_USER_REGISTRATION".equals(receivedMessageType)) {
          Intent intentService = new Intent(context, ReceiveNewUserRegistrationService.class);
          prepareExtrasByReceivedParams(intentService, paramsJsonObject,
              "GCM_NEW_REGISTERED_USER_PHONE_NUMBER"
              );
          context.startService(intentService);
        
        } else {
          MapyouAndroidCommonUtils.ReleaseWakeLock(context);
        }
      }
    } catch (JSONException e) {
      // Runs for a malformed body, a missing type field or a missing listed field. A parse or
      // type-field failure happens before the acquire, yet the release still runs.
      Log.e("MAPYOU_ANDROID", "Parse bind json infos error: " + e);
      
      //release lock
      MapyouAndroidCommonUtils.ReleaseWakeLock(context);
    }
  }
  
  @Override
  public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
    
  }

  @Override
  public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
    
  }
  
  /**
   * Copies each named field as a String extra under the same key. org.json's getString turns
   * numbers into their text, so coordinates and times arrive as strings. Any absent key throws
   * JSONException and stops the copy partway.
   */
  protected void prepareExtrasByReceivedParams(Intent intent, JSONObject paramsJson, String... paramsObjectArray) throws JSONException {
    for(String param : paramsObjectArray) {  
      intent.putExtra(param, paramsJson.getString(param));
    }
  }
  
  protected void registerXingePushOnServer(final Context context, final String token) {
    // The request runs in doInBackground because Android does not allow network calls on the main
    // thread.
    AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          
          final SharedPreferences sharedPref = context.getSharedPreferences(
              "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
          
          try {
            RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);        
            // The account id falls back to 0 when unset. For example, account 42 with token abc
            // gives the path /webservice/xgpush/register/42/abc, and an empty token gives
            // /webservice/xgpush/register/42/ with a trailing slash. GetFullURL builds the
            // complete URL from that path.
            String urlWithAccountIdAndTokenParam = MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/xgpush/register/" + 
                sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0) + "/" + token);
            // The reply body is discarded; reaching the next line without an exception is what
            // counts as success.
            restTemplate.getForObject(urlWithAccountIdAndTokenParam, String.class);
            
            //upload push service for XG parameter into shared preference memory
            putPushServiceParamForXGIntoSharedPreferences(sharedPref, token);
          } catch (Exception e) {
            // On any failure the token is not stored, so the stored value still differs and the
            // next successful register result tries the upload again.
            Log.e("MAPYOU_ANDROID", "Failed to upload service param on server!", e); 
          }
          
          return null;
        }
    };
    mRegisterTask.execute(null, null, null);
  }
  
  private void putPushServiceParamForXGIntoSharedPreferences(SharedPreferences sharedPref, String token) {    
    //save the key into shared preference
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putString("XG_PUSH_SERVICE_TOKEN", token);
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // next comparison in onRegisterResult already sees the new token.
    editor.apply();
  }
  
  protected boolean isXGPushServiceBind(Context context) {
    SharedPreferences sharedPref = context.getSharedPreferences(
        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);

    // Only a token that was never stored reads as null; an empty string still counts as bound.
    String XGPushServiceToken = sharedPref.getString("XG_PUSH_SERVICE_TOKEN", null);
    if(XGPushServiceToken != null) {
      return true;
    } else {
      return false;
    }
  }
}
