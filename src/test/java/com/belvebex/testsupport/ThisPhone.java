package com.belvebex.testsupport;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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

	/** Waits for the service that the app starts (as its push receiver does) and starts it from that intent, as the system does. */
	public static void runNextService() throws Exception {
		runNextServices(1);
	}

	/**
	 * Waits for the next starts of a service that the app makes and hands them all to one instance of it, as the
	 * system does when they come close together: its worker thread handles them in turn, and once it has stopped
	 * itself after the last one the service is destroyed (while the test waits on).
	 */
	@SuppressWarnings("unchecked")
	public static void runNextServices(int starts) throws Exception {
		List<Intent> started = new ArrayList<Intent>();
		App.waitFor(() -> {
			Intent next = shadowOf(App.context()).getNextStartedService();
			return (next == null || started.add(next)) && started.size() == starts;
		});
		IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
				(Class<? extends IntentService>) Class.forName(started.get(0).getComponent().getClassName()), started.get(0)).create();
		for (int i = 0; i < starts; i++) {
			service.get().onStartCommand(started.get(i), 0, i + 1);
		}
		// queued behind the starts on its worker thread, so it runs once the service has stopped itself after the last
		new Handler(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper"))
				.post(() -> new Handler(Looper.getMainLooper()).post(() -> service.destroy()));
	}

	/** A group of this phone's with these numbers, made on the server and stored here; its members. */
	public static List<GroupMember> addGroup(String... numbers) throws Exception {
		String response = OtherPhone.addGroup(id, numbers);
		return GroupLocationService.getInstance().insertNewGroupByResponseReturnedFromServer(new GsonBuilder()
				.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong())).create()
				.fromJson(response, WsLocationGroupResponse.class));
	}
}
