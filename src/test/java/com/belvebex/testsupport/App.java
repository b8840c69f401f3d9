package com.belvebex.testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import stubserver.MapyouServer;

/**
 * What the tests share: the server replacement on the port that the manifest's server_url names, the app's
 * preferences, waiting for the app's background work, the next screen the app opens, and screenshots.
 */
public class App {

	public static final int PORT = 18080;

	public static MapyouServer startServer() throws Exception {
		MapyouServer server = new MapyouServer();
		for (int tries = 0;; tries++) {
			try {
				server.start(PORT);
				return server;
			} catch (java.net.BindException e) {
				// the port is still held by a server that another run has not stopped yet
				if (tries == 600) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	public static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return context().getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}

	/** Runs the main looper and lets background work go on until the condition holds (fails after 20 s). */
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

	/** Waits for the next activity the app starts, and returns its intent. */
	public static Intent nextStartedActivity() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(context()).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/** Builds the screen that an intent of the app names, as the host does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws Exception {
		Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Chooses an item of the screen's options menu, as a tap on it in the action bar does. */
	public static void clickMenu(Activity screen, int id) {
		ShadowLooper.idleMainLooper();
		screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		ShadowLooper.idleMainLooper();
	}

	/** Saves what the screen shows as target/screens/{name}.png (with NATIVE graphics). */
	public static void screenshot(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
