/*
 * Initializes the Baidu map SDK, then writes this app's concrete activity, fragment and service
 * classes, plus two location clients, into static fields of MapyouAndroidConstants so that shared
 * library code can use them. The order matters: the parent application's setup runs first, then
 * the SDK is initialized, and only then are the fields filled. Library code that reads one of
 * these fields gets this app's class only after onCreate has finished.
 */
package com.belvebex.tuxin.android.app;

import com.baidu.mapapi.SDKInitializer;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.tuxin.android.activity.BaidumapOfflineMapDownloadActivity;
import com.belvebex.tuxin.android.activity.CallHistoryListActivity;
import com.belvebex.tuxin.android.activity.GroupLocationActivity;
import com.belvebex.tuxin.android.activity.LocationMapDetailActivity;
import com.belvebex.tuxin.android.activity.MapActivity;
import com.belvebex.tuxin.android.activity.MyLocationMapActivity;
import com.belvebex.tuxin.android.activity.RegisterStep1Activity;
import com.belvebex.tuxin.android.listener.LocationClientForAmap;
import com.belvebex.tuxin.android.systemservice.CallMonitorSystemService;
import com.belvebex.tuxin.android.ui.CallHistoryListFragment;
import com.belvebex.tuxin.android.ui.ProfileDetailFragment;

public class TuxinApplication extends MapyouApplication{
	@Override
	public void onCreate() {
		// The parent application's own setup must run before the SDK is initialized and before
		// this app's classes are wired in.
		super.onCreate();
		
		// baidu地图需要先初始化SDK
		SDKInitializer.initialize(this);
		
		// 使用baidu地图，需要设置相应的子类名称
		initSpecialActivityClass();
	}
	
	/**
	 * 为通用库设置本应用对应的子类
	 */
	private void initSpecialActivityClass(){
		// Each assignment overwrites one static slot in MapyouAndroidConstants; nothing here
		// checks whether the slot was already set.
		MapyouAndroidConstants.groupLocationActivity = GroupLocationActivity.class;
		MapyouAndroidConstants.callHistoryListActivity = CallHistoryListActivity.class;
		MapyouAndroidConstants.registerStep1Activity = RegisterStep1Activity.class;
		MapyouAndroidConstants.mapActivity = MapActivity.class;
		MapyouAndroidConstants.callMonitorSystemService = CallMonitorSystemService.class;
		
		MapyouAndroidConstants.callHistoryListFragment = CallHistoryListFragment.class;
		MapyouAndroidConstants.profileDetailFragment = ProfileDetailFragment.class;
		
		MapyouAndroidConstants.baidumapOfflineDownloadActivity = BaidumapOfflineMapDownloadActivity.class;
		
		MapyouAndroidConstants.myLocationMapActivity = MyLocationMapActivity.class;
		MapyouAndroidConstants.locationMapDetailActivity = LocationMapDetailActivity.class;
		
		// Both clients are built from the application context rather than an activity, so they are
		// not tied to one screen's lifetime; they come from two separate factory methods and go
		// into two separate slots.
		MapyouAndroidConstants.myLocationClient = LocationClientForAmap.getInstance(getApplicationContext());
		MapyouAndroidConstants.theOtherLocationClient = LocationClientForAmap.getAnotherInstance(getApplicationContext());
	}
}
