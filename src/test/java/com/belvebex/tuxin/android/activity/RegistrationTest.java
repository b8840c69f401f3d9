/*
 * Robolectric tests of signing up a phone number, either with the number the device reports or
 * with a typed number checked by an SMS code. They also cover the contact picker, push binding and
 * the pushes that another user's registration triggers. Before each test the in-memory
 * MapyouServer is started and a phone book with two contacts is installed; after each test the
 * server is stopped. Tests move between screens by taking the activity intent the app last
 * started, and they wait with App.waitFor for work the app finishes on other threads. Registration
 * is checked through the app's shared preferences, and incoming SMS and pushes are simulated with
 * broadcasts and the push stub's stored token.
 */
package com.belvebex.tuxin.android.activity;

import static com.belvebex.testsupport.App.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.belvebex.mapyou.lib.android.activity.AbstractPhoneBookListActivity;
import com.belvebex.mapyou.lib.android.activity.PhoneBookListForNewLocationGroupActivity;
import com.belvebex.mapyou.lib.android.activity.SMSAuthActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.systemservice.ReceiveNewUserRegistrationService;
import com.belvebex.testsupport.App;
import com.belvebex.testsupport.OtherPhone;
import com.belvebex.testsupport.PhoneProvider;
import com.belvebex.testsupport.ThisPhone;
import com.belvebex.tuxin.android.R;

import stubserver.MapyouServer;

