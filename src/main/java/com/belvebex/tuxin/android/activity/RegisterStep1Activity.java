/*
 * Collects the user's phone number and starts one of two registration paths. When the device
 * reports its own number and the field holds exactly that number, the button runs a direct
 * registration task whose handler uploads the contact list and opens the phone book selection
 * page. Otherwise the button saves the typed number to shared preferences and runs the inner task,
 * which posts it to the server and then opens SMS verification or finishes registration depending
 * on the returned id. The text in the field is kept in tempPhoneNumber across pause and resume.
 */
package com.belvebex.tuxin.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.SMSAuthActivity;
import com.belvebex.mapyou.lib.android.asynctask.WebServiceDirectRegistrationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.tuxin.android.R;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RegisterStep1Activity extends AbstractBaseActivity {
	final Activity activity = this;
	private EditText phoneNumberEdit;
	private ProgressDialog progressDialog;
	/**
	 * Starts empty, so onResume clears the field when no number was detected; otherwise it holds
	 * the detected number or the text saved in onPause.
	 */
	private String tempPhoneNumber = "";
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().setTitle(R.string.phone_number_register);
		setContentView(R.layout.register_step1);
		phoneNumberEdit = (EditText) findViewById(R.id.phone_number);
		final String myPhoneNumber = MapyouAndroidCommonUtils.GetMyPhoneNumber(this);

		final Button button = (Button) findViewById(R.id.register_step1_button);
		final TextView infoText = (TextView) findViewById(R.id.registration_info_text);
		if (myPhoneNumber != null) {
			tempPhoneNumber = myPhoneNumber;
			setupScreenForDetectedPhoneNumber(button, infoText, myPhoneNumber);
		} else {
			setupScreenForUndetectedPhoneNumber(button, infoText);
		}

		// Re-chooses the mode on every key event, but only when a number was detected. The match
		// is exact string equality, so adding a single space or prefix switches to the SMS path.
		// Each setup call replaces the button's click listener.
		phoneNumberEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				EditText phoneNumberEditText = (EditText) v;
				if (myPhoneNumber != null) {
					String inputPhoneNumber = phoneNumberEditText.getText().toString();
					if (myPhoneNumber.equals(inputPhoneNumber)) {
						setupScreenForDetectedPhoneNumber(button, infoText, myPhoneNumber);
					} else {
						setupScreenForUndetectedPhoneNumber(button, infoText);
					}
				}
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});
	}

	private void setupScreenForUndetectedPhoneNumber(final Button button, TextView infoText) {
		infoText.setText(getString(R.string.will_send_sms_to_phone_number));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String phoneNumber = phoneNumberEdit.getText().toString();
				// toString never yields null here, so the length check does the work: "123456789"
				// (9 characters) shows the toast, while "1234567890" passes. Digits are not
				// checked.
				if (phoneNumber == null || phoneNumber.length() < 10) {
					Toast.makeText(activity, R.string.please_input_correct_phone_number, Toast.LENGTH_LONG).show();
				} else {
					// Must be saved before execute, because doInBackground reads the number back
					// from sharedPref rather than from a field.
					editor.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", phoneNumber);
					editor.apply();

					new WebServiceCallAsyncTask().execute();
				}
			}
		});
	}

	private void setupScreenForDetectedPhoneNumber(final Button button, TextView infoText, final String phoneNumber) {
		infoText.setText(getString(R.string.find_phone_number_info));
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Created on the UI thread, so handleMessage runs there when the direct
				// registration task sends its message.
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						phoneBookService.uploadContactListToServerAndRedirectToPhoneBookSelectionPage(activity);
					}
				};
				WebServiceDirectRegistrationAsyncTask myAsyncTask = new WebServiceDirectRegistrationAsyncTask(activity, handler, phoneNumber);
				myAsyncTask.execute();
			}
		});
	}

	protected void onResume() {
		super.onResume();
		// onResume also runs after onCreate, so a detected number is placed in the field on first
		// display.
		phoneNumberEdit.setText(tempPhoneNumber);
	}

	protected void onPause() {
		super.onPause();
		tempPhoneNumber = phoneNumberEdit.getText().toString();
	}

	private class WebServiceCallAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private Long wsUserId;
		/**
		 * Shadows the activity's own progressDialog field; it is shown in onPreExecute and
		 * dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(activity, activity.getString(R.string.please_wait), activity.getString(R.string.sending_validation_sms), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Sends phoneNumber and mobileInfo as a form-encoded POST and parses the response
				// body as the user id.
				HttpHeaders requestHeader = new HttpHeaders();
				requestHeader.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

				MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
				urlVariables.add("phoneNumber", sharedPref.getString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", null));
				urlVariables.add("mobileInfo", MapyouAndroidCommonUtils.GetMobileInfo(activity));

				HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(urlVariables, requestHeader);
				RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				// The String converter reads the body as text, and the form converter writes the
				// MultiValueMap as the request body.
				restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
				restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
				ResponseEntity<String> resultResponseEntity = restTemplate.exchange(MapyouAndroidCommonUtils.GetFullURL(activity, "/webservice/user/smsAuthRequest"),
						HttpMethod.POST, requestEntity, String.class);
				// A non-numeric body throws NumberFormatException, which is caught below and
				// reported as a failure, so wsUserId is set only when true is returned.
				wsUserId = new Long(resultResponseEntity.getBody());

				return true;
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Failed to connect to server: ", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean returnBoolean) {
			progressDialog.dismiss();
			if (returnBoolean) {
				// Hide Keyboard on success of sending Request to the Server
				MapyouAndroidCommonUtils.HideSoftKeyboard(activity, phoneNumberEdit);
				// An id of 0 means the number has no verified account yet, so SMS authentication
				// is needed; any other id is stored as this device's account key.
				if (wsUserId.equals(0L)) {
					// No account id returned yet, proceed to the SMS Auth page
					Intent intent = new Intent(activity, SMSAuthActivity.class);
					startActivity(intent);
				} else {
					editor.putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", wsUserId);
					editor.apply();
					// Already verified: register for push, upload the phone book and go to the phone book selection page.
					MapyouAndroidCommonUtils.RegisterXGPush(activity);
					phoneBookService.uploadContactListToServerAndRedirectToPhoneBookSelectionPage(activity);
				}
			} else {
				// Every failure in doInBackground, whether network, server or parsing, ends in
				// this one toast.
				Toast.makeText(activity, R.string.could_not_reach_server, Toast.LENGTH_LONG).show();
			}
		}
	}
}
