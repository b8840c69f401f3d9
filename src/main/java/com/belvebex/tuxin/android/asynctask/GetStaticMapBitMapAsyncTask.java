/*
 * Builds a static map image for one call record on a background thread and posts the resulting
 * Bitmap to a Handler on the UI thread.
 */
package com.belvebex.tuxin.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.tuxin.android.service.MapService;

public class GetStaticMapBitMapAsyncTask extends AsyncTask<Void, Void, Bitmap>{
	private Context context;
	private Handler handler;
	private static MapService mapService = MapService.getInstance();
	
	private CallRecord localCallRecord;
	
	public GetStaticMapBitMapAsyncTask(Context context, Handler handler, CallRecord localCallRecord){
		this.context = context;
		this.handler = handler;
		this.localCallRecord = localCallRecord;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params) {
		// All image generation is delegated to MapService; this task only moves the result between
		// threads.
		return mapService.generateStaticMapImageBitmap(context, localCallRecord);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		// The bitmap is passed as is, so a null result from MapService reaches the receiver as an
		// empty value under this key.
		bundle.putParcelable("HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE", bitmap);
		msg.setData(bundle);
        handler.sendMessage(msg);
	}

}
