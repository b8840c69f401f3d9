/*
 * Picks an image, shows a scaled preview and sends it together with location data. onCreate reads
 * the extras and, when the flag from the message history list is set, starts the image chooser.
 * onActivityResult passes the result to the chooser manager, which calls onImageChosen. That
 * method decodes the file and hands it to BitmapWorkerTask; the task's handler stores the resized
 * bitmap and rebuilds the menu, so the send item appears. Sending starts an upload task and closes
 * the screen. Back or home recycles both bitmaps.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.activeandroid.util.Log;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.BitmapWorkerTask;
import com.belvebex.mapyou.lib.android.asynctask.SendImageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

import java.io.File;

public class PhotoPreviewActivity extends AbstractBaseActivity implements
		ImageChooserListener {
	private ImageChooserManager imageChooserManager;
	private Bitmap photoBitmap;
	private Bitmap resizedBitmap;

	ImageView photoPreviewImage;
	MenuItem sendOutMenu;
	View loadingGif;
	/**
	 * When the bundle is absent or this flag is false, the chooser is never started and the
	 * loading view stays up.
	 */
	Boolean fromMessageHistoryListActivity = false;

	private LocationData locationData = new LocationData();
	private Long groupMemberId;
	private Boolean isGroupMessaging;

	private Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.holo_green_light));
		if (abTitle != null) {
			abTitle.setTextColor(getResources().getColor(android.R.color.white));
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			fromMessageHistoryListActivity = bundle
					.getBoolean("FROM_MESSAGE_HISTORY_LIST_ACTIVITY");
			// Replaced by the serialized extra, which is null when the key is missing.
			locationData = (LocationData) bundle
					.getSerializable("GET_MY_LOCATION_DATA");
			isGroupMessaging = bundle
					.getBoolean("KEY_INDICATOR_IS_GROUP_MESSAGING");
			// Bundle.getLong gives 0 when the key is missing.
			groupMemberId = bundle
					.getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY");
		}

		setContentView(R.layout.preview_photo);
		photoPreviewImage = (ImageView) findViewById(R.id.photoPreviewImageView);
		// The image starts hidden with the loading view shown; both views are handed to
		// BitmapWorkerTask later.
		photoPreviewImage.setVisibility(View.GONE);

		loadingGif = findViewById(R.id.loadingGif);
		loadingGif.setVisibility(View.VISIBLE);

		if (fromMessageHistoryListActivity) {
			startPicturePickActivity();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.preview_photo_menu, menu);

		sendOutMenu = menu.findItem(R.id.send_out);
		// The send item is visible only after a resized bitmap exists; invalidateOptionsMenu in
		// the worker handler calls this method again to reveal it.
		sendOutMenu.setVisible(resizedBitmap != null);

		sendOutMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Runs on the thread pool executor rather than AsyncTask's default serial
				// executor. The screen finishes straight away, so the upload goes on after it
				// closes. Returning false leaves the click unconsumed.
				new SendImageWithLocationAsyncTask(activity, isGroupMessaging,
						locationData, groupMemberId, resizedBitmap, null, null)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				finish();
				return false;
			}

		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 291 is the request code the chooser manager was built with. A cancelled result, or any
		// other request code, closes the screen.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 291) {
			imageChooserManager.submit(requestCode, data);
		} else {
			finish();
		}
	}

	protected void startPicturePickActivity() {
		// The same code, 291, must be matched in onActivityResult for the result to reach the
		// manager.
		imageChooserManager = new ImageChooserManager(this, 291);

		imageChooserManager.setImageChooserListener(this);
		try {
			imageChooserManager.choose();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "", e);
		}
	}

	@Override
	public void onImageChosen(final ChosenImage chosenImage) {
		// Moved to the UI thread because it touches views and creates a Handler, which binds to
		// the looper of the thread that creates it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (chosenImage != null) {
					photoBitmap = MapyouAndroidCommonUtils
							.GetBitmapFromImageFile(new File(chosenImage
									.getFilePathOriginal()));

					// Receives the scaled bitmap under HANDLER_KEY_BITMAP_PHOTO_PREVIEW and keeps
					// it for sending.
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							resizedBitmap = (Bitmap) msg
									.getData()
									.getParcelable(
											"HANDLER_KEY_BITMAP_PHOTO_PREVIEW");
							invalidateOptionsMenu();
						}
					};
					new BitmapWorkerTask(activity, photoBitmap,
							photoPreviewImage, loadingGif, handler).execute();
				} else {
					// A null chosen image is treated like a cancel.
					finish();
				}
			}

		});
	}

	@Override
	public void onError(String message) {
		Log.e("MAPYOU_ANDROID", message);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Bitmaps are recycled only on back or home, not on send, because the upload task still
		// holds the resized bitmap.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			recycleResizedBitMap();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			recycleResizedBitMap();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The isRecycled checks make repeated calls harmless, for example back after home.
	 */
	private void recycleResizedBitMap() {
		if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
			resizedBitmap.recycle();
		}
		if (photoBitmap != null && !photoBitmap.isRecycled()) {
			photoBitmap.recycle();
		}
	}

}
