/*
 * Presents a settings screen whose choices are read from and written back to shared preferences:
 * drop-down style pickers for location visibility, two yes/no options, how a recipient address is
 * shown and a network type, plus two plugin toggles and a hidden debug switch. onCreate loads the
 * label arrays and the layout once, while onResume looks up every view again and re-attaches all
 * listeners. Each picker stores the chosen array index as an int preference, lists only the
 * options other than the stored one, and rebuilds itself after each pick. When the activity is
 * opened with a requester phone number in its extras, it looks up that contact in the background,
 * asks whether to enable the friends-location plugin, and on consent starts a service to answer
 * the request.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.GetTrustedListStringAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.systemservice.RequestGroupLocationSystemService;
import com.belvebex.mapyou.lib.android.ui.customview.MapyouAlertDialogBuilder;

public class SystemConfigurationActivity extends AbstractNavigationDrawerActivity {

	/**
	 * Counts taps on the settings header toward the debug toggle; it is reset to zero on every
	 * onResume and again each time it reaches the threshold.
	 */
	int clickTimes = 0;
	/**
	 * Holds this activity so anonymous listeners, handlers and the dialog builder can use it as a
	 * Context.
	 */
	Context context;
    /**
     * Label arrays loaded from resources in onCreate; a stored preference int is used directly as
     * an index into one of them, so it must stay below that array's length.
     */
    String [] showAddressAsTextStrings;
    String [] networkTextStrings;
 	String [] visibilityTextStrings;
	String [] yesNoStrings;
    /**
     * Drop-down containers that hold the alternative choices; they are assigned in
     * initSelectionContainer on every onResume and hidden or shown by their label's click
     * listener.
     */
    ViewGroup showRecipientAddressAsSelectionContainer;
    ViewGroup networkTypeSelectionContainer;
    ViewGroup visibilitySelectionContainer;
    /**
     * Kept as a field so the push-triggered dialog can call performClick on it, enabling the
     * plugin through the same listener a user tap would run.
     */
    ToggleButton getFriendsLocationToggleButton;
    ViewGroup getLocationWhenSendingMessageContainer;
    ViewGroup getMyLocationWhenStartupContainer;
    /**
     * Root view of the layout; setup methods search for their views beneath it, and its touch
     * listener closes the open pickers.
     */
    private View systemConfigurationView; 
    /**
     * Kept as fields so their own button listeners can dismiss them and the toggle listeners can
     * show them later.
     */
    private AlertDialog infoCallLocationSharingDialog;
    private AlertDialog infoGetFriendsLocationDialog;
    /**
     * Rows shown only for certain choices: the trusted people row for the trust-list visibility,
     * the network type row for the map-and-text address display.
     */
    ViewGroup trustedPeopleLayout;
    ViewGroup networkTypeLayout;
    /**
     * Shown only while the debug preference is true; set up in setupDbManagerButton.
     */
    View openDbManagerButton;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    
        getSupportActionBar().setBackgroundDrawable(
        		getResources().getDrawable(R.color.banner_header));
        
        setTitle(R.string.setting);
	    
        // Loaded before the layout is set so that every setup method run from onResume can already
        // index into these arrays.
        visibilityTextStrings = getResources().getStringArray( R.array.location_visibility_array);
        yesNoStrings = getResources().getStringArray( R.array.yes_no_array);
        showAddressAsTextStrings = getResources().getStringArray( R.array.show_address_as_array);
        networkTextStrings = getResources().getStringArray( R.array.network_type_array);
        
		// Only the content view is set here; view lookups and listeners are done in onResume, so
		// they are rebound each time the screen returns to the foreground.
		setContentView(R.layout.system_configuration);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		setupDbManagerButton(); // for debug
		// Must run before the toggle setups, because their listeners show
		// infoCallLocationSharingDialog and infoGetFriendsLocationDialog, which are assigned here.
		setupInfoDialogs();
		
		// Must come before the touch listener and every setup method below, since all of them
		// dereference systemConfigurationView or the containers it assigns.
		initSelectionContainer();

		//setup collapse the dropdown menu when clicking on other area.
		systemConfigurationView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Passing null keeps no container open, so every picker checked in
				// collapseOtherDropDownMenus is hidden; returning false lets the touch continue to
				// other handlers.
				collapseOtherDropDownMenus(null);
				return false;
			}});
		
		setupDebugEnableLogic();		
		setupLocationVisibility();
		setupGetLocationWhenSendingMessage();
		setupDisplayMyCurrentLocationWhenStartup();
		setupCallLocationSharingPluginToggle();
		// Also sets up the network type row through setupNetworkTypeInfo, since that row depends
		// on the stored address display choice.
		setupShowRecipientAddressAsInfo();
		setupGetFriendsLocationPluginToggle();
		// Runs last so getFriendsLocationToggleButton is already bound and has its listener when
		// the dialog's positive button clicks it.
		setupEnableGetFriendsLocationPluginAsPerPushMessage();
	}

	private void setupDisplayMyCurrentLocationWhenStartup() {
		// The stored int picks the label: with a two-entry yes/no array, a stored 1 shows entry 1
		// and the container built next lists only entry 0.
		TextView getMyLocationWhenStartupTextView = (TextView) systemConfigurationView.findViewById(R.id.getMyLocationWhenStartupText);
    	int getMyLocationWhenStartupIntValue = sharedPref.getInt( "SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP", 
    			MapyouAndroidConstants.DEFAULT_VALUE_GET_MY_LOCATION_WHEN_STARTUP_INDICATOR.getValueInt());
		getMyLocationWhenStartupTextView.setText(yesNoStrings[getMyLocationWhenStartupIntValue]);
		setupGetMyLocationWhenStartupLabelContainer(getMyLocationWhenStartupTextView);
		getMyLocationWhenStartupTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The open container is passed in so it is not closed before the visibility check
				// below toggles it.
				collapseOtherDropDownMenus(getMyLocationWhenStartupContainer);
				if (getMyLocationWhenStartupContainer.getVisibility() == View.VISIBLE)
					getMyLocationWhenStartupContainer.setVisibility(View.GONE);
				else
					getMyLocationWhenStartupContainer.setVisibility(View.VISIBLE);
			}
		});		
	}

	private void setupGetMyLocationWhenStartupLabelContainer(final TextView getMyLocationWhenStartupTextView) {
        // Cleared first so each rebuild replaces the previous option views instead of adding to
        // them.
        getMyLocationWhenStartupContainer.removeAllViews();
        for (int i=0;i <yesNoStrings.length;i++){
        	final int finalI = i;
           	// Show only the other selections
        	if (finalI != sharedPref.getInt( "SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP", 
        			MapyouAndroidConstants.DEFAULT_VALUE_GET_MY_LOCATION_WHEN_STARTUP_INDICATOR.getValueInt())){
                // The template's root must be a TextView for this cast; it is inflated with no
                // parent because addView below attaches it.
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(yesNoStrings[finalI]);
                textView.setOnClickListener(
                	 new View.OnClickListener() {
                  	    public void onClick(View v) {
                  	    	getMyLocationWhenStartupContainer.setVisibility(View.GONE);
                  	    	getMyLocationWhenStartupTextView.setText(yesNoStrings[finalI]);
                  	    	// The chosen index itself is what gets stored, so the label arrays and
                  	    	// the stored values must keep the same order.
                  	    	editor.putInt("SHARED_PREFERRENCE_GET_MY_LOCATION_WHEN_STARTUP", finalI);
                  	    	editor.apply();
                  	    	// Rebuilding after the write makes the just-chosen value disappear
                  	    	// from the list and the previously stored one appear, because the loop
                  	    	// re-reads the preference.
                  	    	setupGetMyLocationWhenStartupLabelContainer(getMyLocationWhenStartupTextView);
                  	    }
                      }
                );
                getMyLocationWhenStartupContainer.addView(textView);
            }
		}
	}

	private void setupEnableGetFriendsLocationPluginAsPerPushMessage() {
		// If this is triggered as per push message.
		final Intent intent = getIntent();
		if (intent != null){
			Bundle messageBundle = intent.getExtras();
			if (messageBundle != null){
				final String requesterPhoneNumber = messageBundle.getString("GET_FRIENDS_LOCATION_PLUGIN_REQUESTER_PHONE_NUMBER");
				// Bundle.getLong returns 0 when the key is missing, so a message without an id
				// still yields a Long of 0 here.
				final Long groupMemberLocationId = messageBundle.getLong("GET_FRIENDS_LOCATION_PLUGIN_GROUPMEMBER_LOCATION_ID");
				final EnumLocationType enumLocationType = (EnumLocationType)messageBundle.getSerializable("GET_FRIENDS_LOCATION_PLUGIN_ENUM_LOCATION_TYPE");
				
				// The phone number is the only extra checked; without it no lookup or dialog
				// happens.
				if (requesterPhoneNumber != null){
					// Created on the UI thread, so handleMessage runs there and can build and show
					// a dialog; it expects the contact name under KEY_THE_OTHER_USER_CONTACT_NAME
					// in the message data.
					Handler handler = new Handler(){
						@Override
				        public void handleMessage(Message msg) {
							final String senderContactName = msg.getData()
									.getString( "KEY_THE_OTHER_USER_CONTACT_NAME");
							
							MapyouAlertDialogBuilder mapyouAlertDialogBuilder = new MapyouAlertDialogBuilder(context){
						
								@Override
								protected String getTitle() {
									return getString(R.string.enable_get_friends_location);
								}
								
								@Override
								protected String getContent() {
			    	    			return getString(R.string.do_you_want_to_enable_share_location_with_friends, senderContactName);
								}

								@Override
								protected void performTickCheckbox() {
                     		    	// Ticking the checkbox records in preferences that the user
                     		    	// does not want this prompt again; unticking writes false.
                     		    	editor.putBoolean(
		                    		      	"GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY", true);
		                    		    	editor.apply();	
								}

								@Override
								protected void performUntickCheckbox() {       		       	    		
	                		    	editor.putBoolean(
	                		      	"GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY", false);	                		       	    		
	                		    	editor.apply();
								}

								@Override
								protected void clickPositiveButton() {
									// Clicking the toggle runs its listener, which stores the
									// enabled flag, shows the plugin container and, on first use,
									// the guide dialog.
									getFriendsLocationToggleButton.performClick(); // enable plugin		
									startRequestGroupLocationSystemService(requesterPhoneNumber,  groupMemberLocationId,  enumLocationType);									
								}

								@Override
								protected void clickNegativeButton() {
									
								}

								@Override
								protected boolean needDontAskAgainCheckbox() {
									return true;
								}
							};
							
	    	    			mapyouAlertDialogBuilder.build().show();
						}
					};
					// The lookup runs in the background with the requester's number and reports
					// back through the handler above.
					new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, getApplicationContext(), requesterPhoneNumber)
					.execute();
				}
			}
		}
		
		// Clearing the intent means a later onResume, for example after returning from another
		// screen, finds no intent and does not offer the dialog again.
		setIntent(null); // remove the intent.
	}

	/**
	 * groupMemberLocationId and enumLocationType must be non-null, since toString and name are
	 * called on them.
	 */
	private void startRequestGroupLocationSystemService(String theOtherUserPhoneNumber, Long groupMemberLocationId, EnumLocationType enumLocationType) {

    	Intent intentService = new Intent(context, RequestGroupLocationSystemService.class);
    	intentService.putExtra( "REQUESTER_PHONE_NUMBER" , theOtherUserPhoneNumber);
    	// Both values travel as strings: the id through toString and the enum constant through
    	// name, so a constant named X arrives as "X".
    	intentService.putExtra( "GROUP_MEMBER_LOCATION_ID" , groupMemberLocationId.toString());
    	intentService.putExtra( "GROUP_LOCATION_TYPE" , enumLocationType.name());

		context.startService(intentService);
	}

	private void setupDbManagerButton() {
		openDbManagerButton = findViewById(R.id.openDbManager);
		
    	// Read again on each call, so after the debug toggle flips the flag this method shows the
    	// button and attaches its listener.
    	Boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
		if (debugEnabled){
			openDbManagerButton.setVisibility(View.VISIBLE);
			openDbManagerButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(context, AndroidDatabaseManager.class));				}

			});
		}
		else
			openDbManagerButton.setVisibility(View.GONE);		
	}

	private void setupInfoDialogs() {
		// GetAndSetupInfoDialog is given an info icon view and title and content resources; the
		// dialog it returns is discarded here because only the two kept below are needed later.
		MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoShowMyCurrentAddress), 
				R.string.info_show_my_address_to_title, R.string.info_show_my_address_to_content);
		
		infoCallLocationSharingDialog = MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoCallLocationSharing),
				R.string.info_call_location_sharing_title, R.string.info_call_location_sharing_content);
		// Replaces the positive button with a got-it button that only dismisses the dialog.
		infoCallLocationSharingDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	infoCallLocationSharingDialog.dismiss();
				}
			});
		
		infoGetFriendsLocationDialog = MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoGetFriendLocation),
				R.string.info_get_friends_location_title, R.string.info_get_friends_location_content);
		// The friends-location toggle may later replace this button and the message on first
		// enable, so this plain version holds only until then.
		infoGetFriendsLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	infoGetFriendsLocationDialog.dismiss();
				}
			});
		
		MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoShowRecipientAddressLabel),
				R.string.info_show_recipient_address_as_title, R.string.info_show_recipient_address_as_content);
		
		MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoGetLocationWhenSendingMessage), 
				R.string.info_get_location_when_sending_message_title, R.string.info_get_location_when_sending_message_content);
		
		MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoSelectNetworkTypeForMapThumbnailLabel), 
				R.string.info_select_network_type_for_map_thumbnail_title, R.string.info_select_network_type_for_map_thumbnail_content);
		
		MapyouAndroidCommonUtils.GetAndSetupInfoDialog(this, findViewById(R.id.infoGetMyLocationWhenStartup), 
				R.string.info_get_current_location_when_startup_title, R.string.info_get_current_location_when_startup_content);

	}

	private void setupCallLocationSharingPluginToggle() {
		final ToggleButton callLocationSharingToggleButton = (ToggleButton) findViewById(R.id.callLocationSharingToggle);
		// The plugin is off when the preference has never been written.
		boolean isCallLocationSharingPluginEnabled = sharedPref.getBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false);
		callLocationSharingToggleButton.setChecked(isCallLocationSharingPluginEnabled);
		final View callLocationSharingSettingContainer = findViewById(R.id.callLocationSharingSettingContainer);
		if (isCallLocationSharingPluginEnabled)
			callLocationSharingSettingContainer.setVisibility(View.VISIBLE);
		else
			callLocationSharingSettingContainer.setVisibility(View.GONE);
		callLocationSharingToggleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean isChecked = ((ToggleButton) v).isChecked();
				if (isChecked){
					// The info dialog appears only on the first enable; the flag defaults to true
					// and is cleared before showing, so later enables skip it.
					if (sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO", true)){
						editor.putBoolean(
								"SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO", false);
						editor.apply();		
						infoCallLocationSharingDialog.show();
					}
					
					editor.putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", true);
					editor.apply();
					callLocationSharingSettingContainer.setVisibility(View.VISIBLE);
					
					// Open the drawer so that the user knows
					initAndDisplayLeftDrawer();
    				// The 500 ms delay lets the drawer open and highlight the call history item
    				// after the toggle click has been handled.
    				drawerLayout.postDelayed(new Runnable() { // open after a short delay
					    @Override
					    public void run() {
							drawerLayout.openDrawer(Gravity.LEFT);
		    				animateDrawerItemBackground(MapyouAndroidConstants.callHistoryListActivity);
					    }
    				}, 500);
				}
				else{
					editor.putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false);
					editor.apply();
					callLocationSharingSettingContainer.setVisibility(View.GONE);
				}
			}
			
		});
		
	}

	private void setupGetFriendsLocationPluginToggle() {
		getFriendsLocationToggleButton = (ToggleButton) findViewById(R.id.getFriendLocationToggle);
		boolean isGetFriendsLocationPluginEnabled = sharedPref.getBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", false);
		getFriendsLocationToggleButton.setChecked(isGetFriendsLocationPluginEnabled);
		final View getFriendsLocationSettingContainer = findViewById(R.id.getFriendLocationSettingContainer);
		if (isGetFriendsLocationPluginEnabled)
			getFriendsLocationSettingContainer.setVisibility(View.VISIBLE);
		else
			getFriendsLocationSettingContainer.setVisibility(View.GONE);
		getFriendsLocationToggleButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean isChecked = ((ToggleButton) v).isChecked();
				if (isChecked){
					// Same one-time pattern as the call-sharing toggle, but this first-time dialog
					// also leads the user onward.
					if (sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_GET_FRIENDS_LOCATION_INFO", true)){
						editor.putBoolean(
								"SHARED_PREFERRENCE_FIRST_GET_FRIENDS_LOCATION_INFO", false);
						editor.apply();	
						
						// The dialog can only be closed with its positive button.
						infoGetFriendsLocationDialog.setCancelable(false);
						// The positive button leads the user to the group location screen.
						infoGetFriendsLocationDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), 
								new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int which) {
								    	infoGetFriendsLocationDialog.dismiss();
								    	Intent intent = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
								    	// Marks the group location screen as opened from this
								    	// plugin's first-time guide.
								    	intent.putExtra("KEY_INDICATOR_FROM_GET_LOCATION_PLUGIN", true);
								    	startActivity(intent);
								}
							});
						
						// The message is swapped for the guide text only on this first-time path;
						// the dialog set up earlier used the plain info text.
						infoGetFriendsLocationDialog.setMessage(getString(R.string.info_get_friends_location_content_with_guide_behavior));
						infoGetFriendsLocationDialog.show();
					}
					editor.putBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", true);
					editor.apply();
					getFriendsLocationSettingContainer.setVisibility(View.VISIBLE);
				}
				else{
					editor.putBoolean("GET_FRIENDS_LOCATION_PLUGIN_ENABLE_KEY", false);
					// Disabling also clears the never-display flag written by the push dialog's
					// checkbox.
					editor.putBoolean("GET_FRIENDS_LOCATION_PLUGIN_DIALOG_NEVER_DISPLAY", false);
					editor.apply();
					getFriendsLocationSettingContainer.setVisibility(View.GONE);
				}
			}
			
		});
	}

	private void setupDebugEnableLogic() {
		// Reset on each resume so taps from an earlier visit do not count.
		clickTimes = 0;
		
		View mainSettingHeader = findViewById(R.id.main_setting_header);
		mainSettingHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Secret code to toggle DEBUG mode: 20 clicks on the header.
				clickTimes++;
				// The twentieth tap flips the flag and restarts the count, so taps 20, 40, 60 and
				// so on alternate between enabling and disabling.
				if (clickTimes == 20){
					clickTimes = 0;
			    	Boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
			    	debugEnabled = !debugEnabled;
	            	editor.putBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", debugEnabled);
	            	editor.apply();
	            	
	            	if (debugEnabled){
	            		Toast.makeText(getApplication(), "Debug mode has activated!", Toast.LENGTH_LONG ).show();
	            		// Re-running setup shows the database button and attaches its click
	            		// listener, which onResume skipped while debug was off.
	            		setupDbManagerButton();
	            	}
	            	else{
	            		Toast.makeText(getApplication(), "Debug mode has deactivated!", Toast.LENGTH_LONG ).show();
	            		openDbManagerButton.setVisibility(View.GONE);
	            	}
				}
			}
		});
		
	}


	/**
	 * View that is not to be collapsed
	 * @param containerToKeepOpen
	 */
	private void collapseOtherDropDownMenus(View containerToKeepOpen) {
		// equals is called on the field, so a null argument simply matches nothing; each container
		// here is hidden unless it is the one passed in.
		if (!visibilitySelectionContainer.equals(containerToKeepOpen)) 
			visibilitySelectionContainer.setVisibility(View.GONE);
		
		if (!getLocationWhenSendingMessageContainer.equals(containerToKeepOpen))
			getLocationWhenSendingMessageContainer.setVisibility(View.GONE);
		
		if (!showRecipientAddressAsSelectionContainer.equals(containerToKeepOpen))			
			showRecipientAddressAsSelectionContainer.setVisibility(View.GONE);	
		
		if (!networkTypeSelectionContainer.equals(containerToKeepOpen))
			networkTypeSelectionContainer.setVisibility(View.GONE);
		
	}
	

	private void initSelectionContainer() {
		// All lookups go through the root so the containers and rows exist before any setup method
		// reads them; the two layouts are kept for later visibility changes.
		systemConfigurationView = findViewById(R.id.system_configuration_whole_container);
		showRecipientAddressAsSelectionContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.show_recipient_address_as_selection_container);
		visibilitySelectionContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.location_visibility_selection_container);
		getLocationWhenSendingMessageContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.getLocationWhenSendingMessageContainer);
		getMyLocationWhenStartupContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.getMyLocationWhenStartupContainer);		
		networkTypeSelectionContainer = (ViewGroup) systemConfigurationView.findViewById(R.id.network_type_selection_container);
		trustedPeopleLayout = (ViewGroup) systemConfigurationView.findViewById(R.id.trusted_people_text_linear_layout);
		networkTypeLayout = (ViewGroup) systemConfigurationView.findViewById(R.id.network_type_for_map_thumbnail_layout);
        
	}

	private void setupLocationVisibility() {
		final TextView locationVisibilityTextView = (TextView) systemConfigurationView.findViewById(R.id.location_visibility_text);
		// Example: if the stored value is 1, the label shows entry 1 and the container lists every
		// other entry.
		int visibilityIntValue = sharedPref.getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION", 
				MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY.getValueInt());
		locationVisibilityTextView.setText(visibilityTextStrings[visibilityIntValue]);
		// Passed the stored value so the trusted row is shown only for the trust-list choice.
		setupTrustedPeopleInfo( visibilityIntValue);
		setupLocationVisibilitySelectionContainer(locationVisibilityTextView);
		locationVisibilityTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				collapseOtherDropDownMenus(visibilitySelectionContainer);
				if (visibilitySelectionContainer.getVisibility() == View.VISIBLE)
					visibilitySelectionContainer.setVisibility(View.GONE);
				else
					visibilitySelectionContainer.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setupTrustedPeopleInfo(int visibilityIntValue) {
		// Only shows the row here; hiding it when another choice is picked is done by the picker's
		// click listener.
		if (visibilityIntValue == EnumLocationVisibility.TRUST_LIST.getValueInt())
			trustedPeopleLayout.setVisibility(View.VISIBLE);
		
		final TextView trustedPeopleText = (TextView) systemConfigurationView.findViewById(R.id.trusted_people_text);
		trustedPeopleText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes any open picker before leaving for the trust list screen.
				collapseOtherDropDownMenus(null);
				Intent intent = new Intent( context, TrustListActivity.class);
	    		startActivity(intent);
			}
		});
		
		// Get the trusted list string
		Handler handler = new Handler(){
			@Override
	        public void handleMessage(Message msg) { 
				String trustListString = (String) msg.getData().get( "KEY_TRUST_LIST_STRING");
				trustedPeopleText.setText(trustListString);
			}
		};
		
		// The trusted list text is filled in when this background task reports back, so it can lag
		// behind the rest of the screen.
		new GetTrustedListStringAsyncTask(handler, context).execute();
	}

	private void setupLocationVisibilitySelectionContainer(final TextView locationVisibilityTextView) {
        // Cleared first so each rebuild replaces earlier option views rather than adding
        // duplicates.
        visibilitySelectionContainer.removeAllViews();
        for (int i=0;i <visibilityTextStrings.length;i++){
        	final int finalI = i;
           	// Show only the other selections
        	if (finalI != sharedPref.getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION", 
        			MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY.getValueInt())){
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(visibilityTextStrings[finalI]);
                textView.setOnClickListener(
                	 new View.OnClickListener() {
                  	    public void onClick(View v) {
                  	    	visibilitySelectionContainer.setVisibility(View.GONE);
                  	    	
                  	    	// The trusted row follows the choice right away, before the preference
                  	    	// is written.
                  	    	if (finalI == EnumLocationVisibility.TRUST_LIST.getValueInt())
                  	    		trustedPeopleLayout.setVisibility(View.VISIBLE);
                  	    	else
                  	    		trustedPeopleLayout.setVisibility(View.GONE);
                  	    	
                  	    	locationVisibilityTextView.setText(visibilityTextStrings[finalI]);
                  	    	editor.putInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY_GET_FRIENDS_LOCATION", finalI);
                  	    	editor.apply();
                  	    	// Rebuilding after the write swaps the chosen option out of the list
                  	    	// and puts the old stored one back in.
                  	    	setupLocationVisibilitySelectionContainer(locationVisibilityTextView);
                  	    }
                      }
                );
                visibilitySelectionContainer.addView(textView);
            }
		}
			
	}

	private void setupGetLocationWhenSendingMessage() {
		final TextView getLocationWhenSendingMessageTextView = (TextView) systemConfigurationView.findViewById(R.id.getLocationWhenSendingMessageText);
    	// Read with an enum default, so a never-set preference shows that default's label.
    	int getLocationWhenSendingMessageIntValue = sharedPref.getInt( "SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", 
    			MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt());
		getLocationWhenSendingMessageTextView.setText(yesNoStrings[getLocationWhenSendingMessageIntValue]);
		// Builds the option list before the label's click listener, so opening it right away
		// already shows the alternatives.
		setupGetLocationWhenSendingMessageLabelContainer(getLocationWhenSendingMessageTextView);
		getLocationWhenSendingMessageTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Keeping this container open while closing the others lets the check below toggle
				// it.
				collapseOtherDropDownMenus(getLocationWhenSendingMessageContainer);			
				if (getLocationWhenSendingMessageContainer.getVisibility() == View.VISIBLE)
					getLocationWhenSendingMessageContainer.setVisibility(View.GONE);
				else
					getLocationWhenSendingMessageContainer.setVisibility(View.VISIBLE);
			}
		});		
	}

	private void setupGetLocationWhenSendingMessageLabelContainer(final TextView getLocationWhenSendingMessageTextView) {
        // Same rebuild pattern as the other pickers: clear, then add one view per option not
        // currently stored.
        getLocationWhenSendingMessageContainer.removeAllViews();
        for (int i=0;i <yesNoStrings.length;i++){
        	final int finalI = i;
           	// Show only the other selections
        	if (finalI != sharedPref.getInt( "SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", 
        			MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt())){
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(yesNoStrings[finalI]);
                textView.setOnClickListener(
                	 new View.OnClickListener() {
                  	    public void onClick(View v) {
                  	    	getLocationWhenSendingMessageContainer.setVisibility(View.GONE);
                  	    	getLocationWhenSendingMessageTextView.setText(yesNoStrings[finalI]);
                  	    	// The stored value is the yes/no array index, e.g. 0 for the first
                  	    	// entry.
                  	    	editor.putInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", finalI);
                  	    	editor.apply();
                  	    	// Called again so the list now offers the value that was just
                  	    	// replaced.
                  	    	setupGetLocationWhenSendingMessageLabelContainer(getLocationWhenSendingMessageTextView);
                  	    }
                      }
                );
                getLocationWhenSendingMessageContainer.addView(textView);
            }
		}
	}
	

	private void setupShowRecipientAddressAsInfo() {
	   	final TextView showRecipientAddressAsTextView = (TextView) systemConfigurationView.findViewById(R.id.show_recipient_address_as_text);
    	int showAddressAsInt = sharedPref.getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", 
    			MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS.getValueInt());
    	// Run before the label is set so the network row is shown when the stored choice is
    	// map-and-text.
    	setupNetworkTypeInfo(showAddressAsInt);
		showRecipientAddressAsTextView.setText(showAddressAsTextStrings[showAddressAsInt]);
		// The option list is built once here and again after each pick.
		setupShowRecipientAddressAsSelectionContainer(showRecipientAddressAsTextView);
		showRecipientAddressAsTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				collapseOtherDropDownMenus(showRecipientAddressAsSelectionContainer);
				
				if (showRecipientAddressAsSelectionContainer.getVisibility() == View.VISIBLE)
					showRecipientAddressAsSelectionContainer.setVisibility(View.GONE);
				else
					showRecipientAddressAsSelectionContainer.setVisibility(View.VISIBLE);
			}
		});		
	}
	
	private void setupShowRecipientAddressAsSelectionContainer(final TextView showAddressAsTextView) {
        showRecipientAddressAsSelectionContainer.removeAllViews();
        for (int i=0;i <showAddressAsTextStrings.length;i++){
        	final int finalI = i;
           	// Show only the other selections
        	if (finalI != sharedPref.getInt( "SHARED_PREFERRENCE_SHOW_ADDRESS_AS", 
        			MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS.getValueInt())){
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(showAddressAsTextStrings[finalI]);
                textView.setOnClickListener(
                	 new View.OnClickListener() {
                  	    public void onClick(View v) {
                  	    	// The network row is shown only for map-and-text, since the network
                  	    	// type setting applies only to that choice.
                  	    	if (finalI == EnumShowAddressAs.MAP_AND_TEXT.getValueInt())
                  	    		networkTypeLayout.setVisibility(View.VISIBLE);
                  	    	else
                  	    		networkTypeLayout.setVisibility(View.GONE);
                  	    	
                  	    	showRecipientAddressAsSelectionContainer.setVisibility(View.GONE);
                  	    	showAddressAsTextView.setText(showAddressAsTextStrings[finalI]);
                  	    	editor.putInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", finalI);
                  	    	editor.apply();
                  	    	// Rebuilding after the write removes the chosen option from the list
                  	    	// and restores the old one.
                  	    	setupShowRecipientAddressAsSelectionContainer(showAddressAsTextView);
                  	    }
                      }
               );
               showRecipientAddressAsSelectionContainer.addView(textView);
           }
		}

	}

	private void setupNetworkTypeInfo(int showAddressAsIntValue) {
		// Shows the row for map-and-text only; the address picker hides it for other choices.
		if (showAddressAsIntValue == EnumShowAddressAs.MAP_AND_TEXT.getValueInt())
			networkTypeLayout.setVisibility(View.VISIBLE);
		
		final TextView networkTypeTextView = (TextView) systemConfigurationView.findViewById(R.id.network_type_text);
		// The stored int indexes networkTextStrings, so it must stay below that array's length.
		int networkTypeInt = sharedPref.getInt("SHARED_PREFERRENCE_NETWORK_TYPE", MapyouAndroidConstants.DEFAULT_VALUE_NETWORK_TYPE.getValueInt());
		networkTypeTextView.setText(networkTextStrings[networkTypeInt]);
		// Built before the label listener so the first open already lists the alternatives.
		setupNetworkTypeSelectionContainer(networkTypeTextView);
		networkTypeTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				collapseOtherDropDownMenus(networkTypeSelectionContainer);
				if (networkTypeSelectionContainer.getVisibility() == View.VISIBLE)
					networkTypeSelectionContainer.setVisibility(View.GONE);
				else
					networkTypeSelectionContainer.setVisibility(View.VISIBLE);
			}
		});		
	}
	
	private void setupNetworkTypeSelectionContainer(final TextView networkTypeTextView) {
        // Cleared first so repeated rebuilds after each pick do not stack option views.
        networkTypeSelectionContainer.removeAllViews();
        for (int i=0;i <networkTextStrings.length;i++){
        	final int finalI = i;
        	// Re-reads the preference on each pass; after a pick, the new value is the one left
        	// out.
        	if (finalI != sharedPref.getInt("SHARED_PREFERRENCE_NETWORK_TYPE", MapyouAndroidConstants.DEFAULT_VALUE_NETWORK_TYPE.getValueInt())){
                TextView textView = (TextView) getLayoutInflater().inflate(R.layout.template_text_view_for_selection, null);
                textView.setText(networkTextStrings[finalI]);
                textView.setOnClickListener(
                	 new View.OnClickListener() {
                  	    public void onClick(View v) {
                 	    	networkTypeSelectionContainer.setVisibility(View.GONE);
                  	    	networkTypeTextView.setText(networkTextStrings[finalI]);
                  	    	// The index is stored as is, so the order of the network type labels
                  	    	// defines the meaning of each stored value.
                  	    	editor.putInt("SHARED_PREFERRENCE_NETWORK_TYPE", finalI);
                  	    	editor.apply();
                  	    	// Rebuilt after the write so the next opening offers every type except
                  	    	// the one just chosen.
                  	    	setupNetworkTypeSelectionContainer(networkTypeTextView);
                  	    }
                      }
                );
                networkTypeSelectionContainer.addView(textView);
            }
		}
	}
	
}
