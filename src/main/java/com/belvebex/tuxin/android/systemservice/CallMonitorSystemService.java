/*
 * Runs as a background Android service that reacts to call-state intents by showing a draggable
 * overlay about the other party and removing it when the call ends. A ringing intent sets up the
 * overlay window parameters, inflates the view, builds an in-memory call record, and waits until
 * Wi-Fi or a signal-strength reading is available before asking the server about the other number.
 * The server reply can start a thread that polls the other side's position and a check that sets
 * up this device's location listener. Both results feed MapService, and only the first caller that
 * gets the one-shot handler adds the view to the window. An idle intent disables the listener,
 * removes the view, interrupts polling, broadcasts a finish message and stops the service, so a
 * ringing intent must come first to set the static window fields.
 */
package com.belvebex.tuxin.android.systemservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.belvebex.mapyou.lib.android.asynctask.CheckIfEnableLocationListenerAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.WebServiceCallForUserAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.PhoneCallStatus;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.listener.MapyouSignalStrengthListener;
import com.belvebex.mapyou.lib.android.thread.PollTheOtherSideLocationThread;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.activity.MapRingingActivity;
import com.belvebex.tuxin.android.asynctask.SetMyLatLngInLocalAndRemoteDBAsyncTask;
import com.belvebex.tuxin.android.listener.LocationListenerForCall;
import com.belvebex.tuxin.android.service.MapService;

import java.util.Date;
import java.util.Map;

/**
 * Monitor all call related system activity and events. This service will be run on OS background.
 */
public class CallMonitorSystemService extends Service {
	
	
	//Cache the singleton
	private static final MapService MAP_SERVICE = MapService.getInstance();
	//Global variables
	public static Context context = null;
	/**
	 * Preferences file holding the stored overlay offsets, the account key, the debug flag and the
	 * display and visibility settings read below.
	 */
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	/**
	 * Enabled in onCreate; disabled on cleanup, when the network is too weak, for auto-created or
	 * company users, or once a polled position has been shown.
	 */
	private MapyouSignalStrengthListener mapyouSignalStrengthListener;
	
	//Global variables for display UI
	private LayoutInflater inflater;
	/**
	 * Static window manager, layout params and view, set when a call rings; ringingView is nulled
	 * again in cleanEnvironment.
	 */
	public static WindowManager wm;
	public static WindowManager.LayoutParams paramsForRingingView;
	public static View ringingView;
	private LocationListenerForCall locationListener;
	/**
	 * Distance between the raw touch Y and the view's y at ACTION_DOWN, so dragging keeps that
	 * gap: touch at raw Y 400 with y 150 gives 250, and a move to 430 sets y to 180.
	 */
	int yDelta;
	
	//Local variables for call tracking.
	private Boolean incomingFlag;
	/**
	 * Filled from the server reply and later read by the static-map handler in locationCheck.
	 */
	private WsUser theOtherSideWsUser;
	/**
	 * Built in displayRingingScreen and shared with the polling thread, the location listener and
	 * MapRingingActivity.
	 */
	public static CallRecord localCallRecord;
	//Use PollTheOtherSideLocationThread to poll the other side location
	private PollTheOtherSideLocationThread pollTheOtherSideLocationThread = new PollTheOtherSideLocationThread();
	
