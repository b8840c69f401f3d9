/*
 * Obtains one location fix and posts it to a Handler as a Message. Its Bundle carries the
 * LocationData under GET_MY_LOCATION_DATA and a boolean under KEY_LOCATION_TIME_OUT_INDICATOR.
 * tryToGetLocation either posts a random fake location or asks the LocationClient for network-only
 * or network-plus-GPS updates, registering this object as the listener. onLocationChanged keeps an
 * acceptable fix, disconnects the client, resolves its address in an AsyncTask and then posts it.
 * onTimeout disconnects and posts only the timeout flag.
 */
package com.belvebex.mapyou.lib.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;

import java.util.Date;

public class RequestLocationListener implements LocationListener {

	private Context context;
	private Handler handler;
	private LocationClient mLocationClient;

	private LocationData location;

	EnumLocationType enumLocationType;

	Float minGpsRadius;

	Date firstReceiveGPSLocationTime;
	
	private SharedPreferences sharedPref;

	public RequestLocationListener(Context context, Handler handler, LocationClient mLocationClient,
			EnumLocationType aEnumLocationType) {
		super();
		this.context = context;
		this.handler = handler;
		this.mLocationClient = mLocationClient;
		this.location = null;
		this.enumLocationType = aEnumLocationType;
		this.minGpsRadius = 10000f;
		firstReceiveGPSLocationTime = null;
		sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
	}

	public void tryToGetLocation() {
		// With mock locations enabled in the manifest meta data, report a random fake location instead
		if (MapyouAndroidCommonUtils.GetMetaValue(this.context, "mock_location").equals("yes")) {
			// Without Wifi or a mobile connection nothing is posted at all, so the handler
			// receives neither a location nor a timeout message.
			if (MapyouAndroidCommonUtils.IsWifiConnected(this.context)
					|| MapyouAndroidCommonUtils.IsOnline(this.context)) {
				LocationData fakeLocation = MapyouAndroidCommonUtils.GetRandomFakeLocation();
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putSerializable("GET_MY_LOCATION_DATA", fakeLocation);
				bundle.putBoolean("KEY_LOCATION_TIME_OUT_INDICATOR", false);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			return;
		}

		EnumGetLocationType enumGetLocationType = null;
		// Only NETWORK limits the request to the network provider. Every other type asks for both
		// providers, and onLocationChanged then drops non-GPS fixes when GPS was requested.
		if (this.enumLocationType.equals(EnumLocationType.NETWORK))
			enumGetLocationType = EnumGetLocationType.NETWORK;
		else
			enumGetLocationType = EnumGetLocationType.NETWORK_AND_GPS;
		// Requests updates at least 2000 ms apart with no minimum distance, so fixes keep arriving
		// even when the device does not move.
		this.mLocationClient.requestLocationData(enumGetLocationType,
				2000, 0.0f, this);

	}

	@Override
	public void onLocationChanged(LocationData loc) {
		
		// A fix flagged with an error is ignored and the client stays connected, waiting for
		// another fix or a timeout.
		if(loc.getHasError()){
			return;
		}
		
		if(sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",  MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED))
			Toast.makeText(this.context, "Get Location: Radius = "+loc.getAccuracy()+"; locType = "+loc.getEnumLocationType(), Toast.LENGTH_SHORT).show();
		
		// In GPS mode a network fix is skipped without disconnecting, so only a GPS fix or the
		// timeout ends the request.
		if (this.enumLocationType.equals(EnumLocationType.GPS)) {
			if (loc.getEnumLocationType().equals(EnumLocationType.GPS)) {
				this.location = loc;
			}
			else{
				return;
			}
		} else if (this.enumLocationType.equals(EnumLocationType.NETWORK))
			this.location = loc;
		
		// The client is stopped before the slow address lookup begins.
		this.mLocationClient.disconnect();

		// The Message and Bundle are final so the AsyncTask callbacks can fill them in and send
		// them.
		final Message msg = this.handler.obtainMessage();

		final Bundle bundle = new Bundle();

		// Resolve the address off the main thread, then deliver the location to the handler
		AsyncTask<Void, Void, Void> atGetAddressStr = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Geocoding runs on a background thread, and the resulting address string is
				// written onto the same LocationData object that is later sent.
				RequestLocationListener.this.location.setAddress(MapyouAndroidCommonUtils.GetAddressStringByAddrStr(
						RequestLocationListener.this.context, MapyouAndroidCommonUtils.GetAddressByLocation(
								RequestLocationListener.this.context, RequestLocationListener.this.location)));

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				bundle.putSerializable("GET_MY_LOCATION_DATA",
						RequestLocationListener.this.location);
				bundle.putBoolean("KEY_LOCATION_TIME_OUT_INDICATOR", false);
				msg.setData(bundle);
				RequestLocationListener.this.handler.sendMessage(msg);
			}
		};
		atGetAddressStr.execute();
	}

	@Override
	public void onTimeout() {
		this.mLocationClient.disconnect();
		final Message msg = this.handler.obtainMessage();
		final Bundle bundle = new Bundle();
		// The timeout message has no GET_MY_LOCATION_DATA entry, so receivers must check this flag
		// before reading a location.
		bundle.putBoolean("KEY_LOCATION_TIME_OUT_INDICATOR", true);
		msg.setData(bundle);
		this.handler.sendMessage(msg);
	}

}
