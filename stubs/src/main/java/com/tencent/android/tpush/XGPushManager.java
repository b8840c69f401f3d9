/*
 * Stand-in for the XG push client's XGPushManager (com.tencent.android.tpush). registerPush gives the
 * device a token (random hex, kept in the preferences file "xg_push_stub" under "token"), reports it by
 * a FEEDBACK broadcast, and makes sure that one daemon thread per process polls
 * GET <server_url>/xgpush/pull/{token} every 2 seconds. The backend replacement answers a JSON array of
 * the message contents queued for that token; each is broadcast as PUSH_MESSAGE. The broadcasts go to
 * the app's own package, sent from the main looper; server_url is the manifest's meta-data.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

public class XGPushManager {

	private static final String TAG = "XGPushStub";
	private static final long POLL_MILLIS = 2000;

	/**
	 * The context and token of the latest registration, which the poller serves.
	 */
	private static volatile Context registeredContext;
	private static volatile String registeredToken;
	private static Thread poller;

	public static synchronized void registerPush(Context context) {
		Context applicationContext = context.getApplicationContext();
		SharedPreferences prefs = applicationContext.getSharedPreferences("xg_push_stub", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
			}
			token = hex.toString();
			prefs.edit().putString("token", token).commit();
		}
		registeredContext = applicationContext;
		registeredToken = token;

		Intent feedback = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		feedback.putExtra("operation", "register");
		feedback.putExtra("errorCode", 0);
		feedback.putExtra("token", token);
		broadcast(applicationContext, feedback);

		if (poller == null) {
			poller = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						poll();
						try {
							Thread.sleep(POLL_MILLIS);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, TAG);
			poller.setDaemon(true);
			poller.start();
		}
	}

	private static void poll() {
		Context context = registeredContext;
		String token = registeredToken;
		try {
			String serverUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("server_url");
			HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/xgpush/pull/" + token).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				JSONArray contents = new JSONArray(body.toString("UTF-8"));
				for (int i = 0; i < contents.length(); i++) {
					Intent message = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
					message.putExtra("content", contents.getString(i));
					broadcast(context, message);
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// The backend may not be up yet; the next round tries again.
			Log.d(TAG, "poll failed: " + e);
		}
	}

	private static void broadcast(final Context context, final Intent intent) {
		intent.setPackage(context.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}
}
