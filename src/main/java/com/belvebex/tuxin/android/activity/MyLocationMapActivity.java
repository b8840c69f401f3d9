/*
 * Lets the user set their own position on a Baidu map and return it to the screen that opened this
 * one. Each onResume reads the intent extras into fields, wires the two location buttons and draws
 * the passed-in location; if it has no coordinates, a simulated tap starts the location client.
 * Fixes reach CustomizedMyLocationListener, which replaces myLocationData, looks up the address in
 * the background and redraws the marker. Both paths open the info window and accuracy circle
 * through CustomizedMapOnTouchClickListener, and the confirm menu item sends myLocationData back.
 * displayMap must run before the first fix is drawn, because fixes reuse its myMarkerOptions and
 * onTouchlistener.
 */
package com.belvebex.tuxin.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.listener.LocationListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.common.TuxinAndroidConstants;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;
import com.belvebex.tuxin.android.service.MapService;

import java.util.Date;
import java.util.Random;

public class MyLocationMapActivity extends AbstractBaseActivity {

	private static MapService mapService = MapService.getInstance();
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	/**
	 * Built once in displayMap with the icon and anchor; drawn fixes reuse it and change only
	 * position, extra info and title, so the icon stays the same.
	 */
	private MarkerOptions myMarkerOptions;
	/**
	 * Recreated on every displayMap call; the location listener also calls it to open the info
	 * window for a newly drawn marker.
	 */
	CustomizedMapOnTouchClickListener onTouchlistener;
	private SupportMapFragment supportMapFragment;
	private BaiduMapOptions baiduMapOptions;
	BaiduMap baiduMap;

	/**
	 * The location the confirm item sends back. initParams replaces it, each accepted fix replaces
	 * it, and the clear button sets it to an empty LocationData.
	 */
	LocationData myLocationData = new LocationData();

	private View noMyLocationButtonContainer;
	private ImageView myLocationButton;
	private View myLocationButtonContainer;
	/**
	 * The button's tag stores whether the location client is on; the container click handler
	 * compares it against these two values.
	 */
	public static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
	public static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
	private MenuItem confirmMenuItem;

	CustomizedMyLocationListener myLocationListener;
	boolean isFromGroupLocationActivity = false;

	private String receiverPhoneNumber;
	private String receiverContactName;
	private Long groupMemberId;
	Boolean isGroupMessaging;
	/**
	 * Lets the inner classes use the activity as a Context without qualifying this.
	 */
	private Activity activity = this;

