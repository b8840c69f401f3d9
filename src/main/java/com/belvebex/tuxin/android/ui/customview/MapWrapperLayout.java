package com.belvebex.tuxin.android.ui.customview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;

/**
 * Wraps the map view, which fills it, and hands touches on to the info window shown on the map, so the
 * window's elements can react to presses (see OnInfoWindowElemTouchListener). The map only shows the
 * info window's view; it does not take part in the layout.
 */
public class MapWrapperLayout extends RelativeLayout {

	private BaiduMap map;
	private LatLng latLng;
	private View infoWindow;
	/**
	 * Pixels between the map position and the bottom of the info window.
	 */
	private int bottomOffsetPixels;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(int bottomOffsetPixels) {
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * Null stops handing touches on.
	 */
	public void setInfoWindow(View infoWindow) {
		this.infoWindow = infoWindow;
	}

	public void setInfoWindowAndMapLatLng(View infoWindow, BaiduMap map, LatLng latLng) {
		this.infoWindow = infoWindow;
		this.map = map;
		this.latLng = latLng;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (infoWindow != null && map != null && latLng != null) {
			// The window is centred above its map position.
			Point point = map.getProjection().toScreenLocation(latLng);
			MotionEvent copyEv = MotionEvent.obtain(ev);
			copyEv.offsetLocation(-point.x + (infoWindow.getWidth() / 2), -point.y + infoWindow.getHeight() + bottomOffsetPixels);
			handled = infoWindow.dispatchTouchEvent(copyEv);
			copyEv.recycle();
		}
		return handled || super.dispatchTouchEvent(ev);
	}
}
