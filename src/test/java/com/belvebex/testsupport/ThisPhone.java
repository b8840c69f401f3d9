package com.belvebex.testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;

import android.app.IntentService;
import android.content.Intent;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

/**
 * The phone the app runs on, set up on the server replacement as registration and group creation leave it: its
 * account, its phone book uploaded, its push bound, and groups stored as the app stores the server's answer; and
 * the services that the app starts, run as the host runs them.
 */
public class ThisPhone {

	public static long id;

	public static void register(String number) throws Exception {
		id = OtherPhone.registerUser(number);
		App.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", id).commit();
		PhoneBookService.getInstance().uploadPhoneNumberListToServer(App.context());
		MapyouAndroidCommonUtils.RegisterXGPush(App.context());
		App.waitFor(() -> App.prefs().contains("XG_PUSH_SERVICE_TOKEN"));
	}

	/** Waits for the service that the app starts (as its push receiver does) and runs it from that intent, as the host does. */
	@SuppressWarnings("unchecked")
	public static void runNextService() throws Exception {
		Intent[] started = new Intent[1];
		App.waitFor(() -> (started[0] = shadowOf(App.context()).getNextStartedService()) != null);
		Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(started[0].getComponent().getClassName());
		Robolectric.buildIntentService(service, started[0]).create().handleIntent();
	}

	/** A group of this phone's with these numbers, made on the server and stored here; its members. */
	public static List<GroupMember> addGroup(String... numbers) throws Exception {
		String response = OtherPhone.addGroup(id, numbers);
		return GroupLocationService.getInstance().insertNewGroupByResponseReturnedFromServer(new GsonBuilder()
				.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong())).create()
				.fromJson(response, WsLocationGroupResponse.class));
	}
}
