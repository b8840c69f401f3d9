package com.belvebex.tuxin.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapView;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.listener.MyLocationListener;
import com.belvebex.tuxin.android.service.MapService;
import com.belvebex.tuxin.android.systemservice.CallMonitorSystemService;

/**
 * Full-screen map shown in place of the ringing overlay during a call. It restores the overlay on
 * back or on the return icon, and it closes when the finish broadcast arrives.
 */
public class MapRingingActivity extends Activity {
	private static MapService mapService = MapService.getInstance();
	private FinishMessageReceiver finishMessageReceiver;
	
	 // Set method variable for easy access of this instance.
    private Activity activity = this;
	
	// MapView instance. It will display Baidu Map.
    private MapView mMapView;
    
	// The instance of the listener which do locating for contact's phone once enterred map screen.
	MyLocationListener myLocationListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Failures are only logged, so the activity can come up with fields unset.
    	try {
	        super.onCreate(savedInstanceState);
	        
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // Ask for portrait mode only.
	        
	        // Register message receiver which will finish this screen once the message is received.
	        registerFinishMessageReceiver();	
	        
	        // Display the map screen.
	        setContentView(R.layout.map_screen_for_ringing);
	       
	        mMapView = (MapView) findViewById(R.id.map);
	        
	        View baiduMapViewContainer = findViewById(R.id.baiduMapFrameLayout);
	                
	        // Remove the ringing screen.
	        CallMonitorSystemService.wm.removeView(CallMonitorSystemService.ringingView);
	        
	        // Set up the return icon so the user can come back to the ringing screen.
	        setupReturnIconInBaiduMap(baiduMapViewContainer);
    	} catch (Exception e) {
    		Log.e("MAPYOU_ANDROID", "Error occured in class MapRingingActivity, method onCreate: ", e);
    	}
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
        // Back restores the ringing overlay and finishes this screen. The key still passes to
        // super.
        case KeyEvent.KEYCODE_BACK:     // 返回键，回到来电画面
        	goBackToRingingScreen();
            break;
        }
    	return super.onKeyDown(keyCode, event);
    }
	
	 /**
     * Register message receiver.
     */
    private void registerFinishMessageReceiver() {
    	// Register finish message receiver to handle ringing stop event.
		finishMessageReceiver = new FinishMessageReceiver();
		// A local broadcast, so only senders inside this app can close the screen.
		LocalBroadcastManager.getInstance(activity)
				.registerReceiver(finishMessageReceiver,
						new IntentFilter("INTENT_FILTER_FINISH_MESSAGE_RECEIVER"));
    }
    
    /**
	 * Monitoring the broadcast message coming from monitor system service, shuts down current activity.
	 */
	private class FinishMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregister first so a repeated broadcast cannot reach an already finishing activity.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			
			activity.finish();
		}
	}
    
    /**
     * 处理退回到通知Icon画面的事件。
     */
    private void setupReturnIconInBaiduMap(View baiduMapViewContainer) {
    	View returnFromFullScreenView = baiduMapViewContainer.findViewById(R.id.return_from_full_screen);
    	returnFromFullScreenView.setVisibility(View.VISIBLE);
    	returnFromFullScreenView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					goBackToRingingScreen();
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in Class LatLngService, method setupReturnIconInBaiduMap, returnFromFullScreenView.setOnClickListener onClick", e);
				}
			}
		});
    }
    
    /**
     * 处理从大屏幕百度地图返回来电画面的事件。
     */
    private void goBackToRingingScreen() {
    	// The task goes to the back before the overlay is re-added, so the ringing overlay is what
    	// stays in front.
    	moveTaskToBack(true);     
		
		//显示原来的通知画面，
		CallMonitorSystemService.wm.addView(CallMonitorSystemService.ringingView, CallMonitorSystemService.paramsForRingingView);
    	
		// 并finish掉地图画面。
		this.finish();
    }
    
    @Override
    public void onAttachedToWindow(){   
        Window window = getWindow();   
        // These flags let the map light the screen, show over the lock screen and stay on during
        // the call.
        window.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED  
                        | LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_KEEP_SCREEN_ON);   
        
    }  
    
    /**
     * Handle the actions needed to perform when the system come back from the background to the foreground.
     */
	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		
		// Unlike MapActivity, no location type is passed; displayDynamicMap gets null.
		displayBaiduMapAndLocation();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by back or the return icon brings no finish broadcast to unregister it.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(finishMessageReceiver);
		// mMapView stays null if onCreate threw before it was assigned.
		if (null != mMapView) {
			mMapView.onDestroy();
		}
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		MapyouAndroidConstants.myLocationClient.disconnect();
	}
	
	private void displayBaiduMapAndLocation() {
		CallRecord callRecord = (CallRecord)this.getIntent().getSerializableExtra("KEY_CALL_RECORD");
		myLocationListener = new MyLocationListener(this, mMapView.getMap());
		mapService.displayDynamicMap(this, callRecord, mMapView, this.findViewById(R.id.two_layer_markers_icon_container),
				(ImageView)this.findViewById(R.id.my_location_button), this.findViewById(R.id.my_location_button_container), myLocationListener, null);
	}
}
