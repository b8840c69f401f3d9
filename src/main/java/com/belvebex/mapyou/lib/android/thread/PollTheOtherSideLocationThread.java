package com.belvebex.mapyou.lib.android.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.listener.MapyouSignalStrengthListener;
import com.belvebex.mapyou.lib.android.service.CallRecordService;
import com.belvebex.mapyou.lib.android.ws.domain.WsCallRecord;

import org.springframework.web.client.RestClientException;

/**
 * A thread used to do polling to check if we have the other side GPS location
 * yet. When polling ends without a location, the signal strength listener is
 * disabled.
 */
public class PollTheOtherSideLocationThread extends Thread {

	private final CallRecordService callRecordService = CallRecordService
			.getInstance();
	private Context context;
	private Handler handler;
	private Long myRemoteCallRecordId;
	private CallRecord localCallRecord;
	private MapyouSignalStrengthListener mapyouSignalStrengthListener;

	/**
	 * run() reads every field set here, so call this before start(); otherwise run() fails and
	 * ends in its generic catch.
	 */
	public void init(Context context, Handler handler,
			Long myRemoteCallRecordId, CallRecord localCallRecord,
			MapyouSignalStrengthListener mapyouSignalStrengthListener) {
		this.context = context;
		this.handler = handler;
		this.myRemoteCallRecordId = myRemoteCallRecordId;
		this.localCallRecord = localCallRecord;
		this.mapyouSignalStrengthListener = mapyouSignalStrengthListener;
	}

	@Override
	public void run() {
		try {
			MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
			// The call record id is appended as a path segment; a null id becomes the text "null".
			String urlWithMyCallRecordIdParam = MapyouAndroidCommonUtils
					.GetFullURL(context,
							"/webservice/call_record/getTheOtherSideCallRecord")
					+ "/" + myRemoteCallRecordId;

			int[] sleepIntervals;
			if (localCallRecord.inOrOut.equals(EnumInOut.IN)) {
				// incoming calls use their own polling schedule
				sleepIntervals = MapyouAndroidConstants.POLL_SLEEP_SECONDS_CALL_IN;
			} else {
				sleepIntervals = MapyouAndroidConstants.POLL_SLEEP_SECONDS_CALL_OUT;
			}

			// Each entry is the number of seconds to wait before one poll, so the first request
			// only happens after the first wait, and the array length caps the number of polls.
			for (int pollingTimeIndex = 0; pollingTimeIndex < sleepIntervals.length; pollingTimeIndex++) {
				// sleep specific number of seconds every time to time when
				// doing polling
				Thread.sleep(sleepIntervals[pollingTimeIndex] * 1000);

				// A request is made only on Wi-Fi, or when online with enough signal; otherwise
				// this slot passes without a request and is not retried.
				if ((MapyouAndroidCommonUtils.IsWifiConnected(context))
						|| (MapyouAndroidCommonUtils.IsOnline(context) && mapyouSignalStrengthListener
								.isCurrentSignalStrengthEnough() == true)) {
					WsCallRecord wsCallRecord = null;
					try {
						// Handle the case when we cannot connect to our server
						// (we still want to continue polling for data in case
						// we are able to get it later)
						wsCallRecord = restTemplate.getForObject(
								urlWithMyCallRecordIdParam, WsCallRecord.class);
					} catch (RestClientException e) {
						Log.e("MAPYOU_ANDROID",
								"Error in Class PollTheOtherSideLocationThread method run(): ",
								e);
						// A failed request uses up this slot, and polling goes on with the next
						// interval.
						continue;
					}

					// A record missing either coordinate counts as not available yet.
					if ((wsCallRecord != null)
							&& (wsCallRecord.getLat() != null)
							&& (wsCallRecord.getLng() != null)) {
						Log.d("MAPYOU_ANDROID",
								"Lat and Lng is obtained by polling");

						// found the other side GPS location
						CallRecord callRecord = callRecordService
								.updateTheOtherSideLatLngInCallRecord(
										wsCallRecord.getLat(),
										wsCallRecord.getLng(),
										wsCallRecord.getAddress(),
										wsCallRecord.getRadius(),
										localCallRecord);

						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putLong("KEY_CALL_RECORD_ID",
								callRecord.getId());
						bundle.putDouble("KEY_THE_OTHER_SIDE_LAT",
								callRecord.theOtherSideLat);
						bundle.putDouble("KEY_THE_OTHER_SIDE_LNG",
								callRecord.theOtherSideLng);
						bundle.putInt(
								"KEY_POLLING_TIMES",
								pollingTimeIndex + 1); // need to plus one since
														// index starts from 0
						msg.setData(bundle);
						handler.sendMessage(msg);

						// Returning here skips disableListener(), so the signal strength listener
						// stays active after a successful poll.
						return;
					}
				}
			}

			// The other side location was not obtained - stop the signal
			// strength listener
			mapyouSignalStrengthListener.disableListener();

		} catch (InterruptedException e) {
			// An interrupt also skips disableListener() and sends no message.
			Log.d("MAPYOU_ANDROID",
					"Class PollTheOtherSideLocationThread method run(): "
							+ "Thread is interrupted!");
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID",
					"Error in Class PollTheOtherSideLocationThread method run(): ",
					e);
		}

	}
}
