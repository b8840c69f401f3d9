/*
 * Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map). It shows no map tiles: it draws a
 * plain background with the overlays of its BaiduMap (circles, lines and marker icons, by zIndex) and
 * the info window shown, and it turns a tap into onMarkerClick for the topmost marker whose icon was
 * hit, or into onMapClick with the tapped position. Taps on the info window are left to the app.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads its BaiduMap's overlays, info window and projection on each draw, and BaiduMap's changes
 * invalidate it through the view field set in the constructor; unlike the real map, the
 * my-location layer and its data are never drawn.
 */
public class MapView extends View {

	private static final int BACKGROUND_COLOR = 0xFFEDEAE2;

	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private float downX;
	private float downY;

	public MapView(Context context) {
		this(context, null, new BaiduMap());
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, new BaiduMap());
	}

	MapView(Context context, AttributeSet attrs, BaiduMap map) {
		super(context, attrs);
		this.map = map;
		map.view = this;
		setBackgroundColor(BACKGROUND_COLOR);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * The stand-in draws no zoom controls.
	 */
	public void showZoomControls(boolean show) {
	}

	/**
	 * These lifecycle calls do nothing here, whereas the real MapView pauses, resumes and frees
	 * its map rendering through them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0 && !map.loaded) {
			post(new Runnable() {
				@Override
				public void run() {
					map.onLoaded();
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		for (Overlay overlay : overlaysByZIndex()) {
			if (overlay instanceof Circle) {
				Circle circle = (Circle) overlay;
				Point center = projection.toScreenLocation(circle.center);
				float radius = projection.metresToPixels(circle.radius, circle.center.latitude);
				paint.setPathEffect(null);
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(circle.fillColor);
				canvas.drawCircle(center.x, center.y, radius, paint);
				if (circle.stroke != null) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(circle.stroke.strokeWidth);
					paint.setColor(circle.stroke.color);
					canvas.drawCircle(center.x, center.y, radius, paint);
				}
			} else if (overlay instanceof Polyline) {
				Polyline polyline = (Polyline) overlay;
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(polyline.width);
				paint.setColor(polyline.color);
				paint.setPathEffect(polyline.dottedLine ? new DashPathEffect(new float[] { 10, 10 }, 0) : null);
				for (int i = 1; i < polyline.points.size(); i++) {
					Point from = projection.toScreenLocation(polyline.points.get(i - 1));
					Point to = projection.toScreenLocation(polyline.points.get(i));
					canvas.drawLine(from.x, from.y, to.x, to.y, paint);
				}
			} else if (overlay instanceof Marker) {
				Marker marker = (Marker) overlay;
				RectF bounds = iconBounds(marker);
				if (bounds != null) {
					canvas.drawBitmap(marker.icon.bitmap, bounds.left, bounds.top, paint);
				}
			}
		}
		InfoWindow infoWindow = map.infoWindow;
		if (infoWindow != null) {
			RectF bounds = infoWindowBounds(infoWindow);
			canvas.save();
			canvas.translate(bounds.left, bounds.top);
			infoWindow.view.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				onTap(event.getX(), event.getY());
			}
		}
		// Every touch is consumed, but only a tap within touch slop acts; unlike the real view,
		// drags and pinches neither pan nor zoom the map.
		return true;
	}

	private void onTap(float x, float y) {
		InfoWindow infoWindow = map.infoWindow;
		if (infoWindow != null && infoWindowBounds(infoWindow).contains(x, y)) {
			return;
		}
		List<Overlay> overlays = overlaysByZIndex();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i) instanceof Marker) {
				Marker marker = (Marker) overlays.get(i);
				RectF bounds = iconBounds(marker);
				if (bounds != null && bounds.contains(x, y)) {
					if (map.onMarkerClickListener != null) {
						map.onMarkerClickListener.onMarkerClick(marker);
					}
					return;
				}
			}
		}
		if (map.onMapClickListener != null) {
			LatLng latLng = map.getProjection().fromScreenLocation(x, y);
			map.onMapClickListener.onMapClick(latLng);
		}
	}

	private List<Overlay> overlaysByZIndex() {
		List<Overlay> overlays = new ArrayList<Overlay>(map.overlays);
		Collections.sort(overlays, new Comparator<Overlay>() {
			@Override
			public int compare(Overlay lhs, Overlay rhs) {
				return lhs.zIndex < rhs.zIndex ? -1 : (lhs.zIndex == rhs.zIndex ? 0 : 1);
			}
		});
		return overlays;
	}

	/**
	 * Where the marker's icon is drawn, or null when it has none to draw.
	 */
	private RectF iconBounds(Marker marker) {
		if (marker.position == null || marker.icon == null || marker.icon.bitmap == null || marker.icon.bitmap.isRecycled()) {
			return null;
		}
		Point point = map.getProjection().toScreenLocation(marker.position);
		float width = marker.icon.bitmap.getWidth();
		float height = marker.icon.bitmap.getHeight();
		float left = point.x - marker.anchorX * width;
		float top = point.y - marker.anchorY * height;
		return new RectF(left, top, left + width, top + height);
	}

	/**
	 * The info window is centred above its position, its bottom yOffset pixels above it.
	 */
	private RectF infoWindowBounds(InfoWindow infoWindow) {
		Point point = map.getProjection().toScreenLocation(infoWindow.position);
		float width = infoWindow.view.getWidth();
		float height = infoWindow.view.getHeight();
		float left = point.x - width / 2;
		float top = point.y - height - infoWindow.yOffset;
		return new RectF(left, top, left + width, top + height);
	}
}
