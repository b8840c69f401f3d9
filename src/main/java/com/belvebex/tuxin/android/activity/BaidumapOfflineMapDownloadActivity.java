/*
 * Lets the user download and manage offline city maps through the Baidu offline map SDK. onCreate
 * creates one MKOfflineMap, initializes it with this activity as listener, then initView wires
 * three panels (hot cities, local downloads and search results), of which one is visible at a
 * time. The adapters read the activity's lists directly, so those lists must be refreshed and the
 * adapter notified. SDK progress reaches onGetOfflineMapState, which reloads the local list, and
 * the handle is destroyed in onDestroy.
 */
package com.belvebex.tuxin.android.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.belvebex.mapyou.lib.android.activity.AbstractNavigationDrawerActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.tuxin.android.R;

import java.util.ArrayList;
import java.util.List;

public class BaidumapOfflineMapDownloadActivity extends AbstractNavigationDrawerActivity implements MKOfflineMapListener {

	/**
	 * Substring searched for in SDK city names to put the whole-country package at the top of the
	 * hot list.
	 */
	private static final String WHOLE_COUNTRY = "全国";
	private static final String BEIJING = "北京";
	private static final String SHANGHAI = "上海";

	/**
	 * Single offline map handle, created in onCreate and destroyed in onDestroy; every download,
	 * pause, remove and list query in this activity goes through it.
	 */
	private MKOfflineMap mOffline = null;
	private TextView cityNameView;
	private Button searchButton;
	/**
	 * Snapshot of the SDK's update info that backs DownloadListManagerAdapter; initView and
	 * updateView replace it, turning a null result into an empty list so it is never null after
	 * initView.
	 */
	private ArrayList<MKOLUpdateElement> localMapList = null;
	private DownloadListManagerAdapter lAdapter = null;
	
	Button hotDownloadButton;
	Button downloadManagementButton;
	LinearLayout cityListLayout;
	LinearLayout localMapLayout;
	LinearLayout searchResultLayout;
	ListView hotCityListView;
	ListView localMapListView;
	ListView searchResultListView;
	
	SearchRecordListAdapter resultListAdapter;
	
	/**
	 * Handed by reference to SearchRecordListAdapter instances, so these lists are changed in
	 * place with clear and add rather than reassigned.
	 */
	List<MKOLSearchRecord> searchResultList = new ArrayList<MKOLSearchRecord>();
	List<MKOLSearchRecord> hotdownloadList = new ArrayList<MKOLSearchRecord>();
	
	/**
	 * Makes the "do not leave this page" toast appear only for the first download started in this
	 * activity instance.
	 */
	private boolean isNotLeaveCurrentPageMessageDisplayed = false;
	/**
	 * Field initializers run after the superclass constructor, so this holds the activity itself;
	 * the adapters use it to inflate rows.
	 */
	Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setTitle(R.string.baidumap_offline_download);
		setContentView(R.layout.baidumap_offline_package);

		mOffline = new MKOfflineMap();
		// init receives this activity as the MKOfflineMapListener and must run before initView,
		// which queries the city and update lists.
		mOffline.init(this);

