/*
 * Handles marker and map taps on a Baidu map that shows the two parties of one call record. A
 * marker tap clears the accuracy circles from an earlier tap and draws a new circle with the
 * marker's stored radius. It then shows an info window and animates to zoom 20 on that party's
 * converted coordinates. The branch is picked by whether the marker title contains the localized
 * my_location text. For the other party, the info window appears only after
 * FetchLocalStoreInfoByPhoneNumberAsyncTask returns a contact name to a Handler. A map tap hides
 * the window and removes both circles, and POI taps return false.
 */
package com.belvebex.tuxin.android.listener;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.common.TuxinAndroidConstants;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;

public class MapOnTouchClickListener implements BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {
	private BaiduMap mMap;
	private Activity activity;
	private CallRecord callRecord;
	/**
	 * Circles from the last marker tap, kept so the next marker or map tap can remove them.
	 */
	private Circle myCircle;
	private Circle theOtherSideCircle;
	
	/**
	 * Shared service, used here only to build the info window views.
	 */
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	EnumLocationType enumLocationType;
	
	public MapOnTouchClickListener(BaiduMap mMap, Activity activity, CallRecord callRecord, EnumLocationType enumLocationType) {
		this.mMap = mMap;
		this.activity = activity;
		this.callRecord = callRecord;
		this.enumLocationType = enumLocationType;
	}

	@Override
	public void onMapClick(LatLng latLng) {
		// Hide the popup infowindow when user clickes on the map.
		mMap.hideInfoWindow();
		if (myCircle != null)
			myCircle.remove();
		if (theOtherSideCircle != null)
			theOtherSideCircle.remove();
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Stays true for any non-null marker, even when the code below throws. It is false only
		// when the map or the marker is null.
		boolean ans = true;
		
		if (mMap == null || marker == null) {
			ans = false;
		} else {
			try {
				if (myCircle != null) 
					myCircle.remove();
				if (theOtherSideCircle != null) 
					theOtherSideCircle.remove();
				
				// Fixed zoom level used for both parties.
				int currentZoomLevel = 20;	
				// Alpha 200 strokes with alpha 20 or 10 fills keep the circles translucent. Blue
				// marks the user and red marks the other side.
				int myLocationCircleLineColor = Color.argb(200, 51, 181, 229);
				int myLocationCircleFillColor = Color.argb(20, 51, 181, 229);
				int theOtherSideCircleLineColor = Color.argb(200, 255, 68, 68);
				int theOtherSideCircleFillColor = Color.argb(10, 255, 68, 68);
				
				String title = marker.getTitle();
				LatLng zoomCenter = null;
				MapStatusUpdate u = null;
				
				// The radius comes from the marker's extra bundle. A missing key gives 0 and draws
				// a zero-radius circle. A null bundle throws, and the exception is only logged.
				int radius = marker.getExtraInfo().getInt("KEY_RADIUS_IN_MARKER");
				// The user's own marker title carries the my_location string. Every other marker
				// is treated as the other side.
				if (title.contains(activity.getString(R.string.my_location))){
					myCircle = (Circle)mMap.addOverlay(new CircleOptions()
					.center(marker.getPosition())
					.radius(radius)
					.stroke(new Stroke(1, myLocationCircleLineColor))
					.fillColor(myLocationCircleFillColor)); 
					
					// The zoom centre comes from the call record, not from the marker, and a null
					// coordinate becomes 0. The point is then converted for the Baidu map
					// according to enumLocationType.
					zoomCenter = new LatLng(
							callRecord.myLat == null ? 0:callRecord.myLat,
							callRecord.myLng == null ? 0:callRecord.myLng);
					
					zoomCenter = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(zoomCenter, enumLocationType);
					
					// The popup layout is inflated without a parent. setupInfoWindow fills it with
					// the title and the user's address.
					ViewGroup contactIconRelativeLayout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.map_popup_view, null);
					
					mMap.showInfoWindow(new InfoWindow(groupLocationService.setupInfoWindow(activity, contactIconRelativeLayout, 
							title, callRecord.myAddress, GroupMemberLocation.EnumGrMemLocType.LOCATION, null, null, 
							activity.getResources().getDimensionPixelSize(
									R.dimen.map_info_window_contact_icon_with_triangle_oval_margin_bottom_dp)), 
							marker.getPosition(), 0));							
					
					// Zoom map
					u = MapStatusUpdateFactory.newLatLngZoom(zoomCenter, currentZoomLevel);
				} else {
					// A zIndex of -1 places the other side's circle beneath overlays with a higher
					// zIndex.
					theOtherSideCircle = (Circle)mMap.addOverlay(new CircleOptions()
					.center(marker.getPosition())
					.radius(radius)
					.stroke(new Stroke(1, theOtherSideCircleLineColor))
					.zIndex(-1)
					.fillColor(theOtherSideCircleFillColor));
					
					// Set the popup info window.
					getContactNameAndShowInfoWindow(marker);
					
					// Zoom map
					zoomCenter = new LatLng(
							callRecord.theOtherSideLat == null ? 0:callRecord.theOtherSideLat,
							callRecord.theOtherSideLng == null ? 0:callRecord.theOtherSideLng);
					zoomCenter = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(zoomCenter, enumLocationType);
					u = MapStatusUpdateFactory.newLatLngZoom(zoomCenter, currentZoomLevel);
				}		
				// A single animation applies whichever update the chosen branch built.
				mMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class TuxinMapOnMarkerClickListener, method onMarkerClick", e);                    
		}
	}
		
		return ans;
	}

	/**
	 * Fetches the contact name for the call record's phone number and shows the other side's info window.
	 * @param marker
	 */
	private void getContactNameAndShowInfoWindow(final Marker marker) {
		// With no phone number, no lookup runs and no info window appears for the other side.
		if (callRecord.phoneNumber != null) {
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Runs when the async task posts its result. The name is read from the message
					// bundle and is null if the key is absent.
					String contactName = msg.getData().getString("KEY_THE_OTHER_USER_CONTACT_NAME");
					 
					String enumLocationtypeString = "";
					// A null location type is labelled as network. Any other non-NETWORK value is
					// labelled as GPS.
					if (enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)){
						enumLocationtypeString = activity.getString(R.string.network);
					} else {
						enumLocationtypeString = activity.getString(R.string.gps);
					}
					// The accuracy suffix is added only when the other side's radius is known. The
					// radius is cut to a whole number by intValue, e.g. 37.8 becomes 37.
					String theOtherSidePopupTitle = activity.getString(R.string.someone_location, contactName) +
							(callRecord.theOtherSideRadius == null ? "":
									activity.getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.theOtherSideRadius.intValue()));
					// The marker keeps this title, so later taps see the contact-name title.
					marker.setTitle(theOtherSidePopupTitle);

					ViewGroup contactIconRelativeLayout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.map_popup_view, null);
					mMap.showInfoWindow(new InfoWindow(groupLocationService.setupInfoWindow(activity, contactIconRelativeLayout, 
							theOtherSidePopupTitle, callRecord.theOtherSideAddress, GroupMemberLocation.EnumGrMemLocType.LOCATION, null, null, 
							activity.getResources().getDimensionPixelSize(
									R.dimen.map_info_window_contact_icon_with_triangle_oval_margin_bottom_dp)), 
							marker.getPosition(), 0));
				}
			};
			new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, activity, callRecord.phoneNumber).execute();
		}
	}	
}
