/*
 * Shows one conversation, with a single group member or with a whole group, as a list of sent and
 * received rows: text, photo, voice note or shared location. getCursorLoader picks the query.
 * onLoadFinished hides repeated group rows, splits the rest into time-stamped sections and hands
 * the cursor to MessagingListAdapter. Scrolling to the top runs LoadMoreListView, which raises
 * currentLoadPage and restarts the loader. The adapter fills phone numbers, photos and contact
 * names through background tasks whose results go into three shared caches and are dropped when
 * the row view has since been bound to another row. Taps open photos, maps and profiles or play
 * voice notes through one shared MediaPlayer, and onPause stops playback and empties two of the
 * caches.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.activity.GroupMemberProfileActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SendImageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SendMessageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SendVoiceWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.domain.MessageCreatedDatePair;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumSendStatus;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;
import com.belvebex.mapyou.lib.android.ui.SimpleSectionedListAdapter.Section;
import com.belvebex.mapyou.lib.android.ui.customview.FilterCursorWrapper;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * List fragment to show all Messaging which is received from others as well as
 * sent out to others.
 */
public class MessageHistoryListFragment extends CallInfoListFragment {
	/**
	 * Shared service instance used for the loaders, row lookups, resends and voice playback.
	 */
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	/**
	 * Assigned in onCreate and read by getCursorLoader for the selected group id, so a group query
	 * must not be built before onCreate has run.
	 */
	private SharedPreferences sharedPref;
	
	// For caching
	private LruCache<String, Map<String, Object>> mapOfContactNameAndPhoto = new LruCache<String, Map<String, Object>>(20);
	/**
	 * Small-photo bitmaps keyed by message row id, holding at most 100 entries because the default
	 * LruCache sizing counts each entry as one. Background tasks in bindView fill it and onPause
	 * empties it.
	 */
	private LruCache<Long, Bitmap> messagePhotoBitMapMap = new LruCache<Long, Bitmap>(100);
	/**
	 * Phone number per message row id. It is synchronized because doInBackground in bindView
	 * writes it off the UI thread while bindView reads it on the UI thread. onPause does not clear
	 * it.
	 */
	private Map<Long, String> phoneNumberMap = Collections.synchronizedMap(new HashMap<Long, String>());
	
	// For scrolling control
	boolean isLoading = false;
	/**
	 * Page number handed to both loader queries. It starts at 1 and grows by one on each
	 * LoadMoreListView run, and nothing in this class lowers it again.
	 */
	private int currentLoadPage = 1;
	/**
	 * onScroll records the first visible item and the visible count. currentScrollState keeps the
	 * last state reported to onScrollStateChanged, which isScrollCompleted reads.
	 */
	int currentFirstVisibleItem;
	int currentVisibleItemCount;
	int currentScrollState;;
	/**
	 * True from a load-more request until the onLoadFinished that follows it, so that load keeps
	 * the reader's place instead of jumping to the last row.
	 */
	Boolean isScrolling = false;
	/**
	 * Adapter count after the previous load. Comparing it with the new count tells how many rows a
	 * page load added.
	 */
	private int latestMessagingCount = 0;
	
	// List item to focus after the load finishes
	private Integer specifiedPositionInListView = null;
	
	Date today;
	private UserService userService = UserService.getInstance();
	
	// For message history list
	MessageHistoryListActivity messageHistoryListActivity;
	/**
	 * Created lazily by getCursorAdapter, so every caller gets the same adapter instance.
	 */
	MessagingListAdapter messagingListAdapter;
	/**
	 * The loader most recently returned by getCursorLoader.
	 */
	Loader<Cursor> messageLocationHistoryLoader;
	
	/**
	 * Kept from onCreateView. loadingGif is the list-level spinner that LoadMoreListView shows,
	 * not the per-row send spinner held in ViewHolder.
	 */
	LayoutInflater inflater;
	ViewGroup root;
	ListView listView;
	View loadingGif;
	
