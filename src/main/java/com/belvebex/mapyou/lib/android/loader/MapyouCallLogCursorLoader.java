/*
 * Loads the device's call history on a background thread, groups it through CallHistoryService,
 * optionally drops the groups tied to one phone number, and turns the remaining groups into the
 * Cursor handed to the loader's client. The service instance is static, so every loader of this
 * type shares it.
 */
package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.CallHistory;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;

import java.util.List;

public class MapyouCallLogCursorLoader extends CursorLoader {
	
	private static final CallHistoryService callHistoryService = CallHistoryService.getInstance();
	
	private String phoneNumber;
	
	public MapyouCallLogCursorLoader(Context context, String phoneNumber) {
		super(context);
		this.phoneNumber = phoneNumber;
	}

	@Override
	public Cursor loadInBackground() {
	  List<CallHistory> callHistories = callHistoryService.getCallHistoryList(getContext());
		Cursor historyCursor = null;
		// A null or empty history skips grouping and returns a null cursor, so callers must treat
		// null as no history.
		if(callHistories != null && callHistories.size() != 0) {
			List<List<CallHistory>> groupedCallHistories = callHistoryService.getGroupOfCallHistory(callHistories);
			if (phoneNumber != null) {
				callHistoryService.removeCallHistoryAsPerPhoneNumber(phoneNumber, groupedCallHistories);
			}
			historyCursor = callHistoryService.generateCursorAsPerGroupCallHistory(groupedCallHistories);
		}
    
	  return historyCursor;
	}
}
