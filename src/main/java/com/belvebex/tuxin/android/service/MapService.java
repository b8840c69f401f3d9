/*
 * Draws a call record's locations on a Baidu map and fills the ringing screen with address,
 * distance and a static map picture. The dynamic map and the ringing screen both start background
 * tasks and pass them Handlers; results come back on the thread that created each Handler, where
 * markers, popups and views are updated. Static map images are fetched over HTTP, written to local
 * files, cropped to a small square copy, and both file names are stored in the CallRecord. It also
 * plays a recorded voice note in a map info window, cycling the popup image every 300 ms until
 * playback ends, fails or is interrupted.
 */
package com.belvebex.tuxin.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SaveCallRecordAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkTypeForMapThumbnailDownload;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.listener.MapyouSignalStrengthListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.asynctask.GetStaticMapBitMapAsyncTask;
import com.belvebex.tuxin.android.common.TuxinAndroidConstants;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;
import com.belvebex.tuxin.android.listener.MapOnTouchClickListener;
import com.belvebex.tuxin.android.listener.MyLocationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds no per-screen state: every method is given the map, views and record it works on, so the
 * one shared instance can serve any screen.
 */
public class MapService {
	/**
	 * Values stored as the my-location button's View tag; setupMyLocationListener reads the tag to
	 * decide whether a tap turns location on or off.
	 */
	public static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
	public static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	/**
	 * Created on the first call to getInstance.
	 */
	private static MapService instance;
	/**
	 * Fetched once when the instance is built and used only to compose the photo icons for both
	 * map markers.
	 */
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();

