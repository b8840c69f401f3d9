/*
 * Shows a photo full screen, first from a small local copy and then from a large one, downloading
 * the large file when only the small one is on disk. Files are looked up by a base name from the
 * intent plus "_small.jpg" or "_large.jpg". A tap or the back key closes the screen, first
 * reopening the group location screen unless it was opened from message history. Once the large
 * bitmap is loaded, a long press or the menu key adds an options overlay whose entry saves that
 * bitmap to external storage.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.activeandroid.util.Log;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.io.File;

public class DisplayPhotoActivity extends AbstractBaseActivity {
	ImageView displayedPhoto;
	View loadingGif;
	View displayPhotoContainer;
	String photoFileName;
	/**
	 * When true, closing skips the redirect to the group location screen.
	 */
	Boolean isFromMessageHistoryActivity = false;
	/**
	 * Set only once the large photo is shown; a non-null value enables the options menu, so a save
	 * never uses the small preview.
	 */
	private Bitmap largePhotoBitmap = null;
	/**
	 * Holds only the download task, so that onPause can cancel it.
	 */
	AsyncTask<Void, Void, Void> asyncTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);

		getActionBar().hide();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.display_photo);

		Bundle bundle = getIntent().getExtras();

		// The photo's base file name comes from this extra; onResume appends both size suffixes to
		// it.
		this.photoFileName = bundle
				.getString("KEY_INDICATOR_IS_GROUP_MESSAGING");
		this.isFromMessageHistoryActivity = bundle
				.getBoolean("INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY");

		displayedPhoto = (ImageView) this.findViewById(R.id.displayed_photo);
		loadingGif = this.findViewById(R.id.loadingGif);

		this.displayPhotoContainer = findViewById(R.id.displayPhotoContainer);

		displayPhotoContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!DisplayPhotoActivity.this.isFromMessageHistoryActivity) {
					redirectToGroupLocationActivity();
				}
				finish();
			}
		});

		displayPhotoContainer.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(DisplayPhotoActivity.this.largePhotoBitmap != null){
					displayMenuOptionDialog();
				}
				// Returning true consumes the long press even when the menu is not shown.
				return true;
			}
		});
		


	}

	protected void redirectToGroupLocationActivity() {
		Intent intent = new Intent(this, MapyouAndroidConstants.groupLocationActivity);
		intent.putExtra("INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY", true);
		DisplayPhotoActivity.this.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and menu are consumed by returning true; every other key goes to the superclass.
		boolean returnVal = true;

		switch (keyCode) {
		case android.view.KeyEvent.KEYCODE_BACK:
			if (!DisplayPhotoActivity.this.isFromMessageHistoryActivity) {
				redirectToGroupLocationActivity();
			}
			finish();
			break;
		case android.view.KeyEvent.KEYCODE_MENU:
			if (this.largePhotoBitmap != null) {
				displayMenuOptionDialog();
			}
			break;
		default:
			returnVal = super.onKeyDown(keyCode, event);
		}

		return returnVal;
	}

	/**
	 * The options layout is added straight onto the window's decor view as an overlay, and it is
	 * removed by tapping anywhere on it or by choosing the save entry.
	 */
	protected void displayMenuOptionDialog() {
		final View view = View.inflate(this, R.layout.display_photo_page_options,
				null);
		final ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		rootView.addView(view);

		setupClickListenerForWholeContainer(view, rootView);

		View publishFileToGalleryContainer = view
				.findViewById(R.id.publishFileToGalleryContainer);

		publishFileToGalleryContainer
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The overlay is removed before the save starts, so it does not stay on
						// screen during the background write.
						rootView.removeView(view);

						new AsyncTask<Void, Void, Void>(){
							// Written on the background thread and read in onPostExecute; any
							// exception during the save sets it to false and picks the failure
							// toast.
							boolean isSaveSucceed = true; 
							
							@Override
							protected Void doInBackground(Void... params) {
								try{
									MapyouAndroidCommonUtils.SavePublishImageToExtStore(getApplicationContext(), DisplayPhotoActivity.this.largePhotoBitmap, DisplayPhotoActivity.this.photoFileName);	
								} catch(Exception e){
									isSaveSucceed = false;
								}
								return null;
									
							}
							
							@Override
							protected void onPostExecute(Void result) {
								if(isSaveSucceed){
									MapyouAndroidCommonUtils.ShowToast(getApplicationContext(), getString(R.string.phone_saved_successfully), 2000);
								} else {
									MapyouAndroidCommonUtils.ShowToast(getApplicationContext(), getString(R.string.phone_saved_unsuccessfully), 2000);
								}
							}
						}.execute();
						
					}
				});

	}

	protected void setupClickListenerForWholeContainer(final View view, final ViewGroup rootView) {
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rootView.removeView(view);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume, so the menu stays disabled until the large photo has been
		// loaded again.
		this.largePhotoBitmap = null;		
		File photoSmall = MapyouAndroidCommonUtils.GetFileByFileName(this,
				this.photoFileName + "_small.jpg");
		
		final File photoLarge = MapyouAndroidCommonUtils.GetFileByFileName(this,
				this.photoFileName + "_large.jpg");

		// Large file present: show it at once. Only the small file: show it and download the large
		// one. Neither: nothing is shown and the loading view stays visible.
		if (photoLarge.exists()) {
			displayLargePhoto(photoLarge);
		} else if (photoSmall.exists()) {
			this.displayedPhoto.setImageBitmap(MapyouAndroidCommonUtils
					.GetBitmapFromImageFile(photoSmall));
		
			asyncTask = 
					new AsyncTask<Void, Void, Void>() {
				Boolean isDownloadFail = false;

				@Override
				protected Void doInBackground(Void... params) {
					try{
						MapyouAndroidCommonUtils.DownloadFileFromServer(
								getApplicationContext(), DisplayPhotoActivity.this.photoFileName + "_large.jpg",
								this);
					} catch(Exception e){
						Log.e("MAPYOU_ANDROID", "Can not download large photo from server", e);
						// After a failed download the small preview and the loading indicator stay
						// on screen.
						this.isDownloadFail = true;
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void thisIsVoid) {
					if (!this.isDownloadFail) {
						displayLargePhoto(photoLarge);
					}
					
				}
			}.execute();
		}

	}

	private void displayLargePhoto(File photoLarge) {
		this.largePhotoBitmap = MapyouAndroidCommonUtils
				.GetBitmapFromImageFile(photoLarge);
		this.displayedPhoto.setImageBitmap(this.largePhotoBitmap);
		// The loading indicator is hidden only once the large image is displayed.
		this.loadingGif.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling interrupts a download still running; AsyncTask then calls onCancelled instead
		// of onPostExecute, so the large photo is not shown for that run.
		if (this.asyncTask != null){
			this.asyncTask.cancel(true);
		}
	}

}
