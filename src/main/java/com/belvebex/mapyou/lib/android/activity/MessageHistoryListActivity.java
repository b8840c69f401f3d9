/*
 * Shows the conversation with one group member, or the group chat, and lets the user send text,
 * camera photos, gallery pictures and recorded voice clips. onCreate reads the intent extras and
 * wires the listeners, and onPostCreate then sets up the inherited send button and text field. A
 * voice clip moves through startRecording, the stop handler, then play, retry or send, and cancel,
 * back or onPause end it. mRecorder, mPlayer and voiceFileNameAbsolute hold the state of that
 * flow, and container visibility decides what the back and home actions close.
 * displayLongClickOptions opens a copy/delete panel for one message, and restoreLongClickOptions
 * hides it.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.SendImageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SendVoiceWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.io.File;
import java.io.IOException;

public class MessageHistoryListActivity extends AbstractSendMessageComponentActivity {

	/**
	 * Shared service instance, used here to clear notifications, play recorded clips and delete a
	 * message location.
	 */
	GroupLocationService groupLocationService = GroupLocationService.getInstance();

	View additionalMessageType, additionalMessageTypeContainer, takeAPhotoView, chooseAPictureView, recordVoiceView,
			closeButton, recordButtonContainer, stopButtonContainer, playRetrySendContainer, recordVoiceContainer,
			longClickOptionsContainer, copyOptionContainer, deleteOptionContainer;
	ImageView playButton, retryButton, sendButton, stopPlayButton, voiceStrengthImage;
	/**
	 * voiceRecorderHandler drives the amplitude polling loop. voiceAnimationInterruptedHandler is
	 * returned by the playback call and is sent message 0 when playback ends or is stopped.
	 */
	Handler voiceRecorderHandler, voiceAnimationInterruptedHandler;
	Runnable voiceRecorderRunnable;
	ListView listView;
	InputMethodManager inputMethodManager;
	ClipboardManager clipboardManager;

	/**
	 * Non-null only between startRecording and stopRecorderAndPlayer, and the polling loop keeps
	 * going only while it is non-null.
	 */
	private MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	Boolean inVoiceRecordProcess = false;
	/**
	 * Kept so the anonymous listeners and tasks can pass this activity as a Context.
	 */
	private Activity activity;
	/**
	 * Path of the current clip, set by startRecording and cleared by initRecordVoiceContainer or
	 * by the background task in deleteVoiceFile.
	 */
	private String voiceFileNameAbsolute;

	public MessageHistoryListActivity() {
		activity = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fixed to portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		setContentView(R.layout.message_history_list);
		findViewsByIds();

		longClickOptionsContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				restoreLongClickOptions();
			}
		});

		setupRecordVoiceButtons();

		setupAdditionalMessageTypeImage();

		// Guards against a null intent, since onPause calls setIntent(null).
		Bundle b = getIntent() == null ? null : getIntent().getExtras();
		if (b != null) {
			// Missing extras fall back to the Bundle defaults: 0 for the id and false for the
			// group flag.
			Long groupMemberId = b.getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY");
			String receiverContactName = b.getString("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY");
			String receiverPhoneNumber = b.getString("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY");
			Boolean isGroupMessaging = b.getBoolean("KEY_INDICATOR_IS_GROUP_MESSAGING");

			assignGroupMemberInfo(groupMemberId, isGroupMessaging, receiverContactName, receiverPhoneNumber);
			// Group chats get a fixed title, and single chats show the contact name.
			if (isGroupMessaging) {
				setTitle(getString(R.string.group_messaging));
			} else {
				setTitle(receiverContactName);
			}
		}

	}

	/**
	 * Runs after onCreate, once the inherited text field and send button can be wired.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		setupSendMessageButton(null);
		setupMessageEdit();
	}

	@Override
	protected void initSendMessageComponent() {
		// This screen opts out of the inherited left navigation drawer.
		needLeftNavigationDrawer = false;
	}

	private void findViewsByIds() {
		listView = (ListView) findViewById(android.R.id.list);
		recordVoiceContainer = findViewById(R.id.recordVoiceContainer);
		recordButtonContainer = findViewById(R.id.recordButtonContainer);
		stopButtonContainer = findViewById(R.id.stopButtonContainer);
		playRetrySendContainer = findViewById(R.id.playRetrySendContainer);

		playButton = (ImageView) findViewById(R.id.playButton);
		retryButton = (ImageView) findViewById(R.id.retryButton);
		sendButton = (ImageView) findViewById(R.id.sendButton);
		stopPlayButton = (ImageView) findViewById(R.id.stopPlayButton);
		additionalMessageTypeContainer = findViewById(R.id.additional_message_type_container);
		additionalMessageType = findViewById(R.id.additional_message_type_button);
		takeAPhotoView = findViewById(R.id.take_a_photo);
		chooseAPictureView = findViewById(R.id.choose_a_picture);
		recordVoiceView = findViewById(R.id.record_voice);
		voiceStrengthImage = (ImageView) findViewById(R.id.voiceStrengthImage);
		closeButton = findViewById(R.id.closeButton);
		longClickOptionsContainer = findViewById(R.id.longClickOptionsContainer);
		copyOptionContainer = findViewById(R.id.copyOptionContainer);
		deleteOptionContainer = findViewById(R.id.deleteOptionContainer);
	}

	protected void onResume() {
		super.onResume();
		// Each resume starts from the idle record state, because onPause released the recorder and
		// queued the clip's deletion.
		initRecordVoiceContainer();
		groupLocationService.removeNotificationAsperGroupMemberId(getApplicationContext(), groupMemberId);

		displayGuideBehaviourScreen4();
		displayGuideBehaviourScreen3();
	}

	/**
	 * Maps a volume level to an icon. Values 0, 1 and 2 get their own image, and any other value,
	 * for example 5 or -1, shows the level-3 image.
	 */
	private void displayVoiceStrengthImage(int volume) {
		switch (volume) {
		case 0:
			voiceStrengthImage.setImageResource(R.drawable.voice_0_white);
			break;
		case 1:
			voiceStrengthImage.setImageResource(R.drawable.voice_1_white);
			break;
		case 2:
			voiceStrengthImage.setImageResource(R.drawable.voice_2_white);
			break;
		default:
			voiceStrengthImage.setImageResource(R.drawable.voice_3_white);
			break;
		}
	}

	private void setupRecordVoiceButtons() {
		voiceRecorderHandler = new Handler();
		// The handler was created on the main thread, so runOnUiThread runs the inner runnable at
		// once. That inner runnable reposts itself every 250 ms. The loop ends at the first tick
		// after mRecorder becomes null, since no callbacks are removed.
		voiceRecorderRunnable = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						if (mRecorder != null) {
							int volume = MapyouAndroidCommonUtils
									.GetVoiceStrengthByMaxAmplitude(mRecorder.getMaxAmplitude());
							Log.d("MAPYOU_ANDROID", "Volume = " + volume);
							displayVoiceStrengthImage(volume);
							voiceRecorderHandler.postDelayed(this, 250);
						}
					}
				});
			}
		};

		recordButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stop control appears at once, although recording only starts after prepare()
				// finishes in the background.
				recordButtonContainer.setVisibility(View.GONE);
				stopButtonContainer.setVisibility(View.VISIBLE);
				startRecording();
			}
		});

		stopButtonContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopButtonContainer.setVisibility(View.GONE);
				playRetrySendContainer.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				stopPlayButton.setVisibility(View.GONE);
				// Releasing the recorder ends recording and leaves the clip at
				// voiceFileNameAbsolute ready to play, retry or send.
				stopRecorderAndPlayer();
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new player is made for each play. The service plays the file and animates
				// voiceStrengthImage using the four level drawables.
				mPlayer = new MediaPlayer();
				voiceAnimationInterruptedHandler = groupLocationService.playVoiceInMessageHistoryActivity(
						voiceStrengthImage, mPlayer, voiceFileNameAbsolute, R.drawable.voice_0_white,
						R.drawable.voice_1_white, R.drawable.voice_2_white, R.drawable.voice_3_white);

				mPlayer.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						playButton.setVisibility(View.VISIBLE);
						stopPlayButton.setVisibility(View.GONE);
						// Releases and clears the player on completion so stopRecorderAndPlayer
						// won't release it again, then stops the animation.
						mPlayer.release();
						mPlayer = null;
						voiceAnimationInterruptedHandler.sendEmptyMessage(0);
					}
				});

				playButton.setVisibility(View.GONE);
				stopPlayButton.setVisibility(View.VISIBLE);
			}
		});

		stopPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// During playback only mPlayer is non-null, so this releases the player and stops
				// the animation.
				stopRecorderAndPlayer();
				playButton.setVisibility(View.VISIBLE);
				stopPlayButton.setVisibility(View.GONE);
			}
		});

		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The recorder and player are released before the file is deleted, then the panel
				// returns to the record step.
				stopRecorderAndPlayer();
				deleteVoiceFile();
				playRetrySendContainer.setVisibility(View.GONE);
				recordButtonContainer.setVisibility(View.VISIBLE);
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs on the thread pool, so the upload does not wait behind serial AsyncTasks.
				new SendVoiceWithLocationAsyncTask(activity, isGroupMessaging, getLocationData(), groupMemberId,
						new File(voiceFileNameAbsolute), null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
				stopRecorderAndPlayer();
				// Clears the path without deleting the file, so a later onPause or cancel won't
				// delete the clip being sent.
				initRecordVoiceContainer();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cancelVoiceProcess();
			}
		});
	}

	protected void cancelVoiceProcess() {
		// deleteVoiceFile must run first, because it reads the path before
		// initRecordVoiceContainer sets the field to null.
		deleteVoiceFile();
		stopRecorderAndPlayer();
		initRecordVoiceContainer();
	}

	/**
	 * The path is read when this method is called, so a caller may clear the field at once. The
	 * field is cleared only if no exception is thrown.
	 */
	protected void deleteVoiceFile() {
		final String voiceFileName = voiceFileNameAbsolute;
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				if (voiceFileName != null) {
					File file = new File(voiceFileName);

					try {

						if (file.exists()) {
							file.delete();
						}
						voiceFileNameAbsolute = null;
					} catch (Exception ex) {
						Log.e("MAPYOU_ANDROID", "Failed to delete voice file: " + voiceFileName,
								ex);
					}
				}

				return null;
			}
		}.execute();
	}

	private void startRecording() {
		// Each recording gets a random .3gp name under the app's external files path.
		voiceFileNameAbsolute = MapyouAndroidCommonUtils.GetExternalFilePath(this,
				MapyouAndroidCommonUtils.GetRandomLongString() + ".3gp");

		mRecorder = new MediaRecorder();
		// Setters follow the order MediaRecorder requires: audio source, then output format, then
		// output file and encoder, all before prepare().
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(voiceFileNameAbsolute);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// prepare() runs off the main thread. start() and amplitude polling run in onPostExecute,
		// back on the main thread, only if prepare() succeeded and stopRecorderAndPlayer has not
		// released this recorder meanwhile (a released one fails to prepare or is no longer mRecorder).
		final MediaRecorder recorder = mRecorder;
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					recorder.prepare();
					return true;
				} catch (IOException | IllegalStateException e) {
					Log.e("MAPYOU_ANDROID", "MediaRecorder prepare() failed!", e);
				}
				return false;
			}

			protected void onPostExecute(Boolean prepared) {
				super.onPostExecute(prepared);
				if (prepared && recorder == mRecorder) {
					mRecorder.start();
					// The first amplitude poll runs 250 ms after recording starts.
					voiceRecorderHandler.postDelayed(voiceRecorderRunnable, 250);
				}
			}

		}.execute();

	}

	protected void setupMessageEdit() {
		// Gaining focus on the text field or tapping it closes the attachment panel and the guide
		// screen.
		messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				hideGuideBehaviourScreen();
				if (hasFocus) {
					additionalMessageTypeContainer.setVisibility(View.GONE);
				}
			}
		});

		messageEditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				additionalMessageTypeContainer.setVisibility(View.GONE);
				hideGuideBehaviourScreen();
			}
		});

		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Empty text shows the attachment button and hides send. Typing "a" reverses this,
				// so only one of the two is visible at a time.
				if (editable.toString().equals("")) {
					additionalMessageType.setVisibility(View.VISIBLE);
					sendMessageButton.setVisibility(View.GONE);
				} else {
					sendMessageButton.setVisibility(View.VISIBLE);
					additionalMessageType.setVisibility(View.GONE);
				}

			}
		});
	}

	private void setupAdditionalMessageTypeImage() {
		additionalMessageType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the attachment panel and hides the soft keyboard so the panel is not
				// covered.
				additionalMessageTypeContainer.setVisibility(View.VISIBLE);
				MapyouAndroidCommonUtils.HideSoftKeyboard(activity, messageEditText);
				hideGuideBehaviourScreen();
			}
		});

		takeAPhotoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The capture path is stored in shared preferences rather than in a field, so
				// onActivityResult can read it back after the camera returns.
				File file = MapyouAndroidCommonUtils.GetFileByFileName(activity,
						MapyouAndroidCommonUtils.GetRandomLongString() + ".jpg");

				editor.putString("KEY_CAMERA_PHOTO_ABSOLUTE_PATH", file.getAbsolutePath());
				editor.apply();

				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				// Request code CAMERA_REQUEST must match the check in onActivityResult.
				startActivityForResult(cameraIntent, MapyouAndroidConstants.CAMERA_REQUEST);
			}
		});

		chooseAPictureView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Gallery picking and sending happen in PhotoPreviewActivity, which receives the
				// location, group flag and member id it needs.
				Intent intent = new Intent(activity, PhotoPreviewActivity.class);
				intent.putExtra("FROM_MESSAGE_HISTORY_LIST_ACTIVITY", true);
				intent.putExtra("GET_MY_LOCATION_DATA", getLocationData());
				intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", isGroupMessaging);
				intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY",
						groupMemberId);
				startActivity(intent);
			}
		});

		recordVoiceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Resets to the record step before showing the voice panel. The container's click
				// listener is removed so taps on it do nothing.
				initRecordVoiceContainer();
				recordVoiceContainer.setVisibility(View.VISIBLE);
				additionalMessageTypeContainer.setVisibility(View.GONE);
				inVoiceRecordProcess = true;
				recordVoiceContainer.setOnClickListener(null);
			}
		});
	}

	/**
	 * Brings back the idle state: the voice panel hidden, the record button shown and the path
	 * cleared. It does not delete the file, so callers that need that call deleteVoiceFile first.
	 */
	private void initRecordVoiceContainer() {
		recordVoiceContainer.setVisibility(View.GONE);
		recordButtonContainer.setVisibility(View.VISIBLE);
		stopButtonContainer.setVisibility(View.GONE);
		playRetrySendContainer.setVisibility(View.GONE);
		stopPlayButton.setVisibility(View.GONE);
		playButton.setVisibility(View.VISIBLE);
		inVoiceRecordProcess = false;
		voiceFileNameAbsolute = null;
	}

	protected void onPause() {
		super.onPause();

		// The recorder is released before deletion is queued, so no file is left open while the
		// clip is discarded.
		stopRecorderAndPlayer();
		deleteVoiceFile();

		setIntent(null);
	}

	/**
	 * Each resource is released only if present, so repeat calls change nothing beyond signalling
	 * the animation and resetting the icon to level 3.
	 */
	private void stopRecorderAndPlayer() {

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}

		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}

		if (voiceAnimationInterruptedHandler != null) {
			voiceAnimationInterruptedHandler.sendEmptyMessage(0);
		}

		voiceStrengthImage.setImageResource(R.drawable.voice_3_white);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.setVisible(true);
		if (item.getItemId() == R.id.showIndividualProfileMenu) {
			Intent intent = new Intent(this, GroupMemberProfileActivity.class);
			intent.putExtra("INTENT_KEY_GROUP_MEMBER_ID", groupMemberId);
			intent.putExtra("INTENT_KEY_PHONE_NUMBER", receiverPhoneNumber);
			intent.putExtra("INTENT_KEY_CONTACT_NAME", receiverContactName);
			startActivity(intent);
			hideGuideBehaviourScreen();
		}

		if (item.getItemId() == R.id.showGroupProfileMenu) {}

		// Home first closes an open voice panel and stays on this screen. Otherwise it finishes
		// this activity and opens the group location screen.
		if (item.getItemId() == android.R.id.home) {

			if (recordVoiceContainer.getVisibility() == View.VISIBLE) {
				cancelVoiceProcess();
				return true;
			}
			finish();
			startLocationGroupActivity();
		}

		return super.onOptionsItemSelected(item);
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes whichever of the voice, long-click or attachment panels is open and consumes
		// the key. With none open it leaves for the group location screen and still passes the key
		// to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recordVoiceContainer.getVisibility() == View.VISIBLE
					|| longClickOptionsContainer.getVisibility() == View.VISIBLE
					|| additionalMessageTypeContainer.getVisibility() == View.VISIBLE) {
				cancelVoiceProcess();
				restoreLongClickOptions();
				additionalMessageTypeContainer.setVisibility(View.GONE);
				return true;
			}
			finish();
			startLocationGroupActivity();
		}

		return super.onKeyDown(keyCode, event);
	}

	private void startLocationGroupActivity() {
		Intent intent = new Intent(this, MapyouAndroidConstants.groupLocationActivity);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.message_history_list_menu, menu);

		// In group messaging both profile items are hidden, and in a single chat only the
		// individual profile item shows.
		if (isGroupMessaging) {
			menu.findItem(R.id.showGroupProfileMenu).setVisible(false);
			menu.findItem(R.id.showIndividualProfileMenu).setVisible(false);
		} else {
			menu.findItem(R.id.showIndividualProfileMenu).setVisible(true);
			menu.findItem(R.id.showGroupProfileMenu).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful camera result is handled. The photo is read from the path saved before
		// capture, decoded here, and sent by a task on the thread pool.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == MapyouAndroidConstants.CAMERA_REQUEST) {
				new SendImageWithLocationAsyncTask(
						activity,
						isGroupMessaging,
						getLocationData(),
						groupMemberId,
						MapyouAndroidCommonUtils.GetBitmapFromImageFile(new File(sharedPref.getString(
								"KEY_CAMERA_PHOTO_ABSOLUTE_PATH", null))), null, null)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}
		}
	}

	public Long getGroupMemberId() {
		return groupMemberId;
	}

	public Boolean getIsGroupMessaging() {
		return isGroupMessaging;
	}

	public View getAdditionalMessageTypeContainer() {
		return additionalMessageTypeContainer;
	}

	/**
	 * Listeners are rebound on every call, so they capture this message's location id and text.
	 * Delete is always offered, and copy only for non-empty text.
	 */
	public void displayLongClickOptions(final Long groupMemberLocationId, final String text) {

		longClickOptionsContainer.setVisibility(View.VISIBLE);
		deleteOptionContainer.setVisibility(View.VISIBLE);
		deleteOptionContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The location is removed in the background and the preference
				// GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED is set to false, while the panel closes
				// at once without waiting.
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						groupLocationService.removeAndClearGroupMemberLocation(getApplicationContext(),
								groupMemberLocationId);
						editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED",
								false);
						editor.apply();
						return null;
					}

				}.execute();

				restoreLongClickOptions();
			}
		});

		if (text != null && !text.equals("")) {
			copyOptionContainer.setVisibility(View.VISIBLE);
			copyOptionContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Copies the captured message text as plain text and confirms with a short
					// toast.
					ClipData clip = ClipData.newPlainText("Copied text", text);
					clipboardManager.setPrimaryClip(clip);
					Toast.makeText(getApplicationContext(), getString(R.string.copied_to_clipboard),
							Toast.LENGTH_SHORT).show();

					restoreLongClickOptions();
				}
			});
		} else {
			// Drops the listener left from an earlier message, so its text can no longer be copied
			// while the copy option stays hidden.
			copyOptionContainer.setOnClickListener(null);
		}
	}

	/**
	 * Only hides the panel and both options, and their listeners stay until the next
	 * displayLongClickOptions call.
	 */
	protected void restoreLongClickOptions() {
		longClickOptionsContainer.setVisibility(View.GONE);
		deleteOptionContainer.setVisibility(View.GONE);
		copyOptionContainer.setVisibility(View.GONE);
	}

}
