/*
 * Shows the grouped call history as a list, each row filled from a cursor and then filled in
 * further by background lookups. The fragment gives its parent class one adapter and one cursor
 * loader, and a content observer forces that loader to reload when call history content changes
 * while the fragment is attached. For each row, bindView resets the reused views and writes the
 * time, number and call-type icons. It then fetches the contact name and photo, cached per phone
 * number until detach, and the call record with its map image and addresses. Results come back
 * through handlers that drop any result whose row ids no longer match the view, so a reused view
 * is not filled with another row's data.
 */
package com.belvebex.tuxin.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.loader.MapyouCallLogCursorLoader;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;
import com.belvebex.mapyou.lib.android.ui.CallInfoListFragment;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;
import com.belvebex.mapyou.lib.android.ui.viewholder.CallHistoryItemViewHolder;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.activity.MapActivity;
import com.belvebex.tuxin.android.activity.ProfileDetailActivity;
import com.belvebex.tuxin.android.asynctask.FetchCallRecordByCallHistoryIdAsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CallHistoryListFragment extends CallInfoListFragment {

	/**
	 * One static service instance shared by every instance of this fragment; it supplies the total
	 * history count used to pick the empty view, and the call-button wiring for rows.
	 */
	private static CallHistoryService callHistoryService = CallHistoryService.getInstance();
	/**
	 * Created on first request in getCursorAdapter and reused after that, so the parent class
	 * always gets the same adapter.
	 */
	private CallHistoryAdapter callHistoryAdapter;
	/**
	 * Created on first request in getCursorLoader and reused the same way as the adapter.
	 */
	private MapyouCallLogCursorLoader mapyouCallLogCursorLoader;
	
	private Map<String,Map<String,Object>> mapOfContactNameAndPhoto = new HashMap<String,Map<String,Object>>();
	//key is phone number, value is a map holding the contact name and the thumbnail photo bitmap
	
    protected final ContentObserver mObserver = new ContentObserver(new Handler()) {
        // The Handler is built without a looper argument, so onChange runs on the looper of the
        // thread that created the fragment. Only loader id 0 is reloaded; when the fragment has no
        // activity or that loader does not exist yet, the change is ignored.
        public void onChange(boolean selfChange) {
        	if (getActivity() != null){
	              Loader<Cursor> loader = getLoaderManager().getLoader(0);
	              if (loader != null) {
	                loader.forceLoad();
	              }
        	}
        }
      };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container,
                container, false);
        // The placeholder is chosen once, at view creation, and is not checked again later. With
        // zero stored histories the empty_call_history layout is used; with any stored history the
        // list still has rows to load, so a waiting layout fills the empty view until they arrive.
        if(callHistoryService.getTotalCountOfCallHistories(getActivity(),null) == 0){
        	inflater.inflate(R.layout.empty_call_history, (ViewGroup) root.findViewById(android.R.id.empty), true);
        }else{
        	inflater.inflate(R.layout.empty_waiting_for_process, (ViewGroup) root.findViewById(android.R.id.empty), true);
        }
        
        root.setBackgroundColor(Color.WHITE);
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        // Lets the clickable views inside a row, such as the map icon and the thumbnail, get focus
        // and clicks of their own.
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        // A transparent selector means a pressed row shows no highlight of its own.
        listView.setSelector(android.R.color.transparent);
        listView.setEmptyView(root.findViewById(android.R.id.empty));
        return root;
	}
	
	@Override
	public CursorAdapter getCursorAdapter() {
		if(callHistoryAdapter == null){
			callHistoryAdapter = new CallHistoryAdapter(getActivity());
		}
		return callHistoryAdapter;
	}
	
	@Override
	public android.support.v4.content.Loader<Cursor> getCursorLoader() {
		if(mapyouCallLogCursorLoader == null){
			mapyouCallLogCursorLoader = new MapyouCallLogCursorLoader(getActivity(),null);
		}
		
		return mapyouCallLogCursorLoader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
	}
	
	/**
	 * Binds one cursor row to a reused row view. Cheap cursor columns are written at once; the
	 * contact details and call record come later through handlers that check the view is still
	 * bound to the same call log ids.
	 */
	private class CallHistoryAdapter extends CursorAdapter {
		
		/**
		 * Keys for the inner map stored under each phone number in mapOfContactNameAndPhoto.
		 */
		private static final String CONTACT_NAME_MAP_KEY = "CONTACT_NAME_MAP_KEY";
		private static final String THUMB_NAIL_PHOTO_BITMAP_MAP_KEY = "THUMB_NAIL_PHOTO_BITMAP_MAP_KEY";
		
		public CallHistoryAdapter(Context context) {
			// Starts with no cursor and with autoRequery off; new data arrives through the loader,
			// which the content observer forces to reload.
			super(context,null,false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Every child view is looked up once here and kept in the tag, so bindView can reach
			// them without searching the view tree each time a row is reused.
			View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_call_history, parent, false);
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.listItemMiddleContainer = view.findViewById(R.id.list_item_middle_container);
			viewHolder.contactNameTextView = (TextView) view.findViewById(R.id.contact_name);
			viewHolder.phoneNumberTextView = (TextView) view.findViewById(R.id.phone_number);
			viewHolder.callInfoTextView = (TextView) view.findViewById(R.id.call_info);
			viewHolder.thumbNailPhotoView = (ImageView) view.findViewById(R.id.list_call_history_thumbnail);
			viewHolder.thumbNailPhotoContainer = view.findViewById(R.id.block_thumbnail_container);
			viewHolder.callTypeView1 = (ImageView) view.findViewById(R.id.call_history_call_type_icon1);
			viewHolder.callTypeView2 = (ImageView) view.findViewById(R.id.call_history_call_type_icon2);
			viewHolder.callTypeView3 = (ImageView) view.findViewById(R.id.call_history_call_type_icon3);
			viewHolder.callCountTextView = (TextView) view.findViewById(R.id.call_history_call_count);
			viewHolder.theOtherSideAddressTextView = (TextView) view.findViewById(R.id.call_history_the_other_side_address);
			viewHolder.theOtherSideAddressLayoutContainer = view.findViewById(R.id.call_log_the_other_side_address_container);
			viewHolder.myAddressTextView = (TextView) view.findViewById(R.id.call_history_my_address);
			viewHolder.myAddressLayoutContainer = view.findViewById(R.id.call_log_my_address_container);
			viewHolder.mapIconImageView = (ImageView) view.findViewById(R.id.call_history_map_icon);
			viewHolder.middleLineContainer = (LinearLayout) view.findViewById(R.id.middle_line);
			viewHolder.characterTextContainer = view.findViewById(R.id.character_view_container);

			
			// Makes the map icon square, with both sides set to the static_map_small_size_dp
			// dimension in pixels.
			setupWidthAndHeightForSmallStaticMapImage(viewHolder.mapIconImageView);
			
			view.setTag(viewHolder);
			return view;
		}
		
		private void setupWidthAndHeightForSmallStaticMapImage(View mapIconImageView) {
			ViewGroup.LayoutParams params = mapIconImageView.getLayoutParams();
			params.width = getActivity().getResources().getDimensionPixelSize(R.dimen.static_map_small_size_dp);
			params.height = getActivity().getResources().getDimensionPixelSize(R.dimen.static_map_small_size_dp);
			mapIconImageView.setLayoutParams(params);
		}

		@Override
		public void bindView(final View view, final Context context, Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			// The view may be a reused one, so listeners, images, visibility and margins are reset
			// first. This matters all the more because the unknown-number branch returns early and
			// leaves the rest of the view untouched.
			initializeView(viewHolder);
			final String callLogIds = cursor.getString(cursor.getColumnIndexOrThrow("call_log_ids"));
			// Token used by both handlers below: a result is applied only while this field still
			// equals the ids captured for this bind.
			viewHolder.boundCallLogIds = callLogIds;
			
			// created_date must be a decimal string of epoch milliseconds, or parseLong throws.
			// The value is shown as 24-hour time, so a call at quarter past two in the afternoon
			// shows as 14:15.
			Long callingHistoryDateMilliSec = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow("created_date")));
			viewHolder.callInfoTextView.setText(MapyouAndroidCommonUtils.GetFormatedDisplayDateByPattern(new Date(callingHistoryDateMilliSec),"HH:mm"));
			
			final String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phone_number"));
			
			displayCallTypeIcon(context, viewHolder,
					cursor.getString(cursor.getColumnIndexOrThrow("call_types")));
			
			// An unknown number gets only the unknown-number label and a top margin on the middle
			// line. No click listeners are set and no lookups start, so the map icon keeps the
			// grey image from initializeView.
			if(MapyouAndroidCommonUtils.IsPhoneNumberUnknown(phoneNumber)){
				viewHolder.phoneNumberTextView.setVisibility(View.GONE);
				viewHolder.contactNameTextView.setVisibility(View.VISIBLE);
				viewHolder.contactNameTextView.setText(getString(R.string.unknown_number));
				setupMiddleLineMargin(viewHolder,0,getResources().getDimensionPixelSize(R.dimen.margin_top_for_middle_line),0,0);
				return;
			}
			
			setupItemOnClickListener(phoneNumber, viewHolder);
			viewHolder.phoneNumberTextView.setVisibility(View.VISIBLE);
			viewHolder.phoneNumberTextView.setText(phoneNumber);
			
			setupClickListenerForPhotoThumbNail(phoneNumber, viewHolder);
			
			// A cache hit draws at once with no task. A miss starts a lookup whose handler fills
			// both the view and the cache.
			Map<String,Object> cachedMapCallHistory = mapOfContactNameAndPhoto.get(phoneNumber);
			if(cachedMapCallHistory == null){
				final Map<String,Object> cachedMapOfContactNameAndPhoto = new HashMap<String,Object>();
				
				// The inner map is built fresh for each miss and stored in the cache only after a
				// result arrives for a row that still matches.
				Handler localInfoCallForUserByCallHistoryIdHandler = new Handler() {
					@SuppressLint("HandlerLeak")
					public void handleMessage(Message msg){
						try {
							// A late result for a row this view no longer shows is dropped.
							if (!callLogIds.equals(viewHolder.boundCallLogIds)) {
								return;
							}
							Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
							Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
							String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
							
							assignContactNameAndThumbnailPhotoToView(contactName,photoThumbnailBitmap);
							// A result dropped by the row check is never cached, so a later bind
							// of the same number starts a new lookup.
							mapOfContactNameAndPhoto.put(phoneNumber,cachedMapOfContactNameAndPhoto);
							Log.d("MAPYOU_ANDROID","phoneNumber = "+ phoneNumber + " is added into mapOfContactNameAndPhoto! The count of mapOfContactNameAndPhoto is: "+mapOfContactNameAndPhoto.size());
						}
						catch (Exception e) {
							Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
						}						
					}
					
					private void assignContactNameAndThumbnailPhotoToView(String contactName, Bitmap photoThumbnailBitmap) {
						// Both keys are written even when the value is null. Readers use get, so a
						// missing name or photo simply reads back as null from a cached entry.
						if(contactName!= null)
						{
							cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, contactName);
						}
						else{
							cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, null);
						}
						
						if(photoThumbnailBitmap!= null)
						{
							cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, photoThumbnailBitmap);
						}else
						{
							cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, null);
						}
						
						assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName, phoneNumber, photoThumbnailBitmap);
					}

				};
				
				// Starts the contact lookup for this number; the task reports back through the
				// handler above.
				new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByCallHistoryIdHandler,context,phoneNumber).execute();
				
			}else{//get data from cache directly
				// Cache hit: the stored name and bitmap go through the same drawing path as a
				// fresh result.
				String contactName = (String) cachedMapCallHistory.get(CONTACT_NAME_MAP_KEY);
				Bitmap thumbNailPhotoBitmap = (Bitmap) cachedMapCallHistory.get(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY);
				assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName,phoneNumber,thumbNailPhotoBitmap);
			}
			
			//Display map image and address:
			Handler callRecordForUserByCallHistoryIdHandler = new Handler() {
				// Reads the call record and the optional static map bitmap from the message, then
				// fills the map icon and the address lines. The row-id check first keeps a late
				// result from landing on a reused view.
				@SuppressLint("HandlerLeak")
				public void handleMessage(Message msg){
					try {
						// A late result for a row this view no longer shows is dropped.
						if (!callLogIds.equals(viewHolder.boundCallLogIds)) {
							return;
						}
						final CallRecord callRecord = (CallRecord) msg.getData().get("HANDLER_KEY_CALL_RECORD");
						Bitmap locationMapThumbnailBitmap  = (Bitmap) msg.getData().get("KEY_STATIC_MAP_IMAGE_BITMAP");
						setupLocationImage(callRecord, locationMapThumbnailBitmap);
						setupAddress(callRecord);
						
					}catch (Exception e) {
						Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
					}
				}

				private void setupLocationImage(final CallRecord callRecord, Bitmap locationMapThumbnailBitmap) {
					// The map click and any fallback image apply only when at least one side has
					// both latitude and longitude; otherwise the icon keeps the grey image and has
					// no listener.
					if((callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null)
						|| (callRecord.myLat != null && callRecord.myLng != null)){
						
						viewHolder.mapIconImageView.setOnClickListener(new OnClickListener() {  
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, MapActivity.class);
								intent.putExtra("KEY_CALL_RECORD", callRecord);
								startActivity(intent);
								}
						  });
						
						// A fetched bitmap wins. Without one, the drawable follows the
						// coordinates: both sides give location_map_both_side, only the other side
						// gives location_map_the_other_side, and only my side gives
						// location_map_my_side.
						if(locationMapThumbnailBitmap != null){
							viewHolder.mapIconImageView.setImageBitmap(locationMapThumbnailBitmap);
						}else{
							if(callRecord.myLat != null && callRecord.myLng != null && callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null){
								viewHolder.mapIconImageView.setImageResource(R.drawable.location_map_both_side);
							}else if(callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null){
								viewHolder.mapIconImageView.setImageResource(R.drawable.location_map_the_other_side);
							}else if(callRecord.myLat != null && callRecord.myLng != null){
								viewHolder.mapIconImageView.setImageResource(R.drawable.location_map_my_side);
							}	
						}
						
					}	
				}
				
				private void setupAddress(final CallRecord callRecord){
					// Address lines follow the same coordinate cases as the map icon. A null or
					// empty address shows the unknown_address string, so a record with other-side
					// coordinates but an empty address shows one line reading that string.
					if(callRecord.myLat != null && callRecord.myLng != null && callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null){
						viewHolder.theOtherSideAddressTextView.setText((callRecord.theOtherSideAddress != null && !callRecord.theOtherSideAddress.equals("")) ? callRecord.theOtherSideAddress:context.getString(R.string.unknown_address));
						viewHolder.theOtherSideAddressLayoutContainer.setVisibility(View.VISIBLE);
						viewHolder.myAddressTextView.setText((callRecord.myAddress != null && !callRecord.myAddress.equals("")) ? callRecord.myAddress:context.getString(R.string.unknown_address));
						viewHolder.myAddressLayoutContainer.setVisibility(View.VISIBLE);
					}else if(callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null){
						viewHolder.theOtherSideAddressTextView.setText((callRecord.theOtherSideAddress != null && !callRecord.theOtherSideAddress.equals("")) ? callRecord.theOtherSideAddress:context.getString(R.string.unknown_address));
						viewHolder.theOtherSideAddressLayoutContainer.setVisibility(View.VISIBLE);
					}else if(callRecord.myLat != null && callRecord.myLng != null){
						viewHolder.myAddressTextView.setText((callRecord.myAddress != null && !callRecord.myAddress.equals("")) ? callRecord.myAddress:context.getString(R.string.unknown_address));
						viewHolder.myAddressLayoutContainer.setVisibility(View.VISIBLE);
					}else{
						// With no coordinates on either side there are no address lines, so the
						// middle line gets a top margin instead, as in the unknown-number case.
						setupMiddleLineMargin(viewHolder,0,getResources().getDimensionPixelSize(R.dimen.margin_top_for_middle_line),0,0);
					}
					
				}
				
			};
			
			// Runs on every bind, cache hit or not. The comma-joined ids become an array, so
			// "12,15" is sent as two ids.
			new FetchCallRecordByCallHistoryIdAsyncTask(context, callRecordForUserByCallHistoryIdHandler,
					callLogIds.split(","),true).execute();	
			
		}
		
		/**
		 * Replaces all four margins of the middle line; initializeView sets them back to zero on
		 * the next bind.
		 */
		private void setupMiddleLineMargin(final ViewHolder viewHolder, int left, int top, int right,
				int bottom) {
			LinearLayout.LayoutParams middleLineLayoutParams = (LinearLayout.LayoutParams)viewHolder.middleLineContainer.getLayoutParams();
			middleLineLayoutParams.setMargins(left, top, right, bottom);
			viewHolder.middleLineContainer.setLayoutParams(middleLineLayoutParams);
		}

		/**
		 * Tapping the thumbnail opens the profile screen for this number, passed under
		 * INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL.
		 */
		private void setupClickListenerForPhotoThumbNail(final String phoneNumber,
				final ViewHolder viewHolder) {
			viewHolder.thumbNailPhotoContainer.setOnClickListener(new OnClickListener() {  
                 public void onClick(View v) {  
                	 Intent intent = new Intent(getActivity(),ProfileDetailActivity.class);
		       		 intent.putExtra("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL", phoneNumber);
		       		 startActivity(intent);
                 }  
            });
		}

		private void setupItemOnClickListener(final String phoneNumber,
				final ViewHolder viewHolder) {
			// The service attaches the call action to the middle container. initializeView clears
			// that listener first, so a reused view does not keep an old number's action.
			callHistoryService.setupCallButtonListener(getActivity(), viewHolder.listItemMiddleContainer, phoneNumber);
		}

		private void assignValueToContactNameAndPhotoThumbnailView(final ViewHolder viewHolder, String contactName, String phoneNumber,
				Bitmap thumbNailPhotoBitmap) {
			// Only a non-empty name is shown; otherwise the name view stays hidden, as
			// initializeView left it.
			if(contactName != null && !contactName.equals("")){
				viewHolder.contactNameTextView.setVisibility(View.VISIBLE);
				viewHolder.contactNameTextView.setText(contactName);
			}
			
			if(thumbNailPhotoBitmap == null){
				// Without a photo, a letter badge replaces the placeholder only when there is a
				// real name that is not just the phone number repeated. A name equal to the
				// number, or no name, leaves the person_image_empty placeholder showing.
				if(contactName != null && !contactName.equals("") && !(contactName.equals(phoneNumber)))
				{
					TextView characterView = ((TextView)(viewHolder.characterTextContainer.findViewById(R.id.character_view_text)));
					characterView.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName));
					viewHolder.characterTextContainer.setVisibility(View.VISIBLE);//make character container be visible
					// The badge fill colour is the colour string that the common utilities give
					// for this phone number, parsed into a colour int.
					int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
					int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
					viewHolder.characterTextContainer.setBackgroundDrawable(new RoundedDrawable(filledColor,radius));
					viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
				}
			}else{
				viewHolder.thumbNailPhotoView.setImageBitmap(thumbNailPhotoBitmap);
			}

		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(CallHistoryService.callhistoryContentUri != null){
			// The observer is registered with notifyForDescendants set to true, so changes under
			// child URIs of the history URI also trigger a reload.
			activity.getContentResolver().registerContentObserver(CallHistoryService.callhistoryContentUri, true, mObserver);
		}
	}
	
	  @Override
      public void onDetach() {
          super.onDetach();
          if(CallHistoryService.callhistoryContentUri != null){
          	getActivity().getContentResolver().unregisterContentObserver(mObserver);
          }
          // Clearing here drops every cached name and bitmap, so after the next attach each number
          // is looked up again.
          mapOfContactNameAndPhoto.clear();
      }
	  
	  
	  /**
	   * Puts a reused row back to its default state: no click listeners, placeholder photo, grey
	   * map icon, hidden name and badge, and zero middle-line margins. bindView calls it before
	   * writing anything.
	   */
	  public void initializeView(ViewHolder viewHolder){
	        super.initializeView(viewHolder);
	        viewHolder.listItemMiddleContainer.setOnClickListener(null);
	        viewHolder.thumbNailPhotoContainer.setOnClickListener(null);
	        viewHolder.mapIconImageView.setOnClickListener(null);
	        viewHolder.thumbNailPhotoView.setImageResource(R.drawable.person_image_empty);
	        viewHolder.contactNameTextView.setVisibility(View.GONE);
	        viewHolder.mapIconImageView.setImageResource(R.drawable.location_map_grey);
	        viewHolder.characterTextContainer.setVisibility(View.GONE);
	        viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
	        LinearLayout.LayoutParams middleLineLayoutParams = (LinearLayout.LayoutParams)viewHolder.middleLineContainer.getLayoutParams();
	        middleLineLayoutParams.setMargins(0, 0, 0, 0);
	        viewHolder.middleLineContainer.setLayoutParams(middleLineLayoutParams);
	  }

	  /**
	   * Holds the views found in newView. The call-type icons, count and address views set there
	   * come from the parent holder class.
	   */
	  private class ViewHolder extends CallHistoryItemViewHolder{
		    View listItemMiddleContainer;
			View thumbNailPhotoContainer;
		    TextView contactNameTextView;
			TextView phoneNumberTextView;
			TextView callInfoTextView;
			ImageView thumbNailPhotoView;
			LinearLayout middleLineContainer;
			View characterTextContainer;
			// The grouped calls of the row this view is bound to now.
			String boundCallLogIds;
	  }
}
