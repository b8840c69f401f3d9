/*
 * Stand-in for the Baidu map SDK's SupportMapFragment (com.baidu.mapapi.map): a support-library
 * fragment showing a stand-in MapView. Its BaiduMap exists from the start, so getBaiduMap never
 * returns null.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final BaiduMap baiduMap = new BaiduMap();

	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MapView(getActivity(), null, baiduMap);
	}

	public BaiduMap getBaiduMap() {
		return baiduMap;
	}
}