	/**
	 * Set on IDLE so a server reply that arrives after the call ended is dropped; nothing in this
	 * class sets it back to false.
	 */
	private boolean endCallIndicator = false;
	/**
	 * Makes getDisplayRingingViewHandler hand out its view-adding handler only once per ringing;
	 * reset in cleanEnvironment.
	 */
	boolean alreadyCallDisplayRingViewHandler = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application context, so the static field does not hold on to the service instance
		// itself.
		context = getApplication();
		sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		// The listener watches signal strength through the telephony service and is started
		// straight away, so a reading may already exist when a call rings.
		this.mapyouSignalStrengthListener = new MapyouSignalStrengthListener(context, (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		mapyouSignalStrengthListener.enableListener();
	}
	
	/**
	 * Release resources when memory is low.
	 */
	@Override
	public void onLowMemory(){
		// Drops the overlay, listener, polling and location client before the system reclaims
		// memory.
		cleanEnvironment();
		super.onLowMemory();
	}

	/**
	 * Received call_status from intent, deal with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service, in which case nothing is
		// done.
		if (intent != null) {
			try {
				//Get the phone call status value.
				PhoneCallStatus phoneCallStatus = (PhoneCallStatus) intent.getSerializableExtra("CALL_STATUS_KEY");

				// If the status extra is missing, switching on null throws and the catch below
				// logs it.
				switch (phoneCallStatus) {
				case RINGING:
					// Must be read before initializedEnvironment, because setRingingViewPosition
					// unboxes this flag to pick the stored offset.
					incomingFlag = intent.getBooleanExtra("INCOMING_FLAG_KEY",
							false);
					initializedEnvironment();

					// Get static map and display it to user.
					String phoneNumber = intent
							.getStringExtra("RINGING_PHONE_NUMBER_KEY");

					displayRingingScreen(phoneNumber);
					break;

				case IDLE:
					// Disable signal strength listener.
					endCallIndicator = true;
					cleanEnvironment();
					sendFinishBroadcastMessage();
					stopSelf();
					break;

				default:
					break;
				}
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in CallMonitorSystemService on method onStartCommand!", e);
			}
		}
		
		// Returns the default start mode from the base class.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * sendBroadcastSync delivers the finish message to local receivers before it returns, so they
	 * run before stopSelf.
	 */
	private void sendFinishBroadcastMessage() {
		//Send finish self activity broadcast message.
		Intent bIntent = new Intent("INTENT_FILTER_FINISH_MESSAGE_RECEIVER");
		//Get local broadcast manager
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(bIntent);
	}

	/**
	 * Initialize environment and the parameters of the ringing view.
	 */
	private void initializedEnvironment() {
		// Obtained on every ringing because displayRingingScreen inflates the overlay with it.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Initialized other UI related parameters.
		wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		paramsForRingingView = new WindowManager.LayoutParams();
		// A system-alert window sits above other apps; the flags keep it unfocusable and let
		// touches outside it reach the screen underneath.
		paramsForRingingView.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		paramsForRingingView.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		
		// Set gravity at top by default
		paramsForRingingView.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		
		//Check if have stored custom vertical value to override default value.
		setRingingViewPosition();
		paramsForRingingView.width = WindowManager.LayoutParams.MATCH_PARENT;
		paramsForRingingView.height = WindowManager.LayoutParams.WRAP_CONTENT;
		paramsForRingingView.format = PixelFormat.TRANSLUCENT;
		
	}

	/**
	 * Reads separate offsets for incoming and outgoing calls, where -1 means none stored. An
	 * incoming call with 300 stored gets y 300; an outgoing call with nothing stored keeps y at 0
	 * and relies on the default vertical margin.
	 */
	private void setRingingViewPosition() {
		//Check if have stored custom vertical value to override default value.
		int verticalValueForIncomingCall = sharedPref.getInt("SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL", -1);
		int verticalValueForOutgoingCall = sharedPref.getInt("SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL", -1);
		
		paramsForRingingView.verticalMargin = MapyouAndroidConstants.DEFAULT_RINGING_SCREEN_VERTICAL_PERCENTAGE;
		if (incomingFlag && verticalValueForIncomingCall != -1) {
			paramsForRingingView.y = verticalValueForIncomingCall;
		} else if(!incomingFlag && verticalValueForOutgoingCall != -1){
			paramsForRingingView.y = verticalValueForOutgoingCall;
		}
	}

	/**
	 * Clean and reset related environment and variables.
	 */
	private void cleanEnvironment() {
		
		// The listener may be missing if onLowMemory runs before onCreate finished.
		if (this.mapyouSignalStrengthListener != null) {
			this.mapyouSignalStrengthListener.disableListener();
		}
		
		// Failures are swallowed there, covering a view that was never added because no map was
		// ready, or a null view.
		removeViewFromWM(ringingView);
		//Stop polling the other side location.
		stopPollTheOtherSideLocationThread();
		
		// Reset related variables
		incomingFlag = null;
		alreadyCallDisplayRingViewHandler = false;
		ringingView = null;
		// Disconnects the shared location client held in the constants class.
		MapyouAndroidConstants.myLocationClient.disconnect();
	}

	private void stopPollTheOtherSideLocationThread() {
		// Interrupt only asks the thread to stop; how it ends is decided in the thread's own code.
		if (pollTheOtherSideLocationThread != null && pollTheOtherSideLocationThread.isAlive()) {
			pollTheOtherSideLocationThread.interrupt();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not offered.
		return null;
	}

	/**
	 * Inflates and wires the overlay but does not show it; it is added to the window later, by the
	 * handler from getDisplayRingingViewHandler, once MapService has content for it.
	 */
	private void displayRingingScreen(String theOtherSidePhoneNumber) {
		// If phone number is null and unknown, do nothing.
		if (MapyouAndroidCommonUtils.IsPhoneNumberUnknown(theOtherSidePhoneNumber)) {
			return;
		}
	
		// Prepare to display the static map in static map screen. After ringing,
		// Display this screen if need.
		ringingView = inflater.inflate(R.layout.ringing_screen, null);
		// Init close button
		final View ringScreenCloseImageContainer = ringingView.findViewById(R.id.ringScreenCloseImageContainer);
		// Tapping the close area runs the same teardown as the end of a call, without stopping the
		// service.
		ringScreenCloseImageContainer.setOnClickListener(new View.OnClickListener() { 
			@Override  
			public void onClick(View v) {  
				cleanEnvironment();
			}
		});
		// Tells a tap from a drag: a tap opens the map activity, while a drag moves the overlay
		// and stores its new position.
		ringingView.setOnTouchListener(new View.OnTouchListener() {
			private final float SCROLL_THRESHOLD = 5;
			private boolean isOnClick;
			private float mDownX;
			private float mDownY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw screen Y is used because the view itself moves, which would shift
				// coordinates taken relative to it.
				final int Y = (int) event.getRawY();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mDownX = event.getX();
					mDownY = event.getY();
					isOnClick = true;
					yDelta = Y - paramsForRingingView.y;
					break;
				case MotionEvent.ACTION_UP:
					try {
						// Still counts as a tap because no move went past the threshold, so the
						// full map activity is opened with the current call record.
						if (isOnClick) {
							Intent intent = new Intent(context, MapRingingActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.putExtra("KEY_CALL_RECORD", localCallRecord);
							context.startActivity(intent);
						} else {
							// After a drag the final y is stored per call direction and read back
							// by setRingingViewPosition on the next call.
							if (incomingFlag) {
								editor.putInt("SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL",paramsForRingingView.y);
							} else {
								editor.putInt("SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL",paramsForRingingView.y);
							}
							// apply writes asynchronously, so the touch thread is not blocked on
							// disk.
							editor.apply();
						}
					} catch (Exception e) {
						Log.e("MAPYOU_ANDROID","Error in Class CAllMonitorSystemService, method displayRingingScreen, ringingView.setOnTouchListener onTouch, MotionEvent.ACTION_UP",e);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					try {
						paramsForRingingView.y = Y - yDelta;
						wm.updateViewLayout(ringingView, paramsForRingingView);
						// Movement over 5 pixels on either axis turns the gesture into a drag: a
						// down at (10,10) then a move to (17,10) gives 7 > 5.
						if (isOnClick
								&& ((Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD) 
										|| ( (Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD) ))) {
							isOnClick = false;
						}
					} catch (Exception e) {
						Log.e("MAPYOU_ANDROID","Error in Class CAllMonitorSystemService, method displayRingingScreen, ringingView.setOnTouchListener onTouch, MotionEvent.ACTION_MOVE",e);
					}
					break;
				}
				// Returning false leaves the event to the view's own touch handling.
				return false;
			}
		});
		
		// Create a record in local database for location updating.
		localCallRecord = addCallRecordInLocalDB(theOtherSidePhoneNumber,incomingFlag);

		//Check if having internet connect now.
		if (MapyouAndroidCommonUtils.IsWifiConnected(context) || this.mapyouSignalStrengthListener.hasGotSignalStrength()) {
			this.checkSignalStrengthForFetchingUserFromServer();
		} else {
			// Get signal strength using handler.
			Handler getSignalStrengthHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					checkSignalStrengthForFetchingUserFromServer();
				}
			};
			
			this.mapyouSignalStrengthListener.setSignalStrengthHandler(getSignalStrengthHandler);
		}
	}

