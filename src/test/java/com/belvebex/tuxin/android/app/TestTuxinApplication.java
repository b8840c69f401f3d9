package com.belvebex.tuxin.android.app;

import org.robolectric.util.ReflectionHelpers;

import android.support.v4.content.LocalBroadcastManager;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.receivers.PhoneStateChangeReceiver;
import com.belvebex.tuxin.android.listener.LocationClientForAmap;

/**
 * The app's Application in tests (Robolectric takes Test + the manifest's application class): each test is a
 * fresh process, so the statics that the app keeps for its whole process are cleared before the app starts.
 */
public class TestTuxinApplication extends TuxinApplication {

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(LocationClientForAmap.class, "instance", null);
		ReflectionHelpers.setStaticField(LocationClientForAmap.class, "anotherInstance", null);
		ReflectionHelpers.setStaticField(PhoneStateChangeReceiver.class, "tm", null);
		ReflectionHelpers.setStaticField(MapyouAndroidCommonUtils.class, "wakeLock", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		super.onCreate();
	}
}
