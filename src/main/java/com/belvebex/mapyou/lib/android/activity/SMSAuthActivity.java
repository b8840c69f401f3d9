/*
 * Checks the SMS code that confirms the user's phone number. A receiver registered at creation
 * catches incoming SMS; its handler fills the code field and clicks Next, the same path as typing
 * the code. Next sends the stored phone number and the code to the server in a background task. A
 * returned user has its id saved, the receiver removed, push registered and the contact upload
 * started. A null user or a network failure shows an error. Back and home are blocked until the
 * SMS wait time has passed since the screen opened.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.Time;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.receivers.SmsReceiver;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import java.util.Date;

import org.springframework.web.client.RestTemplate;

public class SMSAuthActivity extends AbstractBaseActivity {

	EditText smsAuthCodeEditText;
	TextView smsAuthErrorView;
	Button nextButton;
	/**
	 * Set once in onCreate; isGoingBackLocked measures the wait from this moment.
	 */
	Date accessTime;

	/**
	 * Saved in onPause and written back in onResume, so the typed code survives pause and resume.
	 */
	private String tempAuthCode;
	final Activity activity = this;
	private int tempErrorMessageVisibility = View.GONE;
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();

	private SmsReceiver smsReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Registered before the layout is set; the handler touches the views only when a message
		// arrives, after onCreate has assigned them.
		registerSMSReceiver();
		accessTime = new Date();

		getSupportActionBar().setTitle(R.string.sms_auth);
		setContentView(R.layout.sms_auth);

		smsAuthErrorView = (TextView) findViewById(R.id.sms_auth_error);
		smsAuthErrorView.setVisibility(tempErrorMessageVisibility);
		smsAuthCodeEditText = (EditText) findViewById(R.id.sms_auth_code);

		nextButton = (Button) findViewById(R.id.sms_auth_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String smsAuthCode = smsAuthCodeEditText.getText().toString();
				// Empty input is ignored. Each accepted click starts its own task, so two clicks
				// send two requests.
				if (smsAuthCode != null && !smsAuthCode.equals("")) {
					new WebServiceCallAsyncTask(smsAuthCode).execute();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		smsAuthCodeEditText.setText(tempAuthCode);
	}

	@Override
	protected void onPause() {
		super.onPause();
		tempAuthCode = smsAuthCodeEditText.getText().toString();
		tempErrorMessageVisibility = smsAuthErrorView.getVisibility();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While locked, the back key is consumed and only the toast with the remaining seconds
		// appears.
		if (keyCode == KeyEvent.KEYCODE_BACK && isGoingBackLocked()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isGoingBackLocked()) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true (and shows the remaining wait time) while the two-minute
	 * lock on going back is still active.
	 */
	protected boolean isGoingBackLocked() {
		// Starts as locked; cleared only once the current time reaches the threshold.
		boolean ret = true;
		Date currentTime = new Date();
		// The threshold is TIME_WAIT_FOR_SMS_RECEIVING, 120000 ms (2 minutes). Example: 45 s after
		// entry the difference is 1 min 15 s, shown as 1*60+15 = 75 seconds.
		Date thresholdDate = new Date(accessTime.getTime() + MapyouAndroidConstants.TIME_WAIT_FOR_SMS_RECEIVING);
		if (currentTime.before(thresholdDate)) {
			Time timeDifference = MapyouAndroidCommonUtils
					.GetTimeDifferenceByDates(currentTime, thresholdDate);
			Toast.makeText(
					this,
					getString(
							R.string.you_can_go_back_in_seconds,
							timeDifference.getMinute() * 60
									+ timeDifference.getSecond()),
					Toast.LENGTH_LONG).show();
		} else {
			ret = false;
		}
		return ret;
	}

	private void registerSMSReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED");

		Handler smsHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String passcode = msg.getData().getString("KEY_SMS_RECEIVED");
				smsAuthCodeEditText.setText(passcode);
				nextButton.callOnClick();
			}
		};
		smsReceiver = new SmsReceiver(getApplicationContext(), smsHandler);
		// This registration is undone either after a successful validation or in onDestroy,
		// whichever comes first.
		registerReceiver(smsReceiver, intentFilter);
	}

	private void unregisterSMSReceiver() {
		unregisterReceiver(smsReceiver);
		// Clearing the field marks the receiver as unregistered, so onDestroy skips it.
		smsReceiver = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving without a valid code still removes the receiver; a valid code removed it already.
		if (smsReceiver != null) {
			unregisterSMSReceiver();
		}
	}

	private class WebServiceCallAsyncTask extends
			AsyncTask<Void, Void, WsUser> {

		private ProgressDialog progressDialog;
		private String smsAuthCode;
		/**
		 * Separates an exception, such as an unreachable server, from a reply that carries no
		 * user, which means a wrong code.
		 */
		boolean connectServerSucceed;

		private WebServiceCallAsyncTask(String smsAuthCode) {
			this.smsAuthCode = smsAuthCode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity,
					activity.getString(R.string.please_wait),
					activity.getString(R.string.validation_processing), true);
		}

		@Override
		protected WsUser doInBackground(Void... params) {
			WsUser ret = null;
			try {
				connectServerSucceed = true;

				RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				// Builds base URL + /webservice/user/validateSmsAuthCode/<stored phone>/<code>;
				// for code 1234 the URL ends in /<phone>/1234. A missing phone preference is
				// concatenated as "null".
				String url = MapyouAndroidCommonUtils.GetFullURL(activity,
						"/webservice/user/validateSmsAuthCode")
						+ "/"
						+ sharedPref
								.getString(
										"SHARED_PREFERRENCE_USER_PHONE_NUMBER",
										null) + "/" + smsAuthCode;
				// A null result means the server rejected the code.
				ret = restTemplate.getForObject(url, WsUser.class);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Failed to connect to server: ", e);
				connectServerSucceed = false;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(WsUser wsUser) {
			progressDialog.dismiss();
			if (!connectServerSucceed) {
				// Connection failure replaces the error view's text. A rejected code puts back the
				// layout's wrong-code text.
				smsAuthErrorView.setText(R.string.could_not_reach_server);
				smsAuthErrorView.setVisibility(View.VISIBLE);
			} else {
				if (wsUser == null) {
					smsAuthErrorView.setText(R.string.lbl_sms_auth_wrong_code);
					smsAuthErrorView.setVisibility(View.VISIBLE);
				} else {
					// SplashScreenActivity treats a non-zero value under this key as a registered
					// account.
					editor.putLong(
							"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY",
							wsUser.getId());
					editor.apply();

					MapyouAndroidCommonUtils.HideSoftKeyboard(activity,
							smsAuthCodeEditText);

					// Removed before leaving so no later SMS triggers another validation.
					unregisterSMSReceiver();
					MapyouAndroidCommonUtils.RegisterXGPush(activity);

					phoneBookService
							.uploadContactListToServerAndRedirectToPhoneBookSelectionPage(activity);
				}
			}
		}
	}
}
