/*
 * Lets the user name a new group, then either creates it at once with one known member or sends
 * the user on to pick members from the phone book. onCreate reads optional extras passed in by the
 * add-member flow. When both a phone number and a location are present, Next creates the group on
 * the server for that number, saves the location against the returned member and opens either the
 * group map or that member's message history. Otherwise Next uploads the phone book, stores the
 * registered numbers in shared preferences and opens the phone-book picker with the group name.
 * While the no-group flag is set, back and home are refused with a toast.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.CreateNewGroupOnServerAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class AddNewGroupActivity extends AbstractBaseActivity {
	EditText groupNameEditText;
	Button nextButton;
	private Activity activity = this;
	/**
	 * When true the user has no group yet, so leaving this screen by the back key or the
	 * action-bar home is refused.
	 */
	boolean noGroupIndicator;
	/**
	 * Together with the location field below, a non-null value selects the direct group-creation
	 * path in the Next handler.
	 */
	String phoneNumberFromAddNewMemberIntoGroupActivity;

	private ProgressDialog progressDialog;

	GroupMemberLocation groupMemberLocationFromAddNewMemberIntoGroupActivity;

	private String contactNameFromAddNewMemberIntoGroupActivity;
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Each extra falls back to false or null when the intent has no extras, so the screen also
		// opens without them.
		Bundle bundle = this.getIntent().getExtras();
		this.noGroupIndicator = bundle == null ? false : bundle
				.getBoolean("KEY_NO_GROUP_INDICATOR");
		this.phoneNumberFromAddNewMemberIntoGroupActivity = bundle == null ? null
				: bundle.getString("KEY_PHONE_NUMBER");
		this.contactNameFromAddNewMemberIntoGroupActivity = bundle == null ? null
				: bundle.getString("KEY_CONTACT_NAME");
		this.groupMemberLocationFromAddNewMemberIntoGroupActivity = bundle == null ? null
				: (GroupMemberLocation) bundle
						.getSerializable("KEY_GROUP_MEMBER_LOCATION");

		getSupportActionBar().setTitle(R.string.add_new_group);
		setContentView(R.layout.add_new_group);

		this.groupNameEditText = (EditText) findViewById(R.id.group_name);
		
		setupNextButton();

		

		
		// The first-launch flag defaults to true when it was never stored; only in that case is
		// the info dialog shown right away, otherwise it is built without calling show.
		boolean isFirstStart = this.sharedPref.getBoolean(
				"SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", true);

		if (isFirstStart) {
			MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this,
					findViewById(R.id.infoShowCreateNewGroup),
					R.string.add_new_group_info_title_first_launch,
					R.string.add_new_group_info_content_first_launch).show();
		} else {
			MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this,
					findViewById(R.id.infoShowCreateNewGroup),
					R.string.add_new_group_info_title,
					R.string.add_new_group_info_content);
		}
		
		

	}

	public void setupNextButton() {
		nextButton = (Button) findViewById(R.id.create_new_group_next);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String groupNameText = groupNameEditText.getText().toString();

				// Only the empty string is rejected, so a name made only of spaces is accepted.
				if (groupNameText == null || groupNameText.equals("")) {
					Toast.makeText(activity,
							getString(R.string.group_name_can_not_be_blank),
							Toast.LENGTH_SHORT).show();
				} else {
					// Both values are required for the direct path; a phone number without a
					// location falls through to the phone-book upload path.
					if (AddNewGroupActivity.this.phoneNumberFromAddNewMemberIntoGroupActivity != null
							&& AddNewGroupActivity.this.groupMemberLocationFromAddNewMemberIntoGroupActivity != null) {
						// The handler takes the member list from the message bundle under
						// KEY_GROUP_MEMBER_LIST and uses entry 0, so it relies on that list
						// holding at least one member.
						Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);

								Bundle messageBundle = msg.getData();

								List<GroupMember> groupMemberList = (List<GroupMember>) messageBundle
										.getSerializable("KEY_GROUP_MEMBER_LIST");
								final GroupMember groupMember = groupMemberList
										.get(0);

								// The save runs off the main thread, and navigation waits in
								// onPostExecute until it has finished.
								AsyncTask<Void, Void, Void> insertNewLocationRecordTask = new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(
											Void... params) {
										// The location is linked to the new member's id before
										// saving, so the stored record belongs to that member.
										AddNewGroupActivity.this.groupMemberLocationFromAddNewMemberIntoGroupActivity.groupMemberId = groupMember
												.getId();
										groupMemberLocationFromAddNewMemberIntoGroupActivity
												.save();
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										// A null latitude or one of exactly 0.0 counts as no
										// position; the map is skipped and message history opens
										// instead.
										if (groupMemberLocationFromAddNewMemberIntoGroupActivity.lat != null
												&& !groupMemberLocationFromAddNewMemberIntoGroupActivity.lat
														.equals(0D)) {
											Intent intent = new Intent(
													activity,
													MapyouAndroidConstants.groupLocationActivity);
											intent.putExtra("GROUP_ID",
													groupMember == null ? null
															: groupMember.groupId);
											intent.putExtra(
													"LAT_FROM_GROUP_LOCATION_NOTIFICATION",
													groupMemberLocationFromAddNewMemberIntoGroupActivity.lat);
											intent.putExtra(
													"LNG_FROM_GROUP_LOCATION_NOTIFICATION",
													groupMemberLocationFromAddNewMemberIntoGroupActivity.lng);
											intent.putExtra(
													"LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION",
													groupMemberLocationFromAddNewMemberIntoGroupActivity.enumLocationType);
											intent.putExtra(
													"KEY_INFO_WINDOW_USER_ID",
													groupMember.userId);
											AddNewGroupActivity.this.startActivity(intent);
										} else {
											// we leave from group location map
											// but go straight to message history
											// activity
											Intent intent = new Intent(
													activity,
													MessageHistoryListActivity.class);
											intent.putExtra(
													"KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY",
													groupMember.getId());
											intent.putExtra(
													"KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY",
													contactNameFromAddNewMemberIntoGroupActivity);
											intent.putExtra(
													"KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY",
													phoneNumberFromAddNewMemberIntoGroupActivity);
											// NEW_TASK combined with CLEAR_TASK clears the current
											// task, so message history becomes the new root and
											// back does not return here.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
													| Intent.FLAG_ACTIVITY_CLEAR_TASK);
											AddNewGroupActivity.this
													.startActivity(intent);

										}
										
										// Runs after either branch, so this screen always closes
										// once navigation has started.
										AddNewGroupActivity.this.finish();
									}

								};
								insertNewLocationRecordTask.execute();
							}
						};

						// The single phone number is wrapped in a one-element list for the
						// group-creation task.
						new CreateNewGroupOnServerAsyncTask(
								AddNewGroupActivity.this.activity, handler,
								Arrays.asList(new String[] { AddNewGroupActivity.this.phoneNumberFromAddNewMemberIntoGroupActivity }),
								groupNameText).execute();
					} else {
						// This indeterminate dialog stays up until onPostExecute dismisses it
						// after the upload has finished.
						AddNewGroupActivity.this.progressDialog = ProgressDialog
								.show(activity,
										activity.getString(R.string.please_wait),
										activity.getString(R.string.looking_for_your_friends_in_progress),
										true);

						new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								// The upload and the synchronous commit() of the preference both
								// run here, off the UI thread.
								Set<String> registeredPhoneNumberSetOnServer = phoneBookService
										.uploadPhoneNumberListToServer(activity);

								editor.putStringSet(
										"REGISTERED_PHONE_NUMBER_SET_ON_SERVER",
										registeredPhoneNumberSetOnServer);
								editor.commit();
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								AddNewGroupActivity.this.progressDialog
										.dismiss();
								redirectToPhoneBookListActivity();
							}
						}.execute();
					}
				}
			}

			// The name is read again from the edit text when navigating, rather than reusing the
			// value checked at click time.
			private void redirectToPhoneBookListActivity() {
				String groupName = groupNameEditText.getText().toString();

				Intent intent = new Intent(activity,
						PhoneBookListForNewLocationGroupActivity.class);
				intent.putExtra("KEY_GROUP_NAME",
						groupName);
				startActivity(intent);

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;

		// Returning true with only a toast consumes the home press, so the user stays on this
		// screen.
		if (item.getItemId() == android.R.id.home && noGroupIndicator) {
			Toast.makeText(this, getString(R.string.no_group_please_create_one),
					Toast.LENGTH_LONG).show();
		} else {
			returnVal = super.onOptionsItemSelected(item);
		}

		return returnVal;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal = true;

		// Same rule as for home: while no group exists, the back key is consumed and only a toast
		// is shown.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK && noGroupIndicator) {
			Toast.makeText(this, getString(R.string.no_group_please_create_one),
					Toast.LENGTH_LONG).show();
		} else {
			returnVal = super.onKeyDown(keyCode, event);
		}

		return returnVal;
	}

}