	private void checkSignalStrengthForFetchingUserFromServer() {
		// Clearing the handler first means one registration leads to at most one server check.
		this.mapyouSignalStrengthListener.setSignalStrengthHandler(null);
		// Wi-Fi alone is enough; on mobile data every signal strength must also be judged
		// sufficient. If neither holds, a toast explains which condition failed and the listener
		// is turned off.
		if (MapyouAndroidCommonUtils.IsWifiConnected(context) 
				|| (MapyouAndroidCommonUtils.IsOnline(context) && this.mapyouSignalStrengthListener.isAllSignalStrengthEnough())) {
			//Connect to server and do the job 
			fetchUserInfoFromServer(localCallRecord.phoneNumber);
			
		} else {
			// Not online or signal strength is too week, do nothing.
			if (!MapyouAndroidCommonUtils.IsOnline(context)) {
				Toast.makeText(context, context.getString(R.string.no_data_connection), Toast.LENGTH_LONG).show();
			} else if(!this.mapyouSignalStrengthListener.isAllSignalStrengthEnough()){
				Toast.makeText(context, context.getString(R.string.signal_is_too_week_and_disable_mapyou), Toast.LENGTH_LONG).show();
			}
			
			//Disable the signal strength listener.
			this.mapyouSignalStrengthListener.disableListener();
		}
	}

