package com.belvebex.tuxin.android.common;

import com.baidu.mapapi.model.LatLng;

/**
 * Map tuning values for the Baidu map. The side step is three times the vertical step (0.0003 vs
 * 0.0001), so icons spread wider than they stack. LatLng takes latitude first, so 39.959836 is the
 * latitude, even though the comment lists longitude first.
 */
public class TuxinAndroidConstants {
	//在同一个地点的距离，user以另一个user为中心时，达到这一范围之外才会显示的
	public final static float INTERVAL_IN_THE_SAME_LOCATION = 0.0001f;
	
	//在组员以组长为中心，组员演示时，每次的上下移动高度
	public final static float HEIGHT_IN_THE_SAME_LOCATION = 0.0001f;
	
	//为了不遮挡住其他组员的图像，演示时左右移动宽度
	public final static float WIDTH_OF_IMAGE_IN_THE_SAME_LOCATION = 0.0003f;
	
	//baidu地图
	//北京的地理坐标：116.31985度　39.959836度 The coordinates of Beijing
    public final static LatLng BEIJING_LAT_LNG = new LatLng(39.959836, 116.31985);

    //zoom level of broaden world view
    public final static int BAIDU_MAP_ZOOM_LEVEL_1 = 1;

	//zoom level of close street view
	public final static float BAIDU_MAP_CLOSE_ZOOM_LEVEL = 20f;

	//animate duration of baidu map
	public final static int BAIDU_MAP_ANIMATE_DURATION_MS = 500;
}
