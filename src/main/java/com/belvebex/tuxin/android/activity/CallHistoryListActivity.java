/*
 * Call history screen locked to portrait. On each resume it sets the home layout unless the shared
 * flag marks a return from an internal page and the drawer layout is already present, then clears
 * that flag.
 */
package com.belvebex.tuxin.android.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belvebex.mapyou.lib.android.activity.AbstractNavigationDrawerActivity;
import com.belvebex.tuxin.android.R;

public class CallHistoryListActivity extends AbstractNavigationDrawerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setTitle(R.string.call_history);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!sharedPref.getBoolean("GO_BACK_FROM_INTERNAL_PAGE", false) || findViewById(R.id.drawer_layout) == null) {
			setContentView(R.layout.home);
		}
		
		editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", false);
		editor.apply();
	}
}
