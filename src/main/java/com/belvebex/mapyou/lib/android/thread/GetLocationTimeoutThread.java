package com.belvebex.mapyou.lib.android.thread;

import android.os.Handler;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

/**
 * Thread use to track and notify if getting location process is taking too long
 * (1 minute) which means there is no location provider or
 * data/network connection is available
 * 
 */
public class GetLocationTimeoutThread extends Thread {
	/**
	 * The loop stops early as soon as this field is found non-null at the end of a round.
	 */
	Object location;
	Handler mHandler;
	boolean reachMaxTime = false;
	int totalTime;

	public GetLocationTimeoutThread(Object location, Handler mHandler) {
		this.location = location;
		this.mHandler = mHandler;
	}

	@Override
	public void run() {
		totalTime = 0;
		try {
			// Sleep for maximum 2 seconds every single round and then check
			// if current thread is not interrupted and location is still
			// null, also total sleep time must be less than 60 seconds
			// if everything is ok, go back to the beginning and start again if
			// not, break the loop
			while (((!reachMaxTime) && (!interrupted()))) {
				// Each round waits 2000 ms, so 30 rounds with no location reach the 60000 ms
				// limit.
				Thread.sleep(MapyouAndroidConstants.LOCATION_TIMEOUT_CHECK_INTERVAL);
				if (location == null) { // still haven't got location
					totalTime += MapyouAndroidConstants.LOCATION_TIMEOUT_CHECK_INTERVAL;
					reachMaxTime = (totalTime >= MapyouAndroidConstants.GET_LOCATION_TIMEOUT); // maximum till 60 sec
				} else {
					// location is not null so it will break out of the while
					// loop
					break;
				}
			}
		} catch (InterruptedException e) {
			Log.d("MAPYOU_ANDROID",
					"Class GetLocationTimeoutThread method run(): "
							+ "Thread is interrupted!");
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID",
					"Error in Class GetLocationTimeoutThread method run(): ", e);
		}

		// Only a timeout sends message 0; an interrupt, an error or a non-null location sends
		// nothing.
		if (reachMaxTime) { // take too long to get Location
			mHandler.sendEmptyMessage(0);
		}

	}
}
