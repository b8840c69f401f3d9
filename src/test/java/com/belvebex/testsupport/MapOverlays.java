package com.belvebex.testsupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;

/** What the map stand-in keeps and shows: its overlays, read back in the order they were added. */
public class MapOverlays {

	@SuppressWarnings("unchecked")
	public static <T extends Overlay> List<T> of(BaiduMap map, Class<T> kind) throws Exception {
		Field field = BaiduMap.class.getDeclaredField("overlays");
		field.setAccessible(true);
		List<T> found = new ArrayList<T>();
		for (Overlay overlay : (List<Overlay>) field.get(map)) {
			if (kind.isInstance(overlay)) {
				found.add((T) overlay);
			}
		}
		return found;
	}

	/** The markers that carry a title: the members' and my messages' markers. */
	public static List<Marker> titled(BaiduMap map) throws Exception {
		List<Marker> titled = new ArrayList<Marker>();
		for (Marker marker : of(map, Marker.class)) {
			if (marker.getTitle() != null) {
				titled.add(marker);
			}
		}
		return titled;
	}
}
