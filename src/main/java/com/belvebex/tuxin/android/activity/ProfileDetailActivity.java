package com.belvebex.tuxin.android.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.belvebex.mapyou.lib.android.activity.AbstractCanReturnedToHomeActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.service.MapService;
import com.belvebex.tuxin.android.ui.ProfileDetailFragment;

/**
 * Shows one phone number with the contact name and photo found on the device. While the expanded
 * map is visible, the back key closes only the map.
 */
public class ProfileDetailActivity extends AbstractCanReturnedToHomeActivity {

	// Private/Protected Members =============================================
	private MapService mapService = MapService.getInstance();
	private String phoneNumber;

	BaiduMap mMap;
	View mapViewContainer;
	View characterTextContainer;

	// Lifecycle related Overrides ===========================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras with this key, because getExtras() returns null
		// when there are none and the next call would then throw.
		phoneNumber = extras.getString("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL");
		setContentView(R.layout.profile_detail);
		mapViewContainer = findViewById(R.id.profile_detail_baiduMapFrameLayout);
		characterTextContainer = findViewById(R.id.character_view_container);

		// Set the title for the ActionBar
		setTitle(R.string.profile_detail);

		// Setup contents of the views for displaying the phone number and
		// contact details
		setupContactDetailViews();

		// Setup the onclick-listener for the ExitIcon of the expandable
		// BaiduMapFrameLayout
		setupMapExitButtonOnclickListener();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean superResult = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Determine if the MapView is current visible to the user
			if (mapViewContainer.getVisibility() == View.VISIBLE) {
				// As long as the MapView is visible, pressing back only
				// hides the map
				animateHideMapView();
				// Returning true consumes the back key, so the activity stays open and the flag
				// below is not written.
				return superResult;
			}
			// Remember that the user is going back from an internal page
			editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", true);
			editor.apply();
		}

		// By default always call onKeyDown
		superResult = super.onKeyDown(keyCode, event);
		return superResult;
	}

	private void setupMapExitButtonOnclickListener() {
		View returnFromFullScreenIcon = this.findViewById(R.id.return_from_full_screen);
		returnFromFullScreenIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateHideMapView();
				// Closing the map with the icon also stops location updates. onPause stops them as
				// well, for the case where the user leaves with the map still open.
				MapyouAndroidConstants.myLocationClient.disconnect();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MapyouAndroidConstants.myLocationClient.disconnect();
	}

	private void animateHideMapView() {
		// Clear all the overlays and markers on the Map
		if (mMap != null) {
			// The overlays are cleared before hiding, so a reopened map does not show markers from
			// the last session.
			mMap.clear();
		}

		// The map shrinks toward the point of the static map that was tapped to open it. Below API
		// 14 it disappears without an animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.0f, 1f, 0.0f, ProfileDetailFragment.clickedStaticMapCenterPointX,
					ProfileDetailFragment.clickedStaticMapCenterPointY);
			scaleAnimation.setDuration(500);
			mapViewContainer.startAnimation(scaleAnimation);
		}
		mapViewContainer.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// UI Related Member Methods =============================================
	private void setupContactDetailViews() {
		TextView phoneNumberTextView = (TextView) findViewById(R.id.profile_detail_phone_number);
		phoneNumberTextView.setText(phoneNumber);

		// Asynchronously lookup for the contact name in the local phone store
		Handler localInfoCallForUserByCallHistoryIdHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
					Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
					String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
					assignValueToContactNameAndPhotoThumbnailView(contactName, photoThumbnailBitmap);
				} catch (Exception e) {
					// Any failure here is only logged, so the name and the placeholder may stay
					// hidden.
					Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
				}
			}

			// Private Methods ===============================================
			private void assignValueToContactNameAndPhotoThumbnailView(String contactName, Bitmap thumbNailPhotoBitmap) {
				ImageView photoImageView = (ImageView) findViewById(R.id.profile_detail_photo);
				photoImageView.setVisibility(View.VISIBLE);

				// The name row is shown only for a non-empty name. Otherwise only the photo view
				// is shown.
				if (contactName != null && !contactName.equals("")) {
					// Assign the value of the name of the contact to the
					// ContactName if it is available.
					TextView contactNameTextView = (TextView) findViewById(R.id.profile_detail_full_name);
					contactNameTextView.setVisibility(View.VISIBLE);
					contactNameTextView.setText(contactName);

					// The initial placeholder replaces the photo only when there is no bitmap and
					// the name differs from the phone number. A name equal to the number leaves
					// the photo view visible even with no bitmap.
					if (thumbNailPhotoBitmap == null && contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
						// If the thumbnail (Bitmap) corresponding to the
						// Phone Number is not available, we will display the
						// character text view object instead.
						TextView characterView = (TextView) characterTextContainer.findViewById(R.id.character_view_text);
						characterView.setText(MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName));
						characterTextContainer.setVisibility(View.VISIBLE);

						// The fill colour is taken from the phone number, not from the name.
						int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
						int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
						characterTextContainer.setBackgroundDrawable(new RoundedDrawable(filledColor, radius));

						// Hide the actual contact image (an ImageView) while
						// the character text view object is displayed.
						photoImageView.setVisibility(View.GONE);
					}
				}

				// This runs even when the name is empty, so a photo is shown with no name row.
				if (thumbNailPhotoBitmap != null) {
					photoImageView.setImageBitmap(thumbNailPhotoBitmap);
				}
			}
		};

		// Do the actual work
		FetchLocalStoreInfoByPhoneNumberAsyncTask asyncTask = new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByCallHistoryIdHandler, this, phoneNumber);
		// The handler was created on the UI thread, so the result is applied to the views on that
		// thread.
		asyncTask.execute();
	}
}