	// For playing voice message
	private MediaPlayer mPlayer;
	/**
	 * Handler returned by the service when a voice note starts playing. stopVoiceAnimation
	 * messages it to end the speaker-icon animation, and it stays null until the first playback.
	 */
	private Handler voiceAnimationInterruptedHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If no group has been selected, SELECTED_GROUP_ID reads as 0.
		sharedPref = getMessageHistoryListActivity().getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}

	/**
	 * Builds the adapter on the activity with no cursor. onLoadFinished later swaps each loaded
	 * cursor in.
	 */
	@Override
	public CursorAdapter getCursorAdapter() {
		if (messagingListAdapter == null) {
			messagingListAdapter = new MessagingListAdapter(getMessageHistoryListActivity());
		}
		
		return messagingListAdapter;
	}
	
	/**
	 * Chooses the group query, keyed by the group id from preferences, or the one-member query,
	 * keyed by the activity's group member id. Both receive currentLoadPage, so raising it before
	 * a restart changes what the next load asks for.
	 */
	@Override
	public Loader<Cursor> getCursorLoader() {
		if (getMessageHistoryListActivity().getIsGroupMessaging()) {
			messageLocationHistoryLoader = groupLocationService.getCursorLoaderForAllMessagingAndLocationsByGroupId(
					getMessageHistoryListActivity(),
					sharedPref.getLong("SELECTED_GROUP_ID", 0L),
					currentLoadPage);
		} else {
			messageLocationHistoryLoader = groupLocationService.getCursorLoaderForAllMessagingAndLocationsByPhoneNumber(
					getMessageHistoryListActivity(),
					getMessageHistoryListActivity().getGroupMemberId(),
					currentLoadPage);
		}
		
		return messageLocationHistoryLoader;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
        root = (ViewGroup) inflater.inflate(
        		R.layout.fragment_list_with_empty_container_for_message_history_list, container, false);
        
        // The empty-state layout is attached at once inside the android.R.id.empty container,
        // which setEmptyView below shows while the list has no rows.
        inflater.inflate(R.layout.empty_messaging_list, ((ViewGroup) root.findViewById(android.R.id.empty)), true);
        
        root.setBackgroundColor(Color.WHITE);
        listView = (ListView)root.findViewById(android.R.id.list);
		loadingGif = root.findViewById(R.id.loadingGif);
		
		// Lets focusable children inside rows, such as the message frames with their own click
		// listeners, take focus within the list.
		listView.setItemsCanFocus(true);
		listView.setCacheColorHint(Color.WHITE);
		listView.setSelector(android.R.color.transparent);
		listView.setEmptyView(root.findViewById(android.R.id.empty));
		
		// Any touch on the list hides the extra message-type panel and the soft keyboard.
		// Returning false leaves the event to the list, so scrolling and row taps still work.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getMessageHistoryListActivity().getAdditionalMessageTypeContainer().setVisibility(View.GONE);
				MapyouAndroidCommonUtils.HideSoftKeyboard(getActivity(), getMessageHistoryListActivity().getMessageEditText());
				
				return false;
			}
		});
		
		// Must follow the lookup of listView, because the listener is set on that view.
		setupOnScrollListener();
		
        return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		today = new Date();
		// Reinstalled on every resume. A view holds one touch listener, so each call replaces the
		// earlier one rather than adding another.
		setupMessageEditTextOnclickListener();
	}
	
	/**
	 * Scroll to the last row.
	 */
	protected void setupMessageEditTextOnclickListener() {
		getMessageHistoryListActivity().getMessageEditText().setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-down event schedules the jump. The 100 ms delay runs it after
				// the current touch has been handled, and returning false lets the edit text still
				// take focus and place its cursor.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {  
					listView.postDelayed(new Runnable() {
				        @Override
				        public void run() {
				        	// Position getCount lies one past the last row, so selecting and then
				        	// smooth-scrolling to it targets the end of the list.
				        	listView.setSelection(listView.getCount());
				        	listView.smoothScrollToPosition(listView.getCount());
				        }
				    }, 100);
				}
				return false;
			}
		});
	}
	
	/**
	 * Called from onCreateView after listView has been found. Scroll events only record state, and
	 * the page-load decision waits until scrolling stops.
	 */
	public void setupOnScrollListener() {
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					final int visibleItemCount, int totalItemCount) {
				// Recorded only. Nothing is loaded while the list is still moving.
				currentFirstVisibleItem = firstVisibleItem;
				currentVisibleItemCount = visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				currentScrollState = scrollState;
				isScrollCompleted();
			}

			// When the list has no children, the || stops before getChildAt(0) is read, so an
			// empty list cannot fail here.
			private void isScrollCompleted() {
				// This fires when scrolling stops with the list's first row flush against the top
				// edge, or when the list has no children. isLoading stops a second page from
				// starting while one is pending.
				if (
					currentScrollState == SCROLL_STATE_IDLE &&
					(listView.getChildCount()==0 || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0)) &&
					!isLoading
				) {
					// Load the next page when scrolled to the top
					isLoading = true;
					// isLoading is cleared in LoadMoreListView.onPostExecute, which opens the way
					// for the next page request.
					new LoadMoreListView().execute();
				}
			}
		});
	}
	
	/**
	 * Runs after every load, the first one and each page load. It does nothing without an activity
	 * or a cursor, and otherwise it filters rows, builds section headers, swaps the cursor and
	 * then positions the list.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (getMessageHistoryListActivity() != null && cursor != null) {
			// isHidden is answered per row. Its HashSet belongs to this wrapper instance, so
			// duplicate detection starts empty with each new cursor.
			FilterCursorWrapper filterCursorWrapper = new FilterCursorWrapper(cursor, messageHistoryListActivity.getIsGroupMessaging()) {
				HashSet<MessageCreatedDatePair> groupMessageCreatedDatePairHashSet;
				
				@Override
				protected boolean isHidden(Cursor cursor) {
					boolean result = false;
					
					Date createdDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created_date")));
					Integer isSentOutInt = cursor.getInt(cursor.getColumnIndexOrThrow("isSentOut"));
					boolean isSentOut = isSentOutInt == 0 ? false : true;
					// String concatenation turns a null part into the text "null". A message "hi"
					// with no file name gives "hinull", and a row with neither part gives
					// "nullnull". Two rows match only if date and direction are also equal.
					String messageAndFileName = cursor.getString(cursor.getColumnIndexOrThrow("message")) + cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
					
					String enumGrMemLocTypeString = cursor.getString(cursor.getColumnIndexOrThrow("enumGrMemLocType"));
					EnumGrMemLocType enumGrMemLocType = enumGrMemLocTypeString == null ? null : EnumGrMemLocType.valueOf(enumGrMemLocTypeString);
					// Only the three group types take part. Direct message, location and untyped
					// rows are never hidden here.
					if (enumGrMemLocType != null &&
						(
							enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE) ||
							enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE) ||
							enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)
						)
					) {
						MessageCreatedDatePair messageCreatedDatePair = new MessageCreatedDatePair(messageAndFileName, createdDate, isSentOut);
						
						if (groupMessageCreatedDatePairHashSet == null) {
							groupMessageCreatedDatePairHashSet = new HashSet<MessageCreatedDatePair>();
						}
						
						// The first row seen with a given pair stays visible and every later
						// identical one is hidden. Set membership relies on
						// MessageCreatedDatePair's equals and hashCode.
						if (groupMessageCreatedDatePairHashSet.contains(messageCreatedDatePair)) {
							result = true;
						} else {
							groupMessageCreatedDatePairHashSet.add(messageCreatedDatePair);
						}
					}
					
					return result;
				}
			};
			
			// Walks the filtered rows and starts a header whenever a row's time does not fall in
			// the same minute as the row before it. Each header's position is the wrapper position
			// of its first row.
			final List<Section> sections = new ArrayList<Section>();
	        filterCursorWrapper.moveToFirst();
	        // Starts at -1, a time no stored row carries, as the comparison value for the first
	        // row.
	        long previousBlockStart = -1L;
	        Date today = new Date();
	        
	        while(!filterCursorWrapper.isAfterLast()) {
	        	// Read here as a string and parsed, while isHidden and bindView use getLong on the
	        	// same column. The column must therefore hold plain digits, or parseLong throws
	        	// NumberFormatException.
	        	long sendTime = Long.parseLong(filterCursorWrapper.getString(filterCursorWrapper.getColumnIndexOrThrow("created_date")));
	        	
	            if (!MapyouAndroidCommonUtils.IsSameMinute(previousBlockStart, sendTime)) {
	                sections.add(
	                		new SimpleSectionedListAdapter.Section(
	                				filterCursorWrapper.getPosition(), 
	                				MapyouAndroidCommonUtils.GetFormatDateTime(getMessageHistoryListActivity(), sendTime, today) + " " + MapyouAndroidCommonUtils.GetFormatedDisplayDateByPattern(new Date(sendTime), "HH:mm")));
	            }
	            
	            // previousBlockStart takes every row's time, so each row is compared with the one
	            // just before it, not with the first row of its section.
	            previousBlockStart = sendTime;
				filterCursorWrapper.moveToNext();
			}
	        
	        // The loop left the wrapper past its last row. CursorAdapter moves the cursor to each
	        // position it binds, so no rewind is needed. Sections are set right after the swap so
	        // the headers match the new rows.
	        getCursorAdapter().swapCursor(filterCursorWrapper);
	        mAdapter.setSections(sections.toArray(new Section[sections.size()]));
	        
			// After load finish, need to scroll to specified position
			if (isScrolling) {
				// Keeps the reader near the rows they were looking at. With 20 before and 35 now,
				// position 35 + 1 - 20 = 16 is selected, offset by the padding dimension from the
				// top.
				if (latestMessagingCount != mAdapter.getCount()) {
					listView.setSelectionFromTop(mAdapter.getCount() + 1 - latestMessagingCount,
							getResources().getDimensionPixelSize(R.dimen.message_history_selection_from_top_padding_top));
				} else {
					// The page load added nothing, so the list stays at its top.
					listView.setSelectionFromTop(0, 0);
				}
				
				isScrolling = false;
			} else {
				// Open this list, go to the last row
				if (specifiedPositionInListView == null) {
					// With no position saved by a long click, the list opens at its end. Setting
					// the field back to null afterwards sends later plain reloads to the end
					// again.
					specifiedPositionInListView = listView.getCount();
				}
				
				listView.setSelection(specifiedPositionInListView);
				listView.smoothScrollToPosition(specifiedPositionInListView);
				specifiedPositionInListView = null;
			}
			
			// Recorded for the next page load's comparison.
			latestMessagingCount = mAdapter.getCount();
		}
	}

	@Override
	protected int getSectionListHeaderLayoutResource() {
		// Layout inflated for each time-stamped section header.
		return R.layout.message_section_list_header;
	}
	
	/**
	 * Casts getActivity once and keeps it. After that the field keeps that activity, and
	 * getActivity is only asked again while the field is null.
	 */
	protected MessageHistoryListActivity getMessageHistoryListActivity() {
		if (messageHistoryListActivity == null) {
			messageHistoryListActivity = (MessageHistoryListActivity)getActivity();
		}
		
		return messageHistoryListActivity;
	}
	
	/**
	 * Stop voice animation by notifying the animation handler with the given message state.
	 */
	private void stopVoiceAnimation(int messageState) {
		// Does nothing before any voice note has played. onPause sends state 1 and a tap that
		// stops playback sends 0, and the handler decides what each state does.
		if (voiceAnimationInterruptedHandler != null) {
			voiceAnimationInterruptedHandler.sendEmptyMessage(messageState);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The animation is told to stop before the player it follows is released.
		stopVoiceAnimation(1);
		
		// To release memory
		removeMPlayer();
		// Empties the contact and photo caches. phoneNumberMap is kept, so rows skip the phone
		// lookup after resume.
		mapOfContactNameAndPhoto.evictAll();
		messagePhotoBitMapMap.evictAll();
	}
	
	/**
	 * Releasing frees the native player. Setting the field to null makes the next voice tap create
	 * a fresh one.
	 */
	private void removeMPlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * CursorAdapter for messaging
	 */
	private class MessagingListAdapter extends CursorAdapter {
		/**
		 * Keys inside each per-phone-number map stored in mapOfContactNameAndPhoto.
		 */
		private static final String CONTACT_NAME_MAP_KEY = "CONTACT_NAME_MAP_KEY";
		private static final String THUMB_NAIL_PHOTO_BITMAP_MAP_KEY = "THUMB_NAIL_PHOTO_BITMAP_MAP_KEY";

		/**
		 * autoRequery is off and there is no cursor at first. onLoadFinished supplies every cursor
		 * through swapCursor.
		 */
		public MessagingListAdapter(Context context) {
			super(context, null, false);
		}
		
		/**
		 * Runs only when no recycled row view is available. Every child is looked up once into a
		 * ViewHolder stored as the view's tag, which bindView reads back instead of searching
		 * again.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View rowForView = MessageHistoryListFragment.this.getMessageHistoryListActivity().getLayoutInflater().inflate(R.layout.list_item_message_history, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.containerLeft = rowForView.findViewById(R.id.list_item_message_history_container_left);
			holder.thumbNailPhotoViewLeft = (ImageView)rowForView.findViewById(R.id.list_message_history_thumbnail_left);
			holder.characterTextContainerLeft = rowForView.findViewById(R.id.character_view_container_left);
			holder.characterText = (TextView)rowForView.findViewById(R.id.character_view_text);
			holder.messagingLeft = (TextView)rowForView.findViewById(R.id.messaging_left);
			holder.locationTypeMessageHistoryLeft = (ImageView)rowForView.findViewById(R.id.location_type_message_history_left);
			holder.messageFrameLeft = (LinearLayout)rowForView.findViewById(R.id.message_frame_left);
			holder.characterViewGroupIconLeft = rowForView.findViewById(R.id.character_view_group_icon_left);
			// The group icons are offset by getMarginGroupText: a left margin on the received side
			// and a right margin on the sent side.
			LinearLayout.LayoutParams paramsCharacterViewGroupIconLeft = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			paramsCharacterViewGroupIconLeft.setMargins(getMarginGroupText(), 0, 0, 0);
			holder.characterViewGroupIconLeft.setLayoutParams(paramsCharacterViewGroupIconLeft);
			
			holder.containerRight = rowForView.findViewById(R.id.list_item_message_history_container_right);
			holder.thumbNailPhotoViewRight = (ImageView)rowForView.findViewById(R.id.list_message_history_thumbnail_right);
			holder.thumbNailPhotoContainerRight = rowForView.findViewById(R.id.block_thumbnail_container_right);
			holder.characterTextContainerRight = rowForView.findViewById(R.id.character_view_container_right);
			holder.messagingRight = (TextView)rowForView.findViewById(R.id.messaging_right);
			holder.locationTypeMessageHistoryRight = (ImageView)rowForView.findViewById(R.id.location_type_message_history_right);
			holder.messageFrameRight = (LinearLayout)rowForView.findViewById(R.id.message_frame_right);
			holder.loadingGif = (View)rowForView.findViewById(R.id.loadingGif);
			holder.errorImage = (ImageView)rowForView.findViewById(R.id.errorImage);
			holder.characterViewGroupIconRight = rowForView.findViewById(R.id.character_view_group_icon_right);
			LinearLayout.LayoutParams paramsCharacterViewGroupIconRight = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			paramsCharacterViewGroupIconRight.setMargins(0, 0, getMarginGroupText(), 0);
			holder.characterViewGroupIconRight.setLayoutParams(paramsCharacterViewGroupIconRight);
			
			holder.messageToForGroupMessageContainer = rowForView.findViewById(R.id.messageToForGroupMessageContainer);
			holder.thumbnailForGroupMessage = (ImageView)rowForView.findViewById(R.id.thumbnailForGroupMessage);
			holder.characterViewContainerForGroupMessage = rowForView.findViewById(R.id.characterViewContainerForGroupMessage);
			holder.characterViewTextForGroupMessage = (TextView)rowForView.findViewById(R.id.characterViewTextForGroupMessage);
			
			holder.thumbNailPhotoContainerLeft = rowForView.findViewById(R.id.block_thumbnail_container_left);
			holder.smallContactIconContainer = rowForView.findViewById(R.id.smallContactIconContainer);
			holder.imageLeftContainer = rowForView.findViewById(R.id.image_left_container);
			holder.imageRightContainer = rowForView.findViewById(R.id.image_right_container);
			holder.voiceLeftContainer = rowForView.findViewById(R.id.voice_left_container);
			holder.voiceRightContainer = rowForView.findViewById(R.id.voice_right_container);
			holder.voiceLeft = (ImageView)rowForView.findViewById(R.id.voice_left);
			holder.voiceRight = (ImageView)rowForView.findViewById(R.id.voice_right);
			holder.voiceDurationLeft = (TextView)rowForView.findViewById(R.id.voice_duration_left);
			holder.voiceDurationRight = (TextView)rowForView.findViewById(R.id.voice_duration_right);
			
			
			// Index 0 is used as the width and index 1 as the height. A 1080 by 1920 result gives
			// 216 by 384 pixels, and one LayoutParams object serves both message images.
			int[] phoneScreenSize = MapyouAndroidCommonUtils.GetPhoneScreenSize(getMessageHistoryListActivity());
			int smallPhotoWidth = phoneScreenSize[0]/5;
			int smallPhotoHeight = phoneScreenSize[1]/5;
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(smallPhotoWidth, smallPhotoHeight);
			
			holder.imageLeft = (ImageView)rowForView.findViewById(R.id.image_left);
			holder.imageLeft.setLayoutParams(layoutParams);
			holder.imageRight = (ImageView)rowForView.findViewById(R.id.image_right);
			holder.imageRight.setLayoutParams(layoutParams);
			
			rowForView.setTag(holder);
			return rowForView;
		}

		/**
		 * getDimension already yields pixels, and 16 is added as raw pixels. A 48 px thumbnail
		 * plus an 8 px margin gives 48 + 8 + 16 = 72.
		 */
		protected int getMarginGroupText() {
			int thumbnailWidth = (int)getResources().getDimension(R.dimen.message_history_list_item_thumbnail_width_height);
			int marginLeftOfMessageContainer = (int)getResources().getDimension(R.dimen.message_history_list_item_margin_between_thumbnail_and_message_container);
			
			return thumbnailWidth + marginLeftOfMessageContainer + 16;
		}

		/**
		 * Called for every row shown, whether its view is new or recycled. It reads all columns,
		 * resets the view, fills the sent (right) or received (left) side by message type, and
		 * then adds group icons and contact details, the latter possibly after a background
		 * lookup.
		 */
		@Override
		public void bindView(final View rowForView, final Context context, Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder)rowForView.getTag();
			
			final Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			final Date createdDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created_date")));
			final String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
			final Double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
			final Double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
			final Float radius = cursor.getFloat(cursor.getColumnIndexOrThrow("radius"));
			final boolean isSentOut;
			final Integer isSentOutInt = cursor.getInt(cursor.getColumnIndexOrThrow("isSentOut"));
			isSentOut = isSentOutInt == 0 ? false : true;
			final Long groupMemberId = cursor.getLong(cursor.getColumnIndexOrThrow("groupMemberId"));
			
			String enumLocationTypeString = cursor.getString(cursor.getColumnIndexOrThrow("enumLocationType"));
			// A null column gives a null type. A text no constant matches makes valueOf throw
			// IllegalArgumentException and stops the bind.
			final EnumLocationType enumLocationType = enumLocationTypeString == null ? null : EnumLocationType.valueOf(enumLocationTypeString);
			String enumGrMemLocTypeString = cursor.getString(cursor.getColumnIndexOrThrow("enumGrMemLocType"));
			final EnumGrMemLocType enumGrMemLocType = enumGrMemLocTypeString == null ? null : EnumGrMemLocType.valueOf(enumGrMemLocTypeString);
			String enumSendStatusString = cursor.getString(cursor.getColumnIndexOrThrow("enumSendStatus"));
			final EnumSendStatus enumSendStatus = enumSendStatusString == null ? null : EnumSendStatus.valueOf(enumSendStatusString);
			
			final String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
			final String fileName =  cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
			
			// The reset must come first because the view may still show another row. boundId is
			// recorded right after so that late async results can tell whether this view still
			// shows this row.
			initializeView(viewHolder);
			viewHolder.boundId = id;
			
			if (isSentOut) {
				// Sent out
				viewHolder.containerRight.setVisibility(View.VISIBLE);
				
				// The location arrow appears only when both coordinates are non-zero. A coordinate
				// of exactly 0 counts as no location.
				if (lat != null && !lat.equals(Double.valueOf(0)) && lng != null && !lng.equals(Double.valueOf(0))) {
					viewHolder.locationTypeMessageHistoryRight.setVisibility(View.VISIBLE);
				} else {
					viewHolder.locationTypeMessageHistoryRight.setVisibility(View.GONE);
				}
				
				// Send status is shown only for sent rows.
				setupSendStatus(enumSendStatus, viewHolder, id);
				
				if (enumGrMemLocType == null) {
					// No message type: show the sent location
					viewHolder.messagingRight.setVisibility(View.VISIBLE);
					viewHolder.messagingRight.setText(getString(R.string.location_sent_out) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
				} else {
					switch (enumGrMemLocType) {
						case LOCATION:
							viewHolder.messagingRight.setVisibility(View.VISIBLE);
							viewHolder.messagingRight.setText(getString(R.string.location_sent_out) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
							break;
						case GROUP_MESSAGE:
						case MESSAGE:
							viewHolder.messagingRight.setVisibility(View.VISIBLE);
							viewHolder.messagingRight.setText(message);
							break;
						case GROUP_IMAGE:
						case IMAGE:
							
							viewHolder.imageRightContainer.setVisibility(View.VISIBLE);
							
							// On a cache miss the small photo is read in the background. A row
							// rebound before the read finishes still finds it in the cache next
							// time.
							if (messagePhotoBitMapMap.get(id) != null) {
								viewHolder.imageRight.setImageBitmap(messagePhotoBitMapMap.get(id));
							} else {
								new AsyncTask<Void, Void, Void>() {
									Bitmap photoBitmap;
									
									@Override
									protected Void doInBackground(Void... params) {
										// The file read is "<fileName>_small.jpg". The bitmap is
										// cached only when one was decoded, and a failed read
										// leaves the image blank because onPostExecute then sets
										// null.
										File fileByFileName = MapyouAndroidCommonUtils.GetFileByFileName(context, fileName + "_small.jpg");
										photoBitmap = MapyouAndroidCommonUtils.GetBitmapFromImageFile(fileByFileName);
										
										if (id != null && photoBitmap != null) {
											messagePhotoBitMapMap.put(id, photoBitmap);
										}
										
										return null;
									}
									
									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										
										// If this view now shows another row, the bitmap is not
										// placed on it but stays cached for its own row.
										if (viewHolder != null && viewHolder.imageRight != null && id.equals(viewHolder.boundId)) {
											viewHolder.imageRight.setImageBitmap(photoBitmap);
										}
									}
								}.execute();
							}
							
							break;
						case GROUP_VOICE:
						case VOICE:
							viewHolder.voiceRightContainer.setVisibility(View.VISIBLE);
							// The duration is computed during bind, on the UI thread, by opening
							// the voice file.
							viewHolder.voiceDurationRight.setText(getVoiceDurationText(fileName));
							break;
						default:
							break;
					}
				}
			} else {
				// Received
				
				viewHolder.containerLeft.setVisibility(View.VISIBLE);
				
				// Received rows mirror the sent branch on the left side, without any send status.
				if (lat != null && !lat.equals(Double.valueOf(0)) && lng != null && !lng.equals(Double.valueOf(0))) {
					viewHolder.locationTypeMessageHistoryLeft.setVisibility(View.VISIBLE);
				} else {
					viewHolder.locationTypeMessageHistoryLeft.setVisibility(View.GONE);
				}
				
				
				if (enumGrMemLocType == null) {
					// No message type: show the received location
					viewHolder.messagingLeft.setVisibility(View.VISIBLE);
					viewHolder.messagingLeft.setText(getString(R.string.location_received) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
				} else {
					switch (enumGrMemLocType) {
						case LOCATION:
							viewHolder.messagingLeft.setVisibility(View.VISIBLE);
							viewHolder.messagingLeft.setText(getString(R.string.location_received) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
							break;
						case GROUP_MESSAGE:
						case MESSAGE:
							viewHolder.messagingLeft.setVisibility(View.VISIBLE);
							viewHolder.messagingLeft.setText(message);
							break;
						case GROUP_IMAGE:
						case IMAGE:
							viewHolder.imageLeftContainer.setVisibility(View.VISIBLE);
							if (messagePhotoBitMapMap.get(id) != null) {
								viewHolder.imageLeft.setImageBitmap(messagePhotoBitMapMap.get(id));
							} else {
								new AsyncTask<Void, Void, Void>() {
									Bitmap photoBitmap;
									
									@Override
									protected Void doInBackground(Void... params) {
										File fileByFileName = MapyouAndroidCommonUtils.GetFileByFileName(context, fileName + "_small.jpg");
										photoBitmap = MapyouAndroidCommonUtils.GetBitmapFromImageFile(fileByFileName);
										
										if (id != null && photoBitmap != null) {
											messagePhotoBitMapMap.put(id, photoBitmap);
										}
										
										return null;
									}
									
									@Override
									protected void onPostExecute(Void result) {
										super.onPostExecute(result);
										
										if (viewHolder != null && viewHolder.imageLeft != null && id.equals(viewHolder.boundId)) {
											viewHolder.imageLeft.setImageBitmap(photoBitmap);
										}
									}
								}.execute();
							}
							break;
						case GROUP_VOICE:
						case VOICE:
							viewHolder.voiceLeftContainer.setVisibility(View.VISIBLE);
							viewHolder.voiceDurationLeft.setText(getVoiceDurationText(fileName));
							break;
						default:
							break;
					}
				}
			}
			
			// Runs after the content. It only raises visibility for the group types, and
			// initializeView has already hidden the icons for every other row.
			setupGroupIcon(viewHolder, enumGrMemLocType);
			
			// A known phone number lets contact setup run now. Otherwise it is looked up first.
			if (phoneNumberMap.get(id) != null) {
				setupMessageAndContactIcon(context, viewHolder, phoneNumberMap.get(id), message, lat, lng, radius, address, createdDate, enumLocationType, enumGrMemLocType, fileName, groupMemberId, isSentOut, id);
			} else {
					new AsyncTask<Void, Void, Void>() {
						String phoneNumber;
						
						@Override
						protected Void doInBackground(Void... params) {
				    		// Follows group member to user to phone number off the UI thread. The
				    		// number is stored even if the view has since been rebound, so the
				    		// next bind of this row hits the cache.
				    		GroupMember groupMember = groupLocationService.getGroupMemberById(groupMemberId);
				    		User user = userService.getUserById(groupMember.userId);
				    		phoneNumber = user.phoneNumber;
				    		
				    		phoneNumberMap.put(id, phoneNumber);
				    		
							return null;
						}
						
						@Override
						protected void onPostExecute(Void result) {
							// The callback may arrive after the fragment has left its activity.
							// Without that activity, getString and getResources would fail, so the
							// update is skipped. So is a late result for a row this view no longer
							// shows.
							if (MessageHistoryListFragment.this.getActivity() != null && id.equals(viewHolder.boundId)) {
								setupMessageAndContactIcon(context, viewHolder, phoneNumber, message, lat, lng, radius, address, createdDate, enumLocationType, enumGrMemLocType, fileName, groupMemberId, isSentOut, id);
							}
						}
						
					}.execute();
			}
		}
		
		/**
		 * Converts the player's milliseconds to whole seconds by integer division, so 3500 ms
		 * gives "3''". MediaPlayer.create returns null when it cannot prepare the file, and the
		 * exception from getDuration is then caught, logged, and an empty text returned.
		 */
		protected String getVoiceDurationText(String fileName) {
			String durationText = "";
			
			try {
				// A player of its own, released once read, so the shared mPlayer that
				// redirectToTargetActivity stops stays the one that plays.
				MediaPlayer durationPlayer = MediaPlayer.create(getActivity(), 
						Uri.parse(MapyouAndroidCommonUtils.GetExternalFilePath(getActivity(), fileName + ".3gp")));
				
				durationText = durationPlayer.getDuration()/1000 + "''";
				durationPlayer.release();
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Can not get voice duration text!", e);
			}
			
			return durationText;
		}

		/**
		 * Child views found once in newView. The left views serve received rows, the right views
		 * serve sent rows, and the ForGroupMessage views show the recipient of a sent row in a
		 * group conversation.
		 */
		private class ViewHolder {
			View containerLeft;
			ImageView thumbNailPhotoViewLeft;
			View thumbNailPhotoContainerLeft;
			View characterTextContainerLeft;
			TextView characterText;
			TextView messagingLeft;
			ImageView locationTypeMessageHistoryLeft;
			LinearLayout messageFrameLeft;
			View characterViewGroupIconLeft;
			View smallContactIconContainer;
			View containerRight;
			ImageView thumbNailPhotoViewRight;
			View thumbNailPhotoContainerRight;
			View characterTextContainerRight;
			TextView messagingRight;
			ImageView locationTypeMessageHistoryRight;
			LinearLayout messageFrameRight;
			View loadingGif; 
			ImageView errorImage;
			View characterViewGroupIconRight;
			View messageToForGroupMessageContainer;
			View characterViewContainerForGroupMessage;
			TextView characterViewTextForGroupMessage;
			ImageView thumbnailForGroupMessage;
			
			View imageLeftContainer;
			View imageRightContainer;
			View voiceLeftContainer;
			View voiceRightContainer;
			ImageView imageLeft;
			ImageView imageRight;
			ImageView voiceLeft;
			ImageView voiceRight;
			TextView voiceDurationLeft;
			TextView voiceDurationRight;
			// The message row this view is bound to now.
			Long boundId;
		}
		
		/**
		 * Sets up the message frame's listeners and background first, then the contact name and
		 * photo, either from mapOfContactNameAndPhoto or through a fetch whose result arrives on
		 * the handler below.
		 */
		private void setupMessageAndContactIcon(
			final Context context, 
			final ViewHolder viewHolder,
			final String phoneNumber, final String message, final Double lat, final Double lng,
			final Float radius, final String address, final Date createdDate, final EnumLocationType enumLocationType,
			final EnumGrMemLocType enumGrMemLocType, final String fileName, final Long groupMemberId,
			final boolean isSentOut, final Long groupMemberLocationId) {
			
			setupMessageContainer(viewHolder,
					phoneNumber, message, lat, lng, radius,
					address, createdDate, enumLocationType, enumGrMemLocType,
					fileName, groupMemberLocationId);
			
			// Cache keyed by phone number with at most 20 entries. Each value maps
			// CONTACT_NAME_MAP_KEY and THUMB_NAIL_PHOTO_BITMAP_MAP_KEY.
			Map<String, Object> cachedMapCallHistory = mapOfContactNameAndPhoto.get(phoneNumber);
			if (cachedMapCallHistory == null) {
				final Map<String, Object> cachedMapOfContactNameAndPhoto = new HashMap<String, Object>();
				
				// Created during bindView on the UI thread, so handleMessage runs there too and
				// can touch views. FetchLocalStoreInfoByPhoneNumberAsyncTask reports through it.
				Handler localInfoCallForUserByCallHistoryIdHandler = new Handler() {
		        	@Override
		            public void handleMessage(Message msg) {
		        		try {
		        			// A late result for a row this view no longer shows is dropped.
		        			if (!groupMemberLocationId.equals(viewHolder.boundId)) {
		        				return;
		        			}
	    	    			Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
	    	    			
	    	    			Bitmap photoThumbnailBitmap = (Bitmap)bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
	    	    			String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
	    	    			
	    	    			assignContactNameAndThumbnailPhotoToView(contactName, photoThumbnailBitmap);
	    	    			
	    	    			displayMessageToForGroupMessage(enumGrMemLocType, viewHolder, photoThumbnailBitmap, contactName, isSentOut, phoneNumber);
	    	    			
	    	    			// Handle click on thumbnail or small contact icon
	    	    			setupContactIconClickListener(viewHolder, groupMemberId, phoneNumber, contactName);
	    	    			
	    	    			// Cached only after a row accepted the result. A stale result returns
	    	    			// early without caching, so the next bind fetches again, and rows with
	    	    			// the same number bound while a fetch is pending each start their own.
	    	    			if (phoneNumber != null && cachedMapOfContactNameAndPhoto != null) {
	    	    				mapOfContactNameAndPhoto.put(phoneNumber, cachedMapOfContactNameAndPhoto);
	    	    			}
	    	    			
	    	    			Log.d("MAPYOU_ANDROID",
	    	    					"phoneNumber = " + phoneNumber
	    	    					+ " is added into mapOfContactNameAndPhoto! The count of mapOfContactNameAndPhoto is: " + mapOfContactNameAndPhoto.size());
		        		} catch (Exception e) {
		        			Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
		        		}
		        	}

					// A null name or photo is stored too, so a cached map always has both keys and
					// reads back null as no name or no photo.
					private void assignContactNameAndThumbnailPhotoToView(String contactName,
							Bitmap photoThumbnailBitmap) {
						if (contactName != null) {
							cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, contactName);
						} else {
							cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, null);
						}

						if (photoThumbnailBitmap != null) {
							cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, photoThumbnailBitmap);
						} else {
							cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, null);
						}
						
						assignValueToPhotoThumbnailView(viewHolder, contactName, photoThumbnailBitmap, phoneNumber);
					}
		        };
		        
		        // The photo and name come back in the message bundle under
		        // KEY_PHOTO_THUMBNAIL_BITMAP and KEY_THE_OTHER_USER_CONTACT_NAME.
		        new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByCallHistoryIdHandler, context, phoneNumber).execute();
			} else {
				// On a cache hit the same three steps run at once, without a background fetch.
				final String contactName = (String)cachedMapCallHistory.get(CONTACT_NAME_MAP_KEY);
				Bitmap thumbNailPhotoBitmap = (Bitmap)cachedMapCallHistory.get(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY);
				
				assignValueToPhotoThumbnailView(viewHolder, contactName, thumbNailPhotoBitmap, phoneNumber);
				displayMessageToForGroupMessage(enumGrMemLocType, viewHolder, thumbNailPhotoBitmap, contactName, isSentOut, phoneNumber);
				setupContactIconClickListener(viewHolder, groupMemberId, phoneNumber, contactName);
			}
		}

		/**
		 * Applies only in group conversations, to sent rows of a non-group type. It runs after
		 * setupSendStatus, so for these rows the send spinner, the error icon and the right group
		 * icon end up hidden.
		 */
		protected void displayMessageToForGroupMessage(
				EnumGrMemLocType enumGrMemLocType, final ViewHolder viewHolder,
				Bitmap photoThumbnailBitmap, final String contactName,
				boolean isSentOut, final String phoneNumber) {
			if (getMessageHistoryListActivity().getIsGroupMessaging() &&
				(enumGrMemLocType != null && !enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE) && !enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE) && !enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)) &&
				isSentOut
			) {
				viewHolder.messageToForGroupMessageContainer.setVisibility(View.VISIBLE);
				viewHolder.loadingGif.setVisibility(View.GONE);
				viewHolder.errorImage.setVisibility(View.GONE);
				viewHolder.characterViewGroupIconRight.setVisibility(View.GONE);
				if (photoThumbnailBitmap == null) {
					// The initial is shown only for a non-empty name that differs from the phone
					// number. Otherwise nothing changes and the state left by initializeView
					// stays.
					if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
						viewHolder.characterViewTextForGroupMessage.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName));
						viewHolder.characterViewContainerForGroupMessage.setVisibility(View.VISIBLE);
						
						
						// The fill colour is derived from the phone number, so one contact gets
						// the same colour on every row.
						int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
						int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
						viewHolder.characterViewContainerForGroupMessage.setBackgroundDrawable(
								new RoundedDrawable(filledColor, radius));
						
						viewHolder.thumbnailForGroupMessage.setVisibility(View.GONE);
					}
				} else {
					viewHolder.thumbnailForGroupMessage.setImageBitmap(photoThumbnailBitmap);
					viewHolder.characterViewContainerForGroupMessage.setVisibility(View.GONE);
					viewHolder.thumbnailForGroupMessage.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * One listener serves both the left thumbnail and the small contact icon. It opens the
		 * profile with the member id, phone number and contact name as extras.
		 */
		private void setupContactIconClickListener(
				final ViewHolder viewHolder, final Long groupMemberId, final String phoneNumber, final String contactName) {
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getMessageHistoryListActivity(), GroupMemberProfileActivity.class);
					intent.putExtra("INTENT_KEY_GROUP_MEMBER_ID", groupMemberId);
					intent.putExtra("INTENT_KEY_PHONE_NUMBER", phoneNumber);
					intent.putExtra("INTENT_KEY_CONTACT_NAME", contactName);
					
					startActivity(intent);
				}
			};
			
			viewHolder.thumbNailPhotoContainerLeft.setOnClickListener(onClickListener);
			viewHolder.smallContactIconContainer.setOnClickListener(onClickListener);
		}
		
		/**
		 * Group types show the icon on both sides. Only the side whose container bindView made
		 * visible can be seen.
		 */
		private void setupGroupIcon(ViewHolder viewHolder, EnumGrMemLocType enumGrMemLocType) {
			if (enumGrMemLocType != null &&
				(
					enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE)
					|| enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE)
					|| enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)
				)
			) {
				viewHolder.characterViewGroupIconLeft.setVisibility(View.VISIBLE);
				viewHolder.characterViewGroupIconRight.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * A null status, or any status other than the two cases below, leaves the spinner
		 * invisible and the error icon gone, as initializeView set them.
		 */
		private void setupSendStatus(EnumSendStatus enumSendStatus,
				ViewHolder viewHolder, final Long id) {
			if (enumSendStatus != null) {
				switch (enumSendStatus) {
					case IN_PROGRESS:
						viewHolder.loadingGif.setVisibility(View.VISIBLE);
						viewHolder.errorImage.setVisibility(View.GONE);
						break;
					case ERROR:
						viewHolder.errorImage.setVisibility(View.VISIBLE);
						viewHolder.loadingGif.setVisibility(View.GONE);
						
						setupSendFailClickListener(viewHolder, id);
						break;
					default:
						break;
				}
			}
		}

		/**
		 * The retry runs in a background task because the resend reads and updates rows through
		 * the service.
		 */
		private void setupSendFailClickListener(final ViewHolder viewHolder, final Long id) {
			viewHolder.errorImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							resendMessageWithLocation(id);
							
							return null;
						}
						
					}.execute();
				}
			});
		}

		/**
		 * Reloads the stored row by id and dispatches on its type. Location rows and any other
		 * type are not resent.
		 */
		public void resendMessageWithLocation(Long id) {
			GroupMemberLocation groupMemberLocation = groupLocationService.getGroupMemberLocationById(id);
			
			switch (groupMemberLocation.enumGrMemLocType) {
				case MESSAGE:
				case GROUP_MESSAGE:
					saveAndResendMessage(groupMemberLocation);
					break;
				case IMAGE:
				case GROUP_IMAGE:
					saveAndResendPhoto(groupMemberLocation);
					break;
				case VOICE:
				case GROUP_VOICE:
					saveAndResendVoice(groupMemberLocation);
					break;
				default:
					break;
			}
		}

		/**
		 * Every row with the same text and creation date is marked IN_PROGRESS with the current
		 * time and the current location, then passed together to the send task.
		 * THREAD_POOL_EXECUTOR lets the task run without waiting behind tasks started with
		 * execute().
		 */
		protected void saveAndResendMessage(GroupMemberLocation groupMemberLocation) {
			List<GroupMemberLocation> groupMemberLocationList = groupLocationService.getGroupMessageListByMessageAndCreatedDate(groupMemberLocation.message, groupMemberLocation.createdDate);
			
			Date currentDate = new Date();
			LocationData locationData = getMessageHistoryListActivity().getLocationData();
			groupLocationService.updateExistingGroupMemberLocationList(EnumSendStatus.IN_PROGRESS, groupMemberLocationList, currentDate,
					locationData.getLatitude(), locationData.getLongitude(), locationData.getAccuracy(), locationData.getAddress(), locationData.getEnumLocationType());
			
			new SendMessageWithLocationAsyncTask(getActivity(),
					groupMemberLocation.message,
					groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE),
					getMessageHistoryListActivity().getLocationData(),
					groupMemberLocation.groupMemberId,
					groupMemberLocationList,
					null
				) .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * Same steps as saveAndResendMessage, but rows are matched by file name, and the file name
		 * is passed on unchanged.
		 */
		protected void saveAndResendPhoto(GroupMemberLocation groupMemberLocation) {
			List<GroupMemberLocation> groupMemberLocationList = groupLocationService.getGroupMessageListByFileNameAndCreatedDate(groupMemberLocation.fileName, groupMemberLocation.createdDate);
			
			Date currentDate = new Date();
			LocationData locationData = getMessageHistoryListActivity().getLocationData();
			groupLocationService.updateExistingGroupMemberLocationList(EnumSendStatus.IN_PROGRESS, groupMemberLocationList, currentDate,
					locationData.getLatitude(), locationData.getLongitude(), locationData.getAccuracy(), locationData.getAddress(), locationData.getEnumLocationType());
			
			new SendImageWithLocationAsyncTask(getActivity(), groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE),
					getMessageHistoryListActivity().getLocationData(), groupMemberLocation.groupMemberId, null,
					groupMemberLocationList, groupMemberLocation.fileName) .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		/**
		 * Same steps as saveAndResendPhoto, but ".3gp" is appended to the file name handed to the
		 * send task.
		 */
		protected void saveAndResendVoice(GroupMemberLocation groupMemberLocation) {
			List<GroupMemberLocation> groupMemberLocationList = groupLocationService.getGroupMessageListByFileNameAndCreatedDate(groupMemberLocation.fileName, groupMemberLocation.createdDate);
			
			Date currentDate = new Date();
			LocationData locationData = getMessageHistoryListActivity().getLocationData();
			groupLocationService.updateExistingGroupMemberLocationList(EnumSendStatus.IN_PROGRESS, groupMemberLocationList, currentDate,
					locationData.getLatitude(), locationData.getLongitude(), locationData.getAccuracy(), locationData.getAddress(), locationData.getEnumLocationType());
			
			new SendVoiceWithLocationAsyncTask(getActivity(), groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE),
					getMessageHistoryListActivity().getLocationData(), groupMemberLocation.groupMemberId, null,
					groupMemberLocationList, groupMemberLocation.fileName + ".3gp") .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		private void setupMessageContainer(
				final ViewHolder viewHolder,
				final String phoneNumber, final String message, final Double lat, final Double lng,
				final Float radius, final String address, final Date createdDate,
				final EnumLocationType enumLocationType,
				final EnumGrMemLocType enumGrMemLocType, final String fileName,
				final Long groupMemberLocationId) {
			
			// The background depends only on the message type, so it is set even for rows without
			// a location.
			setupBackgroundForMessageContainer(viewHolder, enumGrMemLocType);
			
			// Only the latitude is tested here, so a row with a non-zero latitude and a zero
			// longitude still gets map listeners even though bindView hid its arrow.
			if (lat != null && !lat.equals(Double.valueOf(0))) {
				// Only setup this part when there is location inside
				final CallRecord callRecord = new CallRecord();
				callRecord.phoneNumber = phoneNumber;
				callRecord.createdDate = createdDate;
				
				final Intent intent = new Intent(getMessageHistoryListActivity(), MapyouAndroidConstants.locationMapDetailActivity);
				intent.putExtra("KEY_CALL_RECORD", callRecord);
				intent.putExtra("LOCATION_TYPE_FOR_MAP", enumLocationType == null ? null : enumLocationType.name());
				intent.putExtra("FILE_NAME_FOR_MAP", fileName);
				intent.putExtra("MESSAGE_TYPE_FOR_MAP", enumGrMemLocType);
				
				viewHolder.locationTypeMessageHistoryLeft.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callRecord.theOtherSideAddress = address;
						callRecord.theOtherSideLat = lat;
						callRecord.theOtherSideLng = lng;
						callRecord.theOtherSideRadius = radius;
						
						startActivity(intent);
					}
				});
				
				viewHolder.locationTypeMessageHistoryRight.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						callRecord.myAddress = address;
						callRecord.myLat = lat;
						callRecord.myLng = lng;
						callRecord.myRadius = radius;
						
						startActivity(intent);
					}
				});
			}
			
			// A tap opens the photo or toggles the voice note, animating the speaker icon on the
			// side that was tapped.
			viewHolder.messageFrameLeft.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					redirectToTargetActivity(enumGrMemLocType, fileName, viewHolder.voiceLeft);
				}
			});
			
			viewHolder.messageFrameRight.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					redirectToTargetActivity(enumGrMemLocType, fileName, viewHolder.voiceRight);
				}
			});
			
			// Long click shows the options and remembers the position to return to
			viewHolder.messageFrameLeft.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					// Uses the field directly, which getMessageHistoryListActivity filled in
					// onCreate. The saved first visible position makes the next non-paging
					// onLoadFinished return there instead of to the end.
					messageHistoryListActivity.displayLongClickOptions(groupMemberLocationId, message);
					specifiedPositionInListView = listView.getFirstVisiblePosition();
					
					return true;
				}
			});
			
			viewHolder.messageFrameRight.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(final View v) {
					
					messageHistoryListActivity.displayLongClickOptions(groupMemberLocationId, message);
					specifiedPositionInListView = listView.getFirstVisiblePosition();
					
					return true;
				}
			});
		}

		protected void redirectToTargetActivity(
				final EnumGrMemLocType enumGrMemLocType, final String fileName, final ImageView voiceImage
			) {
			// Location rows carry no type-specific target, and their map opens from the arrow
			// instead.
			if (enumGrMemLocType == null) {
				// Location only, nothing to open
				return;
			}
			
			if (enumGrMemLocType.equals(EnumGrMemLocType.IMAGE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE)) {
				Intent intent = new Intent(getActivity(), DisplayPhotoActivity.class);
				intent.putExtra("INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY", true);
				// The photo's file name is passed under the key KEY_INDICATOR_IS_GROUP_MESSAGING
				// as it stands.
				intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", fileName);
				
				startActivity(intent);
			} else if (enumGrMemLocType.equals(EnumGrMemLocType.VOICE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)) {
				// One player is shared across all rows. While any voice note plays, a tap on any
				// voice row stops that playback, resets this row's icon and does not start the
				// tapped note.
				if (mPlayer != null && mPlayer.isPlaying()) {
					if (mPlayer != null && mPlayer.isPlaying()) {
						mPlayer.release();
						voiceImage.setImageResource(R.drawable.voice_3_grey);
						stopVoiceAnimation(0);
						mPlayer = null;
					}
				} else {
					// A fresh player is handed to the service with the note's ".3gp" path and four
					// animation frames. The service returns the handler that stopVoiceAnimation
					// later messages.
					mPlayer = new MediaPlayer();
					voiceAnimationInterruptedHandler = groupLocationService.playVoiceInMessageHistoryActivity(
							voiceImage,
							mPlayer,
							MapyouAndroidCommonUtils.GetExternalFilePath(getActivity(), fileName + ".3gp"),
							R.drawable.voice_0_grey,
							R.drawable.voice_1_grey,
							R.drawable.voice_2_grey,
							R.drawable.voice_3_grey
						);
				}
			} else {
				// Do nothing. Already displayed the location information there.
			}
		}

		/**
		 * Builds new match-parent params on each bind. Location and untyped rows get the location
		 * backgrounds, and every other type gets the message bubbles with zero margins.
		 */
		private void setupBackgroundForMessageContainer(
				final ViewHolder viewHolder,
				final EnumGrMemLocType enumGrMemLocType) {
			FrameLayout.LayoutParams paramsLeft = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			
			FrameLayout.LayoutParams paramsRight = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			
			if (enumGrMemLocType == null || enumGrMemLocType.equals(EnumGrMemLocType.LOCATION)) {
				viewHolder.messageFrameRight.setBackgroundResource(R.drawable.grey_location_background);
				viewHolder.messageFrameRight.setLayoutParams(paramsRight);
				
				viewHolder.messageFrameLeft.setBackgroundResource(R.drawable.green_location_background);
				viewHolder.messageFrameLeft.setLayoutParams(paramsLeft);
			} else {
				viewHolder.messageFrameRight.setBackgroundResource(R.drawable.right_messaging_background);
				paramsRight.setMargins(0, 0, 0, 0);
				viewHolder.messageFrameRight.setLayoutParams(paramsRight);
				
				viewHolder.messageFrameLeft.setBackgroundResource(R.drawable.left_messaging_background);
				paramsLeft.setMargins(0, 0, 0, 0);
				viewHolder.messageFrameLeft.setLayoutParams(paramsLeft);
			}
		}
		
		/**
		 * Changes only the left thumbnail. A photo replaces the placeholder; without one, a
		 * coloured initial is shown if the name is usable.
		 */
		private void assignValueToPhotoThumbnailView(
				final ViewHolder viewHolder, final String contactName,
				final Bitmap thumbNailPhotoBitmap, final String phoneNumber) {
			if (thumbNailPhotoBitmap == null) {
				// A name "Ann" with any other phone number gives Ann's initial. A name equal to
				// the phone number, or no name, keeps the placeholder set by initializeView.
				if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
					viewHolder.characterText.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName));
					viewHolder.characterTextContainerLeft.setVisibility(View.VISIBLE);
					
					int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
					int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
					viewHolder.characterTextContainerLeft.setBackgroundDrawable(
							new RoundedDrawable(filledColor, radius));
					
					viewHolder.thumbNailPhotoViewLeft.setVisibility(View.GONE);
				}
			} else {
				viewHolder.thumbNailPhotoViewLeft.setImageBitmap(thumbNailPhotoBitmap);
			}
		}
		
		/**
		 * Row views are reused, so everything bindView or the async callbacks may change is put
		 * back here. Clearing the listeners keeps a recycled row from opening the previous row's
		 * photo, map or profile.
		 */
		public void initializeView(ViewHolder holder) {
			holder.containerLeft.setVisibility(View.GONE);
			holder.thumbNailPhotoViewLeft.setImageResource(R.drawable.person_image_empty);
			holder.characterTextContainerLeft.setVisibility(View.GONE);
			holder.thumbNailPhotoViewLeft.setVisibility(View.VISIBLE);
			holder.characterViewGroupIconLeft.setVisibility(View.GONE);
			
			holder.containerRight.setVisibility(View.GONE);
			holder.thumbNailPhotoContainerRight.setOnClickListener(null);
			holder.thumbNailPhotoViewRight.setImageResource(R.drawable.person_image_myself);
			holder.characterTextContainerRight.setVisibility(View.GONE);
			holder.thumbNailPhotoViewRight.setVisibility(View.VISIBLE);
			holder.loadingGif.setVisibility(View.INVISIBLE);
			holder.errorImage.setVisibility(View.GONE);
			holder.characterViewGroupIconRight.setVisibility(View.INVISIBLE);
			
			holder.messageToForGroupMessageContainer.setVisibility(View.GONE);
			holder.characterViewContainerForGroupMessage.setVisibility(View.VISIBLE);
			holder.thumbnailForGroupMessage.setImageResource(R.drawable.person_image_empty);
			
			holder.thumbNailPhotoContainerLeft.setOnClickListener(null);
			holder.smallContactIconContainer.setOnClickListener(null);
			holder.locationTypeMessageHistoryLeft.setOnClickListener(null);
			holder.locationTypeMessageHistoryRight.setOnClickListener(null);
			holder.messageFrameLeft.setOnClickListener(null);
			holder.messageFrameRight.setOnClickListener(null);
			holder.messageFrameLeft.setOnLongClickListener(null);
			holder.messageFrameRight.setOnLongClickListener(null);
			holder.imageLeft.setImageBitmap(null);
			holder.imageRight.setImageBitmap(null);
			holder.messagingLeft.setVisibility(View.GONE);
			holder.messagingRight.setVisibility(View.GONE);
			holder.imageLeftContainer.setVisibility(View.GONE);
			holder.imageRightContainer.setVisibility(View.GONE);
			holder.voiceLeftContainer.setVisibility(View.GONE);
			holder.voiceRightContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the list spinner, raises the page and restarts the loader, then hides the spinner
	 * after a minimum display time.
	 */
	private class LoadMoreListView extends AsyncTask<Void, Void, Void> {
		long startLoadTime;
		long endLoadTime;
		
		@Override
		protected void onPreExecute() {
			loadingGif.setVisibility(View.VISIBLE);
			
			startLoadTime = System.currentTimeMillis();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			// The page change and the restart are posted to the UI thread, where the loader and
			// these fields are used. doInBackground then returns at once, so onPostExecute may run
			// before the new cursor arrives.
			getMessageHistoryListActivity().runOnUiThread(new Runnable() {
				public void run() {
					currentLoadPage++;
					isScrolling = true;
					
					restartLoader();
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// Cleared as the task ends, which may happen before onLoadFinished has run for the
			// requested page.
			isLoading = false;
			
			endLoadTime = System.currentTimeMillis();
			// The interval is the minimum display time minus the time already spent. If 300 ms
			// have passed, the spinner stays for the minimum less 300 ms, and a negative result is
			// raised to 0 below.
			long interval = MapyouAndroidConstants.LOADING_MIN_TIME_MILLIS.intValue() - (endLoadTime - startLoadTime);
			
			Handler h = new Handler();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Checked because the delayed runnable can fire after the view fields have
					// changed.
					if (loadingGif != null) {
						loadingGif.setVisibility(View.GONE);
					}
	            }
	        };
	        if (interval <= 0) {
	        	interval = 0;
	        }
	        
	        h.postDelayed(r, interval);
		}

	}
}
