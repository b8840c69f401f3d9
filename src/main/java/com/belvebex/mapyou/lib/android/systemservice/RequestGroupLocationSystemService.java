/*
 * Handles a pushed request from a group member for this device's location. The intent extras name
 * the requester, the server-side location record and the location type. onHandleIntent runs on the
 * worker thread and uses an empty AsyncTask to reach the main thread. From there, depending on two
 * preferences, it checks whether the requester may see the location, notifies the user, or drops
 * the request. When the request is allowed, getCurrentLocation waits for a fix, and an inner task
 * reports the fix or a timeout to the server; the worker thread waits on workDone until the
 * branches open it.
 */
package com.belvebex.mapyou.lib.android.systemservice;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.SystemConfigurationActivity;
import com.belvebex.mapyou.lib.android.asynctask.CheckIfEnableLocationListenerAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.listener.RequestLocationListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Date;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Fields hold the state of one request and are shared by the worker thread, the main-thread
 * handlers and the background tasks. IntentService handles one intent at a time, so each new
 * intent overwrites them.
 */
public class RequestGroupLocationSystemService extends IntentService {

	GroupLocationService groupLocationService = GroupLocationService
			.getInstance();
	UserService userService = UserService.getInstance();

	private RequestLocationListener locationListener;

	private String requesterPhoneNumber;
	Long groupMemberLocationId;
	EnumLocationType enumLocationType;
	SharedPreferences sharedPref;

	/**
	 * Filled from the fix on the main thread before UploadLocInfoToServerAsyncTask is executed,
	 * then read on that task's background thread.
	 */
	double lat;
	double lng;
	float radius;
	String address;
	/**
	 * Created fresh for each intent. The worker thread blocks on it and every finishing callback
	 * opens it.
	 */
	ConditionVariable workDone;
	/**
	 * Used by the inner tasks for server URLs and by generateNotification for the PendingIntent.
	 */
	private Context context = this;

