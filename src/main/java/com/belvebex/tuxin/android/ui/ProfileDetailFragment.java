/*
 * Shows, for the phone number passed in the activity intent, a list of grouped call-log rows with
 * each group's time, call types, addresses, distance and a map thumbnail. A lazily built loader
 * and adapter feed the list, and each bound row starts a background fetch whose result returns
 * through a per-row handler on the UI thread. Because row views are recycled, each row is reset
 * before binding and a late result is dropped if the view has moved on. Tapping a row with
 * coordinates opens a full map that grows out of the tapped point, which is stored in static
 * fields.
 */
package com.belvebex.tuxin.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.loader.MapyouCallLogCursorLoader;
import com.belvebex.mapyou.lib.android.ui.CallInfoListFragment;
import com.belvebex.mapyou.lib.android.ui.viewholder.CallHistoryItemViewHolder;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.asynctask.FetchCallRecordByCallHistoryIdAsyncTask;
import com.belvebex.tuxin.android.listener.MyLocationListener;
import com.belvebex.tuxin.android.service.MapService;

import java.util.Date;

public class ProfileDetailFragment extends CallInfoListFragment {

	private String phoneNumber;
	private CallLogDetailAdapter callLogDetailAdapter;
	private MapyouCallLogCursorLoader mapyouCallLogCursorLoader;

	/**
	 * Static, so the last tapped row's centre and location listener are shared by every instance
	 * of this fragment and replaced on each tap.
	 */
	public static float clickedStaticMapCenterPointX = 0, clickedStaticMapCenterPointY = 0;
	public static MyLocationListener myLocationListener;
	
	private static MapService mapService = MapService.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getCursorLoader builds its loader once with this field, so the number must be set before
		// that first call; the intent must carry extras, since getExtras returning null would make
		// this line throw.
		phoneNumber = getActivity().getIntent().getExtras()
				.getString("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_profile_detail_list, container, false);

		// Attached straight into the container (third argument true), so its views already belong
		// to v when the empty view is looked up below.
		inflater.inflate(R.layout.empty_layout,
				(ViewGroup) v.findViewById(R.id.profile_detail_list), true);

		v.setBackgroundColor(Color.WHITE);

		ListView listView = (ListView) v.findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		listView.setCacheColorHint(Color.WHITE);
		listView.setSelector(android.R.color.transparent);
		listView.setEmptyView(v.findViewById(android.R.id.empty));

		return v;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The location client is disconnected whenever the fragment pauses, so the map's location
		// updates stop while it is not in front.
		MapyouAndroidConstants.myLocationClient.disconnect();
	}

	@Override
	public CursorAdapter getCursorAdapter() {
		// Built once and reused, so every call returns the same adapter instance.
		if (callLogDetailAdapter == null) {
			callLogDetailAdapter = new CallLogDetailAdapter(getActivity());
		}

		return callLogDetailAdapter;
	}

	@Override
	public Loader<Cursor> getCursorLoader() {
		// Built once with phoneNumber, so later changes to that field do not reach the loader.
		if (mapyouCallLogCursorLoader == null) {
			mapyouCallLogCursorLoader = new MapyouCallLogCursorLoader(getActivity(), phoneNumber);
		}

		return mapyouCallLogCursorLoader;
	}

	// Hides the detail-only parts of a list item until its call record has been loaded
	public void initializeView(ViewHolder holder) {
		super.initializeView(holder);
		
		// A recycled view may still show the previous row's distance, map or tap action; these are
		// hidden or removed until this row's own record arrives.
		holder.distanceContainer.setVisibility(View.GONE);
		holder.mapImageContainerView.setVisibility(View.GONE);
		holder.wholeContainer.setOnClickListener(null);
	}

	private class CallLogDetailAdapter extends CursorAdapter {
		
