package com.belvebex.mapyou.lib.android.systemservice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class ReceiveNewUserRegistrationServiceTest {

	@Test
	public void newlyRegisteredNumberJoinsTheRegisteredSet() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences pref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		pref.edit().putStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", new HashSet<String>(Arrays.asList("13800000001"))).commit();

		Intent intent = new Intent(context, ReceiveNewUserRegistrationService.class)
				.putExtra("GCM_NEW_REGISTERED_USER_PHONE_NUMBER", "13800000002");
		Robolectric.buildIntentService(ReceiveNewUserRegistrationService.class, intent).create().handleIntent();

		assertEquals(new HashSet<String>(Arrays.asList("13800000001", "13800000002")),
				pref.getStringSet("REGISTERED_PHONE_NUMBER_SET_ON_SERVER", null));
	}
}
