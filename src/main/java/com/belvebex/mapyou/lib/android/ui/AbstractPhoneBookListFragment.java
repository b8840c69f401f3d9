/*
 * Lists phone contacts from a cursor and lets the user pick numbers, keeping the picked set in the
 * host activity. BaseListFragment.onCreate wraps the adapter from getCursorAdapter, and the
 * subclass's getCursorLoader supplies the cursor. Each bound row shows its number at once, then
 * starts an async lookup whose handler fills in the name and photo and only then attaches the
 * click listener. Clicks, and automatic preselection of registered numbers when a subclass asks
 * for it, all go through the activity's selected-number list.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.AbstractPhoneBookListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.loader.MapyouPhoneContactsCursorLoader;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract Fragment that displays a list of all phone book of a user.
 */
public abstract class AbstractPhoneBookListFragment extends BaseListFragment {
	String searchString = null;
	LayoutInflater inflater;
	ViewGroup root;
	/**
	 * Set in onCreateView; getListView returns this field, so it is null until the view has been
	 * created.
	 */
	ListView listView;

	/**
	 * Cast in onCreate, so the host activity must be an AbstractPhoneBookListActivity or a
	 * ClassCastException is thrown; the adapter reads and changes the selected numbers through it.
	 */
	AbstractPhoneBookListActivity abstractPhoneBookListActivity;
	protected MapyouPhoneContactsCursorLoader mapyouPhoneContactsCursorLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		abstractPhoneBookListActivity = (AbstractPhoneBookListActivity) getActivity();
	}

	@Override
	public CursorAdapter getCursorAdapter() {
		// Created lazily because super.onCreate asks for the adapter before this class's onCreate
		// body runs; the same instance must come back on every call, since the sectioned adapter
		// wraps it once and loader callbacks swap cursors into it.
		if (phoneContactsListAdapter == null) {
			phoneContactsListAdapter = new PhoneContactsListAdapter(getActivity());
		}
		return phoneContactsListAdapter;
	}

	@Override
	public ListView getListView() {
		return listView;
	}

	public abstract Loader<Cursor> getCursorLoader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.inflater = inflater;
		root = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_with_empty_container, container, false);

		// Inflates the empty-state layout straight into the android.R.id.empty container (attach
		// true), which then serves as the list's empty view.
		inflater.inflate(R.layout.empty_phone_contact,
				(ViewGroup) root.findViewById(android.R.id.empty), true);
		// Set the list background color
		root.setBackgroundColor(Color.WHITE);

		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		listView.setCacheColorHint(Color.WHITE);
		// With a transparent selector, a row's selected look comes only from the item_checked
		// background set in bindView.
		listView.setSelector(android.R.color.transparent);
		listView.setEmptyView(root.findViewById(android.R.id.empty));

		return root;
	}

	/**
	 * Subclasses read this when they build a loader, so a new value only takes effect once a new
	 * loader is created, for example through restartLoader.
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	private PhoneContactsListAdapter phoneContactsListAdapter;

	/**
	 * Decide if we need to pre-select registered members.
	 * 
	 * @return True - preselect registered member
	 */
	protected abstract boolean preselectRegisteredGroupMember();

	/**
	 * CursorAdapter that is associated with the listView and provides its
	 * content (phone number & contact name).
	 */
	private class PhoneContactsListAdapter extends CursorAdapter {
		/**
		 * Numbers already seen by preselection, so a registered number is auto-selected at most
		 * once per adapter even when its row is bound again. A number is appended on every lookup
		 * result, so repeats can occur; only contains() is used.
		 */
		List<String> alreadyLoadedPhoneNumberList = new ArrayList<String>();

		public PhoneContactsListAdapter(Context context) {
			super(context, null, false);
		}

		/**
		 * A formatted view that will be displayed in the listView, notice the
		 * view tag will contain a ViewHolder so we don't have to look up the
		 * child views repeatedly
		 * 
		 * @see View
		 * 
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Child views are looked up once here and cached in the tag; bindView relies on that
			// tag being a ViewHolder.
			final View view = getActivity().getLayoutInflater().inflate(
					R.layout.list_item_phone_contact, parent, false);
			TextView contactNameTextView = (TextView) view
					.findViewById(R.id.contact_name);
			TextView phoneNumberTextView = (TextView) view
					.findViewById(R.id.phone_number);
			ImageView thumbNailPhotoView = (ImageView) view
					.findViewById(R.id.list_call_history_thumbnail);
			ViewGroup viewContainer = (ViewGroup) view
					.findViewById(R.id.list_item_middle_container);

			ViewHolder holder = new ViewHolder();
			holder.contactNameTextView = contactNameTextView;
			holder.phoneNumberTextView = phoneNumberTextView;
			holder.thumbNailPhotoView = thumbNailPhotoView;
			holder.viewContainer = viewContainer;
			holder.characterTextContainer = view
					.findViewById(R.id.character_view_container);
			holder.registeredPhoneIndicatorImageView = view
					.findViewById(R.id.registered_phone_indicator_image_view);
			view.setTag(holder);

			return view;
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			// Rows are recycled, so the name, photo, letter tile, indicator, background and click
			// listener a previous number set are cleared before new values apply.
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			initViews(viewHolder);

			final String phoneNumber = cursor.getString(cursor
					.getColumnIndexOrThrow("data1"));
			// Recorded so the async result below can tell whether this view has since been rebound
			// to another number.
			viewHolder.boundPhoneNumber = phoneNumber;
			// new Boolean(String) is true only for a case-insensitive "true"; any other text or
			// null gives false, e.g. "1" gives false.
			final Boolean isPhoneNumberRegisteredOnServer = new Boolean(
					cursor.getString(cursor
							.getColumnIndexOrThrow("IS_PHONE_NUMBER_REGISTERED_ON_SERVER_INDICATOR")));

			if (isPhoneNumberRegisteredOnServer == true) {
				viewHolder.registeredPhoneIndicatorImageView
						.setVisibility(View.VISIBLE);
			}

			// Rows whose number the activity already holds as selected get the checked background;
			// others keep the transparent one from initViews.
			if (abstractPhoneBookListActivity.getSelectedPhoneNumbersInPhoneBook()
					.contains(phoneNumber)) {
				viewHolder.viewContainer
						.setBackgroundResource(R.drawable.item_checked);
			}
			viewHolder.phoneNumberTextView.setText(phoneNumber);

			// Created on the binding thread so handleMessage runs there; each bind gets its own
			// handler capturing this row's number and holder.
			Handler localInfoCallForUserByPhoneNumberHandler =
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								// A late result for a number this view no longer shows is
								// dropped.
								if (!TextUtils.equals(phoneNumber, viewHolder.boundPhoneNumber)) {
									return;
								}
								Bundle bundleOfCallRecordAndTheOtherSideUser = msg
										.getData();

								Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser
										.get("KEY_PHOTO_THUMBNAIL_BITMAP");
								String contactName = bundleOfCallRecordAndTheOtherSideUser
										.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
								// The click listener is attached only after the lookup result
								// arrives, so tapping a row does nothing until then.
								assignValueToContactNameAndPhotoThumbnailView(
										viewHolder, contactName, phoneNumber,
										photoThumbnailBitmap);

								setupOnClickListener(viewHolder, phoneNumber,
										isPhoneNumberRegisteredOnServer);

							} catch (Exception e) {
								Log.e("MAPYOU_ANDROID",
										"Error in class PhoneContactsListAdapter, method localInfoCallForUserByPhoneNumberHandler.handleMessage: ",
										e);
							}
						}
					};

			// Starts the lookup for this number; its result returns through the handler above,
			// possibly after the view has been recycled.
			new FetchLocalStoreInfoByPhoneNumberAsyncTask(
					localInfoCallForUserByPhoneNumberHandler, context,
					phoneNumber).execute();

		}

		private void initViews(ViewHolder viewHolder) {
			viewHolder.contactNameTextView.setText(null);
			viewHolder.thumbNailPhotoView
					.setImageResource(R.drawable.person_image_empty);
			viewHolder.viewContainer
					.setBackgroundResource(android.R.color.transparent);
			viewHolder.thumbNailPhotoView
					.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// by default hide the character view and show thumbNailPhotoView,
			// depending on if we have contact name and thumbnail, the
			// appropriate view will be displayed later
			viewHolder.characterTextContainer.setVisibility(View.GONE);
			viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
			viewHolder.registeredPhoneIndicatorImageView
					.setVisibility(View.GONE);
			viewHolder.viewContainer.setOnClickListener(null);
		}


		/**
		 * When nothing is selected yet, the activity first switches to its add appearance, then
		 * updates the row background and action bar for this number.
		 */
		private void setupOnClickListener(final ViewHolder viewHolder,
				final String phoneNumber,
				final Boolean isPhoneNumberRegisteredOnServer) {
			viewHolder.viewContainer
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (abstractPhoneBookListActivity.getSelectedPhoneNumbersInPhoneBook()
									.isEmpty()) {
								abstractPhoneBookListActivity.changeAppearanceToAddPage(viewHolder.viewContainer);
							}
							abstractPhoneBookListActivity.setupItemBackgroundAndActionBarAppearance(
									viewHolder.viewContainer, phoneNumber);
						}
					});

			// If the phone number is recognized as a registered user and this
			// list pre-selects registered members, select it once
			if (preselectRegisteredGroupMember()) {
				if (isPhoneNumberRegisteredOnServer) {
					if ((!abstractPhoneBookListActivity.getSelectedPhoneNumbersInPhoneBook()
							.contains(phoneNumber))
							&& (!alreadyLoadedPhoneNumberList
									.contains(phoneNumber))) {
						// performClick runs the same listener as a user tap, so an automatic
						// selection also triggers the first-selection appearance change.
						viewHolder.viewContainer.performClick();
					}
				}
				// Recorded whether or not the number is registered or was clicked, which the
				// contains check above reads on later binds.
				alreadyLoadedPhoneNumberList.add(phoneNumber);
			}
		}

		private void assignValueToContactNameAndPhotoThumbnailView(
				ViewHolder viewHolder, String contactName, String phoneNumber,
				Bitmap thumbNailPhotoBitmap) {
			// A null name leaves the text that initViews cleared.
			if (contactName != null) {
				viewHolder.contactNameTextView.setText(contactName);
			}

			// This is important because sometimes thumbnailBitmap contains null
			// even if we are able to obtain contactName, so we need to handle
			// this case
			if (thumbNailPhotoBitmap == null) {
				// A letter tile replaces the photo only when the name is non-empty and differs
				// from the number; e.g. "Alice" with no bitmap shows a tile with its first
				// character, while a name equal to the number keeps the placeholder image.
				if ((contactName != null) && !contactName.equals("")
						&& !contactName.equals(phoneNumber)) { // contact name
																// is found
					TextView characterTextView = (TextView) viewHolder.characterTextContainer
							.findViewById(R.id.character_view_text);

					characterTextView
							.setText(MapyouAndroidCommonUtils
									.GetAppropriateFirstCharacterOfContactName(contactName));
					viewHolder.characterTextContainer
							.setVisibility(View.VISIBLE);

					// The tile colour is derived from the phone number string; parseColor throws
					// IllegalArgumentException if that string is not a valid colour.
					int filledColor = Color
							.parseColor(MapyouAndroidCommonUtils
									.GetColorStringByPhoneNumber(phoneNumber));
					int radius = getResources().getDimensionPixelSize(
							R.dimen.profile_contact_radius);
					RoundedDrawable background = new RoundedDrawable(
							filledColor, radius);
					viewHolder.characterTextContainer
							.setBackgroundDrawable(background);

					viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
				}
			} else {
				// A bitmap takes precedence, and the letter tile stays hidden as initViews left
				// it.
				viewHolder.thumbNailPhotoView
						.setImageBitmap(thumbNailPhotoBitmap);
			}
		}

		/**
		 * Per-row cache stored as the view tag; boundPhoneNumber changes on every bindView while
		 * the view references stay fixed.
		 */
		private class ViewHolder {
			View characterTextContainer;
			View registeredPhoneIndicatorImageView;
			TextView contactNameTextView;
			TextView phoneNumberTextView;
			ImageView thumbNailPhotoView;
			ViewGroup viewContainer;
			// The number this view is bound to now.
			String boundPhoneNumber;
		}
	}

}
