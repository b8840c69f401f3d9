/*
 * Feeds location fixes to the Baidu map's my-location layer. Each error-free fix is converted to
 * Baidu coordinates according to its location type and set as the map's location data. The first
 * fix that gets shown also pans the map to it. Once a GPS fix has arrived, later network or
 * untyped fixes are dropped until setHasObtainedGpsLocation resets the flag. A timeout only
 * disconnects the shared location client.
 */
package com.belvebex.tuxin.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.listener.LocationListener;
import com.belvebex.tuxin.android.common.TuxinAndroidConstants;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;

public class MyLocationListener implements LocationListener {
	boolean isFirstLoc = true; // 是否首次定位
	// 获得GPS定位之后，不再采信网络定位。
	private Boolean hasObtainedGpsLocation = false;
	
	BaiduMap mBaiduMap;
	Context context;
	SharedPreferences sharedPref;

	
	public MyLocationListener(Context context, BaiduMap baiduMap) {
		this.context = context;
		this.mBaiduMap = baiduMap;
		sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", 
				Context.MODE_PRIVATE);
		
		isFirstLoc = true;
	}

	@Override
	public void onLocationChanged(LocationData location) {
		// A failed fix leaves the map and both flags unchanged.
		if (location.getHasError())
			return;

		if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED))
			Toast.makeText(context, 
						"Get my location;" +
						" Address=" + location.getAddress() +
						"; Radius=" + location.getAccuracy() +
						"; locationType=" + location.getEnumLocationType()
					, Toast.LENGTH_SHORT).show();
		
		EnumLocationType enumLocationType = location.getEnumLocationType();
		// The flag is set before the filter below, so the GPS fix that sets it still passes.
		if (EnumLocationType.GPS.equals(enumLocationType)){
			 hasObtainedGpsLocation = true;
		}
		
		// E.g. after one GPS fix, a NETWORK fix or a fix with a null type returns here, while a
		// further GPS fix still updates the map.
		if (hasObtainedGpsLocation &&
				(enumLocationType == null ||
				enumLocationType.equals(EnumLocationType.NETWORK)))
			return;

		// The conversion is chosen by the fix's own location type.
		LatLng convertedLatlng = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(
				new LatLng(location.getLatitude(),
				        location.getLongitude()),
				    enumLocationType);
		// 构造定位数据
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getAccuracy())
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(100)
				.latitude(convertedLatlng.latitude)
				.longitude(convertedLatlng.longitude).build();
		// 设置定位数据
		mBaiduMap.setMyLocationData(locData);

		// isFirstLoc is cleared only when a fix reaches the map, so a failed or dropped fix does
		// not use up the initial pan.
		if (isFirstLoc) {
			isFirstLoc = false;
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(convertedLatlng); 
			mBaiduMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS); 
		}
	}

	@Override
	public void onTimeout() {
		// Unlike LocationListenerForCall, no message is shown on timeout.
		MapyouAndroidConstants.myLocationClient.disconnect();
	}
	
	/**
	 * Lets callers reset the GPS preference, e.g. passing false lets network fixes through again.
	 */
	public void setHasObtainedGpsLocation(boolean hasObtainedGpsLocation) {
		this.hasObtainedGpsLocation = hasObtainedGpsLocation;
	}
}
