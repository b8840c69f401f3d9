/*
 * Helpers that map a location provider name to an EnumLocationType and convert coordinates into
 * Baidu map coordinates, using that type to choose the source coordinate system. The list helper
 * applies the conversion in place to each group member location that has a latitude.
 */
package com.belvebex.tuxin.android.common;

import android.location.LocationManager;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;

import java.util.List;

public class TuxinAndroidUtils {
	/**
	 * Example: "network", or "lbs" in any letter case, yields NETWORK; "gps" yields GPS; null or
	 * any other string yields null.
	 */
	public static EnumLocationType getEnumLocationTypeByLocType(String locType){
		EnumLocationType enumLocationType = null;
		if(locType != null){
			if(locType.equals(LocationManager.NETWORK_PROVIDER) || locType.equalsIgnoreCase("lbs")){
				enumLocationType = EnumLocationType.NETWORK;
			}else if(locType.equals(LocationManager.GPS_PROVIDER)){
				enumLocationType = EnumLocationType.GPS;
			}
		}
		
		return enumLocationType;
	}
	
	public static LatLng convertCommonLatlngToBaiduLatlng(LatLng whereIfetchedLatLng, EnumLocationType enumLocationType){
		CoordinateConverter converter  = new CoordinateConverter();  
		// A null type is treated like NETWORK, so points of unknown origin are converted from
		// COMMON coordinates and only GPS readings use the GPS source type.
		if(enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)){
			converter.from(CoordType.COMMON);  
		}else{
			converter.from(CoordType.GPS);  
		}
        // whereIfetchedLatLng待转换坐标  
		converter.coord(whereIfetchedLatLng);  
        return converter.convert();
	}
	
	//BAIDU地图需要将地址转换为BAIDU地图对应的格式，因为两个地址的定位原理不同引起的
	public static void convertToBaiduLatLngForContactAddressInfoList(List<ContactAddressInfo> curContactAddressInfoList){
		//判断ContactAddressInfo列表是否存在
		if(curContactAddressInfoList != null){
			//逐行处理ContactAddressInfo
			for(ContactAddressInfo contactAddressInfo : curContactAddressInfoList){
				// Entries are changed in place and nothing is returned, so the list must hold
				// unconverted coordinates when this is called; a second call would shift them
				// again.
				GroupMemberLocation tempBaiduGmlInfo = contactAddressInfo.getGroupMemberLocation();
				//判断GML是否有效
				if(tempBaiduGmlInfo != null && tempBaiduGmlInfo.lat != null){
					//转换Gaode的坐标为Baidu的常规坐标
					LatLng preConvertedLatLngObj = new LatLng(tempBaiduGmlInfo.lat, tempBaiduGmlInfo.lng);
					LatLng afterConvertedLatLngObj = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(preConvertedLatLngObj, tempBaiduGmlInfo.enumLocationType);
					
					// The converted values overwrite the originals, so the source coordinates are
					// lost after this step.
					tempBaiduGmlInfo.lat = afterConvertedLatLngObj.latitude;
					tempBaiduGmlInfo.lng = afterConvertedLatLngObj.longitude;
				}
			}
		}
	}
}
