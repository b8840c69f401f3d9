/*
 * Shows where a call record was made on a Baidu map, with one marker for the other party when
 * their coordinates exist and otherwise one for the user's own position. onResume reads the
 * record, location type and message file name from the intent extras. displayDynamicMap then
 * clears the map, wires the click listener and the my-location toggle, and starts an async lookup
 * of the contact's name and photo by phone number. The lookup's Handler builds the markers, adds
 * at most one, defers a camera move until layout, and simulates a click on it so
 * MapOnTouchClickListener draws the accuracy circle and info window. The info window's touch
 * listener can open a photo or play voice through a shared MediaPlayer, which onPause and map
 * clicks release.
 */
package com.belvebex.tuxin.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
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
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumGetLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.listener.OnInfoWindowElemTouchListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.common.TuxinAndroidConstants;
import com.belvebex.tuxin.android.common.TuxinAndroidUtils;
import com.belvebex.tuxin.android.listener.MyLocationListener;
import com.belvebex.tuxin.android.service.MapService;
import com.belvebex.tuxin.android.ui.customview.MapWrapperLayout;

/**
 * A full page activity to display the location of a call record on a map with a marker and a toggle button
 * to turn on my location.
 * <p>
 * The other side's location is shown if it exists, otherwise my location.
 * <p>
 * It supports playing voice in map info windows.
 */
public class LocationMapDetailActivity extends AbstractBaseActivity {

    /**
     * Tag values stored on the my-location button to remember its toggle state; the click handler
     * compares the tag with equals, so the button's tag must always be one of these two strings.
     */
    static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
    static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";

    /**
     * Same BaiduMap instance as mMapView.getMap(), assigned on every onResume; the Handler and the
     * listener check it for null before drawing.
     */
    BaiduMap mMap;
    /**
     * Deserialized again from the intent on each onResume; its nullable coordinate and radius
     * fields decide which marker, circle and title are built.
     */
    CallRecord callRecord;
    MapView mMapView;
    MapWrapperLayout mapWrapperLayout;
    /**
     * Null when the intent carries no type or an empty string; the label choice and the coordinate
     * conversion both receive this value.
     */
    EnumLocationType enumLocationType;

    /**
     * One inflated pop-up view reused for every marker click; messagingContainer is the child that
     * receives the touch listener and background.
     */
    ViewGroup infoWindow;
    View messagingContainer;
    MyLocationListener myLocationListener;
    String fileName; // file of the message shown in the map pop-up window.
    /**
     * Created only when voice playback starts; set back to null after stopping or releasing so
     * later checks see no active player.
     */
    private MediaPlayer mPlayer;
    GroupMemberLocation.EnumGrMemLocType targetEnumGrMemLocType;
    private static MapService mapService = MapService.getInstance();
    /**
     * Returned by mapService.playVoiceInMap; stopVoiceAnimation only sends it a message when
     * playback has been started at least once.
     */
    private Handler voiceAnimationInterruptedHandler;

    private GroupLocationService groupLocationService = GroupLocationService.getInstance();
    /**
     * Keeps a reference to the activity for the anonymous and inner classes, where this would
     * refer to the listener object instead.
     */
    private Activity activity = this;


    /**
     * Only inflates the layout and finds the two map views; all map setup waits for onResume so it
     * is redone each time the activity returns to the foreground.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.location_info);
        setContentView(R.layout.location_map_detail);
        mapWrapperLayout = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

        mMapView = ((MapView) findViewById(R.id.map));
    }

    /**
     * Rebuilds the whole map state on every resume, so a record passed in a new intent is shown
     * without recreating the activity.
     */
    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
        mapWrapperLayout.setInfoWindow(null); // ensure that clear the previous info window from last activity.
        // The launching intent must carry an extras bundle, because it is used directly without a
        // null check.
        Bundle extras = getIntent().getExtras();
        callRecord = (CallRecord) extras.getSerializable("KEY_CALL_RECORD");
        String enumLocationTypeString = extras.getString("LOCATION_TYPE_FOR_MAP");
        // An empty or missing string gives null; any other value must exactly match an
        // EnumLocationType constant name, since valueOf throws otherwise.
        enumLocationType = enumLocationTypeString != null && !enumLocationTypeString.equals("") ? EnumLocationType.valueOf(enumLocationTypeString) : null;
        fileName = extras.getString("FILE_NAME_FOR_MAP");
        // The pop-up is always treated as a plain location message here; this value picks the
        // green bubble background and the click behaviour in setupPopUpWindowOnTouchListener.
        targetEnumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;

