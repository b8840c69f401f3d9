/*
 * Registers a phone number with the server and stores the returned account locally. onPreExecute
 * opens the preferences and shows a blocking progress dialog. doInBackground posts a form with
 * phoneNumber, a null fullName and mobileInfo, and keeps the returned WsUser. On the UI thread,
 * onPostExecute closes the dialog and either shows a toast on failure or saves the account id and
 * phone number before sending 1 to the handler. onPostExecute relies on sharedPref and
 * progressDialog set in onPreExecute, so the task must run through execute.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Registers the phone number at the server and saves the returned account in SharedPreferences.
 */
public class WebServiceDirectRegistrationAsyncTask extends AsyncTask<Void, Void, Void>{

	private Context context;
	private Handler handler;
	private String phoneNumber;
	ProgressDialog progressDialog;
	SharedPreferences sharedPref;
	/**
	 * Stays null when the request throws, which onPostExecute treats as failure.
	 */
	WsUser wsUser;
	
	public WebServiceDirectRegistrationAsyncTask(Context context, Handler handler, String phoneNumber) {
		this.context = context;
		this.handler = handler;
		this.phoneNumber = phoneNumber;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
        
        // Opened on the UI thread before the request; onPostExecute writes the account into it.
        this.sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        // An indeterminate dialog that onPostExecute dismisses on both outcomes.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait),
        		context.getString(R.string.connecting_server), true);
	}

	@Override
	protected Void doInBackground(Void...params) {
		try {
			String urlRegisterUser = MapyouAndroidCommonUtils.GetFullURL(context, "/webservice/user/registerUser");
			MultiValueMap<String, String> urlVariables = new LinkedMultiValueMap<String, String>();
			urlVariables.add("phoneNumber", phoneNumber);
			// fullName is sent with no value; only the phone number and device info identify the
			// user.
			urlVariables.add("fullName", null);
			urlVariables.add("mobileInfo", MapyouAndroidCommonUtils.GetMobileInfo(context));
			MapyouRestTemplate restTemplateForRegisterUser = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
			// Send the query
			ResponseEntity<WsUser> responseEntityRegisterUser 
				= restTemplateForRegisterUser.exchange(urlRegisterUser, HttpMethod.POST, 
						restTemplateForRegisterUser.getHttpEntity(urlVariables, MediaType.APPLICATION_FORM_URLENCODED), 
						WsUser.class);
			// A failure leaves wsUser null, which onPostExecute reports as an unreachable server.
			wsUser = responseEntityRegisterUser.getBody();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in Class WebServiceDirectRegistrationAsyncTask, method doInBackground: ", e);
		}
		return null;
	}
	
	/**
	 * Called in the ui thread after doInBackground is executed.
	 */
	@Override
	protected void onPostExecute(Void param) {
		progressDialog.dismiss();
		
		// On failure the handler gets no message; only the toast reports it.
		if (wsUser == null) {
			Toast.makeText(context, context.getString(R.string.could_not_reach_server), Toast.LENGTH_LONG).show();
		} else {
			// save the registered account in SharedPreferences
			SharedPreferences.Editor editor = sharedPref.edit();
			// getId is stored as a long under the account key, which other code reads back as my
			// account primary key.
			editor.putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", wsUser.getId());
			editor.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", wsUser.getPhoneNumber());
			// apply saves in the background but updates the in-memory preferences at once, so
			// readers notified by the handler see the new values.
			editor.apply();
			// 1 is sent only after a successful registration.
			handler.sendEmptyMessage(1);
		}
		
	}

}
