/*
 * Stand-in for the Baidu map SDK's BaiduMap (com.baidu.mapapi.map). It renders no map: it keeps the
 * overlays, the map status, the listeners, the my-location layer's settings and data, and the info
 * window shown, and its MapView draws the overlays and the info window on a plain background and
 * reports taps to the listeners. Changes of map status take effect at once, without animation.
 */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	/**
	 * In the order they were added.
	 */
	final List<Overlay> overlays = new ArrayList<Overlay>();
	MapStatus mapStatus = new MapStatus(new LatLng(39.915, 116.404), 12);
	InfoWindow infoWindow;
	OnMapClickListener onMapClickListener;
	OnMarkerClickListener onMarkerClickListener;
	OnMapLoadedCallback onMapLoadedCallback;
	boolean myLocationEnabled;
	MyLocationConfiguration myLocationConfiguration;
	MyLocationData myLocationData;
	/**
	 * Set once the map view has been laid out for the first time.
	 */
	boolean loaded;
	/**
	 * The MapView that shows this map, once there is one.
	 */
	View view;
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);

	BaiduMap() {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		redraw();
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
		redraw();
	}

	/**
	 * Removes every overlay and the info window.
	 */
	public void clear() {
		for (Overlay overlay : overlays) {
			overlay.map = null;
		}
		overlays.clear();
		infoWindow = null;
		redraw();
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapStatus = update.applyTo(mapStatus, width(), height());
		redraw();
	}

	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	/**
	 * Replaces the info window shown. The window's view is measured and laid out here, at its own
	 * size, as the view is shown as it is at this moment.
	 */
	public void showInfoWindow(InfoWindow infoWindow) {
		View infoView = infoWindow.view;
		infoView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		infoView.layout(0, 0, infoView.getMeasuredWidth(), infoView.getMeasuredHeight());
		this.infoWindow = infoWindow;
		redraw();
	}

	public void hideInfoWindow() {
		infoWindow = null;
		redraw();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	/**
	 * The callback is called once, when the map view is first laid out.
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		this.onMapLoadedCallback = callback;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		this.myLocationConfiguration = configuration;
	}

	public void setMyLocationData(MyLocationData data) {
		this.myLocationData = data;
	}

	void onLoaded() {
		if (!loaded) {
			loaded = true;
			if (onMapLoadedCallback != null) {
				onMapLoadedCallback.onMapLoaded();
			}
		}
	}

	/**
	 * The map view's size, or the screen's while the view is not laid out.
	 */
	int width() {
		return view != null && view.getWidth() > 0 ? view.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	int height() {
		return view != null && view.getHeight() > 0 ? view.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	private void redraw() {
		if (view != null) {
			view.postInvalidate();
		}
	}
}
