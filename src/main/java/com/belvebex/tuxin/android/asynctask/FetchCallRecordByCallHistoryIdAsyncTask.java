/*
 * Looks up call records for a list of call-history ids on a background thread, picks one, loads
 * its static map thumbnail and hands both to a Handler on the UI thread. A record that has the
 * other side's address wins at once; otherwise the first record that has only this device's
 * address is used. doInBackground stores the bitmap in a field that onPostExecute reads later, so
 * both steps must run on the same task instance in that order.
 */
package com.belvebex.tuxin.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallRecordService;
import com.belvebex.tuxin.android.service.MapService;

public class FetchCallRecordByCallHistoryIdAsyncTask extends AsyncTask<Void, Void, CallRecord> {
	private CallRecordService callRecordService = CallRecordService.getInstance();
	private static MapService mapService = MapService.getInstance();

	private Context context;
	private Handler handler;
	private String[] callHistoryIds;
	/**
	 * Chooses between the small and the large stored image path when the thumbnail is loaded.
	 */
	private boolean wantSmallThumbnail;
	/**
	 * Set in doInBackground and read in onPostExecute; it is reset to null first, so a run that
	 * finds no record sends no bitmap.
	 */
	private Bitmap locationMapThumbnailBitmap;
	
	public FetchCallRecordByCallHistoryIdAsyncTask(
			Context context,
			Handler handler,
			String[] callHistoryIds,
			boolean wantSmallThumbnail) {
		this.context = context;
		this.handler = handler;
		this.callHistoryIds = callHistoryIds;
		this.wantSmallThumbnail = wantSmallThumbnail;
	}
	
	@Override
	protected CallRecord doInBackground(Void... params) {
		try{
			locationMapThumbnailBitmap = null;
			
			CallRecord resEntity = null;
			CallRecord onlyMyInfoCallRecord = null;
			
			// Example: for ids {"5","7","9"}, where 5 has only my address and 7 has the other
			// side's address, record 7 is returned; if 7 lacked it too, record 5 would be used. A
			// non-numeric id makes Long.parseLong throw, which ends in a null result.
			for(String callHistoryId : callHistoryIds){
				CallRecord callRecordEntity = callRecordService.getCallRecordByLinkedHistoryId(Long.parseLong(callHistoryId));
				if(callRecordEntity != null){
					if(callRecordEntity.theOtherSideAddress != null) {
						//如果有他人的信息，直接中断循环，找到了
						resEntity = callRecordEntity;
						locationMapThumbnailBitmap = mapService.getStaticMapThumbnail(context, wantSmallThumbnail ? resEntity.staticMapImagePathSmall : resEntity.staticMapImagePathLarge);
						return resEntity;
					}else if(callRecordEntity.theOtherSideAddress == null && callRecordEntity.myAddress != null && (onlyMyInfoCallRecord == null)){
						//找到的call record里,没有他人的信息但有自己的信息，需要先罗列一下
						onlyMyInfoCallRecord = callRecordEntity;
					}
				}
			}
			
			if(onlyMyInfoCallRecord != null){
				locationMapThumbnailBitmap = mapService.getStaticMapThumbnail(context, wantSmallThumbnail ? onlyMyInfoCallRecord.staticMapImagePathSmall : onlyMyInfoCallRecord.staticMapImagePathLarge);
				return onlyMyInfoCallRecord;
			}
			
		}catch(Exception e){
			// Any exception, whether from the lookup or from loading the thumbnail, falls through
			// to the null return below.
			Log.e("MAPYOU_ANDROID", "Error in class FetchLocalStoreInfoByPhoneNumberAsyncTask, method doInBackground: ", e);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(CallRecord callRecord) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		// A null result is replaced by an empty CallRecord, so the receiver always finds a record
		// under this key and must check its fields; the bitmap may still be null.
		bundle.putSerializable("HANDLER_KEY_CALL_RECORD", callRecord == null ? new CallRecord() : callRecord);
		bundle.putParcelable("KEY_STATIC_MAP_IMAGE_BITMAP", locationMapThumbnailBitmap);
		msg.setData(bundle);
        handler.sendMessage(msg);
	}
	
	
	
}
