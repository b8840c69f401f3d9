package com.belvebex.tuxin.android.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.ImageView;

import com.baidu.mapapi.map.MapView;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.tuxin.android.R;
import com.belvebex.tuxin.android.listener.MyLocationListener;
import com.belvebex.tuxin.android.service.MapService;

/**
 * Shows a call record's location on a Baidu map. The map, listener and location type are rebuilt
 * from the intent on every resume.
 */
public class MapActivity extends AbstractBaseActivity {
	private static MapService mapService = MapService.getInstance();
	
	// MapView instance. It will display Baidu Map.
    MapView mMapView;
    
	// The instance of the listener which do locating for contact's phone once enterred map screen.
	MyLocationListener myLocationListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  // Ask for portrait mode only.
        
        getSupportActionBar().setTitle(R.string.location_info);
        
        // Display the map screen.
        setContentView(R.layout.map_screen_for_ringing);
       
        mMapView = (MapView) findViewById(R.id.map);
    }
    
    /**
     * Handle the actions needed to perform when the system come back from the background to the foreground.
     */
	@Override
	protected void onResume() {
		// The MapView gets each lifecycle call forwarded from this activity.
		mMapView.onResume();
		super.onResume();
		
		CallRecord callRecord = (CallRecord)this.getIntent().getSerializableExtra("KEY_CALL_RECORD");
		
		// The intent must carry extras. An absent or empty LOCATION_TYPE_FOR_MAP leaves
		// locationType null; any other value must match an EnumLocationType name or valueOf
		// throws.
		String locationTypeName = this.getIntent().getExtras().getString("LOCATION_TYPE_FOR_MAP");
		EnumLocationType locationType = null;
		if (locationTypeName != null && !locationTypeName.equals("")) {
			locationType = EnumLocationType.valueOf(locationTypeName);
		}
		// A new listener replaces the previous one on each resume.
		myLocationListener = new MyLocationListener(this, mMapView.getMap());
		mapService.displayDynamicMap(this, callRecord, mMapView, this.findViewById(R.id.two_layer_markers_icon_container),
				(ImageView)this.findViewById(R.id.my_location_button), this.findViewById(R.id.my_location_button_container), myLocationListener, locationType);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != mMapView) {
			mMapView.onDestroy();
		}
	}
	
	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
		// The shared location client is disconnected every time this screen leaves the foreground.
		MapyouAndroidConstants.myLocationClient.disconnect();
	}
}
