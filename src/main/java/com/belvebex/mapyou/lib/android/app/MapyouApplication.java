package com.belvebex.mapyou.lib.android.app;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

/**
 * Base application of the library: starts the database layer and tracks whether one of the
 * library's activities is in the foreground (set by AbstractBaseActivity.onResume/onPause).
 */
public class MapyouApplication extends Application {

	private static volatile boolean activityVisible;

	@Override
	public void onCreate() {
		super.onCreate();
		ActiveAndroid.initialize(this);
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
}
