/*
 * Reads the device call log through the content resolver, turns rows into CallHistory objects, and
 * builds the grouped call list that the UI shows. getCallHistoryList gives the newest-first list.
 * getGroupOfCallHistory splits it into bursts of calls to one number.
 * removeCallHistoryAsPerPhoneNumber can narrow those groups to one number.
 * generateCursorAsPerGroupCallHistory turns the groups into a MatrixCursor with one row per group.
 * Helper methods wire a dial button and fill a name and photo view for the other party.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.CallHistory;
import com.belvebex.mapyou.lib.android.domain.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CallHistoryService {

	/**
	 * Created on the first getInstance call and reused after that; there is no locking around the
	 * creation.
	 */
	private static CallHistoryService instance = null;

	private static PhoneBookService phoneBookService = PhoneBookService.getInstance();
	
	private CallHistoryService() {

	}

	public static CallHistoryService getInstance() {
		if (instance == null) {
			instance = new CallHistoryService();
		}
		return instance;
	}

	/**
	 * Returns the newest call-log row, or null when nothing matches or the query throws. A null
	 * number leaves the where clause null, so every number matches.
	 */
	public CallHistory getLastCallHistoryByPhoneNumber(Context context, String phoneNumber) {

		CallHistory callHistory = null;

		String where = null;

		if (phoneNumber != null) {
			where = MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB(
					MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber),
					android.provider.CallLog.Calls.NUMBER);
		}

		// The row limit is added to the sort-order string, so the provider returns only the single
		// newest row.
		String orderBy = CallLog.Calls.DATE + " desc limit 1";

		Cursor callHistoryCursor = context.getContentResolver().query(
				callhistoryContentUri, projection,
				where, null, orderBy);

		try {
			if (callHistoryCursor != null && callHistoryCursor.getCount() > 0) {

				// A new cursor sits before the first row, so one moveToNext lands on the first
				// (newest) row.
				callHistoryCursor.moveToNext();

				callHistory = getCallHistoryByCursor(callHistoryCursor);
			}
		} catch (Exception ex) {
			Log.e("MAPYOU_ANDROID",
					"Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ",
					ex);
		} finally {
			if (callHistoryCursor != null) {
				callHistoryCursor.close();
			}
		}

		return callHistory;
	}

	public CallHistory getLastCallHistory(Context context) {

		return getLastCallHistoryByPhoneNumber(context, null);

	}

	/**
	 * A null id returns null without running a query; otherwise at most the first matching row is
	 * mapped.
	 */
	public CallHistory getCallHistoryById(Context context, Long callLogId) {

		CallHistory callHistory = null;

		if (callLogId != null) {

			String where = Calls._ID + "=" + callLogId;

			Cursor callHistoryCursor = context.getContentResolver().query(
					callhistoryContentUri, projection,
					where, null, null);

			try {
				if (callHistoryCursor != null
						&& callHistoryCursor.getCount() > 0) {

					callHistoryCursor.moveToNext();

					callHistory = getCallHistoryByCursor(callHistoryCursor);
				}
			} catch (Exception ex) {
				Log.e("MAPYOU_ANDROID",
						"Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ",
						ex);
			} finally {
				if (callHistoryCursor != null) {
					callHistoryCursor.close();
				}
			}
		}
		return callHistory;
	}
	
	public List<CallHistory> getCallHistoryList(Context context) {

		// Takes at most the 1000 newest calls, which keeps the list newest first as
		// getGroupOfCallHistory expects.
		String orderBy = CallLog.Calls.DATE + " desc limit 1000";
		
		String where = null;

		Cursor callHistoryCursor = context.getContentResolver().query(
				callhistoryContentUri, projection,
				where, null, orderBy);

		List<CallHistory> callHistoryList = null;
		
		try {
			 callHistoryList = new ArrayList<CallHistory>();
			 
			// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
			// an empty list is returned.
			callHistoryCursor.moveToFirst(); 

			while (!callHistoryCursor.isAfterLast()) {
				CallHistory callHistoryForList = getCallHistoryByCursor(callHistoryCursor);
				callHistoryList.add(callHistoryForList);
				callHistoryCursor.moveToNext();
			}
		} catch (Exception ex) {
			Log.e("MAPYOU_ANDROID",
					"Error in class CallHistoryService, method getCallHistoryList: ",
					ex);
			// Any failure while mapping rows returns null, not a partly filled list.
			return null;
		} finally {
			callHistoryCursor.close();
		}
		return callHistoryList;
	}

	/**
	 * getCallHistoryByCursor looks these columns up by name, so removing one makes
	 * getColumnIndexOrThrow throw and the calling query return null.
	 */
	final String[] projection = { "_id",
	        android.provider.CallLog.Calls.NUMBER,
			android.provider.CallLog.Calls.DURATION,
			android.provider.CallLog.Calls.TYPE,
			android.provider.CallLog.Calls.DATE };

	/**
	 * Maps the cursor's current row without moving it. Every value is kept as a string; DATE holds
	 * epoch milliseconds, which getGroupOfCallHistory parses later.
	 */
	private CallHistory getCallHistoryByCursor(Cursor callHistoryCursor) {

		CallHistory callHistory = new CallHistory();

		callHistory.setId(callHistoryCursor.getString(callHistoryCursor
				.getColumnIndexOrThrow(CallLog.Calls._ID)));

		callHistory.setPhoneNumber(callHistoryCursor.getString(callHistoryCursor
				.getColumnIndexOrThrow(Calls.NUMBER)));

		callHistory.setDuration(callHistoryCursor.getString(callHistoryCursor
				.getColumnIndexOrThrow(Calls.DURATION)));

		callHistory.setType(callHistoryCursor.getString(callHistoryCursor
				.getColumnIndex(Calls.TYPE)));

		callHistory.setCreatedDate(callHistoryCursor.getString(callHistoryCursor
				.getColumnIndexOrThrow(Calls.DATE)));

		return callHistory;

	}

	public static final Uri callhistoryContentUri = Uri
			.parse("content://call_log/calls");

	/**
	 * With a null number the button gets no listener. Otherwise the number is resolved through the
	 * phone book only on click, just before ACTION_CALL is started.
	 */
	public void setupCallButtonListener(final Context context, View callButton,
			final String phoneNumber) {
		if (phoneNumber != null) {

			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					SharedPreferences sharedPref = context.getSharedPreferences(
							"COOL_DIAN_SHARED_PREFERRENCES",
							Context.MODE_PRIVATE);

					Editor editor = sharedPref.edit();
					// Sets a back-navigation flag in shared preferences before the dialer opens,
					// so other code reading this key can see that the user left for a call.
					editor.putBoolean(
							"GO_BACK_FROM_INTERNAL_PAGE",
							true);
					editor.apply();
					
					String finalCorrectPhoneNumber = phoneBookService.getPhoneNumberInPhoneBookByPhoneNumber(context, phoneNumber);
					
					final Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + finalCorrectPhoneNumber));

					context.startActivity(call);
				}
			});
		}
	}

	/**
	 * Changes each view only when there is a non-empty value and, for the photo, a loaded bitmap;
	 * otherwise the view keeps whatever it already showed.
	 */
	public void setupFullNameAndPhotoView(Context context, User theOtherSideLocalUser,
			TextView fullNameTextView, ImageView photoImageView) {

		if (theOtherSideLocalUser != null) {

	        String fullName = theOtherSideLocalUser.fullName;

			if (fullName != null && !"".equals(fullName)) {
				fullNameTextView.setText(fullName);
			}
		}

		String photoPath = theOtherSideLocalUser != null ? theOtherSideLocalUser.photoPath : null;

		if (photoPath != null && !"".equals(photoPath)) {

			Bitmap theOtherSideUserPhotoFromLocal = MapyouAndroidCommonUtils.GetPhotoBitmap(
					context, photoPath,
					null, null);

			if (theOtherSideUserPhotoFromLocal != null) {
				photoImageView.setImageBitmap(theOtherSideUserPhotoFromLocal);
			}
		}
	}

	/**
	 * Counts the matching call-log rows, or all rows when phoneNumber is null; returns 0 if
	 * reading the count throws.
	 */
	public int getTotalCountOfCallHistories(Context context, String phoneNumber) {
		
		String where = null;

		if (phoneNumber != null) {
			where = MapyouAndroidCommonUtils.GeneratePhoneNumberWhereClauseForDB(
					MapyouAndroidCommonUtils.RemoveSpecialCharactersForPhoneNumber(phoneNumber),
					Calls.NUMBER);
		}

		Cursor callHistoryCursor = context.getContentResolver().query(
				callhistoryContentUri, projection,
				where, null, null);
		try {
			return callHistoryCursor.getCount();
		} catch (Exception ex) {
			Log.e("MAPYOU_ANDROID",
					"Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ",
					ex);
			return 0;
		} finally {
			callHistoryCursor.close();
		}
	}

	/**
	 * Splits a newest-first list into groups of consecutive calls. A call joins the current group
	 * when it has the same number as the previous kept call and is less than 300000 ms (five
	 * minutes) older than that call. An empty input yields one empty group.
	 */
	public List<List<CallHistory>> getGroupOfCallHistory(
			List<CallHistory> callHistoryList) {

		if (callHistoryList == null) {
			return null;
		}

		List<List<CallHistory>> groupOfCallHistoryList = new ArrayList<List<CallHistory>>();

		List<CallHistory> callHistoryListElement = new ArrayList<CallHistory>();

		CallHistory previousCallHistory = null;
		for (CallHistory currentCallHistory : callHistoryList) {

			if (previousCallHistory == null) {
				previousCallHistory = currentCallHistory;
				callHistoryListElement.add(currentCallHistory);
				continue;
			}

			String previousCallHistoryCreateDate = previousCallHistory.getCreatedDate();

			String currentCallHistoryCreateDate = currentCallHistory.getCreatedDate();

			String possibleGroupingPhoneNumberForCurrentCallHistory = currentCallHistory
					.getPhoneNumber();

			String possibleGroupingPhoneNumberForPreviousCallHistory = previousCallHistory
					.getPhoneNumber();
			
			// Entries with no date or number are dropped and do not become the previous call, so
			// the next entry is compared with the last kept one.
			if (currentCallHistoryCreateDate == null
					|| possibleGroupingPhoneNumberForCurrentCallHistory == null) {
				continue;
			}
			// calls to the same number within five minutes form one group
			if ((possibleGroupingPhoneNumberForCurrentCallHistory
					.equals(possibleGroupingPhoneNumberForPreviousCallHistory))
					&& (new Date(Long.parseLong(previousCallHistoryCreateDate)
							- 300000L)
							.before(new Date(Long
									.parseLong(currentCallHistoryCreateDate))))) {
				callHistoryListElement.add(currentCallHistory);
			} else {
				groupOfCallHistoryList.add(callHistoryListElement);
				callHistoryListElement = new ArrayList<CallHistory>();
				callHistoryListElement.add(currentCallHistory);
			}

			previousCallHistory = currentCallHistory;
		}

		groupOfCallHistoryList.add(callHistoryListElement);

		return groupOfCallHistoryList;
	}

	/**
	 * in each row of the cursor being returned, column _id stores the first
	 * _id/callLogId of the group of call histories, column call_log_ids stores
	 * all the call log ids in the group of call histories linked by ",", column
	 * call_types stores all the call log types in the group of call histories
	 * linked by ","
	 */
	public Cursor generateCursorAsPerGroupCallHistory(
			List<List<CallHistory>> groupOfCallHistory) {

		if (groupOfCallHistory == null) {
			return null;
		}

		// The fixed indexes used for cursorRow below follow this order: 0 ids, 1 date, 2 number, 3
		// types, 4 _id.
		final String[] groupCursorColumns = { "call_log_ids",
				"created_date", "phone_number", "call_types",
				"_id" };

		MatrixCursor cursor = new MatrixCursor(groupCursorColumns);

		for (List<CallHistory> callHistoryList : groupOfCallHistory) {

			String[] cursorRow = new String[groupCursorColumns.length];

			StringBuilder callLogIdStringBuilder = new StringBuilder();

			StringBuilder callTypeStringBuilder = new StringBuilder();

			for (int i = 0; i < callHistoryList.size(); ++i) {

				// The first entry is the newest in its group, so its date, number and id stand for
				// the whole row.
				if (i == 0) {
					cursorRow[1] = callHistoryList.get(i).getCreatedDate();
					cursorRow[2] = callHistoryList.get(i).getPhoneNumber();
					cursorRow[4] = callHistoryList.get(i).getId();
				}

				callLogIdStringBuilder.append(callHistoryList.get(i).getId()
						+ ",");
				callTypeStringBuilder.append(callHistoryList.get(i).getType()
						+ ",");
			}

			// Removes the trailing comma that the loop appends; for example, "12,11,10," becomes
			// "12,11,10".
			cursorRow[0] = callLogIdStringBuilder.substring(0,
					callLogIdStringBuilder.length() - 1);
			cursorRow[3] = callTypeStringBuilder.substring(0,
					callTypeStringBuilder.length() - 1);

			cursor.addRow(cursorRow);
		}
		return cursor;

	}

	/**
	 * Works on the given list in place, keeping only groups whose first call has a number that
	 * IsPhoneNumberEqual matches with phoneNumber. A null argument leaves the list unchanged.
	 */
	public void removeCallHistoryAsPerPhoneNumber(String phoneNumber,
			List<List<CallHistory>> groupOfCallHistory) {

		if (groupOfCallHistory == null || phoneNumber == null) {
			return;
		}

		// concurrent modification exception
		for (Iterator<List<CallHistory>> it = groupOfCallHistory.iterator(); it
				.hasNext();) {

			List<CallHistory> listOfCallHistory = it.next();

			// The empty branch keeps a matching group; only groups that do not match reach
			// it.remove().
			if (listOfCallHistory != null && listOfCallHistory.get(0) != null
					&& listOfCallHistory.get(0).getPhoneNumber() != null
					&& MapyouAndroidCommonUtils
							.IsPhoneNumberEqual(
									listOfCallHistory.get(0).getPhoneNumber(),
									phoneNumber)) {

			} else {
				it.remove();
			}
		}
	}

}
