package com.belvebex.testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;

/**
 * App.waitFor and App.nextStartedActivity for the PAUSED looper mode that the tests run in, where
 * Robolectric.flushBackgroundThreadScheduler throws: background work runs on real threads, so only the
 * main looper is run while waiting.
 */
public class Paused {

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
	}

	public static Intent nextStartedActivity() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(App.context()).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}
}
