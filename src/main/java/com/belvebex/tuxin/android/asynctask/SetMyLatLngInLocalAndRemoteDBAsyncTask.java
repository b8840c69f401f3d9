/*
 * Writes this device's position into a local CallRecord, sends the same position to the server and
 * then notifies a Handler. doInBackground first sets lat, lng, address and radius on the record
 * object, then posts them as a form to the updateLatLng web service. The succeed flag it sets is
 * read by onPostExecute to pick a debug toast. The local object is changed even when the upload
 * fails, because its fields are set before the request is made.
 */
package com.belvebex.tuxin.android.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class SetMyLatLngInLocalAndRemoteDBAsyncTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Kept boxed so that updateLocationInfoInServer can call toString() on each value when
	 * building the form.
	 */
	private Double lat;
	private Double lng;
	private String address;
	private Float radius;
	private CallRecord localCallRecord;
	private Long myRemoteCallRecordId;
	private Context context;
	private Handler handler;
	private SharedPreferences sharedPref;
	
	/**
	 * Shared between the background step and onPostExecute; it starts false and becomes true only
	 * if the request returns without throwing.
	 */
	boolean succeed;

	public SetMyLatLngInLocalAndRemoteDBAsyncTask(Context context, CallRecord localCallRecord, Long myRemoteCallRecordId, Handler handler, double lat, double lng, String address, float radius) {
		this.context = context;
		this.localCallRecord = localCallRecord;
		this.myRemoteCallRecordId = myRemoteCallRecordId;
		this.handler = handler;
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.radius = radius;
		succeed = false;
		
		// Read only in onPostExecute, to decide whether debug toasts are shown.
		sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			localCallRecord.myLat = lat;
			localCallRecord.myLng = lng;
			localCallRecord.myAddress = address;
			localCallRecord.myRadius = radius;
			
			updateLocationInfoInServer();
			
			succeed = true;
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send lat and lng!", e);
			succeed = false;
		} 
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void arg0) {
		// Toasts appear only when the debug preference is on; if the key is absent, the library
		// default decides.
		if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
			if(succeed){
				Toast.makeText(context, "Location upload succeed!", Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "Location upload fail!", Toast.LENGTH_SHORT).show();
			}
		}
		// The handler gets message 0 whether the upload succeeded or not, so the message alone
		// does not tell it the outcome.
		handler.sendEmptyMessage(0);
		return;
	}

	private void updateLocationInfoInServer() {
		HttpHeaders requestHeaders = new HttpHeaders();
		requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		
		MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
        // A null myRemoteCallRecordId throws here; the catch in doInBackground turns that into a
        // failed upload.
        urlVariables.add("callRecordId", myRemoteCallRecordId.toString());
        urlVariables.add("lat", lat.toString());
        urlVariables.add("lng", lng.toString());
        urlVariables.add("address", address);
        urlVariables.add("radius", radius.toString());
        
		HttpEntity<?> requestEntity = new HttpEntity<Object>(urlVariables, requestHeaders);
		
		// A new template with the short read timeout is built on every call, and the string and
		// form converters are added so that the MultiValueMap body can be written as form data.
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		// A null response type means the response body is not mapped to an object; any exception
		// thrown here reaches the catch in doInBackground.
		restTemplate.exchange(MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/call_record/updateLatLng"), HttpMethod.POST, requestEntity, null);
	}

}