/**
 * Registration from RegisterStep1Activity (J2, J3), the phone book upload that follows it (J4) and the push
 * binding (J5), against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RegistrationTest {

	/**
	 * ME is the number this phone registers. FRIEND and STRANGER are phone-book contacts that
	 * other phones register.
	 */
	static final String ME = "13800000001", FRIEND = "13800000002", STRANGER = "13800000003";

	MapyouServer server;

	@Before
	public void startServerAndPhoneBook() throws Exception {
		server = App.startServer();
		PhoneProvider phoneBook = PhoneProvider.install();
		// The friend is stored with dashes and the stranger without. MapyouServer.Key keeps only
		// digits, so "138-0000-0002" and FRIEND both give 13800000002.
		phoneBook.addContact("Friend", "138-0000-0002");
		phoneBook.addContact("Stranger", STRANGER);
	}

	@After
	public void stopServer() {
		// stop also shuts down the server's thread pool, which cuts off any request still being
		// served.
		server.stop();
	}

	@Test
	public void registersTheNumberTheDeviceReports() throws Exception {
		RegisterStep1Activity screen = registerScreen(ME);
		assertEquals(ME, text(screen, R.id.phone_number));
		App.screenshot(screen, "register-detected");
		screen.findViewById(R.id.register_step1_button).performClick();

		assertPicker(App.nextStartedActivity());
		// The tests take a non-zero account key as proof that registration finished; 0 is the
		// default when nothing was stored.
		assertTrue(App.prefs().getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0) != 0);
		assertEquals(ME, App.prefs().getString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", null));
	}

	@Test
	public void registersATypedNumberWithTheCodeFromTheSms() throws Exception {
		SMSAuthActivity sms = requestSmsCode().get();
		// The body is the sms_template text, a space and the code, the same form in which the
		// server prints its SMS. The broadcast alone finishes verification, with no tap.
		sms.sendBroadcast(smsReceived(App.context().getString(R.string.sms_template) + " " + server.getLastSmsCode(ME)));

		assertPicker(App.nextStartedActivity());
		assertTrue(App.prefs().getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0) != 0);
	}

	@Test
	public void aWrongCodeShowsItsError() throws Exception {
		SMSAuthActivity sms = requestSmsCode().get();
		((EditText) sms.findViewById(R.id.sms_auth_code)).setText(server.getLastSmsCode(ME) + "9");
		sms.findViewById(R.id.sms_auth_next_button).performClick();

		waitForVisible(sms.findViewById(R.id.sms_auth_error));
		App.screenshot(sms, "sms-wrong-code");
		assertEquals(0, App.prefs().getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0));
		assertNull(shadowOf(App.context()).getNextStartedActivity());
	}

	@Test
	public void registeredContactsAreMarkedInThePicker() throws Exception {
		// FRIEND is already registered before this phone uploads its phone book.
		OtherPhone.registerUser(FRIEND);
		registerScreen(ME).findViewById(R.id.register_step1_button).performClick();
		final AbstractPhoneBookListActivity picker = App.open(App.nextStartedActivity());

		// The picker learns which contacts are registered from the upload's answer, which arrives
		// later, so the test waits for exactly one selected number.
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picker.getSelectedPhoneNumbersInPhoneBook().size() == 1;
			}
		});
		App.screenshot(picker, "picker-registered-friend");
		// The number comes back dashes included, because the server answers with registered
		// numbers exactly as they were uploaded.
		assertEquals(Arrays.asList("138-0000-0002"), picker.getSelectedPhoneNumbersInPhoneBook());
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		// Rows are expected in the order Friend, then Stranger.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.registered_phone_indicator_image_view).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.registered_phone_indicator_image_view).getVisibility());
	}

	@Test
	public void theDeviceIsBoundForPushAndTheServerReachesIt() throws Exception {
		SMSAuthActivity sms = requestSmsCode().get();
		((EditText) sms.findViewById(R.id.sms_auth_code)).setText(server.getLastSmsCode(ME));
		sms.findViewById(R.id.sms_auth_next_button).performClick();
		App.nextStartedActivity();
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.prefs().getString("XG_PUSH_SERVICE_TOKEN", null) != null;
			}
		});
		// The token the app saved must be the one the push stub keeps in its own xg_push_stub
		// preferences.
		assertEquals(App.context().getSharedPreferences("xg_push_stub", Context.MODE_PRIVATE).getString("token", null),
				App.prefs().getString("XG_PUSH_SERVICE_TOKEN", null));

		// a contact who registers now is pushed to this phone
		OtherPhone.registerUser(STRANGER);
		// The server's push for a contact's registration carries the number as stored in this
		// phone's contacts. It reaches the app as a start of ReceiveNewUserRegistrationService.
		Intent service = nextNewUserPush();
		assertEquals(ReceiveNewUserRegistrationService.class.getName(), service.getComponent().getClassName());
		assertEquals(STRANGER, service.getStringExtra("GCM_NEW_REGISTERED_USER_PHONE_NUMBER"));
	}

	@Test
	public void leavingTheCodePageUnverifiedStopsReadingSms() throws Exception {
		requestSmsCode().pause().stop().destroy();
		assertTrue(shadowOf(App.context()).getReceiversForIntent(smsReceived("")).isEmpty());
	}

	@Test
	public void aTokenAfterUnbindingAndANewTokenReachTheServer() throws Exception {
		ThisPhone.register(ME);
		// the push service reports the device unbound, then binds it again
		App.context().sendBroadcast(new Intent("com.tencent.android.tpush.action.FEEDBACK").setPackage(App.context().getPackageName())
				.putExtra("operation", "unregister").putExtra("errorCode", 0));
		// Unbinding is expected to store an empty token rather than remove it, so the wait
		// compares the token with "".
		App.waitFor(() -> "".equals(App.prefs().getString("XG_PUSH_SERVICE_TOKEN", null)));
		// The server queues pushes per user id and hands them to whoever pulls with that user's
		// current token. So the push for FRIEND's registration arrives only if this new binding
		// reached the server.
		MapyouAndroidCommonUtils.RegisterXGPush(App.context());
		OtherPhone.registerUser(FRIEND);
		assertEquals(FRIEND, nextNewUserPush().getStringExtra("GCM_NEW_REGISTERED_USER_PHONE_NUMBER"));

		// the push service gives the device a new token
		App.context().getSharedPreferences("xg_push_stub", Context.MODE_PRIVATE).edit().clear().commit();
		MapyouAndroidCommonUtils.RegisterXGPush(App.context());
		OtherPhone.registerUser(STRANGER);
		assertEquals(STRANGER, nextNewUserPush().getStringExtra("GCM_NEW_REGISTERED_USER_PHONE_NUMBER"));
	}

	/** The service start that the next new-user push to this phone makes. */
	private static Intent nextNewUserPush() throws Exception {
		// A one-element array lets the lambda keep what it found, since a lambda cannot assign a
		// local variable. getNextStartedService also removes the start from the queue, so each
		// call returns a later push.
		final Intent[] service = new Intent[1];
		App.waitFor(() -> (service[0] = shadowOf(App.context()).getNextStartedService()) != null);
		return service[0];
	}

	/** With no number from the device, a typed one is sent for an SMS code, and the code screen opens. */
	private ActivityController<SMSAuthActivity> requestSmsCode() throws Exception {
		// With no line-1 number the field is empty, and registration goes through the SMS code
		// screen instead of finishing at once.
		RegisterStep1Activity screen = registerScreen(null);
		assertEquals("", text(screen, R.id.phone_number));
		((EditText) screen.findViewById(R.id.phone_number)).setText(ME);
		screen.findViewById(R.id.register_step1_button).performClick();
		Intent next = App.nextStartedActivity();
		assertEquals(SMSAuthActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(server.getLastSmsCode(ME));
		// The screen is built from the started intent so that it gets the intent's extras. The
		// controller is returned so a test can drive the screen's lifecycle.
		return Robolectric.buildActivity(SMSAuthActivity.class, next).setup();
	}

	private static RegisterStep1Activity registerScreen(String line1Number) {
		// The number must be set before the screen is built, since the tests expect it to show
		// from the start; null stands for a device that reports no number.
		shadowOf((TelephonyManager) App.context().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(line1Number);
		return Robolectric.buildActivity(RegisterStep1Activity.class).setup().get();
	}

	private static void assertPicker(Intent next) {
		assertEquals(PhoneBookListForNewLocationGroupActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Default Group", next.getStringExtra("KEY_GROUP_NAME"));
	}

	private static void waitForVisible(final View view) throws Exception {
		App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		});
	}

	/** The SMS_RECEIVED broadcast of one incoming SMS: a GSM SMS-DELIVER PDU after an empty SMSC address. */
	private static Intent smsReceived(String body) {
		com.android.internal.telephony.gsm.SmsMessage.SubmitPdu pdu = com.android.internal.telephony.gsm.SmsMessage
				.getDeliverPdu(null, "10690000", body, System.currentTimeMillis());
		// The array is one byte longer and its byte 0 stays zero, the length of the empty SMSC
		// address; the encoded message is copied after it.
		byte[] bytes = new byte[pdu.encodedMessage.length + 1];
		System.arraycopy(pdu.encodedMessage, 0, bytes, 1, pdu.encodedMessage.length);
		// "pdus" holds one byte array per message part, and this SMS has one part.
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { bytes });
	}
}