		initView();
	}

	private void initView() {
		cityNameView = (TextView) findViewById(R.id.city_name);
		searchButton = (Button) findViewById(R.id.search);
		
		cityListLayout = (LinearLayout) findViewById(R.id.citylist_layout);
		localMapLayout = (LinearLayout) findViewById(R.id.localmap_layout);
		searchResultLayout = (LinearLayout) findViewById(R.id.cityResult_layout);

		hotCityListView = (ListView) findViewById(R.id.hot_city_list);
		searchResultListView = (ListView) findViewById(R.id.citySearchResult);

		hotDownloadButton = (Button) findViewById(R.id.hot_city_button);
		downloadManagementButton = (Button) findViewById(R.id.download_management_button);

		hotDownloadButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickHotDownloadButton();
			}
		});

		downloadManagementButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickDownloadManagementButton();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});
		
		// The hot list is filled before its adapter is created.
		initHotDownloadList();
		
		hotCityListView.setAdapter(new SearchRecordListAdapter(hotdownloadList));
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		localMapListView = (ListView) findViewById(R.id.localmaplist);
		lAdapter = new DownloadListManagerAdapter();
		localMapListView.setAdapter(lAdapter);
		resultListAdapter = new SearchRecordListAdapter(searchResultList);
		searchResultListView.setAdapter(resultListAdapter);
		// Opens on the hot-city panel with the button styles to match.
		clickHotDownloadButton();
	}

	/**
	 * Builds hotdownloadList: first the first offline city whose name contains the whole-country
	 * text, then every hot city. If a hot city has the same name as that front entry, the front
	 * entry is cleared so the record appears only once, in the hot list's own position; otherwise
	 * it stays on top, followed by the hot cities.
	 */
	protected void initHotDownloadList() {
		List<MKOLSearchRecord> allCityList = mOffline.getOfflineCityList();
		
		// Add whole country as top option
		for (MKOLSearchRecord city : allCityList) {
			if (city.cityName.contains(WHOLE_COUNTRY)) {
				hotdownloadList.add(city);
				break;
			}
		}
		
		List<MKOLSearchRecord> hotCityList = mOffline.getHotCityList();
		if (hotCityList != null) {
			for (MKOLSearchRecord city : hotCityList) {
				// The isEmpty check covers the case where no whole-country record was found.
				if (!hotdownloadList.isEmpty() && city.cityName.equals(hotdownloadList.get(0).cityName)) {
					hotdownloadList.clear();
					break;
				}
			}
			
			hotdownloadList.addAll(hotCityList);
		}
	}

	/**
	 * Each of the panel switchers hides the two other layouts and shows one; the selected tab
	 * button gets the green style with white text, and the other gets grey with the accent color.
	 */
	public void clickHotDownloadButton() {
		localMapLayout.setVisibility(View.GONE);
		searchResultLayout.setVisibility(View.GONE);
		cityListLayout.setVisibility(View.VISIBLE);
		
		hotDownloadButton.setBackgroundResource(R.drawable.green_button);
		hotDownloadButton.setTextColor(getResources().getColor(android.R.color.white));
		downloadManagementButton.setBackgroundResource(R.drawable.grey_button);
		downloadManagementButton.setTextColor(getResources().getColor(R.color.accent_5));
	}

	public void clickDownloadManagementButton() {
		localMapLayout.setVisibility(View.VISIBLE);
		cityListLayout.setVisibility(View.GONE);
		searchResultLayout.setVisibility(View.GONE);
		
		downloadManagementButton.setBackgroundResource(R.drawable.green_button);
		downloadManagementButton.setTextColor(getResources().getColor(android.R.color.white));
		hotDownloadButton.setBackgroundResource(R.drawable.grey_button);
		hotDownloadButton.setTextColor(getResources().getColor(R.color.accent_5));
	}
	
	/**
	 * Search marks neither tab as selected, clears the previous results and refills them from
	 * searchCity using the typed text; a null result leaves the list empty.
	 */
	public void search() {
		hotDownloadButton.setBackgroundResource(R.drawable.grey_button);
		hotDownloadButton.setTextColor(getResources().getColor(R.color.accent_5));
		downloadManagementButton.setBackgroundResource(R.drawable.grey_button);
		downloadManagementButton.setTextColor(getResources().getColor(R.color.accent_5));
		
		localMapLayout.setVisibility(View.GONE);
		cityListLayout.setVisibility(View.GONE);
		searchResultLayout.setVisibility(View.VISIBLE);
		
		searchResultList.clear();
		ArrayList<MKOLSearchRecord> records = mOffline.searchCity(cityNameView.getText().toString());
		if (records != null) {
			for (MKOLSearchRecord cityRecord : records) {
				searchResultList.add(cityRecord);
			}
		}
		// The list was changed in place, so the adapter only needs to be told to redraw.
		resultListAdapter.notifyDataSetChanged();
	}

	/**
	 * Starts the SDK download for the city id, shows the toast once, then switches to the download
	 * management panel.
	 */
	protected void startDownloadCityMap(int cityid) {
		mOffline.start(cityid);
		
		if (!isNotLeaveCurrentPageMessageDisplayed) {
			Toast.makeText(this, getString(R.string.do_not_leave_current_page_while_download_map), Toast.LENGTH_LONG).show();
			isNotLeaveCurrentPageMessageDisplayed = true;
		}
		
		clickDownloadManagementButton();
	}

	protected void stopDownloadCityMap(int cityid) {
		mOffline.pause(cityid);
	}

	/**
	 * Removes the city's map and reloads the local list so its row disappears.
	 */
	protected void removeCityMap(int cityid) {
		mOffline.remove(cityid);
		updateView();
	}

	/**
	 * Reassigns localMapList from the SDK; the adapter reads the field on every getCount and
	 * getItem, so after notifyDataSetChanged it shows the new list.
	 */
	protected void updateView() {
		localMapList = mOffline.getAllUpdateInfo();
		if (localMapList == null) {
			localMapList = new ArrayList<MKOLUpdateElement>();
		}
		lAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The SDK handle is released before the superclass teardown.
		mOffline.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		// For download updates, state is passed to getUpdateInfo as the city id, and the list
		// reloads only when that info exists; for new offline packages, state is only logged as a
		// count.
		switch (type) {
			case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
				MKOLUpdateElement update = mOffline.getUpdateInfo(state);
				// Process the obtained update object
				if (update != null) {
					updateView();
				}
			}
			break;
			case MKOfflineMap.TYPE_NEW_OFFLINE:
				Log.d("Offline", String.format("add offlinemap num:%d", state));
				break;
			default:
				break;
		}
	}

	/**
	 * Rows for the local map list, backed by the outer localMapList field; item ids are simply the
	 * positions.
	 */
	protected class DownloadListManagerAdapter extends BaseAdapter {

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return localMapList.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int index) {
			return localMapList.get(index);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int index) {
			return index;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int index, View contentView, ViewGroup parent) {

			final MKOLUpdateElement updateElement = (MKOLUpdateElement) getItem(index);
			// A fresh row is inflated on every call and contentView is not reused, so each row
			// gets new listeners bound to its own element.
			View view = View.inflate(context, R.layout.baidumap_offline_localmap_list, null);
			initViewItem(view, updateElement);
			return view;
		}

		void initViewItem(View view, final MKOLUpdateElement updateElement) {
			final Button removeButton = (Button) view.findViewById(R.id.remove);
			final Button updateButton = (Button) view.findViewById(R.id.update);
			final TextView title = (TextView) view.findViewById(R.id.title);
			final TextView updateIndicator = (TextView) view.findViewById(R.id.update_indicator);
			final TextView ratio = (TextView) view.findViewById(R.id.ratio);

			// The ratio is shown as a percentage, for example 45 becomes "45%".
			ratio.setText(updateElement.ratio + "%");
			title.setText(updateElement.cityName);
			// When the SDK flags an update, the update button appears and the indicator says an
			// update is available; otherwise the button is hidden and the indicator reads newest.
			if (updateElement.update) {
				updateButton.setVisibility(View.VISIBLE);
				updateIndicator.setText(getString(R.string.update_available));
			} else {
				updateButton.setVisibility(View.GONE);
				updateIndicator.setText(getString(R.string.newest));
			}

			updateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Re-download the city map to get the newest version
					mOffline.remove(updateElement.cityID);
					mOffline.start(updateElement.cityID);
					updateView();
				}
			});
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mOffline.remove(updateElement.cityID);
					updateView();
				}
			});

		}
	}

	/**
	 * Adapter over a list passed in by reference; the same class serves both the hot list and the
	 * search results.
	 */
	protected class SearchRecordListAdapter extends BaseAdapter {

		List<MKOLSearchRecord> searchRecords;

		public SearchRecordListAdapter(List<MKOLSearchRecord> searchRecords) {
			this.searchRecords = searchRecords;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return searchRecords.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int index) {
			return searchRecords.get(index);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int index) {
			return index;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			MKOLSearchRecord searchRecord = (MKOLSearchRecord) getItem(position);

			View view = View.inflate(context, R.layout.baidumap_search_result_list, null);
			initViewItem(view, searchRecord);
			return view;
		}

		void initViewItem(View view, final MKOLSearchRecord data) {
			Button download = (Button) view.findViewById(R.id.download);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView size = (TextView) view.findViewById(R.id.size);

			// The record's size goes through the shared formatting utility before display.
			size.setText(MapyouAndroidCommonUtils.FormatDataSize(data.size));
			title.setText(data.cityName);
			download.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// startDownloadCityMap already switches panels; the reload here adds the new
					// city to the local list as a row.
					startDownloadCityMap(data.cityID);

					updateView();
					clickDownloadManagementButton();
				}
			});
		}
	}

}