		public CallLogDetailAdapter(Context context) {
			// Starts with no cursor, so it shows no rows until a cursor is supplied to it.
			super(context, /*cursor*/null, /*autoRequery*/false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = getActivity().getLayoutInflater().inflate(R.layout.list_item_profile_detail, parent, false);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.dateTimeTextView = (TextView)v.findViewById(R.id.list_item_profile_detail_date_time);
			viewHolder.callTypeView1 = (ImageView)v.findViewById(R.id.list_item_profile_detail_call_type_icon1);
			viewHolder.callTypeView2 = (ImageView)v.findViewById(R.id.list_item_profile_detail_call_type_icon2);
			viewHolder.callTypeView3 = (ImageView)v.findViewById(R.id.list_item_profile_detail_call_type_icon3);
			viewHolder.callCountTextView = (TextView)v.findViewById(R.id.list_item_profile_detail_call_count);
			viewHolder.theOtherSideAddressLayoutContainer = v.findViewById(R.id.list_item_profile_detail_the_other_side_address_container);
			viewHolder.theOtherSideAddressTextView = (TextView)v.findViewById(R.id.list_item_profile_detail_the_other_side_address);
			viewHolder.myAddressLayoutContainer = v.findViewById(R.id.list_item_profile_detail_my_address_container);
			viewHolder.myAddressTextView = (TextView)v.findViewById(R.id.list_item_profile_detail_my_address);
			viewHolder.distanceContainer = v.findViewById(R.id.list_item_profile_detail_distance_container);
			viewHolder.distanceTextView = (TextView)v.findViewById(R.id.list_item_profile_detail_distance);
			viewHolder.mapImageContainerView = v.findViewById(R.id.list_item_profile_detail_map_container);
			viewHolder.mapIconImageView = (ImageView)v.findViewById(R.id.list_item_profile_detail_static_map_image_view);
			viewHolder.wholeContainer = v.findViewById(R.id.list_item_profile_detail_whole_container);
			
			// The holder travels with the view as its tag, so bindView reuses these lookups
			// instead of searching the view tree again.
			v.setTag(viewHolder);
			
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder)view.getTag();
			
			initializeView(viewHolder);
			// A comma-separated list of the grouped calls' ids, for example "12,15", which is
			// split into {"12","15"} for the fetch below.
			final String callLogIds = cursor.getString(cursor.getColumnIndexOrThrow("call_log_ids"));
			viewHolder.boundCallLogIds = callLogIds;
			
			// The column holds milliseconds as text; a non-numeric value makes parseLong throw and
			// the bind fails.
			Long callingHistoryDateMilliSec = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("created_date")));
			
			// Only hours and minutes on a 24-hour clock, such as 14:05, are shown.
			viewHolder.dateTimeTextView.setText(MapyouAndroidCommonUtils.GetFormatedDisplayDateByPattern(new Date(callingHistoryDateMilliSec), "HH:mm"));
			
			displayCallTypeIcon(context, viewHolder, cursor.getString(cursor.getColumnIndexOrThrow("call_types")));
			
			// Created during bindView, which runs on the UI thread, so handleMessage runs there as
			// well and may change views; each bind creates its own handler and fetch.
			Handler callRecordForUserByCallHistoryIdHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						// A late result for a row this view no longer shows is dropped.
						if (!callLogIds.equals(viewHolder.boundCallLogIds)) {
							return;
						}
						final CallRecord callRecord = (CallRecord)msg.getData().get("HANDLER_KEY_CALL_RECORD");
						final Bitmap locationMapThumbnailBitmap = (Bitmap)msg.getData().get("KEY_STATIC_MAP_IMAGE_BITMAP");
						
						// Steps run in this order, so if the address step throws, the catch below
						// skips the click listener and the row stays untappable.
						setupLocationImage(locationMapThumbnailBitmap);
						setupAddress(callRecord);
						
