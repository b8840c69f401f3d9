/*
 * Base for the app's activities: onCreate sets up the action bar, opens the private preferences
 * file with one shared editor and keeps an inflater, and a local broadcast receiver is live only
 * between onResume and onPause. A four-step guide overlay is added to and removed from the
 * window's decor view, and its progress sits in a static counter shared by every activity; steps
 * 1, 3 and 4 only advance from the step before. When a broadcast reports a message from someone
 * outside the selected group, a background lookup either redirects to the map or message history,
 * or shows a dialog whose positive button adds the sender to the group, saves the location and
 * then redirects.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.asynctask.InsertGroupMemberListRecordsAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumBroadcastType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;
import com.belvebex.mapyou.lib.android.ui.customview.MapyouAlertDialogBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses must call super.onCreate before using sharedPref, editor, actionBar or the inflater,
 * since all four are assigned there.
 */
public abstract class AbstractBaseActivity extends SherlockFragmentActivity {
	protected SharedPreferences sharedPref;
	/**
	 * One editor used by every method here and by subclasses; each write is followed by apply,
	 * which commits to memory at once and to disk in the background.
	 */
	protected SharedPreferences.Editor editor;
	protected TextView abTitle;
	protected ActionBar actionBar;
	View guideBehaviourView;
    private LayoutInflater inflater;

	/**
	 * Static, so the guide step survives moving between activities and is shared by all of them in
	 * the process; 0 means no step shown yet, and the methods below set it to 1 through 4.
	 */
	protected static int currentGuideBehaviorStep = 0; // To save the step that already display
    /**
     * Stays null until setNumberOfNonLocationMemberDisplayed is called; guide step 1 keeps polling
     * until it has a value.
     */
    private Integer numberOfNonLocationMemberDisplayed = null;

	/**
	 * Created once per activity; registered in onResume and unregistered in onPause, so it only
	 * receives while this activity is in the foreground.
	 */
	MapyouGlobalBroadCastReceiver mapyouBroadcastReceiver = new MapyouGlobalBroadCastReceiver();

    // Shared singleton services
    protected GroupLocationService groupLocationService = GroupLocationService.getInstance();
    protected UserService userService = UserService.getInstance();

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A window feature can only be requested before content is added, so subclasses must set
		// their layout after super.onCreate returns.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// Drops the window background so nothing is drawn beneath the layouts, which then have to
		// paint their own background.
		this.getWindow().setBackgroundDrawable(null);
		
