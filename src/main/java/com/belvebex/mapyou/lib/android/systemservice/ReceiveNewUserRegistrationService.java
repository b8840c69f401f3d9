/*
 * Adds the phone number from the intent extra to the set of registered numbers kept in shared
 * preferences.
 */
package com.belvebex.mapyou.lib.android.systemservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ReceiveNewUserRegistrationService extends IntentService {

	public ReceiveNewUserRegistrationService() {
		super(ReceiveNewUserRegistrationService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		String newRegisterUserPhoneNumber = intent.getExtras().getString("GCM_NEW_REGISTERED_USER_PHONE_NUMBER");
		
		// update user's phone number hashset in shared preferences.
        
        SharedPreferences sharedPref =   getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
                
        Set<String> registeredPhoneNumberSetOnServer = sharedPref.getStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", new HashSet<String>());
        
        // Copy the hash set
        Set<String> copiedHashset = new HashSet<String>(registeredPhoneNumberSetOnServer);
        // Writes to a copy because the set from getStringSet must not be changed in place; a
        // number already present leaves it unchanged.
        copiedHashset.add(newRegisterUserPhoneNumber);
        
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", copiedHashset);
        // apply() writes to disk in the background after updating the in-memory preferences.
        editor.apply();
	}
}