	public RequestGroupLocationSystemService() {
		super(RequestGroupLocationSystemService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sharedPref = this.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);

		if (sharedPref.getBoolean(
				"SHARED_PREFERRENCE_DEBUG_ENABLED",
				MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
			Toast.makeText(this,
					"Request Group Location push message is received!",
					Toast.LENGTH_SHORT).show();
		}

		if (intent != null) {

			Bundle messageBundle = intent.getExtras();
			requesterPhoneNumber = messageBundle
					.getString("REQUESTER_PHONE_NUMBER");
			// Long.parseLong throws NumberFormatException if the extra is missing or not a number,
			// and valueOf rejects unknown or null names; either exception leaves onHandleIntent
			// before any work starts.
			groupMemberLocationId = Long.parseLong(messageBundle
					.getString("GROUP_MEMBER_LOCATION_ID"));
			enumLocationType = EnumLocationType.valueOf(messageBundle
					.getString("GROUP_LOCATION_TYPE"));
			final EnumLocationVisibility enumLocationVisibility = EnumLocationVisibility
					.getEnumByInteger(sharedPref
							.getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION",
									MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY
											.getValueInt()));

			Log.d("MAPYOU_ANDROID",
					"GCM message for group location is received: phoneNumber = "
							+ requesterPhoneNumber + "; enumLocationType = "
							+ enumLocationType);

			workDone = new ConditionVariable();
			// doInBackground does nothing. The task exists only so onPostExecute runs on the main
			// thread, where the Handlers below attach to the main looper rather than the worker
			// thread's looper, which sits blocked in workDone.block.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// Plugin enabled: ask whether this requester may see the location at the
					// stored visibility level, then fetch a fix through the handler.
					if (sharedPref
							.getBoolean(
									"GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY",
									false)) {
						Handler handlerLocationCheck = new Handler() {
							public void handleMessage(Message msg) {
								// If starting the location request throws, workDone is opened so
								// the worker thread does not wait for the full timeout.
								try {
									getCurrentLocation();
								} catch (Exception e) {
									Log.e("MAPYOU_ANDROID",
											"Error in class: RequestGroupLocationSystemService, method: onStartCommand, handleMessage",
											e);
									workDone.open();
								}
							}

						};
						new CheckIfEnableLocationListenerAsyncTask(
								getApplicationContext(),
								handlerLocationCheck, requesterPhoneNumber,
								enumLocationVisibility) {
							@Override
							protected void onPostExecute(Boolean enabled) {
								super.onPostExecute(enabled);
								// Not allowed: nothing more is done for this request.
								if (!enabled) {
									workDone.open();
								}
							}
						}.execute();
					} else if (!sharedPref
							.getBoolean(
									"GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY",
									false)) {

						// Plugin disabled and prompt not suppressed: look up the requester's local
						// contact name, then post a notification so the user can decide.
						Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								String senderContactName = msg
										.getData()
										.getString(
												"KEY_THE_OTHER_USER_CONTACT_NAME");
								String title = getString(R.string.get_your_location);
								String message = getString(
										R.string.want_to_get_your_location,
										senderContactName);
								generateNotification(title, message);
								workDone.open();
							}

						};
						new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler,
								getApplicationContext(), requesterPhoneNumber)
								.execute();
					} else {
						// Plugin disabled and the user chose never to be asked: the request is
						// dropped at once.
						workDone.open();
					}

				}

			}.execute();
			// The service, and so the wake lock it releases when destroyed, stays until this
			// request is dealt with (the fields hold it until then). At most three minutes: the
			// lookup gives up after one and the upload after 100 s, unless another user of the
			// shared location client has taken it over.
			workDone.block(3 * 60 * 1000);

		}
	}

	/**
	 * Tapping the notification opens SystemConfigurationActivity with the request's phone number,
	 * record id and location type. Because the request code is always 0 and FLAG_UPDATE_CURRENT is
	 * set, a newer notification's PendingIntent replaces the extras of any earlier one still
	 * pending.
	 */
	private void generateNotification(String title, String message) {
		Intent systemConfigurationIntent = new Intent(context,
				SystemConfigurationActivity.class);
		systemConfigurationIntent
				.putExtra(
						"GET_FRIENDS_LOCATION_PLUGIN_REQUESTER_PHONE_NUMBER",
						requesterPhoneNumber);
		systemConfigurationIntent
				.putExtra(
						"GET_FRIENDS_LOCATION_PLUGIN_GROUPMEMBER_LOCATION_ID",
						groupMemberLocationId);
		systemConfigurationIntent
				.putExtra(
						"GET_FRIENDS_LOCATION_PLUGIN_ENUM_LOCATION_TYPE",
						enumLocationType);

		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
		// context, not from an activity.
		systemConfigurationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				systemConfigurationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		MapyouAndroidCommonUtils.DisplayNotification(context, title, message,
				pendingIntent, requesterPhoneNumber, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs after onHandleIntent returns and the queue is empty. The inner tasks may already
		// have released the wake lock earlier in onPostExecute.
		MapyouAndroidCommonUtils.ReleaseWakeLock(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Builds a main-thread handler that receives either a fix or a timeout from
	 * RequestLocationListener, then starts the listener on the shared location client.
	 */
	public void getCurrentLocation() {
		Handler handlerReceiveLocation = new Handler() {

			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				Boolean isLocationTimeout = bundle
						.getBoolean("KEY_LOCATION_TIME_OUT_INDICATOR");

				// getBoolean returns false when the key is absent, so only an explicit true takes
				// the timeout path.
				if (isLocationTimeout) {
					new SendLocationTimeoutToServerAsyncTask().execute();
				} else {
					LocationData locationData = (LocationData) bundle
							.getSerializable("GET_MY_LOCATION_DATA");
					// The fix is copied into the service fields before the upload task starts,
					// because the task reads them from those fields.
					lat = locationData.getLatitude();
					lng = locationData.getLongitude();
					radius = locationData.getAccuracy();
					address = locationData.getAddress();

					new UploadLocInfoToServerAsyncTask().execute();
				}
			}

		};
		locationListener = new RequestLocationListener(this,
				handlerReceiveLocation,
				MapyouAndroidConstants.myLocationClient, enumLocationType);
		locationListener.tryToGetLocation();
	}

	private class SendLocationTimeoutToServerAsyncTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MapyouRestTemplate restTemplate = new MapyouRestTemplate(
						MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				String locationTimeout = "/webservice/group_location/locationTimeout";

				// With id 42, this gives GetFullURL's result for the locationTimeout path followed
				// by "/42".
				String urlWithPathParam = MapyouAndroidCommonUtils.GetFullURL(
						context, locationTimeout)
						+ "/" + groupMemberLocationId;
				// The response body is ignored; any failure is only logged, and onPostExecute
				// still runs.
				restTemplate.getForObject(urlWithPathParam, String.class);

			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Error occured in class RequestGroupLocationSystemService NotifyLocationTimeoutToServerAsynTask, method doInBackground!",
						e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The wake lock is released as soon as the server has been told, without waiting for
			// onDestroy.
			MapyouAndroidCommonUtils
					.ReleaseWakeLock(RequestGroupLocationSystemService.this
							.getApplicationContext());
			// Opened in onPostExecute, so this happens even when doInBackground caught an
			// exception.
			workDone.open();
		}

	}

	private class UploadLocInfoToServerAsyncTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				this.uploadLocationInfoInServer();
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Error occured in Class UploadLocInfoToServerAsyncTask, method doInBackground!",
						e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			MapyouAndroidCommonUtils
					.ReleaseWakeLock(RequestGroupLocationSystemService.this
							.getApplicationContext());
			workDone.open();
		}

		/**
		 * The server is updated first. The local copy is saved only if exchange returns without
		 * throwing, because an exception jumps straight to the catch.
		 */
		private void uploadLocationInfoInServer() {
			try {
				// Five form fields, sent form-urlencoded: record id, latitude, longitude, address
				// and accuracy radius.
				MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
				variables
						.add("GROUP_MEMBER_LOCATION_ID",
								groupMemberLocationId.toString());
				variables.add(
						"UPLOAD_LOC_INFO_LAT",
						String.valueOf(lat));
				variables.add(
						"UPLOAD_LOC_INFO_LNG",
						String.valueOf(lng));
				variables.add(
						"UPLOAD_LOC_INFO_ADDRESS",
						address);
				variables.add(
						"UPLOAD_LOC_INFO_RADIUS",
						String.valueOf(radius));

				MapyouRestTemplate restTemplate = new MapyouRestTemplate(
						MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				restTemplate
						.exchange(MapyouAndroidCommonUtils.GetFullURL(
								RequestGroupLocationSystemService.this.context,
								"/webservice/group_location/uploadLocInfoForGroup"), HttpMethod.POST, restTemplate.getHttpEntity(variables,
								MediaType.APPLICATION_FORM_URLENCODED),
								null);

				// Save location in app
				User requesterUser = userService
						.getOrCreateUserByPhoneNumber(requesterPhoneNumber);
				// If the requester has no location group member, nothing is stored locally.
				GroupMember groupMember = groupLocationService
						.getLocationGroupMemberByUser(requesterUser);

				if (groupMember != null) {
					saveGroupMemberLocation(groupMember.getId());
				}

			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Error occured in class RequestGroupLocationSystemService UploadLocInfoToServerAsyncTask, method uploadLocationInfoInServer!",
						e);
			}
		}

		/**
		 * Builds the local record from the same fields just uploaded. It is marked as sent and not
		 * as a timeout, since it is only reached after a successful upload.
		 */
		private void saveGroupMemberLocation(final Long groupMemberId) {
			GroupMemberLocation groupMemberLocation = new GroupMemberLocation();
			groupMemberLocation.groupMemberId = groupMemberId;
			groupMemberLocation.address = address;
			groupMemberLocation.lat = lat;
			groupMemberLocation.lng = lng;
			groupMemberLocation.radius = radius;
			groupMemberLocation.enumLocationType = enumLocationType;
			groupMemberLocation.createdDate = new Date();
			groupMemberLocation.locationTimeoutIndicator = false;
			groupMemberLocation.isSentOut = true;
			groupMemberLocation.enumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;
			groupMemberLocation.save();
		}

	}

}
