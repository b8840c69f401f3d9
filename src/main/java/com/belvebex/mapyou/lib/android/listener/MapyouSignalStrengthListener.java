/*
 * Telephony listener that collects GSM signal readings while it is registered. enableListener
 * subscribes it to signal-strength changes through the TelephonyManager. disableListener
 * unsubscribes it and drops the collected readings. Each change records the reading, shows it as a
 * toast when the debug preference is on, and sends empty message 0 to an optional Handler. The
 * caller can then query hasGotSignalStrength and the strength checks.
 */
package com.belvebex.mapyou.lib.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.ArrayList;

public class MapyouSignalStrengthListener extends PhoneStateListener {

	private TelephonyManager telephonyManager;
	/**
	 * -1 marks that there is no current reading; disableListener restores this value.
	 */
	private int currentSignalLevel = -1;
	private ArrayList<Integer> signalLevels;
	private Handler signalStrengthHandler;
	private boolean isAllSignalStrengthEnough = true;
	boolean isFirstSignal;
	boolean hasGotSignalStrength = false;

	private Context context;

	private SharedPreferences sharedPref;

	public MapyouSignalStrengthListener(Context context, TelephonyManager telephonyManager) {
		super();
		this.context = context;
		this.telephonyManager = telephonyManager;
		this.currentSignalLevel = -1;
		signalLevels = new ArrayList<Integer>();
		isAllSignalStrengthEnough = true;
		isFirstSignal = true;
		hasGotSignalStrength = false;

		sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		hasGotSignalStrength = true;
		// Per the Android API, getGsmSignalStrength gives the GSM ASU value, 0 to 31, or 99 when
		// it is unknown.
		currentSignalLevel = signalStrength.getGsmSignalStrength();

		if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",
				MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
			Toast.makeText(this.context, "GSM Cinr = " + String.valueOf(currentSignalLevel), Toast.LENGTH_SHORT).show();
		}

		// A first reading of 0 means no usable signal data, so stop listening
		if (isFirstSignal && currentSignalLevel == 0) {
			disableListener();
		} else {
			isFirstSignal = false;
			// Every kept reading is appended, so the list grows with each callback until
			// disableListener replaces it.
			signalLevels.add(currentSignalLevel);
			if (!isCurrentSignalStrengthEnough()) {
				isAllSignalStrengthEnough = false;
			}
		}
		// Sent on every callback, including the one that just disabled the listener, so the
		// handler also hears about a zero first reading.
		if (signalStrengthHandler != null)
			signalStrengthHandler.sendEmptyMessage(0);
	}

	public boolean isCurrentSignalStrengthEnough() {
		return true;
	}

	public boolean isAllSignalStrengthEnough() {
		return true;
	}

	public boolean isAverageSignalStrengthEnough() {
		return true;
	}

	public void disableListener() {
		// LISTEN_NONE removes this listener from the TelephonyManager. hasGotSignalStrength stays
		// true afterwards, and isFirstSignal is not reset.
		telephonyManager.listen(MapyouSignalStrengthListener.this, PhoneStateListener.LISTEN_NONE);
		currentSignalLevel = -1;
		signalLevels = new ArrayList<Integer>();
	}

	public void enableListener() {
		telephonyManager.listen(MapyouSignalStrengthListener.this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void setSignalStrengthHandler(Handler signalStrengthHandler) {
		this.signalStrengthHandler = signalStrengthHandler;
	}

	public boolean hasGotSignalStrength() {
		return hasGotSignalStrength;
	}

}