	private Marker currentMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.get_my_location);
		setContentView(R.layout.map_screen_for_mylocation);

		myLocationButton = (ImageView) findViewById(R.id.my_location_button);
		myLocationButtonContainer = findViewById(R.id.my_location_button_container);
		noMyLocationButtonContainer = findViewById(R.id.no_my_location_container);

		baiduMapOptions = new BaiduMapOptions().compassEnabled(false).zoomControlsEnabled(false);
		supportMapFragment = SupportMapFragment.newInstance(baiduMapOptions);

		Random random = new Random(40000L);

		// add the map fragment programmatically under a random tag; a recreated screen keeps the
		// one restored with it
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.map, supportMapFragment, "map_fragment_mylocation" + random.nextInt()).commit();
		} else {
			// On recreation the fragment manager restores the map fragment, so it is looked up by
			// container id and the new instance made above is dropped.
			supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The map is taken from the fragment on each resume, after the fragment has been attached.
		baiduMap = supportMapFragment.getBaiduMap();
		// A new listener on each resume also starts its GPS flag as false.
		myLocationListener = new CustomizedMyLocationListener();

		// Order matters: displayMap reads myLocationData, which initParams sets, and it may
		// performClick the button, which setupMyLocationListener must first tag as disabled so
		// that the click turns the client on.
		initParams();
		setupMyLocationListener();
		displayMap();
	}

	private void initParams() {
		Bundle bundle = getIntent().getExtras();
		// getExtras returns null when the intent has no extras, and then this line throws; callers
		// must always pass extras.
		myLocationData = (LocationData) bundle.getSerializable("GET_MY_LOCATION_DATA");

		// Bundle getters return false, 0 or null for missing keys, so a caller may leave the group
		// and contact extras out.
		isGroupMessaging = bundle
				.getBoolean("KEY_INDICATOR_IS_GROUP_MESSAGING");
		groupMemberId = bundle.getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY");
		receiverContactName = bundle.getString("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY");
		receiverPhoneNumber = bundle.getString("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY");
		isFromGroupLocationActivity = bundle
				.getBoolean("KEY_FROM_GROUP_LOCATION_ACTIVITY");
	}

	private void setupMyLocationListener() {
		// initial myLocationButton state
		myLocationButton.setImageResource(R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);

		// define onclick listener for the container layout of myLocationButton
		myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A tap toggles the client: on if the tag says disabled, off otherwise.
				if (myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)) {
					enableMyLocationButtonAndStartLocationClient();
				}
				else {
					disableMyLocationButtonAndStopLocationClient();
				}
			}
		});

		// define onclick listener for noMyLocationButtonContainer
		noMyLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove current marker
				MyLocationMapActivity.this.baiduMap.clear();

				// change actionbar background
				getSupportActionBar().setBackgroundDrawable(getResources()
						.getDrawable(R.color.grey_dark_lighter));

				// change confirm menu item
				confirmMenuItem.setVisible(true);
				confirmMenuItem.setEnabled(true);
				confirmMenuItem.setIcon(R.drawable.navigation_accept);

				if (MyLocationMapActivity.this.abTitle != null) {
					MyLocationMapActivity.this.abTitle
							.setTextColor(getResources().getColor(android.R.color.white));
				}

				// clear myLocationData
				myLocationData = new LocationData();

				// The client is stopped only if running; otherwise a later fix would redraw the
				// marker just cleared.
				if (MyLocationMapActivity.this.myLocationButton.getTag()
						.equals(TAG_MY_LOCATION_BUTTON_ENABLED)) {
					disableMyLocationButtonAndStopLocationClient();
				}

				Toast.makeText(getApplicationContext(),
						getString(R.string.my_location_is_cleared), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public void enableMyLocationButtonAndStartLocationClient() {
		myLocationButton.setImageResource(R.drawable.my_location_enabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);

		// Also turns on the Baidu map's own location layer, which the disable method turns off
		// again.
		baiduMap.setMyLocationEnabled(true);

		// Results arrive at myLocationListener through onLocationChanged, or through onTimeout.
		MapyouAndroidConstants.myLocationClient.requestLocationData(EnumGetLocationType.NETWORK_AND_GPS,
				2000, 0.0f, myLocationListener);
		// reset the gps flag so that network locations are shown until a gps location arrives
		myLocationListener.setObtainedGpsLocation(false);
	}

	public void disableMyLocationButtonAndStopLocationClient() {
		baiduMap.setMyLocationEnabled(false);

		// The same disconnect runs in onPause, so updates stop whenever the screen leaves the
		// foreground.
		MapyouAndroidConstants.myLocationClient.disconnect();
		myLocationButton.setImageResource(R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
	}

	/**
	 * Event Handling for Individual menu item selected Identify single menu item by it's id
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the confirm item is handled here; every id still reaches the superclass.
		switch (item.getItemId()) {
			case R.id.confirm_add:
				returnToFromActivity();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void returnToFromActivity() {
		Intent intent = new Intent(MyLocationMapActivity.this,
				isFromGroupLocationActivity ? MapyouAndroidConstants.groupLocationActivity
						: MessageHistoryListActivity.class);
		intent.putExtra("GET_MY_LOCATION_DATA", myLocationData);
		intent.putExtra("FROM_MY_LOCATION_ACTIVITY", true);
		intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", isGroupMessaging);
		intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY",
				groupMemberId);
		intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY",
				receiverContactName);
		intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY",
				receiverPhoneNumber);

		// With CLEAR_TOP, an instance of the target already in the task has the activities above
		// it removed and receives this intent instead of a new copy being stacked; finish then
		// removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void displayMap() {
		try {
			// Clearing first keeps a repeated resume from stacking duplicate markers and circles.
			baiduMap.clear();

			onTouchlistener = new CustomizedMapOnTouchClickListener(baiduMap, MyLocationMapActivity.this,
					myLocationData.getEnumLocationType());
			baiduMap.setOnMapClickListener(onTouchlistener);
			baiduMap.setOnMarkerClickListener(onTouchlistener);

			LatLng myLatLngNormal = null;
			// Latitude and longitude fall back to the Beijing constant separately, so a missing
			// value is replaced on its own.
			myLatLngNormal = new LatLng(myLocationData.getLatitude() == null ? TuxinAndroidConstants.BEIJING_LAT_LNG.latitude
					: myLocationData.getLatitude().doubleValue(), myLocationData.getLongitude() == null ? TuxinAndroidConstants.BEIJING_LAT_LNG.longitude
					: myLocationData.getLongitude().doubleValue());
			// The conversion to Baidu coordinates depends on the location type.
			LatLng myLatLng = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(myLatLngNormal,
					myLocationData.getEnumLocationType());

			Bundle myBundle = new Bundle();
			// The accuracy becomes the circle radius in metres; null gives a zero radius, and a
			// fractional value such as 35.7 is cut to 35 by intValue.
			myBundle.putInt("KEY_RADIUS_IN_MARKER",
					myLocationData.getAccuracy() == null ? 0 : myLocationData.getAccuracy().intValue());

			myMarkerOptions = new MarkerOptions().position(myLatLng).extraInfo(myBundle).zIndex(5)
					.title(getMyPopupTitle());

			Bitmap myContactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_image_myself);
			// The user's picture is rendered as a marker icon at the large target size, used for
			// both width and height.
			BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(groupLocationService
					.getContactImageBitmap(activity, myContactBitmap, null, null, new Date(), true,
							null,
							getResources().getDimensionPixelSize(
									R.dimen.target_large_photo_size_for_marker_in_map_dp),
							getResources().getDimensionPixelSize(
									R.dimen.target_large_photo_size_for_marker_in_map_dp)));
			myMarkerOptions.icon(myBitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0],
					MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);

			// The marker is drawn only when both coordinates are known; otherwise the location
			// client is started.
			if (myLocationData.getLatitude() != null && myLocationData.getLongitude() != null)
			{
				final Marker marker = (Marker) baiduMap.addOverlay(myMarkerOptions);
				// A fix or a clear may replace myLocationData while the lookup runs.
				final LocationData shownLocationData = myLocationData;

				// Without an address, the info window waits for the background lookup and opens in
				// onPostExecute on the main thread; with one, it opens at once.
				if (myLocationData.getAddress() == null)
				{
					(new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... params)
						{
							// The address goes into the captured object, but the info window reads
							// myLocationData, so it shows this address only while that field still
							// holds the same object.
							shownLocationData.setAddress(MapyouAndroidCommonUtils
									.GetAddressStringByAddrStr(
											MyLocationMapActivity.this.getApplicationContext(),
											MapyouAndroidCommonUtils.GetAddressByLocation(
													getApplicationContext(), shownLocationData)));

							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid)
						{
							super.onPostExecute(aVoid);

							// The info window and circle are opened by calling the click handler
							// directly, as if the user had tapped the marker.
							onTouchlistener.onMarkerClick(marker);
						}
					}).execute();

				}
				else
				{
					onTouchlistener.onMarkerClick(marker);
				}
			}
			else
			{
				Toast.makeText(MyLocationMapActivity.this, getString(R.string.getting_my_location_now), Toast.LENGTH_SHORT).show();
				// The button was just tagged disabled, so this simulated tap starts the location
				// client.
				myLocationButtonContainer.performClick();

				// With no coordinates, myLatLng is the Beijing fallback, and zoom level 1 keeps the
				// view wide until a fix arrives.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(myLatLng, TuxinAndroidConstants.BAIDU_MAP_ZOOM_LEVEL_1);
				baiduMap.setMapStatus(u);
			}
		}
		catch (Exception ex) {
			// Any failure is logged and swallowed, so the map stays as far as it was drawn.
			Log.e("MAPYOU_ANDROID",
					"Error in class MapService, method displayDynamicMap: ", ex);
		}
	}

	/**
	 * A non-null type other than NETWORK is labelled GPS, and a null type is labelled network. For
	 * example, a GPS fix with accuracy 12.9 yields the my_location text followed by
	 * accurate_to_meter filled with the GPS label and 12; a null accuracy yields the my_location
	 * text alone.
	 */
	protected String getMyPopupTitle() {
		String enumLocationtypeString = null;
		if (myLocationData.getEnumLocationType() != null
				&& !myLocationData.getEnumLocationType().equals(EnumLocationType.NETWORK)) {
			enumLocationtypeString = getString(R.string.gps);
		}
		else {
			enumLocationtypeString = getString(R.string.network);
		}

		return getString(R.string.my_location)
				+ (myLocationData.getAccuracy() == null ? ""
						: getString(R.string.accurate_to_meter, enumLocationtypeString,
								Integer.valueOf(myLocationData.getAccuracy().intValue())));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The button tag is not reset here; the next onResume resets it to disabled in
		// setupMyLocationListener.
		MapyouAndroidConstants.myLocationClient.disconnect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// inflate the menu with the confirm item
		getSupportMenuInflater().inflate(R.menu.phone_book_selection_menu, menu);

		// Kept so that a fix or a clear can later show and enable the confirm item.
		confirmMenuItem = menu.findItem(R.id.confirm_add);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Receives fixes from the shared location client while the button is on and draws each
	 * accepted fix.
	 */
	class CustomizedMyLocationListener implements LocationListener {
		/**
		 * Once a GPS fix arrives, later NETWORK fixes are ignored until enabling the button resets
		 * this flag.
		 */
		boolean isObtainedGpsLocation = false;
		SharedPreferences sharedPref = getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES",
				Context.MODE_PRIVATE);

		@Override
		public void onLocationChanged(final LocationData location) {
			// Fixes that report an error are dropped without any message.
			if (!location.getHasError()) {
				if (EnumLocationType.GPS.equals(location.getEnumLocationType())) {
					isObtainedGpsLocation = true;
				}

				// A fix is accepted when no GPS fix has come yet, its type is null, or it is not
				// NETWORK. For example, NETWORK then GPS then NETWORK shows the first two and
				// ignores the third.
				if (!isObtainedGpsLocation
						|| location.getEnumLocationType() == null
						|| !location.getEnumLocationType().equals(EnumLocationType.NETWORK)) {
					// The field is replaced at once, before the address lookup finishes, so
					// confirming during the lookup sends a fix without an address.
					myLocationData = location;

					// A fix with a null type still replaces myLocationData but is not drawn.
					if (location.getEnumLocationType() != null) {
						(new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								location.setAddress(MapyouAndroidCommonUtils
										.GetAddressStringByAddrStr(
												MyLocationMapActivity.this.getApplicationContext(),
												MapyouAndroidCommonUtils.GetAddressByLocation(
														getApplicationContext(), location)));

								return null;
							}

							@Override
							protected void onPostExecute(Void aVoid) {
								super.onPostExecute(aVoid);

								// Clearing removes the previous marker and accuracy circle before
								// the new marker is added.
								baiduMap.clear();

								LatLng latLngNormal = new LatLng(location.getLatitude(), location.getLongitude());
								LatLng latLngConverted =
										TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(latLngNormal, location.getEnumLocationType());

								Bundle myBundle = new Bundle();
								myBundle.putInt("KEY_RADIUS_IN_MARKER", (myLocationData.getAccuracy() == null ? 0 : myLocationData.getAccuracy().intValue()));

								// Reusing the options from displayMap keeps the icon and anchor;
								// only the fix-specific values change.
								myMarkerOptions.extraInfo(myBundle);
								myMarkerOptions.position(latLngConverted);
								myMarkerOptions.title(getMyPopupTitle());

								currentMarker = (Marker) baiduMap.addOverlay(myMarkerOptions);

								MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLngConverted);
								// This first pans to the fix; the onMarkerClick call below then
								// animates again to the close zoom level.
								baiduMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);

								if (currentMarker != null) {
									onTouchlistener.onMarkerClick(currentMarker);
								}

								// change actionbar background
								getSupportActionBar().setBackgroundDrawable(getResources()
										.getDrawable(R.color.holo_green_light));

								// change confirm menu item
								confirmMenuItem.setVisible(true);
								confirmMenuItem.setEnabled(true);
								confirmMenuItem.setIcon(R.drawable.navigation_accept);

								if (MyLocationMapActivity.this.abTitle != null) {
									MyLocationMapActivity.this.abTitle.setTextColor(getResources()
											.getColor(
													android.R.color.white));
								}
							}
						}).execute();
					}
				}
			}
		}

		@Override
		public void onTimeout() {
			// The button is turned off with the client, so the next tap on it starts again.
			disableMyLocationButtonAndStopLocationClient();
			Toast.makeText(activity, getString(R.string.get_location_time_out),
					Toast.LENGTH_SHORT).show();
		}

		/**
		 * Called with false whenever the button is turned on, so each run of the client starts by
		 * showing network fixes.
		 */
		public void setObtainedGpsLocation(
				boolean isObtainedGpsLocation) {
			this.isObtainedGpsLocation = isObtainedGpsLocation;
		}
	}

	/**
	 * Handles taps on the map and on markers for this screen, keeping at most one accuracy circle
	 * on the map.
	 */
	class CustomizedMapOnTouchClickListener implements BaiduMap.OnMapClickListener,
			BaiduMap.OnMarkerClickListener {
		private BaiduMap mMap;
		private Activity activity;
		EnumLocationType enumLocationType;
		private GroupLocationService groupLocationService = GroupLocationService
				.getInstance();
		/**
		 * The single accuracy circle; replaced on each marker click and removed on a map tap.
		 */
		private Circle myCircle;

		public CustomizedMapOnTouchClickListener(BaiduMap baiduMap, Activity activity,
				EnumLocationType enumLocationType) {
			mMap = baiduMap;
			this.activity = activity;
			this.enumLocationType = enumLocationType;
		}

		@Override
		public void onMapClick(LatLng latLng) {
			// hide the info window and the accuracy circle
			mMap.hideInfoWindow();
			if (myCircle != null) {
				myCircle.remove();
			}
		}

		@Override
		public boolean onMapPoiClick(MapPoi mapPoi) {
			// Returning false leaves POI taps unhandled here.
			return false;
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			boolean clickHandled = false;
			if (mMap != null && marker != null) {
				try {
					if (myCircle != null) {
						myCircle.remove();
					}
					
					int myCircleLineColor = Color.argb(200, 51, 181, 229);
					int myCircleFillColor = Color.argb(20, 51, 181, 229);
					
					String title = marker.getTitle();									// marker title
					Bundle bundle = marker.getExtraInfo();								// marker extra info stored in bundle, holds the accuracy radius
					// A marker without extra info throws here and is caught below; a missing key
					// gives a radius of 0.
					int radius = bundle.getInt("KEY_RADIUS_IN_MARKER");		// circle radius in meter, which indicate the accuracy

					// The line is drawn at alpha 200 and the fill at alpha 20, so the area stays
					// mostly see-through.
					myCircle = (Circle) mMap.addOverlay(new CircleOptions().center(marker.getPosition()).radius(radius)
							.stroke(new Stroke(1, myCircleLineColor)).fillColor(myCircleFillColor));

					ViewGroup popupRootView = (ViewGroup) activity.getLayoutInflater().inflate(
							R.layout.map_popup_view, null);
					// The window shows the marker's title but the address of myLocationData,
					// placed at the marker with no vertical offset.
					mMap.showInfoWindow(new InfoWindow(groupLocationService.setupInfoWindow(
							activity, popupRootView, title, myLocationData.getAddress(), GroupMemberLocation.EnumGrMemLocType.LOCATION,
							null, null, getResources().getDimensionPixelSize(R.dimen.map_info_window_contact_icon_with_triangle_oval_margin_bottom_dp)),
							marker.getPosition(), 0));

					// center the map on the clicked marker position
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(marker.getPosition(), TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
					mMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
				}

				catch (Exception ex)
				{
					Log.e("MAPYOU_ANDROID",
							"Error in class TuxinMapOnMarkerClickListener, method onMarkerClick",
							ex);
				}
				// The click counts as handled whenever map and marker are non-null, even if
				// drawing failed above.
				clickHandled = true;
			}

			return clickHandled;
		}
	}
}