		actionBar = this.getSherlock().getActionBar();
        actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.color.banner_header));
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		
		sharedPref = this.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES",
                Context.MODE_PRIVATE);
		editor = sharedPref.edit();

        // Init Layout Inflater
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Load the base action bar title
		try {
			// Looks up the platform action bar's title view by resource name; any failure is
			// swallowed, so abTitle can be null and subclasses must check it.
			abTitle = (TextView)findViewById(this.getResources().getIdentifier("action_bar_title", "id", "android"));
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

		switch (item.getItemId()) {
            // The up button closes this activity rather than navigating to a declared parent;
            // every other item goes to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
		}

        return isHandled;
	}
	
	/**
	 * Walks the tree depth first, detaching each background drawable's callback and emptying each
	 * ViewGroup, so drawables stop referring to their views. AdapterView is skipped because its
	 * removeAllViews throws UnsupportedOperationException; a null view is ignored.
	 */
	protected void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		MapyouApplication.activityResumed();
		
		// Register mapyouBroadcastReceiver to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mapyouBroadcastReceiver, new IntentFilter(
				"MAPYOU_BROADCAST_RECEIVER_INTENT"));
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MapyouApplication.activityPaused();
		
		// Pairs with the registration in onResume; broadcasts sent while paused are not seen by
		// this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mapyouBroadcastReceiver);
	}
	
	/**
	 * Has the signature a layout onClick attribute requires and does nothing with the click.
	 */
	public void doNothing(View view) {}

    /**
     * Guide step 1 needs the member count before it can size its overlay. The handler, created on
     * the calling thread, runs the Thread object's run after 300 ms as a plain Runnable; the
     * Thread is never started. That run posts a check to the UI thread, which inflates and lays
     * out the overlay once the count is set, and otherwise reposts itself every 300 ms with no
     * limit.
     */
    protected void displayGuideBehaviourGroupMemberScreen() {
        final Handler handler = new Handler();
        Thread thread = new Thread() {
            @Override
            public void run() {
                AbstractBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (numberOfNonLocationMemberDisplayed != null) {
                            guideBehaviourView = inflater.inflate(R.layout.guide_behavour_1, null);
                            initLayoutOfGuideBehaviour1();
                        } else {
                            // Reposts the inner Runnable itself, so retries skip the outer Thread
                            // object and go straight to the null check.
                            handler.postDelayed(this, 300);
                        }
                    }
                });
            }
        };
        handler.postDelayed(thread, 300);
    }

    /**
     * Sizes the step 1 overlay to line up with the member photo strip: the container is one photo
     * tall plus a border above and below, e.g. a 40 px photo and 2 px border give 44 px, and the
     * frame is pushed right by the width of the displayed photos before the overlay is attached.
     */
    private void initLayoutOfGuideBehaviour1() {
        //Resizing guide_behaviour_member_list_container
        View guideBehaviourMemberListContainer = guideBehaviourView.findViewById(R.id.guide_behaviour_member_list_container);
        int heightPixel = (int) (getResources().getDimension(R.dimen.target_small_photo_size_for_marker_in_map_dp)
                + getResources().getDimension(R.dimen.map_marker_photo_icon_border_size) * 2); //2 photo top/bottom
        LinearLayout.LayoutParams layoutParamsForcontainer = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, heightPixel);
        guideBehaviourMemberListContainer.setLayoutParams(layoutParamsForcontainer);

        View guideBehaviourMemberListFrame = guideBehaviourView.findViewById(R.id.guide_behaviour_member_list_frame);

        //Resizing guide_behaviour_member_list_frame
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) guideBehaviourMemberListFrame.getLayoutParams();
        // The count is unboxed here; the only caller reaches this after checking it is non-null.
        layoutParams.setMargins(getMarginLeftOfGuideBehaviourMemberListFrame(numberOfNonLocationMemberDisplayed), 0, 0, 0);
        guideBehaviourMemberListFrame.setLayoutParams(layoutParams);
        displayGuideBehaviourScreen();
    }

    /**
     * Width of n photos side by side: n photos, two borders per photo and n - 1 gaps, capped at
     * the member list width. With a 40 px photo, 2 px border, 5 px gap and n = 3: 120 + 12 + 10 =
     * 142 px, kept unless the list is narrower. With n = 0 the sum is minus one gap.
     */
    private int getMarginLeftOfGuideBehaviourMemberListFrame(int sizeOfMemberList) {
        int marginLeft = (int) (getResources().getDimension(R.dimen.target_small_photo_size_for_marker_in_map_dp)
                * sizeOfMemberList
                + getResources().getDimension(R.dimen.map_marker_photo_icon_border_size) * 2 * sizeOfMemberList
                + getResources().getDimension(R.dimen.target_small_photo_margin_left_in_map_dp) * (sizeOfMemberList - 1)
        ); //2 photo top/bottom
        // getDimension returns pixels as a float; the casts truncate toward zero.
        int groupMapMemberListWidthPixel = (int) getResources().getDimension(R.dimen.group_map_member_list_width);

        if (marginLeft > groupMapMemberListWidthPixel) {
            marginLeft = groupMapMemberListWidthPixel;
        }

        return marginLeft;
    }

	/**
	 * Starts the guide only when the group-location refresh flag is still true and the
	 * first-launch flag has been stored as false, since both default to true when absent, and only
	 * from step 0. The counter becomes 1 before the delayed display, so repeated calls while it
	 * waits do nothing.
	 */
	public void displayGuideBehaviourScreen1() {
        if (sharedPref.getBoolean("FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY",
                true)
                && !sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR",
                true)) {
            if (currentGuideBehaviorStep == 0) {
                currentGuideBehaviorStep = 1;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // make it fit the layout

                displayGuideBehaviourGroupMemberScreen();
            }
		}
	}
	
	/**
	 * Unlike the other steps this checks neither the preference nor the counter: it replaces any
	 * overlay with layout 2 showing the given text and sets the step to 2.
	 */
	public void displayGuideBehaviourScreen2(String addLocationString) {
        // Must run before guideBehaviourView is reassigned, since removal goes through that field
        // and the old overlay could no longer be reached afterwards.
        hideGuideBehaviourScreen();

        guideBehaviourView = inflater.inflate(R.layout.guide_behavour_2, null);
        TextView guideBehaviourMessageMenuDesc = (TextView) guideBehaviourView.findViewById(R.id.guide_behaviour_message_menu_desc);
        guideBehaviourMessageMenuDesc.setText(addLocationString);
        displayGuideBehaviourScreen();

        currentGuideBehaviorStep = 2;
	}
	
	/**
	 * Moves from step 2 to step 3 only while the refresh flag is still true; from any other step
	 * it does nothing.
	 */
	public void displayGuideBehaviourScreen3() {
        if (sharedPref.getBoolean("FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY",
                true)) {
            if (currentGuideBehaviorStep == 2) {
                guideBehaviourView = inflater.inflate(R.layout.guide_behavour_3, null);
                displayGuideBehaviourScreen();

			    currentGuideBehaviorStep = 3;
            }
		}
	}

	/**
	 * Final step, from step 3 only. Clearing the flag makes steps 1, 3 and 4 refuse to run on
	 * later launches, while the static counter stays at 4 for the rest of the process.
	 */
	public void displayGuideBehaviourScreen4() {
        if (sharedPref.getBoolean("FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY",
                true)) {
            if (currentGuideBehaviorStep == 3) {
                // This is the last guide => update the flag to not display it anymore
                editor.putBoolean("FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY",
                        false);
                editor.apply();

                hideGuideBehaviourScreen();
                guideBehaviourView = inflater.inflate(R.layout.guide_behavour_4, null);
                displayGuideBehaviourScreen();

			    currentGuideBehaviorStep = 4;
            }
		}
	}
	
	/**
	 * Attaches guideBehaviourView over the whole window, then pushes its guide_behavor_container
	 * down by the status bar height so the guide starts below it. The inflated layout must contain
	 * that container with margin layout params, or the lookup or cast fails.
	 */
	private void displayGuideBehaviourScreen() {
        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();

        // A view can have only one parent and adding it twice throws IllegalStateException, so it
        // is added only when not already found.
        if (!isGuideBehaviourScreenDisplayed()) {
            rootView.addView(guideBehaviourView);
        }

        //Resizing guide behaviour top
        LinearLayout guideGroupMember = (LinearLayout) guideBehaviourView.findViewById(R.id.guide_behavor_container);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) guideGroupMember.getLayoutParams();
        layoutParams.topMargin = MapyouAndroidCommonUtils.GetStatusBarHeight(getApplicationContext());
        guideGroupMember.setLayoutParams(layoutParams);
	}

	public void hideGuideBehaviourScreen() {
        if (isGuideBehaviourScreenDisplayed()) {
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            rootView.removeView(guideBehaviourView);
        }
    }

    /**
     * Searches the decor tree by the overlay's id, so any view there with the same id also counts
     * as displayed; false when no overlay was ever inflated.
     */
    public boolean isGuideBehaviourScreenDisplayed() {
        if (guideBehaviourView != null
                && getWindow().getDecorView().findViewById(guideBehaviourView.getId()) != null) {
            return true;
        }

        return false;
    }

    /**
     * Setting the count releases the polling started by guide step 1.
     */
    public void setNumberOfNonLocationMemberDisplayed(int numberOfNonLocationMemberDisplayed) {
        this.numberOfNonLocationMemberDisplayed = numberOfNonLocationMemberDisplayed;
    }

	/**
	 * The lookup runs off the UI thread: the sender's phone number resolves to a user through
	 * getOrCreateUserByPhoneNumber, and that user's membership is searched in the group id stored
	 * under SELECTED_GROUP_ID, defaulting to 0. A match has the location stamped with its member
	 * id and saved before onPostExecute redirects on the UI thread; no match shows the
	 * add-to-group dialog.
	 */
	protected void displayDialogForMessageFromNonGroupMember(
            final Activity activity,
            final GroupMemberLocation groupMemberLocation,
            final String senderContactName,
            final String senderPhoneNumber
    ) {
        // Query the group member for this message; if found => open the target activity, otherwise ask the user
        // to add the sender to the group
        (new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // write visible to the UI thread.
            GroupMember foundGroupMember;

            @Override
            protected Void doInBackground(Void... params) {

                foundGroupMember = groupLocationService.getGroupMemberByUserIdAndGroupId(
                        userService.getOrCreateUserByPhoneNumber(senderPhoneNumber).getId(),
                        sharedPref.getLong("SELECTED_GROUP_ID", 0));

                if (foundGroupMember != null) { // already have group member in this current group
                    // Save the new group member already belongs to the current group
                    groupMemberLocation.groupMemberId = foundGroupMember.getId();
                    groupMemberLocation.save();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (foundGroupMember != null) {
                    redirectToTargetActivity(groupMemberLocation, foundGroupMember, senderContactName, senderPhoneNumber);
                } else {
                    // need to show the dialog prompt user to add the new group member to group
                    MapyouAlertDialogBuilder mapyouAlertDialogBuilder = new MapyouAlertDialogBuilder(activity) {

                        @Override
                        protected String getTitle() {
                            return getString(R.string.receive_message_from_non_group_member_title);
                        }

                        @Override
                        protected String getContent() {
                            return getString(R.string.receive_message_from_non_group_member_content, senderContactName);
                        }

                        @Override
                        protected void performTickCheckbox() {
                            // A set returned by getStringSet must not be modified, so the number
                            // is added to a copy that is written back; an already present number
                            // causes no write.
                            Set<String> hashset = sharedPref.getStringSet(
                                    "MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING",
                                    new HashSet<String>()
                            );

                            if (!hashset.contains(senderPhoneNumber)) {
                                Set<String> copiedHashset = new HashSet<String>(hashset);
                                copiedHashset.add(senderPhoneNumber);

                                editor.putStringSet("MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING",
                                        copiedHashset);
                                editor.apply();
                            }

                        }
                        @Override
                        protected void performUntickCheckbox() {
                            Set<String> hashset = sharedPref.getStringSet(
                                    "MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING",
                                    new HashSet<String>()
                            );

                            // Mirror of the tick case: removes the number through a copy, and
                            // writes only if it was present.
                            if (hashset.contains(senderPhoneNumber)) {
                                Set<String> copiedHashset = new HashSet<String>(hashset);
                                copiedHashset.remove(senderPhoneNumber);

                                editor.putStringSet("MESSAGE_RECEIVE_FROM_NON_GROUP_MEMBER_NOT_ASK_AGAIN_HASH_STRING",
                                        copiedHashset);
                                editor.apply();
                            }
                        }

                        @Override
                        protected void clickPositiveButton() {
                            // Accepting starts the two-step insert that ends with a redirect.
                            setupAddMemberToGroup(groupMemberLocation, senderContactName, senderPhoneNumber);
                        }

                        @Override
                        protected void clickNegativeButton() {}

                        @Override
                        protected boolean needDontAskAgainCheckbox() {
                            return true;
                        }
                    };

                    // Shown from onPostExecute, on the UI thread, with the activity passed in as
                    // the dialog's context.
                    mapyouAlertDialogBuilder.build().show();

                }

            }

        }).execute();

    }

    /**
     * Chains two background steps: InsertGroupMemberListRecordsAsyncTask inserts the phone number
     * into the selected group and reports to memberInsertedHandler, which then saves the location
     * under the new member's id in another AsyncTask, redirects and finishes this activity. The
     * handler belongs to the calling thread's looper, so this must be called from a thread that
     * has one, such as the UI thread.
     */
    protected void setupAddMemberToGroup(final GroupMemberLocation groupMemberLocation, final String contactName, final String phoneNumber) {
        // Step 1: Insert the phone number as a group member of the selected group
        // Step 2: Save the location for the new member, then redirect to the target activity
        final Handler memberInsertedHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                // The inserted members arrive serialised in the message data under
                // KEY_GROUP_MEMBER_LIST.
                final List<GroupMember> groupMemberList = (List<GroupMember>) bundle.getSerializable(
                        "KEY_GROUP_MEMBER_LIST"
                );
                final GroupMember groupMember = groupMemberList.get(0); // always add one member each time

                // Step 2: save the location for the added groupMember and redirect
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        // Save the new group member already belongs to the current group
                        groupMemberLocation.groupMemberId = groupMember.getId();
                        groupMemberLocation.save();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        redirectToTargetActivity(groupMemberLocation, groupMember, contactName, phoneNumber);
                        finish();
                    }

                }.execute();

            }
        };

        // A one-element list, matching the single member read back in the handler.
        new InsertGroupMemberListRecordsAsyncTask(
                        this,
                        sharedPref.getLong("SELECTED_GROUP_ID", 0),
                        Arrays.asList(phoneNumber),
                        memberInsertedHandler).execute();
    }

    /**
     * Chooses the destination from the message's latitude: non-null and not 0.0 opens the group
     * location activity at the message's coordinates with that member's info window; null or 0.0
     * opens the message history for the member, with the contact name and number.
     */
    private void redirectToTargetActivity(GroupMemberLocation groupMemberLocation, GroupMember groupMember, String contactName, String phoneNumber) {
        if (groupMemberLocation.lat != null && !groupMemberLocation.lat.equals(0.0)) {
            Intent mapyouIntent = new Intent(
                    getApplicationContext(),
                    MapyouAndroidConstants.groupLocationActivity
            );
            mapyouIntent.putExtra("GROUP_ID", groupMember == null ? null : groupMember.groupId);

            // Pass the location from the message to the activity
            mapyouIntent.putExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", groupMemberLocation.lat);
            mapyouIntent.putExtra("LNG_FROM_GROUP_LOCATION_NOTIFICATION", groupMemberLocation.lng);
            mapyouIntent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION", groupMemberLocation.enumLocationType);

            mapyouIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
            // CLEAR_TASK only takes effect together with NEW_TASK; together they replace the whole
            // current task with the new activity, so Back does not return here.
            mapyouIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mapyouIntent);
        } else {
            Intent mapyouIntent = new Intent(
                    getApplicationContext(),
                    MessageHistoryListActivity.class
            );
            mapyouIntent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMember.getId());
            mapyouIntent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
            mapyouIntent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);
            mapyouIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mapyouIntent);
        }
    }

	
	// Mapyou Global broadcast receiver
	private class MapyouGlobalBroadCastReceiver extends BroadcastReceiver {
		/**
		 * LocalBroadcastManager delivers on the main thread, so the AsyncTask and dialog started
		 * from here are created on the UI thread as they require. Only
		 * MESSAGE_FROM_NON_GROUP_MEMBER is acted on; other types are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			EnumBroadcastType enumBroadcastType = (EnumBroadcastType)intent.getExtras().getSerializable("KEY_TYPE_BROADCAST_RECEIVER");
			switch (enumBroadcastType) {
			case MESSAGE_FROM_NON_GROUP_MEMBER:
				Bundle extras = intent.getExtras();
				String senderContactName = extras.getString("KEY_CONTACT_NAME");
				String senderPhoneNumber = extras.getString("KEY_PHONE_NUMBER");
				GroupMemberLocation groupMemberLocation = (GroupMemberLocation)extras.getSerializable("KEY_GROUP_MEMBER_LOCATION");

                displayDialogForMessageFromNonGroupMember(AbstractBaseActivity.this, groupMemberLocation, senderContactName, senderPhoneNumber);

                break;
			default: {
				break;
			}
			}
		}
	}
}
