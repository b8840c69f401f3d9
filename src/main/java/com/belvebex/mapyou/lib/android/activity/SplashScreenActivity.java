/*
 * Routes every launch to MainActivity. A user with a non-zero stored account key gets the splash
 * layout for SPLASH_TIME_OUT ms; otherwise MainActivity starts at once. onPause cancels the
 * delayed start, so it fires only while the screen is in front.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import com.belvebex.mapyou.lib.R;

public class SplashScreenActivity extends Activity {

	/**
	 * Delay in milliseconds before a registered user leaves the splash screen.
	 */
	private static int SPLASH_TIME_OUT = 500;
	private Activity activity = this;
	private SharedPreferences sharedPref;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.splash_screen);
		sharedPref = getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A value of 0, the default when the key is absent, means no account is saved, so the
		// splash delay is skipped.
		if (sharedPref.getLong(
				"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY",
				0) != 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(new Intent(activity, MainActivity.class));
					finish();
				}
			}, SPLASH_TIME_OUT);
		} else {
			startActivity(new Intent(activity, MainActivity.class));
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving or pressing back within SPLASH_TIME_OUT drops the pending start; onResume posts
		// it again.
		handler.removeCallbacksAndMessages(null);
	}
}
