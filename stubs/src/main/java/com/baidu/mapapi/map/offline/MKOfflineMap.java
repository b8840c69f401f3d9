/*
 * Stand-in for the Baidu map SDK's offline maps (com.baidu.mapapi.map.offline.MKOfflineMap). Nothing is
 * downloaded: the cities that can be had are a small table here, always with a whole-country entry, and
 * a started download advances by 10 percent every half second on the main looper, telling the listener
 * each step. The maps on the device are kept for the whole process, so they outlive this object;
 * destroy pauses the downloads that it runs.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MKOfflineMap {

	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_NEW_OFFLINE = 6;

	private static final long STEP_MILLIS = 500;
	private static final int STEP_RATIO = 10;

	private static final MKOLSearchRecord[] CITIES = {
			new MKOLSearchRecord(1, "全国概略图", 9437184),
			new MKOLSearchRecord(2, "北京市", 26214400),
			new MKOLSearchRecord(3, "上海市", 20971520),
			new MKOLSearchRecord(4, "广州市", 17825792),
			new MKOLSearchRecord(5, "深圳市", 16777216),
			new MKOLSearchRecord(6, "天津市", 13631488),
			new MKOLSearchRecord(7, "重庆市", 15728640),
			new MKOLSearchRecord(8, "杭州市", 12582912),
			new MKOLSearchRecord(9, "成都市", 14680064),
			new MKOLSearchRecord(10, "武汉市", 13631488) };
	private static final int[] HOT_CITY_IDS = { 2, 3, 4, 5 };

	/**
	 * The offline maps on the device, by city id, in the order they were first started.
	 */
	private static final Map<Integer, MKOLUpdateElement> LOCAL_MAPS = new LinkedHashMap<Integer, MKOLUpdateElement>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Set<Integer> downloading = new LinkedHashSet<Integer>();
	private MKOfflineMapListener listener;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			for (Integer cityId : new ArrayList<Integer>(downloading)) {
				MKOLUpdateElement element = LOCAL_MAPS.get(cityId);
				if (element == null) {
					// removed through another MKOfflineMap
					downloading.remove(cityId);
					continue;
				}
				element.ratio = Math.min(100, element.ratio + STEP_RATIO);
				if (element.ratio == 100) {
					downloading.remove(cityId);
				}
				if (listener != null) {
					listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
				}
			}
			if (!downloading.isEmpty()) {
				handler.postDelayed(this, STEP_MILLIS);
			}
		}
	};

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	public void destroy() {
		handler.removeCallbacks(step);
		downloading.clear();
		listener = null;
	}

	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord city : CITIES) {
			cities.add(city);
		}
		return cities;
	}

	public ArrayList<MKOLSearchRecord> getHotCityList() {
		ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
		for (int cityId : HOT_CITY_IDS) {
			cities.add(findCity(cityId));
		}
		return cities;
	}

	/**
	 * The cities whose name contains the given text, or null when there is none.
	 */
	public ArrayList<MKOLSearchRecord> searchCity(String cityName) {
		ArrayList<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
		for (MKOLSearchRecord city : CITIES) {
			if (city.cityName.contains(cityName)) {
				cities.add(city);
			}
		}
		return cities.isEmpty() ? null : cities;
	}

	/**
	 * Starts or resumes the download of a city's map; false for an unknown city or a finished map.
	 */
	public boolean start(int cityId) {
		MKOLSearchRecord city = findCity(cityId);
		if (city == null) {
			return false;
		}
		MKOLUpdateElement element = LOCAL_MAPS.get(cityId);
		if (element == null) {
			element = new MKOLUpdateElement(cityId, city.cityName);
			LOCAL_MAPS.put(cityId, element);
		}
		if (element.ratio == 100) {
			return false;
		}
		if (downloading.add(cityId) && downloading.size() == 1) {
			handler.removeCallbacks(step);
			handler.postDelayed(step, STEP_MILLIS);
		}
		return true;
	}

	public boolean pause(int cityId) {
		return downloading.remove(cityId);
	}

	public boolean remove(int cityId) {
		downloading.remove(cityId);
		return LOCAL_MAPS.remove(cityId) != null;
	}

	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return new ArrayList<MKOLUpdateElement>(LOCAL_MAPS.values());
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return LOCAL_MAPS.get(cityId);
	}

	private static MKOLSearchRecord findCity(int cityId) {
		for (MKOLSearchRecord city : CITIES) {
			if (city.cityID == cityId) {
				return city;
			}
		}
		return null;
	}
}