						setupContainerOnClickListener(callRecord);
					} catch (Exception e) {
						Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
					}
				}

				private void setupContainerOnClickListener(final CallRecord callRecord) {
					// The && pairs bind before ||, so the row is tappable when either side has
					// both coordinates; the other side's latitude without longitude plus both of
					// my coordinates still qualifies.
					if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null
							|| callRecord.myLat != null && callRecord.myLng != null) {
					
						viewHolder.wholeContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								// The map views live outside the list, so they are found from the
								// window's root view.
								final View rootView = v.getRootView();
								final View viewFrameLayout = rootView.findViewById(R.id.profile_detail_baiduMapFrameLayout);
								
								MapView mapView = (MapView)rootView.findViewById(R.id.map);
								// A new listener is made on each tap and replaces the shared
								// static one.
								myLocationListener = new MyLocationListener(context, mapView.getMap());
								
								mapService.displayDynamicMap(getActivity(), callRecord,
										mapView, rootView.findViewById(R.id.two_layer_markers_icon_container),
										(ImageView) rootView.findViewById(R.id.my_location_button),
										rootView.findViewById(R.id.my_location_button_container),
										myLocationListener,
										null);
								
								// Integer division comes before the float assignment: a width of
								// 481 gives 240.
								clickedStaticMapCenterPointX = v.getWidth() / 2;
								// Vertical center of the clicked item, measured within the list
								clickedStaticMapCenterPointY = ((View) v.getParent()).getTop() + v.getTop() + (v.getHeight() / 2);
								
								// The scale runs from zero to full size around the tapped point,
								// in pixels, so the map seems to grow out of the row; on older
								// platforms it simply appears.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
									Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
											clickedStaticMapCenterPointX,
											clickedStaticMapCenterPointY);
									
									animation.setDuration(500);
									viewFrameLayout.startAnimation(animation);
								}
								
								// Made visible whether or not the animation ran.
								viewFrameLayout.setVisibility(View.VISIBLE);
							}
						});
					}
				}

				private void setupLocationImage(
						Bitmap locationMapThumbnailBitmap) {
					// With no thumbnail the map container stays hidden from initializeView.
					if (locationMapThumbnailBitmap != null) {
						viewHolder.mapImageContainerView.setVisibility(View.VISIBLE);
						viewHolder.mapIconImageView.setImageBitmap(locationMapThumbnailBitmap);
					}
				}

				private void setupAddress(CallRecord callRecord) {
					String myAddress = callRecord.myAddress;
					String theOtherSideAddress = callRecord.theOtherSideAddress;
					// A null or empty address is replaced by the unknown-address text, which
					// appears only when that side's coordinates exist.
					String myAddressDisplayString = (myAddress != null && !myAddress.equals("") ? 
										myAddress : context.getString(R.string.unknown_address));
					String theOtherSideAddressDisplayString = (theOtherSideAddress != null && !theOtherSideAddress.equals("") ? 
										theOtherSideAddress : context.getString(R.string.unknown_address));
					String theDistanceString = mapService.getTheDistanceDisplayString(context, callRecord);
					
					if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
						viewHolder.theOtherSideAddressLayoutContainer.setVisibility(View.VISIBLE);
						viewHolder.theOtherSideAddressTextView.setText(theOtherSideAddressDisplayString);
						viewHolder.theOtherSideAddressTextView.refreshDrawableState();
					}
					
					if (callRecord.myLat != null && callRecord.myLng != null) {
						viewHolder.myAddressLayoutContainer.setVisibility(View.VISIBLE);
						viewHolder.myAddressTextView.setText(myAddressDisplayString);
						viewHolder.myAddressTextView.refreshDrawableState();
					}
					
					// The distance row shows only when the map service returns non-empty text.
					if (theDistanceString != null && !theDistanceString.equals("")) {
						viewHolder.distanceContainer.setVisibility(View.VISIBLE);
						viewHolder.distanceTextView.setText(theDistanceString);
						viewHolder.distanceTextView.refreshDrawableState();
					}
				}
			};
			
		    // The ids of this bind are passed to the task, and its result returns through the
		    // handler above.
		    new FetchCallRecordByCallHistoryIdAsyncTask(
					    context, 
					    callRecordForUserByCallHistoryIdHandler, 
					    callLogIds.split(","), 
					    false).execute();
		}
		
	}
	
	/**
	 * Adds the fields this layout uses to the inherited holder; there is one holder per row view,
	 * kept as its tag.
	 */
	private class ViewHolder extends CallHistoryItemViewHolder {
		public TextView dateTimeTextView;
		public View distanceContainer;
		public TextView distanceTextView;
		public View mapImageContainerView;
		public View wholeContainer;
		// The grouped calls of the row this view is bound to now.
		public String boundCallLogIds;
	}
}