	private MapService() {
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MapService getInstance() {
		if (instance == null) {
			instance = new MapService();
		}

		return instance;
	}
	
	/**
	 * Resets the map, then adds markers only once the other side's contact name and photo have
	 * been looked up by phone number. All marker work happens in handleMessage of a Handler built
	 * without a Looper argument, so it is bound to the calling thread, which must have one. The
	 * try only covers the setup done here; handleMessage runs later, outside it.
	 */
	public void displayDynamicMap(final Activity activity, final CallRecord callRecord, final MapView mapView, final View bothMarkerIconContainer, final ImageView myLocationButton, 
			final View myLocationButtonContainer, final MyLocationListener myLocationListener, final EnumLocationType enumLocationType) {
		try {
			// Stays hidden unless both positions are known; the two-marker branch below makes it
			// visible.
			bothMarkerIconContainer.setVisibility(View.GONE);
			final BaiduMap mMap = mapView.getMap();
			// Clearing removes markers and overlays left from an earlier record before the new
			// ones are added.
			mMap.clear();
			// The my-location layer starts off here and is turned on only by a tap handled in
			// setupMyLocationListener.
			mMap.setMyLocationEnabled(false);
			mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
			// One listener serves both map taps and marker taps, and is called directly below to
			// open a marker's popup without a tap.
			final MapOnTouchClickListener onTouchlistener = new MapOnTouchClickListener(mMap, activity, callRecord, enumLocationType);
			mMap.setOnMapClickListener(onTouchlistener);
			mMap.setOnMarkerClickListener(onTouchlistener);
			
			// Always resets the button to off, matching the disabled location layer set just
			// above.
			setupMyLocationListener(activity, myLocationButton, myLocationButtonContainer, myLocationListener, mMap);
			
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The task fills this Bundle; only the contact name and photo thumbnail are
					// read from it.
					Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
					String theOtherSideContactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
					Bitmap theOtherSideContactBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.getParcelable("KEY_PHOTO_THUMBNAIL_BITMAP");
					
					String enumLocationtypeString;
					// A null location type is treated the same as NETWORK when labelling accuracy.
					if (enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)) {
						//This is network location
						enumLocationtypeString = activity.getString(R.string.network);
					}
					else {
						//This is gps
						enumLocationtypeString = activity.getString(R.string.gps);
					}

					// The accuracy suffix is added only when a radius exists, and the radius is
					// cut to whole meters by intValue, so 35.8 shows as 35.
					String theOtherSidePopupTitle = activity.getString(R.string.someone_location, theOtherSideContactName) +
							(callRecord.theOtherSideRadius == null ? "" : activity.getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.theOtherSideRadius.intValue()));
					// A null coordinate becomes 0.0 only so the conversion can run; markers are
					// built only when both parts are non-null, so these placeholder points are
					// never drawn or used in bounds.
					LatLng theOtherSideLatLng = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.theOtherSideLat == null ? 0.0 : callRecord.theOtherSideLat, callRecord.theOtherSideLng == null ? 0.0 : callRecord.theOtherSideLng), enumLocationType);
					LatLng myLatLng = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.myLat == null ? 0.0 : callRecord.myLat, callRecord.myLng == null ? 0.0 : callRecord.myLng), enumLocationType);
					String myPopupTitle = activity.getString(R.string.my_location) + (callRecord.myRadius == null ? "" : activity.getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.myRadius.intValue()));
					
					Bundle myBundle = new Bundle();
					// The radius is attached to each marker's extra info, with null stored as 0.
					myBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.myRadius == null ? 0 : callRecord.myRadius.intValue());
					Bundle theOtherSideBundle = new Bundle();
					theOtherSideBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.theOtherSideRadius == null ? 0 : callRecord.theOtherSideRadius.intValue());
					
					MarkerOptions myMarkerOptions = null;
					if (callRecord.myLat != null && callRecord.myLng != null) {
						// Only this marker sets a z-index (5); the other side's marker sets none.
						myMarkerOptions = new MarkerOptions()
		           	    .position(myLatLng)
		           	    .extraInfo(myBundle)
		           	    .zIndex(5)
		    			.title(myPopupTitle);
						
						// My icon starts from a fixed drawable with no name or number, while the
						// other side's uses the fetched photo, name and phone number; the same
						// dimension is used for width and height, so both icons are square.
						Bitmap myContactBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.person_image_myself);
						Bitmap myCombinedMarkerIcon = groupLocationService.getContactImageBitmap(activity, myContactBitmap, null, null, callRecord.createdDate, true, null, activity.getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp), activity.getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp));
		        	    BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myCombinedMarkerIcon);
		        	    myMarkerOptions.icon(myBitmapDescriptor)
		        	    .anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
					}
					MarkerOptions theOtherSideMarkerOptions = null;
					if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
						theOtherSideMarkerOptions = new MarkerOptions()
						.position(theOtherSideLatLng)
						.extraInfo(theOtherSideBundle)
						.title(theOtherSidePopupTitle);

	        	    Bitmap theOtherSideCombinedMarkerIcon = groupLocationService.getContactImageBitmap(activity, theOtherSideContactBitmap, theOtherSideContactName, callRecord.phoneNumber, callRecord.createdDate, true, null, activity.getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp), activity.getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp));
	        	    BitmapDescriptor theOtherSideBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(theOtherSideCombinedMarkerIcon);
	        	    theOtherSideMarkerOptions.icon(theOtherSideBitmapDescriptor)
	        	    .anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
					}
					
					// Three cases: both positions fit the camera around both markers; only one
					// position zooms close on it and opens its popup. With neither, no marker is
					// added and the cleared map is left as is.
					if (callRecord.myLat != null && callRecord.myLng != null && callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
						mMap.addOverlay(myMarkerOptions);
						mMap.addOverlay(theOtherSideMarkerOptions);
	        	    
						LatLngBounds bounds;
						// The bounds are the smallest box holding both points, e.g. positions at
						// (30.1, 120.1) and (30.3, 120.4) give corners (30.1, 120.1) and (30.3,
						// 120.4).
						bounds = new LatLngBounds.Builder().include(theOtherSideLatLng).include(myLatLng).build();
			    	    final MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds);
			    	    bothMarkerIconContainer.setVisibility(View.VISIBLE);
			    	    // Lets the user bring both markers back into view with an animation after
			    	    // panning or zooming away.
			    	    bothMarkerIconContainer.setOnClickListener(new View.OnClickListener() {
			    	    	@Override
			    	    	public void onClick(View v) {
			    	    		mMap.animateMapStatus(mapStatusUpdate, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
			    	    	}
			    	    });

						// Applied on the next layout pass instead of at once, via moveCamera.
						moveCamera(mMap, mapView, mapStatusUpdate);
					}
					else if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
						// addOverlay returns the general overlay type; the cast holds because
						// MarkerOptions were added, and the Marker is needed to open its popup.
						Marker marker = (Marker) mMap.addOverlay(theOtherSideMarkerOptions);
						MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(theOtherSideLatLng, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
						moveCamera(mMap, mapView, mapStatusUpdate);
						//Show popup info window after moving camera
						onTouchlistener.onMarkerClick(marker);
					}
					else if (callRecord.myLat != null && callRecord.myLng != null) {
						Marker marker = (Marker) mMap.addOverlay(myMarkerOptions);
						MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(myLatLng, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
						moveCamera(mMap, mapView, mapStatusUpdate);
						//Show popup info window after moving camera
						onTouchlistener.onMarkerClick(marker);
					}
				}
			};
			new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, activity, callRecord.phoneNumber).execute();
		} 
		catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class MapService, method displayDynamicMap: ", e);
		}
	}
	
	/**
	 * The View tag is the only record of the on/off state; each tap on the container reads it and
	 * flips it, changing icon, tag and location layer together.
	 */
	public void setupMyLocationListener(final Activity activity, final ImageView myLocationButton, final View myLocationButtonContainer, final MyLocationListener myLocationListener, final BaiduMap mMap) {
		myLocationButton.setImageResource(R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
		
	    myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is set above before the listener is attached, so getTag never returns
				// null here.
				if (myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)) {
					myLocationButton.setImageResource(R.drawable.my_location_enabled);
					myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);
					
					mMap.setMyLocationEnabled(true);
					// The location client is a static field shared through MapyouAndroidConstants;
					// it is asked for combined network and GPS updates, which go to the given
					// listener.
					MapyouAndroidConstants.myLocationClient.requestLocationData(EnumGetLocationType.NETWORK_AND_GPS, 2000L, 0, myLocationListener);
					//Reset hasObtainedGpsLocation each time location is enabled
					myLocationListener.setHasObtainedGpsLocation(false);
				}
				else {
					mMap.setMyLocationEnabled(false);
					// Turning off disconnects the shared client, which stops updates to this
					// listener.
					MapyouAndroidConstants.myLocationClient.disconnect();
					
					myLocationButton.setImageResource(R.drawable.my_location_disabled);
					myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
				}
			}
	    });
	}

	/**
	 * Defers the camera change to the next global layout of the map view, so it is applied once
	 * the view has been laid out. If the observer is no longer alive, no listener is added and the
	 * camera is not moved.
	 */
	public void moveCamera(final BaiduMap mMap, final View mapView, final MapStatusUpdate mapStatusUpdate) {
		if (mapView.getViewTreeObserver().isAlive()) {
		    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		        @Override
		        @SuppressLint("NewApi")
				//We check which build version we are using.
				public void onGlobalLayout() {
		            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older
		            // devices use the earlier method name.
		            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		            } 
		            else {
		            	mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            }
		            // The listener has removed itself first, so the status is applied only once
		            // even if more layout passes follow.
		            mMap.setMapStatus(mapStatusUpdate);
		        }
		    });
		}
	}
	
	/**
	 * Fills the address and distance text, starts saving the record, and starts the static map
	 * download only when the user's preferences and current network allow it. The download result
	 * comes back on handlerStaticMap; the caller's handler, if any, gets an empty message 0 right
	 * after these tasks are started, without waiting for save or download.
	 */
	public void displayAddressAndMapThumbnail(final Context context, final Handler handler, final CallRecord localCallRecord, final View ringingView, final MapyouSignalStrengthListener mapyouSignalStrengthListener) {
		try {
			//Get Shared Preferrence
			final SharedPreferences sharedPreferences = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
			// Both settings fall back to the library defaults when never stored.
			int showAddressAsValue = sharedPreferences.getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", 
										  MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS.getValueInt());
			final int networkTypeValue = sharedPreferences.getInt("SHARED_PREFERRENCE_NETWORK_TYPE", 
										  MapyouAndroidConstants.DEFAULT_VALUE_NETWORK_TYPE.getValueInt());
			
			// Address text is shown first and does not depend on any network check.
			setupAddressView(context, ringingView, localCallRecord);
			
			//Saving Call Record
			new SaveCallRecordAsyncTask(context, localCallRecord).execute();
			
			//Show map thumbnail if network type setting is wifi_and_3g, OR if it is wifi_only && it is currently wifi.
			if ((showAddressAsValue == EnumShowAddressAs.MAP_AND_TEXT.getValueInt()
				&& networkTypeValue == EnumNetworkTypeForMapThumbnailDownload.WIFI_AND_3G.getValueInt())
		    ||  (showAddressAsValue == EnumShowAddressAs.MAP_AND_TEXT.getValueInt()
		    && networkTypeValue == EnumNetworkTypeForMapThumbnailDownload.WIFI_ONLY.getValueInt()
		    && MapyouAndroidCommonUtils.IsWifiConnected(context))) {
				
				//if not on wifi and the mobile data connection is missing or too weak.
				if (!MapyouAndroidCommonUtils.IsWifiConnected(context) &&
					(!MapyouAndroidCommonUtils.IsOnline(context) || !mapyouSignalStrengthListener.isAverageSignalStrengthEnough())) {
					// Reachable only with the WIFI_AND_3G setting, since the WIFI_ONLY case
					// already requires Wi-Fi; the signal listener is disabled once the download is
					// given up.
					Toast.makeText(context, context.getString(R.string.signal_is_too_week_for_downloading), Toast.LENGTH_LONG).show();
					mapyouSignalStrengthListener.disableListener();
				}
				else {
	        		// Bound to the calling thread; the map container is shown only for a non-null
	        		// bitmap, otherwise the screen is left unchanged.
	        		Handler handlerStaticMap = new Handler() {
	        			@Override
	        			public void handleMessage(Message msg) {
	        				Bitmap staticMapImageBitmap = (Bitmap) msg.getData().get("HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE");
	        				if (staticMapImageBitmap != null) {
	        					ringingView.findViewById(R.id.ringing_screen_map_container).setVisibility(View.VISIBLE);
	        					ImageView staticMapView = (ImageView) ringingView.findViewById(R.id.ringing_screen_static_map_image_view);
	        					staticMapView.setImageBitmap(staticMapImageBitmap);
	        					staticMapView.refreshDrawableState();
	        				}
	        			}
	        		};
	        		new GetStaticMapBitMapAsyncTask(context, handlerStaticMap, localCallRecord).execute();
				}
			}
			
			if (handler != null) {
				// Sent synchronously, so the receiver runs before the save or the download has
				// finished.
				handler.sendEmptyMessage(0);
			}
		}
		catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class LatLngService, method displayAddressAndMapThumbnail: ", e);
		}
	}

	/**
	 * Each address and the distance are shown only when there is something to show; containers are
	 * made visible here but never hidden, so one made visible earlier stays visible.
	 */
	private void setupAddressView(final Context context, final View ringingView, CallRecord callRecord) {
		String myAddress = callRecord.myAddress;
		String theOtherSideAddress = callRecord.theOtherSideAddress;
			
		String myAddressDisplayString;
		// Null and an empty string both fall back to the unknown-address text.
		if (myAddress == null || myAddress.equals("")) {
			myAddressDisplayString = context.getString(R.string.unknown_address);
		}
		else {
			myAddressDisplayString = myAddress;
		}

		String theOtherSideAddressDisplayString;
		if (theOtherSideAddress == null || theOtherSideAddress.equals("")) {
			theOtherSideAddressDisplayString = context.getString(R.string.unknown_address);
		}
		else {
			theOtherSideAddressDisplayString = theOtherSideAddress;
		}   				
			
		String theDistanceString = getTheDistanceDisplayString(context, callRecord);
		
		// The other side's address container depends on its coordinates, not on its address text,
		// so a known position with no address shows the unknown-address text.
		if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
			ringingView.findViewById(R.id.ringing_screen_the_other_side_address_container).setVisibility(View.VISIBLE);
			TextView addressTextView = (TextView) ringingView.findViewById(R.id.ringing_screen_the_other_side_address);
			addressTextView.setText(theOtherSideAddressDisplayString);
			addressTextView.refreshDrawableState();
		}
		
		if (callRecord.myLat != null && callRecord.myLng != null) {
			ringingView.findViewById(R.id.ringing_screen_my_address_container).setVisibility(View.VISIBLE);
			TextView addressTextView = (TextView) ringingView.findViewById(R.id.ringing_screen_my_address);
			addressTextView.setText(myAddressDisplayString);
			addressTextView.refreshDrawableState();
		}

		// An empty string means at least one coordinate is missing, so the distance row stays as
		// it was.
		if (theDistanceString != null && !theDistanceString.equals("")) {
			ringingView.findViewById(R.id.ringing_screen_distance_container).setVisibility(View.VISIBLE);
			TextView distanceTextView = (TextView) ringingView.findViewById(R.id.ringing_screen_distance);
			distanceTextView.setText(theDistanceString);
			distanceTextView.refreshDrawableState();
		}
	}

	/**
	 * Returns an empty string unless all four coordinates are set. A null radius counts as 0, as
	 * on the map. The result is a range: min = distance - myRadius -
	 * otherRadius, max = distance + both radii. For example, 500 m with radii 30 and 20 gives 450
	 * and 550. If the radii add up to more than the distance, min goes below zero (40 m with 30 +
	 * 20 gives -10) and is formatted as is.
	 */
	public String getTheDistanceDisplayString(final Context context, CallRecord callRecord) {
		Double theOtherSideLat = callRecord.theOtherSideLat;
		Double theOtherSideLng = callRecord.theOtherSideLng;
		Double myLat = callRecord.myLat;
		Double myLng = callRecord.myLng;
		String minDistance;
		String maxDistance;
			
		StringBuilder sb = new StringBuilder();
		
		// The other side's coordinates are passed first, then mine.
		if (theOtherSideLat != null && theOtherSideLng != null && myLat != null && myLng != null) {
			Double distanceBetweenTwoLocations = MapyouAndroidCommonUtils.GetDistanceBetweenTwoLocations(theOtherSideLat, theOtherSideLng, myLat, myLng);
			float myRadius = callRecord.myRadius == null ? 0 : callRecord.myRadius.floatValue();
			float theOtherSideRadius = callRecord.theOtherSideRadius == null ? 0 : callRecord.theOtherSideRadius.floatValue();
			
			minDistance = String.valueOf(MapyouAndroidCommonUtils.GetDistanceStringByValue(context, distanceBetweenTwoLocations.doubleValue() - myRadius - theOtherSideRadius));
			maxDistance = String.valueOf(MapyouAndroidCommonUtils.GetDistanceStringByValue(context, myRadius + theOtherSideRadius + distanceBetweenTwoLocations.doubleValue()));
			
			sb.append(context.getString(R.string.distance_between_us_with_radius, minDistance, maxDistance));
		}
		
		return sb.toString();
	}

	/**
	 * Check if provider1 equals provider 2, provider can be null
	 * @param provider1
	 * @param provider2
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	/**
	 * Builds a Baidu static image URL sized by getStaticMapSize, fetches it, stores it, and
	 * returns the large bitmap. Every comma and pipe in the whole URL, including those inside the
	 * markerStyles image URLs, is encoded as %2C and %7C. The HTTP call blocks the calling thread.
	 * Null is returned on any exception, a null body stream, a failed file write or a file below
	 * the minimum size.
	 */
	public Bitmap generateStaticMapImageBitmap(final Context context, CallRecord callRecord) {
		try {
			//Format of the static map baidu API url: http://api.map.baidu.com/staticimage?
			StringBuilder urlBuilder = new StringBuilder("http://api.map.baidu.com/staticimage?");
			//Append size
			int[] staticMapSize = getStaticMapSize(context);
			// e.g. a 1024 by 600 size appends width=1024&height=600.
			urlBuilder.append("width=" + staticMapSize[0] + "&height=" + staticMapSize[1]);
			
			//Full url of the images folder
			String fullImageFolderUrl = MapyouAndroidCommonUtils.GetFullURL(context, "/images");
			
			//If both users' lan and lat exist, show both locations. Else just show 1 location.
			if (callRecord.myLat != null && callRecord.myLng != null && callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
				 //Append center point. The center point == the other side location
				urlBuilder.append("&center=" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat);
				//Append markers. URL looks like: markers=lng1,lat1|lng2,lat2
				urlBuilder.append("&markers=" + callRecord.myLng + "," + callRecord.myLat + "|" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat);
				//Append marker styles. URL looks like: markerStyles=-1,http://xx.png,-1|-1,http://xxxx.png,-1.
				urlBuilder.append("&markerStyles=-1,"+fullImageFolderUrl+"/my_location.png,-1|-1,"+fullImageFolderUrl+"/the_other_side_location.png,-1");
			}
			else if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
				// The zoom level is a float, so it is appended as "20.0".
				urlBuilder.append("&center=" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat + "&zoom=" + TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
				// With only the other side known, the map is centered on it at the close zoom
				// level and one marker is drawn; the two-location case sets no zoom.
				urlBuilder.append("&markers=" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat);
				urlBuilder.append("&markerStyles=-1,"+fullImageFolderUrl+"/the_other_side_location.png,-1");
			}
			else {
				// Covers every case where the other side's coordinates are missing, centering on
				// my position.
				urlBuilder.append("&center=" + callRecord.myLng + "," + callRecord.myLat + "&zoom=" + TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
				urlBuilder.append("&markers=" + callRecord.myLng + "," + callRecord.myLat);
				urlBuilder.append("&markerStyles=-1,"+fullImageFolderUrl+"/my_location.png,-1");
			}
			
			//Convert "," and "|" to "%2C" and "%7C" in the url.
			String url = urlBuilder.toString()
					.replaceAll(Pattern.quote(","), "%2C")
					.replaceAll(Pattern.quote("|"), "%7C");
			 
			Log.d("MAPYOU_ANDROID", "Debug in class MapService, method generateStaticMapImageBitmap, url = " + url);
			
		    HttpClient httpclient = new DefaultHttpClient();
	        HttpGet request = new HttpGet (url);
	        HttpResponse httpResponse = httpclient.execute(request);
			// The status code is only logged; the body is written whatever the status, and the
			// file size check below is the only filter.
			Log.d("MAPYOU_ANDROID", new Integer(httpResponse.getStatusLine().getStatusCode()).toString());
	        HttpEntity entity = httpResponse.getEntity();
	        Log.d("MAPYOU_ANDROID", "static map content type = " + entity.getContentType() + "; length = " + entity.getContentLength());
	        InputStream in = entity.getContent();
	        
	        if (in != null) {
	        	//Write the stream into local file.
	        	File staticMapImageLargeFile = writeInputStreamIntoLocalFile(context, in, "cooldian_static_map_large_call_record_id_" + callRecord.getId());
	        	if (staticMapImageLargeFile != null) {
		        	//A file smaller than 2KB is treated as an error response rather than a map image.
		        	if (staticMapImageLargeFile.length() >= MapyouAndroidConstants.MINIMUM_THUMBNAIL_FILE_SIZE) {
		        		Bitmap largeImageFileBitmap = MapyouAndroidCommonUtils.GetBitmapFromImageFile(staticMapImageLargeFile);
		        		File smallImageFile = cropAndResizeStaticMapToSmallImage(context, largeImageFileBitmap, callRecord);
		        		// Both file names are stored in the record before the large bitmap is
		        		// returned.
		        		setStaticMapImagePathInLocalCallRecord(staticMapImageLargeFile, smallImageFile, callRecord);
		        		return largeImageFileBitmap;
		        	}
		        	else {
		        		//Don't show it/delete it
		        		staticMapImageLargeFile.delete();
		        	}
	        	}
	        }
		} 
		catch (Exception e) {
				//In this case, we don't do anything with the static map
			Log.e("MAPYOU_ANDROID", "Error in class MapService, method generateStaticMapImageBitmap: ", e);
		}
		
		// Reached on an exception, a null stream, a failed write, or a file deleted for being too
		// small.
		return null;
	}
		
	/**
	 * Resets the popup to the first frame, starts the frame animation, and prepares and starts
	 * playback off the UI thread. The returned Handler lets the caller stop the animation;
	 * completion of playback sends it message 0 as well. Map gestures are disabled once playback
	 * has been started and enabled again on completion or on a failed start.
	 */
	public Handler playVoiceInMap(final Context context, final ViewGroup infoWindow, final InfoWindow infoWindowBaiduMap, final MediaPlayer mPlayer, final BaiduMap mMap, final String fileName) {
		final ImageView popupImage = (ImageView) infoWindow.findViewById(R.id.map_popup_image);
		popupImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		//Reset the popup window
		popupImage.setImageResource(R.drawable.voice_0_grey);
		mMap.showInfoWindow(infoWindowBaiduMap);
		
		final Handler handler = new Handler();
		// The Thread is never started; it is only used as a Runnable posted to the Handler, so
		// every frame runs on the Handler's thread.
		final Thread thread = new Thread() {
			Integer currentFrame = 0;

			@Override
			public void run(){
				
				// Frames cycle 0, 1, 2, 3 and back to 0, one every 300 ms, so a full cycle takes
				// 1.2 s.
				switch (currentFrame) {
				case 0:
					popupImage.setImageResource(R.drawable.voice_0_grey);
					currentFrame = 1;
					break;
				case 1:
					popupImage.setImageResource(R.drawable.voice_1_grey);
					currentFrame = 2;
					break;
				case 2:
					popupImage.setImageResource(R.drawable.voice_2_grey);
					currentFrame = 3;
					break;
				case 3:
					popupImage.setImageResource(R.drawable.voice_3_grey);
					currentFrame = 0;
					break;
				}
				
				// The info window is hidden and shown again after every popup image change, as
				// elsewhere in this class.
				mMap.hideInfoWindow();
				mMap.showInfoWindow(infoWindowBaiduMap);
				
				// The Runnable reposts itself, so it keeps running until removeCallbacks is called
				// with it.
				handler.postDelayed(this, 300);
			}
		};
		// The first frame change comes 300 ms after start; the grey first frame is already shown.
		handler.postDelayed(thread, 300);
		
		// Message 0 stops the animation and also refreshes the info window; any other value stops
		// the animation and sets the last frame without refreshing.
		final Handler voiceAnimationInterruptedHandler = new Handler() {
			// Once set, later messages do nothing, so the stop runs once even if completion and
			// interruption both arrive.
			boolean isAnimationStopped = false;
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				//In case completion listener and interupted listener triggers the same time, we make sure the process run only once.
				//When receiving an interruption, stop animation
				if (!isAnimationStopped) {
					handler.removeCallbacks(thread);
					popupImage.setImageResource(R.drawable.voice_3_grey);
					isAnimationStopped = true;
					
					if (msg.what == 0) {
						mMap.hideInfoWindow();
						mMap.showInfoWindow(infoWindowBaiduMap);
					}
				}
			}
		};
		
		// Completion both stops the animation with message 0 and gives gestures back to the map.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				voiceAnimationInterruptedHandler.sendEmptyMessage(0);
				mMap.getUiSettings().setAllGesturesEnabled(true);
			}
		});
		
		new AsyncTask<Void, Void, Void>() {
			Boolean hasError = false;
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The file is looked up by name with a .3gp extension through
					// GetExternalFilePath; only IOException is caught below.
					mPlayer.setDataSource(MapyouAndroidCommonUtils.GetExternalFilePath(context, fileName + ".3gp"));
					mPlayer.prepare();
					mPlayer.start();
					hasError = false;
				}
				catch (IOException e) {
					hasError = true;
					Log.e("MAPYOU_ANDROID", "Error when play voice!", e);
				}
				return null;
			}
			
			//On UI thread
			@Override
			protected void onPostExecute(Void aVoid) {
				// Runs on the UI thread after playback has been started or has failed.
				super.onPostExecute(aVoid);
				
				//Disable all gestures when playing voice
				mMap.getUiSettings().setAllGesturesEnabled(false);
				if (hasError) {
					// No completion follows a failed start, so the gestures come back here.
					mMap.getUiSettings().setAllGesturesEnabled(true);
					handler.removeCallbacks(thread);
					popupImage.setImageResource(R.drawable.message_icon_for_group_messaging);
					mMap.hideInfoWindow();
					mMap.showInfoWindow(infoWindowBaiduMap);
				}
			}
		}.execute();
		
		// The caller keeps this Handler and sends it a message to stop the animation early.
		return voiceAnimationInterruptedHandler;
	}
	
	
	/**
	 * Releases the player, so the same MediaPlayer cannot be used again; playVoiceInMap needs a
	 * new one. Sets the last frame, refreshes the info window and enables gestures again.
	 */
	public void stopVoiceInMap(final ViewGroup infoWindow, final InfoWindow infoWindowBaiduMap, final MediaPlayer mPlayer, final BaiduMap mMap) {
		final ImageView popupImage = (ImageView) infoWindow.findViewById(R.id.map_popup_image);
		popupImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mPlayer.release();
		popupImage.setImageResource(R.drawable.voice_3_grey);
		mMap.hideInfoWindow();
		mMap.showInfoWindow(infoWindowBaiduMap);

		mMap.getUiSettings().setAllGesturesEnabled(true);
	}	
	
	
	
	/**
	 * @param context
	 * @param in
	 * @param imageFileNameWithoutExtension file name without extension
	 * @return
	 */
	private File writeInputStreamIntoLocalFile(final Context context, InputStream in, final String imageFileNameWithoutExtension) {
		// Copies the stream into a .jpg file named from the given base, in 1024-byte chunks until
		// read returns -1. Both streams are closed on success and on failure; on failure null is
		// returned instead of the file.
		OutputStream out = null;
		File imageFile = null;
		
		try {
			// The .jpg extension is added here, so callers pass the name without one.
			imageFile = MapyouAndroidCommonUtils.GetFileByFileName(context, imageFileNameWithoutExtension + ".jpg");
			out = new FileOutputStream(imageFile);
			byte[] bytes = new byte[1024];
			int read = 0;
			while((read = in.read(bytes)) != -1){
				out.write(bytes, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} 
		catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class MapService, method writeInputStreamIntoLocalFile: ", e);
			// A failed copy still closes its streams, and its partial file is not handed on.
			try {
				if (out != null) {
					out.close();
				}
				in.close();
			} catch (IOException closeError) {
				// nothing left to do
			}
			imageFile = null;
		}
		
		return imageFile;
	}

	/**
	 * Returns null when the bitmap or record is null. Width and height come from the same
	 * dimension, so the small image is square; extractThumbnail scales and center-crops to fit it.
	 */
	private File cropAndResizeStaticMapToSmallImage(Context context, Bitmap staticMapImageLargeBitmap, final CallRecord callRecord) {
		File staticMapImageSmallFile = null;
		
		if (staticMapImageLargeBitmap != null && callRecord != null) {
			int smallStaticImageWidthPixel = context.getResources().getDimensionPixelSize(R.dimen.static_map_small_size_dp);
			int smallStaticImageHeightPixel = context.getResources().getDimensionPixelSize(R.dimen.static_map_small_size_dp);
			
			Bitmap smallStaticMapBitmap = ThumbnailUtils.extractThumbnail(staticMapImageLargeBitmap, smallStaticImageWidthPixel, smallStaticImageHeightPixel);
			
			// Named from the record id, next to the large file's naming.
			staticMapImageSmallFile = MapyouAndroidCommonUtils.WriteImageToFile(context, smallStaticMapBitmap, "cooldian_static_map_small_call_record_id_" + callRecord.getId() + ".jpg");
		}
		
		return staticMapImageSmallFile;
	}

	/**
	 * Only file names are stored, not full paths; a null file stores null. save is called after
	 * both names are set.
	 */
	private void setStaticMapImagePathInLocalCallRecord(File largeImageFile, File smallImageFile, CallRecord callRecord) {
		callRecord.staticMapImagePathLarge = largeImageFile == null ? null : largeImageFile.getName();
		callRecord.staticMapImagePathSmall = smallImageFile == null ? null : smallImageFile.getName();
		callRecord.save();
	}

	/**
	 * The static map thumbnail to be displayed is small.
	 * @param context
	 * @param fileNameWithExtension file name with extension
	 * @return
	 */
	public Bitmap getStaticMapThumbnail(final Context context, final String fileNameWithExtension) {
		Bitmap bm = null;
		
		if (fileNameWithExtension != null) {
			File staticMapSmallFile = new File(MapyouAndroidCommonUtils.GetExternalFilePath(context, fileNameWithExtension));
			if (staticMapSmallFile.exists()) {
				bm = MapyouAndroidCommonUtils.GetBitmapFromImageFile(staticMapSmallFile);
			}
		}
		
		return bm;
	}
	
	//Private methods
	private int[] getStaticMapSize(Context context) {
		int[] retVal = new int[2];
		int[] screenSize = MapyouAndroidCommonUtils.GetPhoneScreenSize(context);
		
		//Baidu API:Note: w × h >= 152 && w × h <= 4096 * 1024 && w >= 0 && w <= 1024 && h >=0 && h <= 1024
		//if screen width is greater than then 1024, we set the width to 1024
		int width = screenSize[0] - MapyouAndroidConstants.ADJUST_WIDTH_FOR_STATIC_MAP;
		// e.g. a width of 1400 after the adjustment is cut to 1024.
		if (width > 1024) {
			width = 1024;
		}

		// Math.round on a double returns a long, cast back to int; e.g. a product of 1100.4 rounds
		// to 1100 and is then cut to 1024.
		int height = (int) Math.round(screenSize[1] * MapyouAndroidConstants.STATIC_MAP_PORTION_OF_HEIGHT);
		if (height > 1024) {
			height = 1024;
		}
		
		retVal[0] = width;
		retVal[1] = height;
		return retVal;
	}
}
