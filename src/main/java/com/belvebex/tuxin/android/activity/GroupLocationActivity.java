/*
 * Shows the members of one saved location group as markers on a Baidu map, together with a strip
 * of member icons, a per-marker info window, a quick-reply message box and an optional overlay of
 * the user's own position. onResume reads the intent extras and decides whether a reload is
 * needed. loadDefaultLocationGroup then resolves the group off the main thread, and
 * chooseTheGroupFromDropList saves its id and calls displayDynamicMap. That method fetches the
 * members through GetContactAddressInfoByGroupId and draws them in a Handler callback, spreading
 * out members that stand close together. The push-message fields are set by onResume or the
 * broadcast receiver, used by the next redraw and then reset to zero. GroupMapOnTouchClickListener
 * handles marker and map taps, and CustomizedMyLocationListener draws the user's own fix and the
 * lines from it to each member point.
 */
package com.belvebex.tuxin.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapClickListener;
import com.baidu.mapapi.map.BaiduMap.OnMapLoadedCallback;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.belvebex.mapyou.lib.android.activity.AbstractSendMessageComponentActivity;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.activity.PhoneBookListForGroupMemberListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumYesNo;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.listener.LocationListener;
import com.belvebex.mapyou.lib.android.listener.OnInfoWindowElemTouchListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.common.TuxinAndroidConstants;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;
import com.belvebex.tuxin.android.service.MapService;
import com.belvebex.tuxin.android.ui.customview.MapWrapperLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupLocationActivity extends AbstractSendMessageComponentActivity {

	/**
	 * Tag values stored on myLocationButton to record whether location tracking is on;
	 * restoreMyLocationButton and the toggle listener compare against these strings.
	 */
	public static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
	public static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
	private static GroupLocationService groupLocationService = GroupLocationService.getInstance();
	GroupLocationMessageArriveReceiver groupLocationMessageArriveReceiver = new GroupLocationMessageArriveReceiver();
	View myLocationBothMarkerIconsContainer;
	private HorizontalScrollView groupMemberListScrollView;
	View myLocationButtonContainer;
	View myCurrentLocationButtonContainer;
	/**
	 * Set from an intent extra. When it is true inside the refresh window, onResume returns early,
	 * so coming back from the photo screen keeps the current map instead of redrawing it.
	 */
	private Boolean redirectFromDisplayPhotoActivity = false;
	GroupMapOnTouchClickListener onTouchlistener = new GroupMapOnTouchClickListener();
	/**
	 * Push-message focus target. A value of 0.0 in either coordinate means no pushed location, and
	 * displayDynamicMap resets both to 0.0 once it has used them.
	 */
	Double latFromPushMessage = 0.0;
	Double lngFromPushMessage = 0.0;
	EnumLocationType enumLocationTypeFromPushMessage = EnumLocationType.NETWORK;
	/**
	 * Member whose marker should be opened after the next redraw, with 0 meaning none;
	 * animateToFocusMarker resets it to 0 only when a matching marker is found.
	 */
	Long userIdFromPushMessage = 0l;
	/**
	 * True only when onResume found a nonzero user id in the extras; it then makes
	 * animateToFocusMarker open the marker whatever its entry type is.
	 */
	Boolean isFromNotification = false;
	private MapService mapService = MapService.getInstance();
	/**
	 * Three states: null means the preference has not been read yet in this activity instance,
	 * after which it mirrors the GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED preference.
	 */
	Boolean isGroupLocationDataChangeAndReviewed = null;
	/**
	 * Time of the last reload decision in onResume, compared with the refresh window to choose
	 * between a full reload and a possible early return.
	 */
	Date lastAccessTime = null;
	private GroupLocationActivity activity = this;
	private boolean isFromGetFriendsLocationPlugin = false;

	LatLng myCurrentLocation = null;
	/**
	 * Blue is used for the user's own accuracy circle and for the lines drawn to each member; red
	 * is used for the accuracy circle of the tapped member.
	 */
	private final int BLUE_LINE = Color.argb(200, 51, 181, 229);
	private final int BLUE_FILL = Color.argb(20, 51, 181, 229);

	private final int RED_LINE = Color.argb(200, 255, 68, 68);
	private final int RED_FILL = Color.argb(10, 255, 68, 68);

	/**
	 * clearParams sets these to null.
	 */
	Double myCurrentLat = 0.0;
	Double myCurrentLng = 0.0;
	Float myCurrentRadius = 0.0f;
	MapWrapperLayout mapWrapperLayout;
	BaiduMap mMap;
	List<ContactAddressInfo> contactAddressInfoList;
	MapView mapView;
	ViewGroup infoWindow;
	View messagingContainer;
	/**
	 * Maps each shared map point to the members drawn at it. It is rebuilt by
	 * displayMarkersAndGetBounds and set to null at the start of each redraw, so the location
	 * listener draws no lines until the markers exist again.
	 */
	Map<LatLng, List<ContactAddressInfo>> locationContactAddrInfoMap;
	ImageView bothMarkerIcon;
	View bothMarkerIconContainer;
	ImageView myLocationButton;
	LatLngBounds latLngBounds;
	LocationGroup defaultLocationGroup;
	String myCurrentAddress;
	EnumLocationType myCurrentEnumLocationType;
	CustomizedMyLocationListener myLocationListener;
	Boolean fromSendMessageInMapRefresh = false;
	private MediaPlayer mPlayer;
	LinearLayout groupMemberLinearLayout;

	ImageView messageHistoryIcon;
	View messageHistoryIconContainer;

	ImageView getFriendLocationIcon;
	View getFriendLocationIconContainer;

	ImageView addMoreMembersIcon;
	View addMoreMembersIconContainer;
	/**
	 * Markers from the current draw only; it is replaced with a new list before each redraw so
	 * that getMarkerByUserId and animateToFocusMarker never see markers removed by mMap.clear().
	 */
	List<Marker> markerListInMap;
	/**
	 * Handler returned by playVoiceInMap; stopVoiceAnimation posts to it, and before any voice has
	 * played it is null.
	 */
	Handler voiceAnimationInterruptedHandler;

	View quickReplyContainer;
	TextView quickReplyLabel;
	private boolean isFromPhoneBookList = false;
	View mapLeftDrawerLabelContainer;
	/**
	 * The marker or member-strip view that is currently selected. After a message is sent,
	 * animateToFocusMarker uses these to reselect the same member, and hideQuickReplyContainer
	 * saves a draft only while one of them is set.
	 */
	private Marker currentMarker;
	private Integer currentViewIdInGroupMemberList;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The screen uses its own overlay controls instead of the action bar.
		actionBar.hide();
		setContentView(R.layout.group_map_screen);

		mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);
		bothMarkerIconContainer = findViewById(R.id.two_layer_markers_icon_container);
		myLocationButtonContainer = findViewById(R.id.my_location_button_container);
		myCurrentLocationButtonContainer = findViewById(R.id.my_current_location_button_container);
		myLocationButton = (ImageView) findViewById(R.id.my_location_button);

		bothMarkerIcon = (ImageView) findViewById(R.id.two_layer_markers_icon);
		messageHistoryIcon = (ImageView) findViewById(R.id.message_history_icon);
		messageHistoryIconContainer = findViewById(R.id.message_history_icon_container);
		getFriendLocationIcon = (ImageView) findViewById(R.id.get_friend_location_icon);
		getFriendLocationIconContainer = findViewById(R.id.get_friend_location_icon_container);
		addMoreMembersIcon = (ImageView) findViewById(R.id.add_more_members_icon);
		addMoreMembersIconContainer = findViewById(R.id.add_more_members_icon_container);
		quickReplyContainer = findViewById(R.id.quickReplyContainer);
		quickReplyLabel = (TextView) findViewById(R.id.quickReplyLabel);
		myLocationBothMarkerIconsContainer = findViewById(R.id.my_location_both_marker_icons_container);
		mapLeftDrawerLabelContainer = findViewById(R.id.map_left_drawer_label_container);
		groupMemberLinearLayout = (LinearLayout) findViewById(R.id.group_map_member_list);
		groupMemberListScrollView = (HorizontalScrollView) findViewById(R.id.group_map_member_list_scroll_view);
		// Must follow the findViewById calls above because it reads myLocationButton and both
		// button containers.
		setupMyLocationButton();

		mapView = (MapView) findViewById(R.id.map);
		mapView.showZoomControls(false);
		// mMap is fetched once here and used by every listener and draw method for the rest of the
		// activity's life.
		mMap = mapView.getMap();

		MapyouAndroidCommonUtils.RegisterXGPush(this);

		// onResume creates a new listener each time, so this first instance only covers clicks
		// that happen before the first resume.
		this.myLocationListener = new CustomizedMyLocationListener();

		setupAddMoreMemberIconClickListner();
		setupMapLeftDrawerLabelClickListner();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Passed to the send component. Every result first re-enables input and sets
		// fromSendMessageInMapRefresh. what 0 only shows a failure toast, 1 redraws the group, and
		// 2 redraws and shows a success toast.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageEditText.setEnabled(true);
				loadingGifView.setVisibility(View.GONE);
				sendMessageButton.setVisibility(View.VISIBLE);
				messageEditText.setText("");
				// Makes the redraw in animateToFocusMarker reopen the member the message was sent
				// to instead of fitting all members.
				fromSendMessageInMapRefresh = true;
				setInTheProcessOfSendingMessage(false);
				switch (msg.what) {
				case 0:
					Toast.makeText(activity, activity.getString(R.string.message_sent_out_failed), Toast.LENGTH_SHORT).show();
					break;
				case 1:
					displayDynamicMap(sharedPref.getLong("SELECTED_GROUP_ID", 0));
					break;
				case 2:
					displayDynamicMap(sharedPref.getLong("SELECTED_GROUP_ID", 0));
					Toast.makeText(activity, activity.getString(R.string.message_sent_out_successfully), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		setupSendMessageButton(handler);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume reads its extras from getIntent(), so without this a notification that reaches
		// a running instance would be ignored.
		setIntent(intent);
	}

	@Override
	protected void initSendMessageComponent() {
		needLeftNavigationDrawer = true;
	}

	@Override
	protected void onResume() {
		// The map view's lifecycle calls are forwarded so the map pauses, resumes and is destroyed
		// along with the activity.
		mapView.onResume();
		super.onResume();
		isFromNotification = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getBoolean("KEY_NEW_GROUP_MEMBER_INDICATOR", false)) {
				displayDialogForMessageFromNonGroupMember(activity,
						(GroupMemberLocation) bundle.getSerializable("KEY_GROUP_MEMBER_LOCATION"),
						bundle.getString("KEY_CONTACT_NAME"), bundle.getString("KEY_PHONE_NUMBER"));
			}
			isFromPhoneBookList = bundle.getBoolean("KEY_INDICATOR_FROM_PHONE_BOOK_LIST", false);
			isFromGetFriendsLocationPlugin = bundle.getBoolean("KEY_INDICATOR_FROM_GET_LOCATION_PLUGIN", false);
			redirectFromDisplayPhotoActivity = bundle.getBoolean("INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY", false);
			Long groupIdFromNotification = bundle.getLong("GROUP_ID", -1);
			latFromPushMessage = bundle.getDouble("LAT_FROM_GROUP_LOCATION_NOTIFICATION", 0);
			lngFromPushMessage = bundle.getDouble("LNG_FROM_GROUP_LOCATION_NOTIFICATION", 0);
			enumLocationTypeFromPushMessage = (EnumLocationType) bundle.getSerializable("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION");
			userIdFromPushMessage = bundle.getLong("KEY_INFO_WINDOW_USER_ID", 0);
			// -1 is the default for a missing GROUP_ID extra; only a real id replaces the saved
			// selected group.
			if (groupIdFromNotification!=-1) {
				editor.putLong("SELECTED_GROUP_ID", groupIdFromNotification);
				editor.apply();
			}
			if (userIdFromPushMessage != 0) {
				isFromNotification = true;
			}
		}

		mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
		this.myLocationListener = new CustomizedMyLocationListener();
		displayGuideBehaviourScreen1();
		displayGuideBehaviourScreen1ForGetFriendsLocationPlugin();
		registerGroupLocationArriveReceiver();
		// Replaces the consumed intent so a later resume, for example after the screen turns off,
		// does not apply the same extras again.
		setIntent(new Intent());
		Date currentTime = new Date();

		// within three minutes of the last access, only reload when the group data has changed
		if (lastAccessTime == null || currentTime.before(new Date(lastAccessTime.getTime() + MapyouAndroidConstants.TIME_TO_REFRESH_GROUP_LOCATION_ACTIVITY))) {
			// Inside the window: returning from the photo screen never reloads, notification and
			// phone-book arrivals always reload, the first check in this instance reloads, and
			// later checks return early when the stored flag is true. Once the window has passed,
			// the whole block is skipped and the group is always reloaded.
			if (redirectFromDisplayPhotoActivity) {
				redirectFromDisplayPhotoActivity = false;
				return;
			}
			lastAccessTime = currentTime;
			if ((isFromNotification) || (isFromPhoneBookList)) {
			} else if (isGroupLocationDataChangeAndReviewed == null) {
				isGroupLocationDataChangeAndReviewed = sharedPref.getBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
			} else {
				isGroupLocationDataChangeAndReviewed = sharedPref.getBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
				if (isGroupLocationDataChangeAndReviewed) {
					return;
				}
			}
		}

		// Full reload path: it detaches any open info window, inflates a fresh popup view and
		// reloads the group.
		lastAccessTime = currentTime;
		mapWrapperLayout.setInfoWindow(null);
		mapWrapperLayout.init(0);
		infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.map_popup_view, null);
		messagingContainer = (View) infoWindow.findViewById(R.id.map_popup_container);

		isFromPhoneBookList = false;
		loadDefaultLocationGroup();
	}

	@Override
	public void onConfigurationChanged(Configuration myConfig) {
		super.onConfigurationChanged(myConfig);
		// After rotation the map size changes, so the both-markers button is clicked to refit the
		// camera to the members.
		if (bothMarkerIconContainer.getVisibility() == View.VISIBLE) {
			bothMarkerIconContainer.performClick();
		}
	}

	private void setupMapLeftDrawerLabelClickListner() {
		mapLeftDrawerLabelContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		});
	}

	private void setupAddMoreMemberIconClickListner() {
		addMoreMembersIconContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, PhoneBookListForGroupMemberListActivity.class);
				// Runs only after loadDefaultLocationGroup has set defaultLocationGroup.
				intent.putExtra("GROUP_ID", defaultLocationGroup.getId());
				startActivity(intent);
			}
		});
	}

	private void displayGuideBehaviourScreen1ForGetFriendsLocationPlugin() {
		// Runs once per plugin arrival. The stored flag stops onMapClick from clearing the
		// selection while the plugin guide is running.
		if (isFromGetFriendsLocationPlugin) {
			displayGuideBehaviourGroupMemberScreen();
			isFromGetFriendsLocationPlugin = false;
			editor.putBoolean("KEY_INDICATOR_GET_LOCATION_PLUGIN_GUIDE_BEHAVIOUR_STARTED", true);
			editor.apply();
		}
	}

	private void registerGroupLocationArriveReceiver() {
		// Paired with the unregister call in onPause, so broadcasts reach this screen only while
		// it is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(groupLocationMessageArriveReceiver,
				new IntentFilter("INTENT_FILTER_FINISH_MESSAGE_RECEIVER"));
	}

	private void loadDefaultLocationGroup() {

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Falls back to the service's default group when the saved id (0 if none was
				// saved) does not resolve to a group.
				defaultLocationGroup = groupLocationService.getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0));
				if (defaultLocationGroup == null) {
					defaultLocationGroup = groupLocationService.getDefaultLocationGroup();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void nothing) {

				LocationGroup allGroups = new LocationGroup();
				allGroups.groupName = getString(R.string.manage_group);
				allGroups.groupIdOnServer = 0l;
				// Turns off tracking and hides the reply box before the map is cleared and redrawn
				// for the chosen group.
				restoreMyLocationButton();
				hideQuickReplyContainer();
				chooseTheGroupFromDropList();
			}
		}.execute();
	}

	protected void chooseTheGroupFromDropList() {
		Long selectedGroupId = defaultLocationGroup.getId();
		// Marks the data as reviewed, so a resume inside the refresh window returns early instead
		// of reloading the same group.
		editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", true);
		editor.putLong("SELECTED_GROUP_ID", selectedGroupId);
		editor.apply();
		displayDynamicMap(sharedPref.getLong("SELECTED_GROUP_ID", 0));
	}

	protected void displayDynamicMap(long groupId) {
		try {
			// The member strip stays hidden until the data arrives and the service builds it again
			// in the callback below.
			groupMemberListScrollView.setVisibility(View.GONE);
			markerListInMap = new ArrayList<Marker>();
			// Any active location tracking is switched off, because mMap.clear() in the callback
			// would remove its overlays anyway.
			restoreMyLocationButton();
			myLocationButton.setImageResource(R.drawable.my_location_disabled);
			mMap.setMyLocationEnabled(false);
			mMap.setOnMapClickListener(onTouchlistener);
			mMap.setOnMarkerClickListener(onTouchlistener);
			bothMarkerIconContainer.setVisibility(View.GONE);
			this.restoreToDefaultDisplay();
			// Created on the calling thread, which is the main thread for every caller shown here,
			// so the UI work below runs there once the background fetch posts its message.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Tapping a member in the strip acts like tapping that member's marker. A
					// member with no location has no marker, so the screen still opens its reply
					// and history controls and zooms out to the fixed Beijing view, remembering
					// the strip view id for reselection after a send.
					Handler onClickGroupMemberHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							onTouchlistener.hideWindowAndCircle();
							Bundle bundle = msg.getData();
							Long clickedGroupMemberId = bundle.getLong("KEY_USER_ID_IN_MARKER");
							Marker marker = getMarkerByUserId(clickedGroupMemberId);
							if (marker != null) {
								onTouchlistener.onMarkerClick(marker);
							} else {
								String receiverContactName = bundle.getString("KEY_CONTACT_NAME_IN_MARKER");
								String receiverPhoneNumber = bundle.getString("KEY_PHONE_NUMBER_IN_MARKER");
								Long groupMemberId = bundle.getLong("KEY_GROUP_MEMBER_ID_IN_MARKER");
								restoreMyLocationButton();
								hideQuickReplyContainer();

								displayUiComponentsForContact(receiverContactName, receiverPhoneNumber, groupMemberId);
								MapStatusUpdate animateMapStatus = MapStatusUpdateFactory.newLatLngZoom(
										TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(TuxinAndroidConstants.BEIJING_LAT_LNG, EnumLocationType.GPS), TuxinAndroidConstants.BAIDU_MAP_ZOOM_LEVEL_1);
								mMap.animateMapStatus(animateMapStatus, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
								currentViewIdInGroupMemberList = bundle.getInt("KEY_VIEW_ID_IN_GROUP_MEMBER_LIST");
							}
						}
					};
					// After a long-press delete, playback and the selection are cleared and the
					// group is reloaded, so both the strip and the markers reflect the removal.
					Handler onLongClickGroupMemberDeleteHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							stopVoiceAnimation(1);
							removeMPlayer();
							restoreMyLocationButton();
							onTouchlistener.restoreToInitialState();
							chooseTheGroupFromDropList();
						}
					};
					groupLocationService.setupGroupMemberIconsInMap(activity, contactAddressInfoList, groupMemberLinearLayout, groupMemberListScrollView, onClickGroupMemberHandler,
							onLongClickGroupMemberDeleteHandler);
					MapStatusUpdate animateMapStatus = null;
					// Clears every overlay, including the red circle and the user's own location
					// drawing, before the markers are rebuilt.
					mMap.clear();
					locationContactAddrInfoMap = null;
					if ((contactAddressInfoList == null) || (contactAddressInfoList.size() == 0)) {
						Toast.makeText(activity, getString(R.string.group_has_no_member), Toast.LENGTH_SHORT).show();
					} else {
						// Choice of camera: no located member gives the fixed Beijing view;
						// otherwise a pushed location zooms close onto that point, exactly one
						// located member zooms close onto it, and anything else fits the bounds of
						// all group points.
						if (hasNoLocationForAllMembers()) {
							animateMapStatus = MapStatusUpdateFactory.newLatLngZoom(
									TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(TuxinAndroidConstants.BEIJING_LAT_LNG, EnumLocationType.GPS), TuxinAndroidConstants.BAIDU_MAP_ZOOM_LEVEL_1);
						} else {
							latLngBounds = displayMarkersAndGetBounds();
							ContactAddressInfo theOnlyOneLocationAmongGroupMembers = getTheOnlyOneLocationAmongGroupMembers();
							// Both coordinates must be nonzero; a missing extra reads as 0.0 and
							// counts as no pushed location.
							if ((!latFromPushMessage.equals(0.0)) && (!lngFromPushMessage.equals(0.0))) {
								animateMapStatus = MapStatusUpdateFactory
										.newLatLngZoom(
												TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(latFromPushMessage, lngFromPushMessage), enumLocationTypeFromPushMessage),
												TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
								// Consumed here so that later redraws, for example after sending a
								// message, do not jump back to the pushed point.
								latFromPushMessage = 0.0;
								lngFromPushMessage = 0.0;
							} else if (theOnlyOneLocationAmongGroupMembers != null) {
								GroupMemberLocation groupMemberLocation = theOnlyOneLocationAmongGroupMembers.getGroupMemberLocation();
								animateMapStatus = MapStatusUpdateFactory.newLatLngZoom(new LatLng(groupMemberLocation.lat, groupMemberLocation.lng), TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
							} else {
								animateMapStatus = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
							}
							// Shown only when at least one member has a location, because
							// latLngBounds is built only in this branch.
							setupBothMarkerButton(latLngBounds);
						}
					}
					if (animateMapStatus != null) {
						animateToFocusMarker(animateMapStatus);
					}
				}
			};
			new GetContactAddressInfoByGroupId(groupId, handler).execute();
		} catch (Exception e) {
			// Failures while starting the load are logged and leave the map as it was.
			Log.e("MAPYOU_ANDROID", "Error in class MapService, method displayDynamicMap: ", e);
		}
	}

	protected void animateToFocusMarker(final MapStatusUpdate animateMapStatus) {

		if (animateMapStatus != null) {
			boolean isAlreadyAnimateToFocusedMarker = false;
			// A pushed user id takes precedence over reselection after a send. The matching marker
			// is opened whenever the arrival came from a notification; for a foreground broadcast
			// it is opened only when the member's latest entry is a MESSAGE, otherwise the camera
			// update below is used.
			if (!userIdFromPushMessage.equals(0l)) {
				for (Marker marker : markerListInMap) {
					if (marker != null) {
						Bundle extraInfo = marker.getExtraInfo();
						if ((extraInfo != null) && (userIdFromPushMessage.equals(extraInfo.getLong("KEY_INFO_WINDOW_USER_ID", 0)))) {
							if (isFromNotification) {
								onTouchlistener.onMarkerClick(marker);
								isAlreadyAnimateToFocusedMarker = true;
							} else {
								GroupMemberLocation groupMemberLocation = (GroupMemberLocation) extraInfo
										.getSerializable("KEY_GROUP_MEMBER_LOCATION_IN_MARKER");
								if ((groupMemberLocation != null) && (groupMemberLocation.enumGrMemLocType != null)
										&& (groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.MESSAGE))) {
									onTouchlistener.onMarkerClick(marker);
									isAlreadyAnimateToFocusedMarker = true;
								}
							}
							userIdFromPushMessage = 0l;
							break;
						}
					}
				}
			} else if (fromSendMessageInMapRefresh) {
				if (currentMarker != null) {
					onTouchlistener.onMarkerClick(currentMarker);
				} else if(currentViewIdInGroupMemberList!=null){
					View currentViewInGroupMemberList = groupMemberLinearLayout.findViewById(currentViewIdInGroupMemberList);
					if(currentViewInGroupMemberList!=null){
						currentViewInGroupMemberList.performClick();
					}
				}
				isAlreadyAnimateToFocusedMarker = true;
				fromSendMessageInMapRefresh = false;
			}
			if (!isAlreadyAnimateToFocusedMarker) {
				// The move is applied now and again once the map finishes loading, which covers
				// the first draw, when the map may not be ready yet.
				mMap.animateMapStatus(animateMapStatus, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
				mMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						mMap.animateMapStatus(animateMapStatus, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
					}
				});
				if (sharedPref.getInt("SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP",
						MapyouAndroidConstants.DEFAULT_VALUE_GET_MY_LOCATION_WHEN_STARTUP_INDICATOR.getValueInt()) == EnumYesNo.YES.getValueInt()) {
					// displayDynamicMap has just set the button to disabled, so this click always
					// turns tracking on.
					myLocationButtonContainer.performClick();
				}
			}
		}
	}

	/**
	 * Returns the only member whose latitude is set, or null when none or several are set. For
	 * example, with latitudes [null, set, null] it returns the second member; with [set, set] the
	 * count reaches 2 and the loop stops and returns null.
	 */
	public ContactAddressInfo getTheOnlyOneLocationAmongGroupMembers() {

		int count = 0;
		ContactAddressInfo onlyOneContactAddressInfo = null;
		for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
			if (contactAddressInfo.getGroupMemberLocation().lat != null) {
				count++;
				onlyOneContactAddressInfo = contactAddressInfo;
			}
			if (count > 1) {
				onlyOneContactAddressInfo = null;
				break;
			}
		}
		return onlyOneContactAddressInfo;
	}

	/**
	 * An empty list also gives true; displayDynamicMap handles the empty case before calling this
	 * method.
	 */
	public boolean hasNoLocationForAllMembers() {
		for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
			if (contactAddressInfo.getGroupMemberLocation().lat != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The single-member check is repeated on every click against the current list, while the
	 * bounds stay those captured at the last draw.
	 */
	private void setupBothMarkerButton(final LatLngBounds latLngBounds) {

		bothMarkerIconContainer.setVisibility(View.VISIBLE);
		bothMarkerIconContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MapStatusUpdate animateMapStatus;
				ContactAddressInfo theOnlyOneLocationAmongGroupMembers = getTheOnlyOneLocationAmongGroupMembers();
				if (theOnlyOneLocationAmongGroupMembers != null) {
					GroupMemberLocation groupMemberLocation = theOnlyOneLocationAmongGroupMembers.getGroupMemberLocation();
					animateMapStatus = MapStatusUpdateFactory.newLatLngZoom(new LatLng(groupMemberLocation.lat, groupMemberLocation.lng), TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
				} else {
					animateMapStatus = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);
				}
				mMap.animateMapStatus(animateMapStatus, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
			}
		});
	}

	private void setupMyLocationButton() {

		// Tracking starts off; the tag, not the image, is what the toggle listener reads.
		myLocationButton.setImageResource(R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
		myCurrentLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the first fix arrives, and again after
				// clearMyLocationElements sets myCurrentLocation to null.
				if (myCurrentLocation != null) {
					onTouchlistener.restoreToInitialState();
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(myCurrentLocation, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
					mMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
				}
			}
		});

		myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle: turning on resets the listener so the first fix recenters the map,
				// starts location requests and clears any member selection; turning off
				// disconnects the client and removes the drawn overlays.
				if (myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)) {
					myLocationButton.setImageResource(R.drawable.my_location_enabled);
					myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);
					myLocationListener.init();
					MapyouAndroidConstants.myLocationClient.requestLocationData(EnumGetLocationType.NETWORK_AND_GPS, 2000, 0, myLocationListener);
					myCurrentLocationButtonContainer.setVisibility(View.VISIBLE);
					onTouchlistener.restoreToInitialState();
				} else {
					myCurrentLocationButtonContainer.setVisibility(View.GONE);
					myLocationButton.setImageResource(R.drawable.my_location_disabled);
					myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
					MapyouAndroidConstants.myLocationClient.disconnect();
					myLocationListener.clearMyLocationElements();
				}
			}
		});
	}

	/**
	 * The bounds include each shared group point, not the spread positions of bunched markers. It
	 * must run after contactAddressInfoList is loaded, and the caller only calls it when at least
	 * one member has a location, so the builder is never empty.
	 */
	protected LatLngBounds displayMarkersAndGetBounds() {

		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		locationContactAddrInfoMap = getLocationContactAddrInfoMap();

		for (Map.Entry<LatLng, List<ContactAddressInfo>> entry : locationContactAddrInfoMap.entrySet()) {
			LatLng latLng = entry.getKey();
			boundsBuilder.include(latLng);
			List<ContactAddressInfo> contactAddressInfos = entry.getValue();
			// A lone member is drawn at its own point with the triangle-and-oval icon.
			if (contactAddressInfos.size() == 1) {
				ContactAddressInfo contactAddressInfo = contactAddressInfos.get(0);
				markerListInMap.add(addMarkerIntoMap(latLng, contactAddressInfo, true));
			} else {
				// spread the bunched markers around the shared point and link each one back to it
				for (int x = 0; x < contactAddressInfos.size(); x++) {
					ContactAddressInfo contactAddressInfo = contactAddressInfos.get(x);
					LatLng newLatLng = getNewLatLng(latLng, x, contactAddressInfos.size());
					markerListInMap.add(addMarkerIntoMap(newLatLng, contactAddressInfo, false));
					PolylineOptions polylineOptions = new PolylineOptions()
							.points(Arrays.asList(newLatLng, latLng))
							.width(1)
							.color(getResources().getColor(R.color.holo_blue_light))
							.zIndex(1);
					mMap.addOverlay(polylineOptions);
				}
				MarkerOptions ovalOptions = new MarkerOptions().position(latLng).zIndex(2);
				int pixelOvalWidth = getResources().getDimensionPixelSize(R.dimen.map_marker_locator_oval_width_dp);
				int pixelOvalHeight = getResources().getDimensionPixelSize(R.dimen.map_marker_locator_oval_height_dp);

				Bitmap ovalBitmap = MapyouAndroidCommonUtils.DrawOval(this, pixelOvalWidth, pixelOvalHeight);

				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ovalBitmap);

				ovalOptions.icon(bitmapDescriptor).perspective(false).anchor(0.5f, 0.5f);
				mMap.addOverlay(ovalOptions);
			}
		}
		return boundsBuilder.build();
	}

	/**
	 * Returns null when either coordinate is missing. The title combines the name (or the phone
	 * number when the name is null) with an accuracy label, and onMarkerClick ignores markers
	 * whose title is null.
	 */
	private Marker addMarkerIntoMap(LatLng latLng, ContactAddressInfo contactAddressInfo, boolean needTriangleOval) {
		Marker marker = null;
		if ((contactAddressInfo.getGroupMemberLocation().lat != null) && (contactAddressInfo.getGroupMemberLocation().lng != null)) {
			String contactNameLabel = getString(R.string.someone_location, contactAddressInfo.getContactName() == null ? contactAddressInfo.getPhoneNumber() : contactAddressInfo.getContactName());
			String networkTypeString;
			EnumLocationType enumLocationType = contactAddressInfo.getGroupMemberLocation().enumLocationType;
			// A null location type is labelled as network.
			if ((enumLocationType == null) || enumLocationType.equals(EnumLocationType.NETWORK)) {
				networkTypeString = getString(R.string.network);
			} else {
				networkTypeString = getString(R.string.gps);
			}
			String accurateToInfoLabel;
			if (contactAddressInfo.getGroupMemberLocation().radius == null) {
				accurateToInfoLabel = "";
			} else {
				// The radius is truncated to whole meters; for example, 35.8 is shown as 35.
				accurateToInfoLabel = getString(R.string.accurate_to_meter, networkTypeString, Integer.valueOf(contactAddressInfo.getGroupMemberLocation().radius.intValue()));
			}

			// The info window's bottom margin depends on whether the icon includes the triangle
			// and oval, so the popup sits just above the drawn icon.
			Bundle bundle = getBundleForMarker(contactAddressInfo, needTriangleOval ? getResources().getDimensionPixelSize(R.dimen.map_info_window_contact_icon_with_triangle_oval_margin_bottom_dp)
					: getResources().getDimensionPixelSize(R.dimen.map_info_window_contact_icon_without_triangle_oval_margin_bottom_dp));

			MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(contactNameLabel + " " + accurateToInfoLabel).extraInfo(bundle).zIndex(5);

			Bitmap combinedMarkerIcon = groupLocationService.getContactImageBitmap(this, 
					contactAddressInfo.getPhotoIcon(),
					contactAddressInfo.getContactName(),
					contactAddressInfo.getPhoneNumber(), 
					contactAddressInfo.getGroupMemberLocation().createdDate, 
					needTriangleOval,
					contactAddressInfo.getGroupMemberLocation().isViewed,
					getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp),
					getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp));
			
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(combinedMarkerIcon);
			markerOptions.icon(bitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
			marker = (Marker) (mMap.addOverlay(markerOptions));
		}
		return marker;
	}

	/**
	 * Places member x of total bunched members one small step north of the shared point and fans
	 * them out east and west. With an even total, x 0 and 1 sit at longitude -0.0002 and +0.0002,
	 * and x 2 and 3 at -0.0006 and +0.0006. With an odd total, x 0 stays on the centre longitude,
	 * x 1 and 2 sit at -0.0004 and +0.0004, and x 3 and 4 at -0.0008 and +0.0008.
	 */
	private LatLng getNewLatLng(LatLng latLng, float x, float total) {
		final float DISTANCE_BETWEEN_MARKER = 0.0002f;
		final float LEFT_AND_RIGHT_OFFSET_DISTANCE = 0.0004f;
		LatLng newLatLng;
		if (total % 2 == 0) {
			double space = (double) DISTANCE_BETWEEN_MARKER + (int) (x / 2) * LEFT_AND_RIGHT_OFFSET_DISTANCE;
			if (x % 2 == 0) {
				newLatLng = new LatLng(latLng.latitude + DISTANCE_BETWEEN_MARKER / 2, latLng.longitude - space);
			} else {
				newLatLng = new LatLng(latLng.latitude + DISTANCE_BETWEEN_MARKER / 2, latLng.longitude + space);
			}
		} else {
			double space = (int) ((x + 1) / 2) * LEFT_AND_RIGHT_OFFSET_DISTANCE;
			if (x % 2 == 0) {
				newLatLng = new LatLng(latLng.latitude + DISTANCE_BETWEEN_MARKER / 2, latLng.longitude + space);
			} else {
				newLatLng = new LatLng(latLng.latitude + DISTANCE_BETWEEN_MARKER / 2, latLng.longitude - space);
			}
		}
		return newLatLng;
	}

	/**
	 * These keys are read back by initParamsPassedIn, getMarkerByUserId and animateToFocusMarker.
	 * The location is serialized after any regrouping, so a bunched member carries the shared
	 * point's coordinates.
	 */
	private Bundle getBundleForMarker(ContactAddressInfo contactAddressInfo, int infoWindowMarginBottomPixel) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("KEY_GROUP_MEMBER_LOCATION_IN_MARKER", contactAddressInfo.getGroupMemberLocation());
		bundle.putString("KEY_CONTACT_NAME_IN_MARKER", contactAddressInfo.getContactName());
		bundle.putString("KEY_PHONE_NUMBER_IN_MARKER", contactAddressInfo.getPhoneNumber());
		bundle.putInt("KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER", infoWindowMarginBottomPixel);
		bundle.putLong("KEY_INFO_WINDOW_USER_ID", contactAddressInfo.getUserId());
		bundle.putLong("KEY_INFO_GROUP_MEMBER_ID", contactAddressInfo.getGroupMemberId());
		bundle.putBoolean("KEY_MARKER_IN_BUNCH", contactAddressInfo.getIsMarkerInBunch());
		return bundle;
	}

	/**
	 * Each member is compared only with the points already in the map, and joins the first one
	 * within the threshold, so the grouping depends on list order. For example, A comes first, B
	 * 60 m from A joins A, and C 120 m from A starts its own point even if it is 60 m from B.
	 */
	private Map<LatLng, List<ContactAddressInfo>> getLocationContactAddrInfoMap() {
		Map<LatLng, List<ContactAddressInfo>> contactAddressInfoMap = new HashMap<LatLng, List<ContactAddressInfo>>();
		for (ContactAddressInfo contactAddressInfo : this.contactAddressInfoList) {
			boolean findDuplicate = false;
			Double latFromInfo = contactAddressInfo.getGroupMemberLocation().lat;
			Double lngFromInfo = contactAddressInfo.getGroupMemberLocation().lng;
			if ((latFromInfo == null) || (lngFromInfo == null)) {
				continue;
			}
			// members closer than 100 meters to an existing point are grouped onto that point
			for (Map.Entry<LatLng, List<ContactAddressInfo>> entry : contactAddressInfoMap.entrySet()) {
				LatLng latLngInKey = entry.getKey();
				List<ContactAddressInfo> contactAddressInfos = entry.getValue();
				double distance = DistanceUtil.getDistance(new LatLng(latFromInfo, lngFromInfo), latLngInKey);
				if (distance >= 0 && distance < MapyouAndroidConstants.LOCATION_GROUP_TOGETHER_DISTANCE_THRESHOLD) {
					// The member's own coordinates are overwritten with the shared point, so later
					// readers of this list, such as the single-member check and the info window,
					// see the shared point.
					contactAddressInfo.getGroupMemberLocation().lat = latLngInKey.latitude;
					contactAddressInfo.getGroupMemberLocation().lng = latLngInKey.longitude;
					contactAddressInfos.add(contactAddressInfo);
					findDuplicate = true;
					break;
				}
			}
			if (!findDuplicate) {
				List<ContactAddressInfo> contactAddressInfos = new ArrayList<ContactAddressInfo>(Arrays.asList(contactAddressInfo));
				LatLng latLng = new LatLng(latFromInfo == null ? 0 : latFromInfo, lngFromInfo == null ? 0 : lngFromInfo);
				contactAddressInfoMap.put(latLng, contactAddressInfos);
			}
		}
		// Only members in groups of two or more are flagged; the flag makes displayInfoWindow
		// always zoom in close.
		for (List<ContactAddressInfo> contactAddressInfoList : contactAddressInfoMap.values()) {
			if (contactAddressInfoList.size() > 1) {
				for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
					contactAddressInfo.setIsMarkerInBunch(true);
				}
			}
		}
		return contactAddressInfoMap;
	}

	protected void displayMessageHistoryIcon(final Long groupMemberId, final String contactName, final String phoneNumber) {

		messageHistoryIconContainer.setVisibility(View.VISIBLE);
		// The click opens the message history of the member captured when the icon was shown, so
		// the listener is replaced each time a member is selected.
		messageHistoryIconContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGuideBehaviourScreen();
				Intent intent = new Intent(activity, MessageHistoryListActivity.class);
				intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
				intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
				intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);
				startActivity(intent);
			}
		});
	}

	/**
	 * Replaces the general controls with member-specific ones; restoreToDefaultDisplay reverses
	 * this.
	 */
	protected void displayUiComponentsForContact(String receiverContactName, String receiverPhoneNumber, Long groupMemberId) {
		displayQuickReplyContainer(receiverContactName, receiverPhoneNumber, groupMemberId);
		displayMessageHistoryIcon(groupMemberId, receiverContactName, receiverPhoneNumber);
		myLocationBothMarkerIconsContainer.setVisibility(View.GONE);
		addMoreMembersIconContainer.setVisibility(View.GONE);
		displayGetFriendsLocationIcon(receiverContactName, receiverPhoneNumber);
	}

	private void displayGetFriendsLocationIcon(final String contactName, final String phoneNumber) {
		// The icon appears only when the plugin preference is on; restoreToDefaultDisplay hides it
		// again.
		if (sharedPref.getBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", false)) {
			getFriendLocationIconContainer.setVisibility(View.VISIBLE);
			getFriendLocationIconContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideGuideBehaviourScreen();
					groupLocationService.clickNetworkLocationMenu(activity, phoneNumber, contactName);
				}
			});
		}
	}

	/**
	 * Opens the group-wide history and uses the inherited groupMemberId set by the last selection.
	 */
	private void redirectToAllMessageHistoryPage() {
		Intent intent = new Intent(activity, MessageHistoryListActivity.class);
		intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", true);
		intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
		activity.startActivity(intent);
	}

	/**
	 * Does nothing until a voice clip has been played; callers pass the what value that
	 * playVoiceInMap's handler expects.
	 */
	private void stopVoiceAnimation(int messageState) {
		if (voiceAnimationInterruptedHandler != null) {
			voiceAnimationInterruptedHandler.sendEmptyMessage(messageState);
		}
	}

	/**
	 * Releases the player and clears the reference, so the next voice tap creates a new
	 * MediaPlayer.
	 */
	private void removeMPlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	protected void restoreToDefaultDisplay() {
		messageHistoryIconContainer.setVisibility(View.GONE);
		getFriendLocationIconContainer.setVisibility(View.GONE);
		myLocationBothMarkerIconsContainer.setVisibility(View.VISIBLE);
		myLocationButtonContainer.setVisibility(View.VISIBLE);
		addMoreMembersIconContainer.setVisibility(View.VISIBLE);
		// Rebuilds the options menu to match the unselected state.
		supportInvalidateOptionsMenu();
	}

	private void displayQuickReplyContainer(String receiverContactName, String receiverPhoneNumber, Long groupMemberId) {
		// The member becomes the send target. The text is cleared first and any stored draft is
		// filled in later, when the service posts it to the handler below.
		assignGroupMemberInfo(groupMemberId, onTouchlistener.isMarkerMySelf(receiverContactName, receiverPhoneNumber), receiverContactName, receiverPhoneNumber);
		messageEditText.setText("");
		quickReplyContainer.setVisibility(View.VISIBLE);
		// restore the draft message stored for this group member
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				messageEditText.setText(msg.getData().getString("KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF"));
			}
		};
		messageService.getStoreMessageDraftInSharePref(activity, groupMemberId, handler);
		// The inherited isGroupMessaging flag decides whether the quick-reply label is shown.
		if (isGroupMessaging) {
			quickReplyLabel.setVisibility(View.VISIBLE);
		} else {
			quickReplyLabel.setVisibility(View.GONE);
		}
	}

	protected void hideQuickReplyContainer() {
		MapyouAndroidCommonUtils.HideSoftKeyboard(activity, messageEditText);
		quickReplyContainer.setVisibility(View.GONE);
		// Saves the typed text as a draft for the inherited groupMemberId. Callers run this before
		// a new member is assigned, so the draft belongs to the member being left, and nothing is
		// saved while a send is in progress or when no member is selected.
		if (!isInTheProcessOfSendingMessage() && (currentViewIdInGroupMemberList != null || currentMarker != null)) {
			messageService.storeMessageDraftInSharePref(activity, groupMemberId, messageEditText.getText().toString());
		}
	}

	@Override
	protected void clearParams() {
		myCurrentLat = null;
		myCurrentLng = null;
		myCurrentRadius = null;
		myCurrentAddress = null;
		myCurrentEnumLocationType = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistered here because onResume registers the receiver again each time.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(groupLocationMessageArriveReceiver);
		MapyouAndroidConstants.myLocationClient.disconnect();
		stopVoiceAnimation(1);
		removeMPlayer();
		restoreMyLocationButton();
		// The selection is kept when the screen is leaving for the location map, as signalled by
		// the inherited redirectToMyLocationMapActivity flag.
		if (!redirectToMyLocationMapActivity) {
			onTouchlistener.restoreToInitialState();
		}
		mapView.onPause();
	}

	private void restoreMyLocationButton() {
		// Clicking only when tracking is on turns it off and clears its overlays; when tracking is
		// off, nothing happens.
		if (myLocationButton.getTag() != null && myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_ENABLED)) {
			myLocationButtonContainer.performClick();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open guide screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && isGuideBehaviourScreenDisplayed()) {
			hideGuideBehaviourScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	/**
	 * Returns null for a null id, or when no marker in the current draw carries that user id,
	 * which is the case for members without a location.
	 */
	private Marker getMarkerByUserId(Long userId) {
		if (userId != null) {
			for (Marker marker : markerListInMap) {
				Bundle extraInfo = marker.getExtraInfo();
				if (extraInfo != null && userId.equals(extraInfo.getLong("KEY_INFO_WINDOW_USER_ID"))) {
					return marker;
				}
			}
		}
		return null;
	}

	/**
	 * Holds the extras of the last tapped marker in its fields, and handles both marker taps and
	 * taps on empty map.
	 */
	protected class GroupMapOnTouchClickListener implements OnMarkerClickListener, OnMapClickListener {

		private Circle circle;
		GroupMemberLocation groupMemberLocation;
		String contactName;
		String phoneNumber;
		private int infoWindowMarginBottomPixel;
		Boolean isMarkerInBunch;
		Long userId;
		Long groupMemberId;

		/**
		 * The order matters: hideQuickReplyContainer needs currentMarker or the view id to still
		 * be set so it can save the draft, and only then are both cleared.
		 */
		protected void restoreToInitialState() {
			restoreToDefaultDisplay();
			hideWindowAndCircle();
			groupLocationService.unselectAllGroupMembers(activity, groupMemberLinearLayout);
			mapWrapperLayout.setInfoWindow(null);
			messagingContainer.setOnTouchListener(null);
			hideQuickReplyContainer();
			currentMarker = null;
			currentViewIdInGroupMemberList = null;
		}

		@Override
		public boolean onMarkerClick(final Marker marker) {
			if ((mMap != null) && (marker != null) && (marker.getTitle() != null)) {
				// Runs before the new marker's extras are loaded, so the draft is saved for the
				// previously selected member.
				hideQuickReplyContainer();
				initParamsPassedIn(marker.getExtraInfo());
				currentMarker = marker;
				hideWindowAndCircle();
				restoreMyLocationButton();

				displayUiComponentsForContact(contactName, phoneNumber, groupMemberId);
				MapyouAndroidCommonUtils.ShowToast(activity, contactName, 400);
				groupLocationService.selectGroupMemberAsPerUser(getApplicationContext(), groupMemberLinearLayout, userId);

				try {
					// An unviewed entry is marked viewed in the background and the list is
					// reloaded, so the redraw shows the viewed icon before the info window opens.
					// The redraw clears every overlay, including the user's own location drawing.
					if (groupMemberLocation.isViewed != null && !groupMemberLocation.isViewed) {
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								groupLocationService.removeNotificationAsperGroupMemberId(getApplicationContext(), groupMemberId);
								groupLocationService.updateIsViewedByGroupMemberLocationId(groupMemberLocation.getId());

								// reload the contact address info so the markers are redrawn as viewed
								contactAddressInfoList = groupLocationService.getLatestContactAddressInfo(getApplicationContext(),
										sharedPref.getLong("SELECTED_GROUP_ID", 0));
								TuxinAndroidUtils.convertToBaiduLatLngForContactAddressInfoList(contactAddressInfoList);
								return null;
							}

							@Override
							protected void onPostExecute(Void nothing) {
								mMap.clear();
								markerListInMap = new ArrayList<Marker>();
								displayMarkersAndGetBounds();
								displayInfoWindow(marker);
							}
						}.execute();
					} else {
						displayInfoWindow(marker);
					}
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in class TuxinMapOnMarkerClickListener, method onMarkerClick", e);
				}
			}
			return true;
		}

		/**
		 * Reads the keys written by getBundleForMarker; missing numeric keys read as 0 and a
		 * missing boolean reads as false.
		 */
		protected void initParamsPassedIn(Bundle extraInfo) {
			groupMemberLocation = (GroupMemberLocation) extraInfo.getSerializable("KEY_GROUP_MEMBER_LOCATION_IN_MARKER");
			contactName = extraInfo.getString("KEY_CONTACT_NAME_IN_MARKER");
			phoneNumber = extraInfo.getString("KEY_PHONE_NUMBER_IN_MARKER");
			infoWindowMarginBottomPixel = extraInfo.getInt("KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER");
			isMarkerInBunch = extraInfo.getBoolean("KEY_MARKER_IN_BUNCH");
			userId = extraInfo.getLong("KEY_INFO_WINDOW_USER_ID");
			groupMemberId = extraInfo.getLong("KEY_INFO_GROUP_MEMBER_ID");
		}

		protected void displayInfoWindow(Marker marker) {

			String title = marker.getTitle();
			// Uses the stored location, not the marker position, so for a bunched marker the red
			// circle and the camera centre on the shared point while the popup stays on the spread
			// marker.
			LatLng position = new LatLng(groupMemberLocation.lat, groupMemberLocation.lng);

			circle = (Circle) (mMap.addOverlay(new CircleOptions().center(position).zIndex(-1)
					.radius(groupMemberLocation.radius == null ? 0 : groupMemberLocation.radius.intValue()).stroke(new Stroke(1, RED_LINE)).fillColor(RED_FILL)));

			groupLocationService.setupInfoWindow(activity, infoWindow, title, groupMemberLocation.address, groupMemberLocation.enumGrMemLocType, groupMemberLocation.fileName,
					groupMemberLocation.message, infoWindowMarginBottomPixel);

			mapWrapperLayout.setInfoWindowAndMapLatLng(infoWindow, mMap, marker.getPosition());

			InfoWindow infoWindowBaiduMap = new InfoWindow(infoWindow, marker.getPosition(), 0);
			setupPopUpWindowOnTouchListener(contactName, phoneNumber, groupMemberLocation.groupMemberId, infoWindowBaiduMap, groupMemberLocation.enumGrMemLocType, groupMemberLocation.fileName,
					infoWindow, mMap);
			mMap.showInfoWindow(infoWindowBaiduMap);

			// A bunched member always zooms to the close level. Otherwise the camera zooms in only
			// when it is farther out than that level, and keeps its current zoom while
			// recentering.
			if (isMarkerInBunch) {
				mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(position, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL), TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
			} else {
				if (mMap.getMapStatus().zoom < TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL) {
					mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(position, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL), TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
				} else {
					mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(position, mMap.getMapStatus().zoom), TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
				}
			}
		}

		protected void setupPopUpWindowOnTouchListener(final String contactName, final String phoneNumber, final Long groupMemberId, final InfoWindow infoWindowBaiduMap, final EnumGrMemLocType enumGrMemLocType,
				final String fileName, final ViewGroup infoWindow, final BaiduMap mMap) {

			int backgroundResource;
			int backgroundResourceClick;

			// Location entries, and entries with a null type, get the green bubble; all other
			// types get blue, each with a darker variant for the pressed state.
			if ((enumGrMemLocType == null) || (enumGrMemLocType.equals(EnumGrMemLocType.LOCATION))) {
				backgroundResource = R.drawable.custom_info_bubble_green;
				backgroundResourceClick = R.drawable.custom_info_bubble_green_darker;
			} else {
				backgroundResource = R.drawable.custom_info_bubble_blue;
				backgroundResourceClick = R.drawable.custom_info_bubble_blue_darker;
			}

			messagingContainer.setBackgroundResource(backgroundResource);
			messagingContainer.setOnTouchListener(new OnInfoWindowElemTouchListener(messagingContainer, backgroundResource, backgroundResourceClick) {
				@Override
				protected void onClickConfirmed() {
					// Tap on the popup: own message or location entries open the group history,
					// images open the photo screen with the file name, voice entries toggle
					// playback, and anything else opens this member's history.
					if (isMarkerMySelf(contactName, phoneNumber) && (enumGrMemLocType != null)
							&& ((enumGrMemLocType.equals(EnumGrMemLocType.MESSAGE)) || (enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE)) || (enumGrMemLocType.equals(EnumGrMemLocType.LOCATION)))) {
						redirectToAllMessageHistoryPage();
					} else if ((enumGrMemLocType != null) && ((enumGrMemLocType.equals(EnumGrMemLocType.IMAGE)) || (enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE)))) {
						Intent intent = new Intent(activity, DisplayPhotoActivity.class);
						intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", fileName);
						startActivity(intent);
					} else if ((enumGrMemLocType != null) && ((enumGrMemLocType.equals(EnumGrMemLocType.VOICE)) || (enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)))) {
						// A second tap on a playing clip stops it; otherwise a new player starts
						// the clip and keeps the handler used to stop its animation.
						if ((mPlayer != null) && (mPlayer.isPlaying())) {
							if ((mPlayer != null) && (mPlayer.isPlaying())) {
								mapService.stopVoiceInMap(infoWindow, infoWindowBaiduMap, mPlayer, mMap);
								stopVoiceAnimation(0);
								mPlayer = null;
							}
						} else {
							mPlayer = new MediaPlayer();
							voiceAnimationInterruptedHandler = mapService.playVoiceInMap(activity, infoWindow, infoWindowBaiduMap, mPlayer, mMap, fileName);
						}
					} else {
						Intent intent = new Intent(activity, MessageHistoryListActivity.class);
						intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
						intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
						intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);
						startActivity(intent);
					}
				}

				@Override
				protected void refreshInfoWindow() {
					// Hiding and showing again redraws the popup, so changes to its view, such as
					// the pressed background, appear on the map.
					mMap.hideInfoWindow();
					mMap.showInfoWindow(infoWindowBaiduMap);
				}
			});
		}

		/**
		 * The user's own entry is recognised only when both the localized "me" name and the fixed
		 * phone literal match.
		 */
		private boolean isMarkerMySelf(String contactName, String phoneNumber) {
			return (activity.getString(R.string.me).equals(contactName) && "000000000".equals(phoneNumber));
		}

		@Override
		public void onMapClick(LatLng latLng) {

			// Map taps clear the selection only after the first-time guide has been completed and
			// no plugin guide is in progress, so taps made during a guide keep the selection.
			if (!sharedPref.getBoolean("FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY", true)
					&& !sharedPref.getBoolean("KEY_INDICATOR_GET_LOCATION_PLUGIN_GUIDE_BEHAVIOUR_STARTED", false)) {
				this.restoreToInitialState();
				stopVoiceAnimation(1);
				removeMPlayer();
				mMap.getUiSettings().setAllGesturesEnabled(true);
			}

		}

		public void hideWindowAndCircle() {
			// Safe to call when nothing is open; the circle is removed only if one has been drawn.
			mMap.hideInfoWindow();
			if (circle != null) {
				circle.remove();
			}
		}

		@Override
		public boolean onMapPoiClick(MapPoi mapPoi) {
			return false;
		}
	}

	/**
	 * Draws the user's fix as a marker, an accuracy circle and one line to each member point,
	 * clearing the previous drawing on every update.
	 */
	class CustomizedMyLocationListener implements LocationListener {

		private Circle myCircle;
		Marker myLocationMarker;
		MarkerOptions myMarkerOptions;
		private List<Overlay> polylineList = new ArrayList<Overlay>();
		private List<Overlay> distanceNumberMarkerList = new ArrayList<Overlay>();
		boolean firstLaunch = true;
		/**
		 * This listener reads its own preferences file instead of the activity's sharedPref.
		 */
		SharedPreferences sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);

		public CustomizedMyLocationListener() {
		}

		/**
		 * Called when tracking is switched on, so the first fix after that recenters the map.
		 */
		public void init() {
			clearMyLocationElements();
			firstLaunch = true;
		}

		@Override
		public void onLocationChanged(LocationData location) {
			// Updates that report an error leave the previous drawing in place.
			if (!location.getHasError()) {
				clearMyLocationElements();
				// Any type other than GPS is converted as network before it is turned into a Baidu
				// coordinate.
				myCurrentLocation = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(location.getLatitude(), location.getLongitude()),
						location.getEnumLocationType().equals(EnumLocationType.GPS) ? EnumLocationType.GPS : EnumLocationType.NETWORK);

				// When the preference is on, each fix is also handed to the send component through
				// the inherited setLocationData.
				if (sharedPref.getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE",
						MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt()) == EnumYesNo.YES.getValueInt()) {
					setLocationData(location);
				}
				drawRadiusCircle(location);
				drawMyLocationPoint();
				// Drawn after the marker and circle, and only if member points exist; mMap.clear()
				// during a redraw removes all three.
				drawLinesAndDistBetMyLocAndOthGrMems();

				if (firstLaunch) {
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(myCurrentLocation, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
					mMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
					firstLaunch = false;
				}
			}
		}

		@Override
		public void onTimeout() {
			// A timeout stops the location requests but leaves the button showing as enabled.
			MapyouAndroidConstants.myLocationClient.disconnect();
		}

		private void drawLinesAndDistBetMyLocAndOthGrMems() {
			if (locationContactAddrInfoMap != null && locationContactAddrInfoMap.size() != 0) {
				// One line is drawn per shared point, so a bunch of members gets a single line to
				// its centre.
				for (Map.Entry<LatLng, List<ContactAddressInfo>> locationContactAddrInfoEntry : locationContactAddrInfoMap.entrySet()) {
					LatLng groupMemberLatLng = locationContactAddrInfoEntry.getKey();
					Polyline polyLine = (Polyline) mMap.addOverlay(new PolylineOptions().points(Arrays.asList(myCurrentLocation, groupMemberLatLng))
							.color(BLUE_LINE)
							.width(getResources().getDimensionPixelSize(R.dimen.group_location_line_width_group_member)).zIndex(9)
							.dottedLine(false));

					polylineList.add(polyLine);
				}
			}
		}

		private void drawMyLocationPoint() {
			myMarkerOptions = new MarkerOptions().position(myCurrentLocation);
			Bitmap myMarkerIcon = groupLocationService.getMyLocationBitmap(activity);

			BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myMarkerIcon);
			// z-index 9 keeps the user's own marker and lines above the member markers at 5.
			myMarkerOptions.icon(myBitmapDescriptor).anchor(0.7f, 0.7f).zIndex(9);
			myLocationMarker = (Marker) (mMap.addOverlay(myMarkerOptions));
		}

		private void drawRadiusCircle(LocationData location) {

			// The accuracy is truncated to whole meters for the circle radius.
			myCircle = (Circle) (mMap.addOverlay(new CircleOptions().center(myCurrentLocation).radius(location.getAccuracy().intValue()).stroke(new Stroke(1, BLUE_LINE)).fillColor(BLUE_FILL)));
		}

		public void clearMyLocationElements() {
			if (myLocationMarker != null) {
				myLocationMarker.remove();
				myLocationMarker = null;
			}
			if (myCircle != null) {
				myCircle.remove();
			}
			for (Overlay polyline : polylineList) {
				polyline.remove();
			}
			for (Overlay marker : distanceNumberMarkerList) {
				marker.remove();
			}
			// Setting this to null disables the current-location button until the next fix.
			myCurrentLocation = null;
		}
	}

	/**
	 * Loads the group's members off the main thread, converts their coordinates to Baidu
	 * coordinates and then wakes the drawing handler. It writes the activity's
	 * contactAddressInfoList before posting, so the handler sees the new list.
	 */
	protected class GetContactAddressInfoByGroupId extends AsyncTask<Void, Void, Void> {
		Long groupId;
		Handler handler;

		GetContactAddressInfoByGroupId(Long groupId, Handler handler) {
			this.groupId = groupId;
			this.handler = handler;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				contactAddressInfoList = groupLocationService.getLatestContactAddressInfo(getApplicationContext(), groupId);
				TuxinAndroidUtils.convertToBaiduLatLngForContactAddressInfoList(contactAddressInfoList);
				// The handler ignores the what value; on an exception no message is sent and the
				// map is not redrawn.
				handler.sendEmptyMessage(0);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send lat and lng!", e);
			}
			return null;
		}
	}

	/**
	 * Foreground path for a pushed location: it stores the focus target and reloads the group, and
	 * the redraw consumes the target.
	 */
	private class GroupLocationMessageArriveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The end of a call sends the same action without extras. A missing coordinate reads as
			// 0.0, which displayDynamicMap treats as no pushed location.
			Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
			latFromPushMessage = bundle.getDouble("LAT_FROM_GROUP_LOCATION_FOR_FORGROUND");
			lngFromPushMessage = bundle.getDouble("LNG_FROM_GROUP_LOCATION_FOR_FORGROUND");
			// onResume does not run for this path, so isFromNotification keeps its last value; in
			// animateToFocusMarker the matching marker then opens by itself only when
			// isFromNotification is true or the member's entry is a MESSAGE.
			userIdFromPushMessage = bundle.getLong("KEY_INFO_WINDOW_USER_ID");
			enumLocationTypeFromPushMessage = (EnumLocationType) bundle.getSerializable("LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND");
			// Re-saves the same group and redraws it, which also sets the reviewed flag.
			chooseTheGroupFromDropList();
		}
	}
}