	private CallRecord addCallRecordInLocalDB(String phoneNumber,
			Boolean incomingFlag) {
		//Create a new call record.
		CallRecord callRecord = new CallRecord();
		callRecord.createdDate = new Date();
		callRecord.phoneNumber = phoneNumber;
		// A null direction counts as outgoing.
		callRecord.inOrOut = (incomingFlag != null && incomingFlag) ? EnumInOut.IN : EnumInOut.OUT;
		
		return callRecord;
	}

	private void fetchUserInfoFromServer(String phoneNumber) {
		
		try {
			// 0 is used when no account key has been stored.
			Long myAccountPrimaryKey = this.sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0);
			//Ask server about user info, so as to show it in call queue.
			Handler webserviceCallForUserHandler = new Handler() {
				@SuppressWarnings("unchecked")
				@Override
				public void handleMessage(Message msg) {
					//Read the message returned from async task.
					try {
						// The call already ended, so the reply is ignored and nothing is shown.
						if (endCallIndicator) {
							return;
						}
						
						// The async task returns one map holding the other side's user and this
						// device's remote call record id.
						Map<String,Object> wsCallRecordTheOtherSideUserLocalUserHashMap = (Map<String,Object>) msg.getData().get("KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER");
						theOtherSideWsUser = (WsUser) wsCallRecordTheOtherSideUserLocalUserHashMap.get("KEY_WS_THE_OTHER_SIDE_USER");
						Long myRemoteCallRecordId = (Long) wsCallRecordTheOtherSideUserLocalUserHashMap.get("KEY_WS_MY_CALL_RECORD_ID");
							
						if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", 
								MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
							Toast.makeText(context, "Connect to server, myRemoteCallRecordId: " + myRemoteCallRecordId, Toast.LENGTH_SHORT).show();
						}
							
						// Auto-created or company users get no position polling, but the location
						// check below still runs for them.
						if (theOtherSideWsUser.getIsAutoCreate() || theOtherSideWsUser.getIsCompany()) {
							mapyouSignalStrengthListener.disableListener();
						} else {
							int showAddressAs = sharedPref.getInt(
									"SHARED_PREFERRENCE_SHOW_ADDRESS_AS",
									MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS
											.getValueInt());

							// Set up thread for polling the latitude and longitude of the other side.
							if (showAddressAs != EnumShowAddressAs.NONE
									.getValueInt()) {
								setupPollTheOtherSideLocationThread(myRemoteCallRecordId);
							}
						}

						// Check if it need to display the location of the device.
						locationCheck(myRemoteCallRecordId, theOtherSideWsUser.getPhoneNumber());

					} catch (Exception e) {
						Log.e("MAPYOU_ANDROID","Error in Class CallMonitorSystemService, in handler webserviceCallForUserHandler: ", e);
					}
				}
			};
			//Create asyncTask
			WebServiceCallForUserAsyncTask webserviceCallForUserAsyncTask = new WebServiceCallForUserAsyncTask(context,webserviceCallForUserHandler,phoneNumber, incomingFlag, myAccountPrimaryKey);
			webserviceCallForUserAsyncTask.execute();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID","Error occured in Class CallMonitorSystemService, method fetchUserInfoFromServer: ", e);
		}
	
	}

	/**
	 * Set up latitude and longitude polling thread to poll the other side
	 * location.
	 * 
	 * @param myRemoteCallRecordId
	 */
	private void setupPollTheOtherSideLocationThread(
			Long myRemoteCallRecordId) {
		// The thread reports positions through pollingLatLngHandler and reuses the signal listener
		// and the shared call record.
		pollTheOtherSideLocationThread.init(context, pollingLatLngHandler, myRemoteCallRecordId, localCallRecord, this.mapyouSignalStrengthListener);
		pollTheOtherSideLocationThread.start();
	}

	/**
	 * Fetch if location visibility and location listener for the other side has
	 * been enabled. So as to set up devices' location listener.
	 * 
	 * @param myRemoteCallRecordId
	 * @param theOtherSidePhoneNumber
	 */
	private void locationCheck(final Long myRemoteCallRecordId,final String theOtherSidePhoneNumber) {
	
		// This device's visibility setting, sent along with the number so the async task can
		// decide whether to share location.
		EnumLocationVisibility enumLocationVisibility = EnumLocationVisibility.getEnumByInteger(sharedPref.getInt(
						"SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION",
						MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY
								.getValueInt()));

		// Once the async check replies, a location listener is set up, whose handler decides how
		// the map is shown: for an auto-created user the view-adding handler is passed, otherwise
		// the map is refreshed only when the other side's coordinates are already known, and
		// without adding the view.
		Handler handlerLocationEnableCheck = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				Handler handlerDisplayStaticMap = new Handler() {
					@Override
					public void handleMessage(Message message) {
						if (theOtherSideWsUser != null && theOtherSideWsUser.getIsAutoCreate()) {
								MAP_SERVICE.displayAddressAndMapThumbnail(
										context, 
										getDisplayRingingViewHandler(), 
										localCallRecord,
										ringingView,
										mapyouSignalStrengthListener);
						} else if (localCallRecord.theOtherSideLat != null && localCallRecord.theOtherSideLng != null) {
							MAP_SERVICE.displayAddressAndMapThumbnail(
									context, 
									null, 
									localCallRecord,
									ringingView,
									mapyouSignalStrengthListener);
						} 
					}
				};

				setupLocationListener(handlerDisplayStaticMap, myRemoteCallRecordId);
			}
		};

		CheckIfEnableLocationListenerAsyncTask checkIfEnableLocationListenerAsyncTask = new CheckIfEnableLocationListenerAsyncTask(
				context, handlerLocationEnableCheck,
				theOtherSidePhoneNumber, enumLocationVisibility);
		
		checkIfEnableLocationListenerAsyncTask.execute();
		
	}
	
	/**
	 * A basic method for register location listener to get location info.
	 * 
	 * @param handler
	 * @param myRemoteCallRecordId
	 */
	private void setupLocationListener(Handler handler, Long myRemoteCallRecordId){
		// When the app's metadata value is "yes", fixed coordinates and an address are sent in
		// place of a real fix, and only while a connection exists.
		if (MapyouAndroidCommonUtils.GetMetaValue(context, "mock_location").equals("yes")) {
			//Mock location is activated.
			if (MapyouAndroidCommonUtils.IsWifiConnected(context) || MapyouAndroidCommonUtils.IsOnline(context)) {
				new SetMyLatLngInLocalAndRemoteDBAsyncTask(context, localCallRecord, myRemoteCallRecordId, handler, 39.987112, 116.318526, "示例市示例区示例路1号", 60.3944f).execute();
			}
		} else {
			// Real location path: the listener reports through the same handler and record, keyed
			// by the remote call record id.
			locationListener = new LocationListenerForCall(context, handler, localCallRecord, myRemoteCallRecordId);
			locationListener.tryToGetLocation();
			
			if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", 
					MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
				Toast.makeText(context, "Begin to request location." + myRemoteCallRecordId, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Receives each position from the polling thread; Bundle.getDouble gives 0.0 for a missing
	 * key. The position is stored in the record, the map is shown with the one-shot view handler,
	 * and the signal listener is turned off.
	 */
	final Handler pollingLatLngHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// Set static map in Static Map Service
				Double theOtherSideLat = msg.getData().getDouble(
						"KEY_THE_OTHER_SIDE_LAT");
				Double theOtherSideLng = msg.getData().getDouble(
						"KEY_THE_OTHER_SIDE_LNG");
				Integer pollingTimes = msg.getData().getInt("KEY_POLLING_TIMES");

				if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", 
						MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
					Toast.makeText(context, "Polling time " + pollingTimes, Toast.LENGTH_LONG).show();
				}
				
				localCallRecord.theOtherSideLat = theOtherSideLat;
				localCallRecord.theOtherSideLng = theOtherSideLng;
				MAP_SERVICE.displayAddressAndMapThumbnail(
						context, getDisplayRingingViewHandler(), localCallRecord, ringingView, mapyouSignalStrengthListener);
				//Disable the mapyouSignalStrengthListener.
				mapyouSignalStrengthListener.disableListener();
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID","Error in DisplayStaticMapSystemService on method onStartCommand internal method: ",e);
			}
		}
	};
	
	

	/**
	 * The first call per ringing returns a handler that adds the overlay; later calls return null,
	 * so the view is never added twice.
	 */
	private Handler getDisplayRingingViewHandler() {
		//Check this handler is returned already
		Handler displayRingingHandler = null;
		if (alreadyCallDisplayRingViewHandler) {
			//Do nothing here.
		} else {
			alreadyCallDisplayRingViewHandler = true;
			displayRingingHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					// Skips adding when cleanup already removed the overlay before the map was
					// ready.
					if (wm != null && ringingView != null) {
						wm.addView(ringingView, paramsForRingingView);
						ringingView.requestFocus();
					}
				}
			};
		}
		
		return displayRingingHandler;
	}
	

	/**
	 * Removal errors are ignored, so cleanup still goes on when the view was never added.
	 */
	private void removeViewFromWM(View view) {
		// removeview
		if (wm != null) {
			try {
				wm.removeView(view);
			} catch (Exception e) {
				//Ignore failures when removing the view.
			}
		}
	}
	
	
}
