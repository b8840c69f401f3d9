/*
 * A base activity for screens with a message box and a send button, where each message carries the
 * sender's location. onPostCreate runs the subclass's initSendMessageComponent, finds the views
 * and reads the location preference. onResume restores the saved draft and may start a network
 * location lookup, which shows an animated icon until a result arrives. onPause records the leave
 * time, stops the lookup and saves the draft. Sending goes through setupSendMessageButton to
 * sendMessageOut, which starts SendMessageWithLocationAsyncTask with the current locationData.
 * locationData is shared by the lookup handler, onNewIntent, the redirect to the my-location
 * screen and sending.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.SendMessageWithLocationAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumYesNo;
import com.belvebex.mapyou.lib.android.domain.LocationData;
import com.belvebex.mapyou.lib.android.listener.RequestLocationListener;
import com.belvebex.mapyou.lib.android.service.MessageService;

import java.util.Date;

public abstract class AbstractSendMessageComponentActivity extends AbstractNavigationDrawerActivity
{
  protected   EditText messageEditText;
  protected   Button sendMessageButton;
  protected   MessageService messageService = MessageService.getInstance();
  View foundLocationContainer;
  ImageView foundLocationImageView;
  protected   View loadingGifView;
  /**
   * Read in onPostCreate from shared preferences. onResume compares it with EnumYesNo.YES's int
   * value, and only that value allows an automatic lookup.
   */
  Integer getLocationWhenSendingMessage;
  /**
   * Set in onPause. onResume uses it to decide whether the last location is recent enough to
   * reuse.
   */
  Date leaveTime;  
  protected   Long groupMemberId;
  protected   Boolean isGroupMessaging;
  protected   String receiverContactName;
  protected   String receiverPhoneNumber;
  
  RequestLocationListener locationListener;
  /**
   * Holds this activity so the anonymous handlers below can pass it to services and toasts.
   */
  Activity activity = this; // for using in handler   
  
  private Handler getLocationAnimationHandler;
  private Thread getLocationAnimationThread;
  private LocationData locationData = new LocationData();
  /**
   * Set at the start of sendMessageOut. It is cleared right away when no handler is given, or else
   * left for the caller's handler to clear. While it is set, onPause does not store the message
   * box text as a draft.
   */
  private boolean inTheProcessOfSendingMessage = false;
  
  /**
   * Changes how drafts are handled and what the send UI does while a message is sent.
   */
  protected Boolean fromGroupLocationActivity = false;
  /**
   * Set just before the my-location screen is started and reset on every onResume.
   */
  protected boolean redirectToMyLocationMapActivity = false;  
  
  /**
   * Runs in onPostCreate before the view lookups below, so the layout must already contain the
   * send button, the message field and the location views.
   */
  protected abstract void initSendMessageComponent();
  
  /**
   * The stored values are used later to key the draft, to send the message and to fill the extras
   * for the my-location screen.
   */
  protected void assignGroupMemberInfo(Long groupMemberId
                                     , Boolean isGroupMessaging
                                     , String receiverContactName
                                     , String receiverPhoneNumber
                                      )
  {
	this.groupMemberId = groupMemberId;
	this.isGroupMessaging = isGroupMessaging;
	this.receiverContactName = receiverContactName;
	this.receiverPhoneNumber = receiverPhoneNumber;
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    
    // Class equality is exact, so a subclass of the group location activity gets false.
    if (this.getClass().equals(MapyouAndroidConstants.groupLocationActivity)) 
    {	
      fromGroupLocationActivity  = true;	
    }
    else
    {
      fromGroupLocationActivity = false; 
    }    
      
    initSendMessageComponent();
    
    sendMessageButton = (Button) findViewById(R.id.send_message_button);    
    messageEditText = (EditText) findViewById(R.id.message_to_be_sent);
    
    foundLocationImageView = (ImageView) findViewById(R.id.location_found_icon);
    foundLocationContainer = findViewById(R.id.location_found_container);
    foundLocationContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) 
      {
        hideGuideBehaviourScreen();
    	redirectToMyLocationPage();
      }
    });
    
    getLocationWhenSendingMessage = sharedPref.getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", 
    		                                          MapyouAndroidConstants.DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE.getValueInt());
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
	super.onNewIntent(intent);
	
	final Bundle bundle = intent == null ? null: intent.getExtras();
	// Only an intent flagged as coming back from the my-location screen replaces locationData. The
	// icon then shows "found" only when both latitude and longitude are present.
	if (bundle != null && bundle.getBoolean("FROM_MY_LOCATION_ACTIVITY"))
	{
      locationData = (LocationData) bundle.getSerializable("GET_MY_LOCATION_DATA");
      if (locationData.getLatitude() != null && locationData.getLongitude() != null)
      {
        foundLocationImageView.setImageResource(R.drawable.get_location_icon);  
      }
      else
      {
        foundLocationImageView.setImageResource(R.drawable.location_disabled);
      }
	}
	  
	// onResume reads getIntent(), so storing this intent makes it see the flag and skip a new
	// lookup.
	setIntent(intent);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
    redirectToMyLocationMapActivity = false;
    
    // get store message draft in share preferrence
    if (!fromGroupLocationActivity)
    {
	  // The service delivers the draft text through this handler under
	  // KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF.
	  Handler handler = new Handler()
	  {
        @Override
        public void handleMessage(Message msg)
        {
          super.handleMessage(msg);
                    
          String messageInDraft = msg.getData().getString("KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF");
          messageEditText.setText(messageInDraft);
        }
	  };
	  
	  messageService.getStoreMessageDraftInSharePref(activity, groupMemberId, handler);
    }
    
    final Bundle bundle = (getIntent() == null ? null: getIntent().getExtras());  
    // A lookup needs the preference set to YES and no FROM_MY_LOCATION_ACTIVITY flag. A missing
    // bundle counts as having no flag.
    if (getLocationWhenSendingMessage.equals(EnumYesNo.YES.getValueInt()) 
    		&&
        (bundle == null 
          || (bundle != null && !bundle.getBoolean("FROM_MY_LOCATION_ACTIVITY"))
        )
       ) // come from my location activity, we don't need to get location
    {
      // Reuse needs a latitude that is neither null nor 0.0, and a return no later than leaveTime
      // plus CHECK_LOCATION_INTERVAL_IN_MESSAGE_HISTORY_PAGE. Returning exactly at the limit still
      // reuses it, because the check is !after. Any later return, or a first resume with leaveTime
      // null, starts a new lookup.
      Date currentTime = new Date();
      
      // a location was found less than 30 seconds before leaving, so it is reused
      if (leaveTime != null && locationData.getLatitude() != null && !locationData.getLatitude().equals(0.0)
            && (!currentTime.after(new Date(leaveTime.getTime() + MapyouAndroidConstants.CHECK_LOCATION_INTERVAL_IN_MESSAGE_HISTORY_PAGE)))
          )
      {
        if (locationData.getLatitude() == null || locationData.getLatitude().equals(0.0))
        {
      	  displayLocationDisabled();
        }
      }
      else 
      {
        getCurrentLocation();	
      }	
    }
  }
   
  protected void getCurrentLocation()
  {
    // With no network, no lookup starts. The icon is set to the first animation frame and a toast
    // is shown.
    if (!MapyouAndroidCommonUtils.IsNetworkAvailable(this))
    {
      foundLocationImageView.setImageResource(R.drawable.get_location_icon_0);
      MapyouAndroidCommonUtils.ShowToast(this, getString(R.string.network_is_not_available), 1500);
    }
    else
    {
      // Clears the previous fix so that a timeout leaves no stale location to be sent.
      clearParams();
      
      // Releases the wake lock taken below. On a timeout it shows the disabled icon and a toast.
      // Otherwise it stores the received location, stops the animation and shows the found icon.
      Handler handlerReceiveLocation = new Handler()
	  {
        @Override
        public void handleMessage(Message msg)
        {
          // release the wake lock
          MapyouAndroidCommonUtils.ReleaseWakeLock(getApplicationContext());
                    
          Bundle bundle = msg.getData();
          Boolean isLocationTimeout = bundle.getBoolean("KEY_LOCATION_TIME_OUT_INDICATOR");
          if (isLocationTimeout)
          {
            displayLocationDisabled();
            Toast.makeText(activity, getString(R.string.get_location_time_out), Toast.LENGTH_SHORT).show();
          }
          else
          {
            setLocationData( (LocationData)bundle.getSerializable("GET_MY_LOCATION_DATA") );
                        
            disableGetLocationAnimation();
            foundLocationImageView.setImageResource(R.drawable.get_location_icon);
          }
        }
	  };
	    
	  // The animation starts before the request, so it keeps running until the result handler,
	  // displayLocationDisabled or onPause removes it.
	  initGettingLocationAnimation();
	  
	  // acquire the wake lock while the location is being requested
	  MapyouAndroidCommonUtils.AcquireWakeLock(getApplicationContext());
	  // Uses the shared network location client. stopGetMyLocation later disconnects that same
	  // client.
	  locationListener = new RequestLocationListener(getApplicationContext()
			                                                      , handlerReceiveLocation
			                                                      , MapyouAndroidConstants.theOtherLocationClient
			                                                      , EnumLocationType.NETWORK);
	  locationListener.tryToGetLocation();
    }
  }
  
  private void disableGetLocationAnimation()
  {
	// Guards against calls made before any lookup has created the animation, such as onPause on a
	// first visit.
	if (getLocationAnimationHandler != null && getLocationAnimationThread != null)
	{
      getLocationAnimationHandler.removeCallbacks(getLocationAnimationThread);
	}
  }
  
  private void initGettingLocationAnimation()
  {
    // initialize the location progress indicator    
    getLocationAnimationHandler = new Handler();
    // Used only as a Runnable and never started, so run() executes on the handler's thread. Each
    // run shows one of eight frames, advancing 0→1…→7→0, and then reposts itself after 200, so it
    // loops until removeCallbacks.
    getLocationAnimationThread = new Thread()
    {
      Integer currentFrame = 0;
      
      @Override
      public void run()
      {
        switch(currentFrame)
        {
          case 0: foundLocationImageView.setImageResource(R.drawable.get_location_icon_0); currentFrame = 1; break;
          case 1: foundLocationImageView.setImageResource(R.drawable.get_location_icon_1); currentFrame = 2; break;
          case 2: foundLocationImageView.setImageResource(R.drawable.get_location_icon_2); currentFrame = 3; break;
          case 3: foundLocationImageView.setImageResource(R.drawable.get_location_icon_3); currentFrame = 4; break;
          case 4: foundLocationImageView.setImageResource(R.drawable.get_location_icon_4); currentFrame = 5; break;
          case 5: foundLocationImageView.setImageResource(R.drawable.get_location_icon_5); currentFrame = 6; break;
          case 6: foundLocationImageView.setImageResource(R.drawable.get_location_icon_6); currentFrame = 7; break;
          case 7: foundLocationImageView.setImageResource(R.drawable.get_location_icon_7); currentFrame = 0; break;
          default: break;
        }
      
        getLocationAnimationHandler.postDelayed(this, 200 );
      }
    };
    getLocationAnimationHandler.postDelayed(getLocationAnimationThread, 200);
  }
  
  protected void displayLocationDisabled()
  {
    disableGetLocationAnimation();
    foundLocationImageView.setImageResource(R.drawable.location_disabled);
  }
  
  protected void clearParams()
  {
	// A fresh LocationData replaces the old one instead of clearing the fields of the current
	// object.
	locationData = new LocationData();
  }
  
  protected void setupSendMessageButton(final Handler handler) 
  {
    sendMessageButton.setOnClickListener
    (
      new View.OnClickListener() 
      {
        @Override
        public void onClick(View v) 
        {
          // Only a completely empty field is refused. Text made only of spaces is still sent.
          if (messageEditText.getText().toString().equals(""))
          {
            Toast.makeText(getApplicationContext(), getString(R.string.please_input_message), Toast.LENGTH_SHORT).show();
          }
          else
          {
            sendMessageOut(handler);
          }
        }
      }
    );
  }
  
  protected void sendMessageOut(final Handler handler)
  {
	// indicate that we're in the processing of sending the message!
	setInTheProcessOfSendingMessage(true);
	  
	// The lookup stops before sending, so the message carries whatever locationData holds at this
	// point, which may have no fix.
	stopGetMyLocation();
	  
	// if no location has been found, display the location disabled icon
	if (locationData.getLatitude() == null || locationData.getLatitude().equals(0.0))
	{
	  disableGetLocationAnimation();
      foundLocationImageView.setImageResource(R.drawable.location_disabled);	 
	}
	
    String messageText = messageEditText.getText().toString();
    MapyouAndroidCommonUtils.HideSoftKeyboard(activity, messageEditText);
	  
    // On the group location screen, the input is locked and a loading view replaces the send
    // button until the caller's handler finishes. On other screens the field is cleared at once.
    if (fromGroupLocationActivity)
    {
      messageEditText.setEnabled(false);	
      loadingGifView = findViewById(R.id.loadingGif);
      loadingGifView.setVisibility(View.VISIBLE);
      sendMessageButton.setVisibility(View.GONE);
    }
    else
    {
      messageEditText.setText("");	
    }
    
    // Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on the
    // serial executor.
    new SendMessageWithLocationAsyncTask(this, messageText, isGroupMessaging, locationData, groupMemberId, null, handler)
         .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    
    // If handler is NOT NULL, we need to wait until the handleMessage of that handler get executed to indicate 
    // the SEND MESSAGE PROCESS is finished.
    if (handler == null)
    {
      setInTheProcessOfSendingMessage(false);
    }
  }
  
  protected void redirectToMyLocationPage()
  {
	// Passes the current location and receiver details. The screen sends locationData back with
	// FROM_MY_LOCATION_ACTIVITY, which onNewIntent handles.
	Intent intent = new Intent(this, MapyouAndroidConstants.myLocationMapActivity);
	intent.putExtra("GET_MY_LOCATION_DATA", locationData);
	intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", isGroupMessaging);
	intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
	intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", receiverContactName);
	intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", receiverPhoneNumber);
	
	if (fromGroupLocationActivity)
	{
      // This extra is added only for the group location screen.
      intent.putExtra("KEY_FROM_GROUP_LOCATION_ACTIVITY", true);  
	}
	  
	redirectToMyLocationMapActivity = true;
	startActivity(intent);
  }
  
  public String getReceiverPhoneNumber()
  {
    return receiverPhoneNumber;
  }

  public EditText getMessageEditText()
  {
	return messageEditText;
  }  

  /**
   * Called from both sendMessageOut and onPause. The shared client is disconnected only once this
   * activity has created a listener.
   */
  protected void stopGetMyLocation()
  {
    // release the wake lock
	MapyouAndroidCommonUtils.ReleaseWakeLock(this);

	// disconnect location client
	if (locationListener != null)
	{
	  MapyouAndroidConstants.theOtherLocationClient.disconnect();
	}
  }

  @Override
  protected void onPause()
  {
	super.onPause();
	  
    // Recorded so the next onResume can measure how long the screen was away.
    leaveTime = new Date();
	  
	stopGetMyLocation();
	disableGetLocationAnimation();
	  
	// Without a complete fix, the icon is reset to the first frame rather than left on whichever
	// frame the stopped animation last showed.
	if (locationData.getLatitude() == null || locationData.getLongitude() == null)
	{
      foundLocationImageView.setImageResource(R.drawable.get_location_icon_0);    
	}
	  
    // store message draft in share preferrence
	if (!isInTheProcessOfSendingMessage())
	{
	  messageService.storeMessageDraftInSharePref(activity, groupMemberId, messageEditText.getText().toString());
	}
  }

  public LocationData getLocationData()
  {
    return locationData;
  }

  /**
   * Called by the lookup handler with the received location, which replaces the shared instance
   * used for sending and redirects.
   */
  public void setLocationData(LocationData locationData)
  {
    this.locationData = locationData;
  }

  public boolean isInTheProcessOfSendingMessage()
  {
    return inTheProcessOfSendingMessage;
  }

  public void setInTheProcessOfSendingMessage(boolean inTheProcessOfSendingMessage)
  {
    this.inTheProcessOfSendingMessage = inTheProcessOfSendingMessage;
  }
}