        // A new listener is bound to the map on each resume and passed on to the toggle button set
        // up in displayDynamicMap.
        myLocationListener = new MyLocationListener(this, mMapView.getMap());
        mapWrapperLayout.init(0);
        infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.map_popup_view, null);
        messagingContainer = infoWindow.findViewById(R.id.map_popup_container);

        mMap = mMapView.getMap();

        // Must run after mMap and infoWindow are assigned above, because the Handler and click
        // listener it creates read both fields.
        displayDynamicMap(findViewById(R.id.two_layer_markers_icon_container), (ImageView) findViewById(R.id.my_location_button), findViewById(R.id.my_location_button_container), myLocationListener);

    }

    /**
     * Any exception during setup is logged and swallowed, which leaves the map without markers
     * rather than crashing the activity.
     */
    protected void displayDynamicMap(View bothMarkerIconContainer, final ImageView myLocationButton, final View myLocationButtonContainer, final MyLocationListener myLocationListener) {
        try {
            bothMarkerIconContainer.setVisibility(View.GONE);// Hide the 2-layer markers icon

            // Clear all existing overlays before adding the markers of this record.
            mMap.clear();
            mMap.setMyLocationEnabled(false); // My location stays off until the user turns it on.

            // Uses normal follow mode with the direction arrow on and the default icon, so the
            // blue dot appears once the toggle enables my location.
            mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

            // One object handles both map and marker clicks, so the circles it tracks can be
            // removed from either callback.
            MapOnTouchClickListener onTouchlistener = new MapOnTouchClickListener();
            mMap.setOnMapClickListener(onTouchlistener);
            mMap.setOnMarkerClickListener(onTouchlistener);

            setupMyLocationListener(this, myLocationButton, myLocationButtonContainer, myLocationListener, mMap);

            // Receives the other side's contact name and photo from the async task and then displays the marker.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message msg) {
                    if (mMap != null) {
                        Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                        String theOtherSideContactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
                        Bitmap theOtherSideContactBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.getParcelable("KEY_PHOTO_THUMBNAIL_BITMAP");

                        String enumLocationtypeString;
                        // A null or NETWORK type yields the network label, and any other type
                        // yields the GPS label; for example NETWORK gives network and null also
                        // gives network.
                        if (enumLocationType != null && !enumLocationType.equals(EnumLocationType.NETWORK)) {
                            enumLocationtypeString = getString(R.string.gps);
                        } else {
                            enumLocationtypeString = getString(R.string.network);
                        }

                        // The accuracy suffix is appended only when a radius exists; a radius of
                        // 35.7 is passed as 35 by intValue, and a null radius adds nothing to the
                        // name-based title.
                        String theOtherSidePopupTitle = getString(R.string.someone_location, theOtherSideContactName) + (callRecord.theOtherSideRadius == null ? "" : getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.theOtherSideRadius.intValue()));

                        // Missing coordinates become 0 here only so the conversion can run;
                        // markers are built further down only when both values are non-null.
                        LatLng theOtherSideLatLng = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.theOtherSideLat == null ? 0 : callRecord.theOtherSideLat.doubleValue(), callRecord.theOtherSideLng == null ? 0 : callRecord.theOtherSideLng.doubleValue()), enumLocationType);

                        LatLng myLatLng = TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.myLat == null ? 0 : callRecord.myLat.doubleValue(), callRecord.myLng == null ? 0 : callRecord.myLng.doubleValue()), enumLocationType);



                        String myPopupTitle = getString(R.string.my_location) + (callRecord.myRadius == null ? "" : getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.myRadius.intValue()));

                        Bundle myBundle = new Bundle();
                        // Radius travels with the marker in its extra-info bundle so onMarkerClick
                        // can size the circle; a null radius becomes 0 and gives a zero-size
                        // circle.
                        myBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.myRadius == null ? 0 : callRecord.myRadius.intValue());

                        Bundle theOtherSideBundle = new Bundle();
                        theOtherSideBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.theOtherSideRadius == null ? 0 : callRecord.theOtherSideRadius.intValue());

                        MarkerOptions myMarkerOptions = null;

                        if (callRecord.myLat != null && callRecord.myLng != null) {

                            // zIndex 5 keeps my marker above other overlays when it is drawn.
                            myMarkerOptions = new MarkerOptions().position(myLatLng).extraInfo(myBundle).zIndex(5).title(myPopupTitle);
                            Bitmap myContactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_image_myself);
                            // Both sides build a combined marker icon at the same square pixel
                            // size taken from one dimension resource; my side passes no name or
                            // phone number.
                            Bitmap myCombinedMarkerIcon = groupLocationService.getContactImageBitmap(activity, myContactBitmap, null, null, callRecord.createdDate, true, null, getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp), getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp));
                            BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myCombinedMarkerIcon);
                            myMarkerOptions.icon(myBitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);

                        }

                        MarkerOptions theOtherSideMarkerOptions = null;
                        if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
                            theOtherSideMarkerOptions = new MarkerOptions().position(theOtherSideLatLng).extraInfo(theOtherSideBundle).title(theOtherSidePopupTitle);
                            // The contact photo and name come from the async lookup's message, and
                            // the record's phone number is passed along with them.
                            Bitmap theOtherSideCombinedMarkerIcon = groupLocationService.getContactImageBitmap(activity, theOtherSideContactBitmap, theOtherSideContactName, callRecord.phoneNumber, callRecord.createdDate, true, null, getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp), getResources().getDimensionPixelSize(R.dimen.target_large_photo_size_for_marker_in_map_dp));
                            BitmapDescriptor theOtherSideBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(theOtherSideCombinedMarkerIcon);
                            theOtherSideMarkerOptions.icon(theOtherSideBitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);

                        }

                        Marker marker;
                        MapStatusUpdate u;
                        // At most one marker is added per record: the other side wins when both
                        // have coordinates, and if neither has any the map stays empty.
                        if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) { // If the other side has a location, point to him/her.
                            marker = (Marker) mMap.addOverlay(theOtherSideMarkerOptions);
                            u = MapStatusUpdateFactory.newLatLngZoom(theOtherSideLatLng, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
                            moveCamera(mMap, mMapView, u);
                            // Calling the click handler directly shows the circle and info window
                            // immediately, without waiting for the user to tap the marker.
                            onTouchlistener.onMarkerClick(marker);
                        } else if (callRecord.myLat != null && callRecord.myLng != null) { // Otherwise, if I have a location, point to me.
                            marker = (Marker) mMap.addOverlay(myMarkerOptions);
                            u = MapStatusUpdateFactory.newLatLngZoom(myLatLng, TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
                            moveCamera(mMap, mMapView, u);
                            onTouchlistener.onMarkerClick(marker);
                        }
                    }
                }
            };

            // Runs the lookup off the UI thread and reports back through the handler above, so
            // markers appear only after the lookup finishes.
            FetchLocalStoreInfoByPhoneNumberAsyncTask fetchLocalStoreInfoByPhoneNumberAsyncTask = new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, this, callRecord.phoneNumber);
            fetchLocalStoreInfoByPhoneNumberAsyncTask.execute();
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class MapService, method displayDynamicMap: ", e);
        }


    }

    /**
     * Set up the my location toggle button, which turns my location on and off.
     *
     * @param activity
     * @param myLocationButton
     * @param myLocationButtonContainer
     * @param myLocationListener
     * @param mMap
     */
    public void setupMyLocationListener(final Activity activity, final ImageView myLocationButton, final View myLocationButtonContainer, final MyLocationListener myLocationListener, final BaiduMap mMap) {

        // The button always starts disabled, matching setMyLocationEnabled(false) in
        // displayDynamicMap, so the icon, tag and map state agree.
        myLocationButton.setImageResource(R.drawable.my_location_disabled);
        myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
        // If this view's container is clicked, this view will be clicked as well.
        myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enabling turns on the map layer, starts location requests and shows the enabled
                // icon; disabling undoes each step and disconnects the location client.
                if (myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)) {
                    myLocationButton.setImageResource(R.drawable.my_location_enabled);
                    myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);
                    mMap.setMyLocationEnabled(true);
                    MapyouAndroidConstants.myLocationClient.requestLocationData(EnumGetLocationType.NETWORK_AND_GPS, 2000, 0, myLocationListener);
                    // Cleared after the request starts so each switch-on waits for a fresh GPS fix
                    // rather than reusing the previous one.
                    myLocationListener.setHasObtainedGpsLocation(false); // reset the value to search for NEW GPS location every time my location is turned ON.
                } else {
                    mMap.setMyLocationEnabled(false);
                    myLocationButton.setImageResource(R.drawable.my_location_disabled);
                    myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
                    MapyouAndroidConstants.myLocationClient.disconnect();
                }
            }
        });


    }

    /**
     * Move the camera to point to the center of a marker that is already added to the map.
     *
     * @param mMap
     * @param mapView
     * @param u
     */
    public void moveCamera(final BaiduMap mMap, final View mapView, final MapStatusUpdate u) {
        // When the observer is no longer alive the update is dropped and the camera keeps its
        // current position.
        if (mapView.getViewTreeObserver().isAlive()) {
            // Applying the status after the next layout pass makes sure the map view has its final
            // size, so the target point ends up centred.
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    // The listener removes itself before moving the camera so the move happens
                    // only once; API levels below JELLY_BEAN only provide the older removal
                    // method.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    mMap.setMapStatus(u);
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * Stops location updates, ends voice animation and playback, and restores gestures so nothing
     * keeps running while the activity is hidden.
     */
    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
        MapyouAndroidConstants.myLocationClient.disconnect();
        stopVoiceAnimation(1);
        removeMPlayer();
        mMap.getUiSettings().setAllGesturesEnabled(true);
    }


    /**
     * Releasing and nulling the player lets the next voice click create a fresh MediaPlayer
     * instead of reusing a released one.
     */
    private void removeMPlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * The message code is passed through as the message's what value; callers use 1 on pause and
     * map click and 0 after stopping playback.
     */
    private void stopVoiceAnimation(int messageState) {
        if (voiceAnimationInterruptedHandler != null) {
            voiceAnimationInterruptedHandler.sendEmptyMessage(messageState);
        }
    }

    /**
     * Holds the two accuracy circles so a later click or a tap on empty map can remove the
     * previous one before another is drawn.
     */
    private class MapOnTouchClickListener implements BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {

        private GroupLocationService groupLocationService = GroupLocationService.getInstance();

        /**
         * @param latLng contains longitude and latitude in Baidu's map format
         */
        @Override
        public void onMapClick(LatLng latLng) {
            // A tap on empty map undoes everything a marker click set up: info window, voice
            // playback, circle, gesture lock and the pop-up touch listener.
            mMap.hideInfoWindow();
            stopVoiceAnimation(1);
            removeMPlayer();
            removeCircle();
            mMap.getUiSettings().setAllGesturesEnabled(true);
            mapWrapperLayout.setInfoWindow(null);
            messagingContainer.setOnTouchListener(null);
        }

        /**
         * Null checks cover clicks that happen before any circle has been drawn.
         */
        protected void removeCircle() {
            if (myCircle != null) {
                myCircle.remove();
            }
            if (theOtherSideCircle != null) {
                theOtherSideCircle.remove();
            }

        }

        @Override
        public boolean onMapPoiClick(MapPoi mapPoi) {

            // Returning false leaves POI taps unconsumed.
            return false;
        }

        private Circle myCircle;
        private Circle theOtherSideCircle;

        /**
         * Draws the accuracy circle, shows the info window and centers the map on the marker.
         * Returns true when the click is handled.
         */
        @Override
        public boolean onMarkerClick(Marker marker) {
            // Returns true whenever the map and marker exist, even if drawing fails and the error
            // is only logged, so the map never takes its default marker action in that case.
            if (mMap != null && marker != null) {
                try {
                    removeCircle();
                    // draw a circle
                    int myCircleLineColor = Color.argb(200, 51, 181, 229);
                    int myCircleFillColor = Color.argb(20, 51, 181, 229);

                    int theOtherSideCircleLineColor = Color.argb(200, 255, 68, 68);
                    int theOtherSideCircleFillColor = Color.argb(10, 255, 68, 68);
                    // Reads the radius saved in the marker's bundle; a missing radius was stored
                    // as 0.
                    int radius = marker.getExtraInfo().getInt("KEY_RADIUS_IN_MARKER");

                    MapStatusUpdate u;
                    // With only one marker ever added, the record's coordinates rather than the
                    // clicked marker decide which colour, address and centre apply.
                    if (callRecord.theOtherSideLat == null || callRecord.theOtherSideLng == null) { // only my marker is shown
                        // The blue style uses alpha 200 for the outline and 20 for the fill, so
                        // the accuracy area stays mostly transparent.
                        myCircle = (Circle) mMap.addOverlay(new CircleOptions().center(marker.getPosition()).radius(radius).stroke(new Stroke(1, myCircleLineColor)).fillColor(myCircleFillColor));
                        String address = callRecord.myAddress;
                        setupInfoWindow(marker, address);

                        u = MapStatusUpdateFactory.newLatLngZoom(TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.myLat == null ? 0 : callRecord.myLat.doubleValue(), callRecord.myLng == null ? 0 : callRecord.myLng.doubleValue()), enumLocationType), TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
                    } else {
                        // The red circle is given zIndex -1 so it sits beneath the marker, and its
                        // fill alpha of 10 is fainter than the blue one.
                        theOtherSideCircle = (Circle) mMap.addOverlay(new CircleOptions().center(marker.getPosition()).radius(radius).stroke(new Stroke(1, theOtherSideCircleLineColor)).zIndex(-1).fillColor(theOtherSideCircleFillColor));
                        String address = callRecord.theOtherSideAddress;
                        setupInfoWindow(marker, address);

                        u = MapStatusUpdateFactory.newLatLngZoom(TuxinAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.theOtherSideLat == null ? 0 : callRecord.theOtherSideLat.doubleValue(), callRecord.theOtherSideLng == null ? 0 : callRecord.theOtherSideLng.doubleValue()), enumLocationType), TuxinAndroidConstants.BAIDU_MAP_CLOSE_ZOOM_LEVEL);
                    }
                    // MUST ensure that the location marker is at the center of the map.
                    mMap.animateMapStatus(u, TuxinAndroidConstants.BAIDU_MAP_ANIMATE_DURATION_MS);
                } catch (Exception e) {
                    Log.e("MAPYOU_ANDROID", "Error in class TuxinMapOnMarkerClickListener, method onMarkerClick", e);
                }
                return true;
            }
            return false;
        }

        /**
         * The marker title carries the name and accuracy text built in the Handler, while the
         * address comes from the call record.
         */
        protected void setupInfoWindow(Marker marker, String address) {
            groupLocationService.setupInfoWindow(activity, infoWindow, marker.getTitle(), address, targetEnumGrMemLocType, fileName, null, getResources().getDimensionPixelSize(R.dimen.map_info_window_contact_icon_with_triangle_oval_margin_bottom_dp));

            // Registers the pop-up view and its map position with the wrapper layout.
            mapWrapperLayout.setInfoWindowAndMapLatLng(infoWindow, mMap, marker.getPosition());

            // A vertical offset of 0 is passed for the pop-up relative to the marker position.
            final InfoWindow infoWindowBaiduMap = new InfoWindow(infoWindow, marker.getPosition(), 0);
            setupPopUpWindowOnTouchListener(infoWindowBaiduMap, targetEnumGrMemLocType, fileName);

            mMap.showInfoWindow(infoWindowBaiduMap);
        }

        protected void setupPopUpWindowOnTouchListener(final InfoWindow infoWindowBaiduMap, final GroupMemberLocation.EnumGrMemLocType enumGrMemLocType, final String fileName) {

            int backgroundResource;
            int backgroundResourceClick;
            // POP up window supports both private and group location messages.
            if (enumGrMemLocType == null || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.LOCATION)) {
                backgroundResource = R.drawable.custom_info_bubble_green;
                backgroundResourceClick = R.drawable.custom_info_bubble_green_darker;

            } else {
                backgroundResource = R.drawable.custom_info_bubble_blue;
                backgroundResourceClick = R.drawable.custom_info_bubble_blue_darker;
            }

            messagingContainer.setBackgroundResource(backgroundResource);

            // The listener switches between the normal and darker backgrounds passed here and
            // calls onClickConfirmed when a click is confirmed.
            messagingContainer.setOnTouchListener(new OnInfoWindowElemTouchListener(messagingContainer, backgroundResource, backgroundResourceClick) {
                @Override
                protected void onClickConfirmed() {

                    // Image types open the photo screen with the message file name; voice types
                    // toggle playback; any other type does nothing on click.
                    if (enumGrMemLocType != null && (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.IMAGE) || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE))) { // send image
                        Intent intent = new Intent(activity, DisplayPhotoActivity.class);
                        intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", fileName);
                        intent.putExtra("INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY", true);
                        startActivity(intent);
                    } else if (enumGrMemLocType != null && (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.VOICE) || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE))) {// voice messaging
                        // A playing player is stopped and dropped so the next click starts over;
                        // otherwise a new player is created and its animation handler is kept for
                        // stopVoiceAnimation.
                        if (mPlayer != null && mPlayer.isPlaying()) {

                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mapService.stopVoiceInMap(infoWindow, infoWindowBaiduMap, mPlayer, mMap);
                                stopVoiceAnimation(0);
                                mPlayer = null;
                            }

                        } else {
                            mPlayer = new MediaPlayer();
                            voiceAnimationInterruptedHandler = mapService.playVoiceInMap(activity, infoWindow, infoWindowBaiduMap, mPlayer, mMap, fileName);
                        }
                    }

                }

                @Override
                protected void refreshInfoWindow() {
                    mMap.hideInfoWindow();
                    mMap.showInfoWindow(infoWindowBaiduMap);
                }
            });

        }

    }

}
