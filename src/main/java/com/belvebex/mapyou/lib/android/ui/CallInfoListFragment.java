/*
 * Groups a call-history cursor into day sections and renders a row's call-type icons and call
 * count. When a load finishes, the rows are scanned once to place a header wherever the day
 * changes, the cursor goes to the subclass adapter, and the headers go to the sectioned adapter
 * from BaseListFragment. initializeView hides the icons, addresses and count so that
 * displayCallTypeIcon shows only what the current row needs.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.ui.viewholder.CallHistoryItemViewHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list view representation of visible call info(s).
 */
public abstract class CallInfoListFragment extends BaseListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null && getActivity() != null) {
			int firstNowPosition = -1;

			List<SimpleSectionedListAdapter.Section> sections = new ArrayList<SimpleSectionedListAdapter.Section>();
			// The cursor is walked before being swapped in; CursorAdapter moves it to each row's
			// position itself, so leaving it past the end does no harm.
			cursor.moveToFirst();
			long previousDate = -1;
			Date today = new Date();
			while (!cursor.isAfterLast()) {
				// created_date is read as text and parsed to a long; a non-numeric value throws
				// NumberFormatException and ends the load handling.
				long callingTime = Long.parseLong(cursor.getString(cursor
						.getColumnIndexOrThrow("created_date")));
				// previousDate starts at -1, so the first row is compared against that; with rows
				// dated Mon, Mon, Tue a header is added at position 2, while position 1 gets none.
				if (!MapyouAndroidCommonUtils.IsSameDay(previousDate, callingTime)) {
					sections.add(new SimpleSectionedListAdapter.Section(
							cursor.getPosition(), MapyouAndroidCommonUtils
									.GetFormatDateTime(getActivity(),
											callingTime, today)));
				}
				previousDate = callingTime;

				cursor.moveToNext();
			}
			getCursorAdapter().swapCursor(cursor);
			SimpleSectionedListAdapter.Section[] dummy = new SimpleSectionedListAdapter.Section[sections
					.size()];
			// Sections hold raw cursor positions, which is why positionToSectionedPosition is
			// applied before scrolling.
			mAdapter.setSections(sections.toArray(dummy));

			if (mScrollToNow && firstNowPosition != -1) {
				firstNowPosition = mAdapter
						.positionToSectionedPosition(firstNowPosition);
				getListView().setSelectionFromTop(firstNowPosition,
						getResources().getDimensionPixelSize(R.dimen.list_scroll_top_offset));
				mScrollToNow = false;
			}

		}
	}

	public void displayCallTypeIcon(Context context,
			CallHistoryItemViewHolder callHistoryItemViewHolder,
			String callTypesString) {

		// split never returns null; an empty string yields one empty element, which setCallType
		// shows as a missed call.
		String[] callTypes = callTypesString.split(",");
		if ((callTypes != null) && (callTypes.length != 0)) {

			final int length = callTypes.length;
			for (int i = 0; i < length; i++) {
				// Icons fill from view3 towards view1, and types after the third get no icon; e.g.
				// "2,1,3,2" shows outgoing, incoming and missed icons plus a count of (4).
				if (i == 0) {
					setCallType(callTypes[i],
							callHistoryItemViewHolder.callTypeView3);
				} else if (i == 1) {
					setCallType(callTypes[i],
							callHistoryItemViewHolder.callTypeView2);
				} else if (i == 2) {
					setCallType(callTypes[i],
							callHistoryItemViewHolder.callTypeView1);
				}
			}

			// display call history and icon call history number
			if (length >= 4) {
				// The count appears only from four calls up, and small screens drop the
				// parentheses.
				callHistoryItemViewHolder.callCountTextView
						.setVisibility(View.VISIBLE);
				callHistoryItemViewHolder.callCountTextView
						.setText("(" + length + ")");

				if (MapyouAndroidCommonUtils.IsSmallScreen(context) == true) {
					callHistoryItemViewHolder.callCountTextView.setText(String
							.valueOf(length));
				}
			}
		}
	}

	private void setCallType(String callType, ImageView typeIcon) {
		typeIcon.setVisibility(View.VISIBLE);
		// Outgoing and incoming get their icons; any other value shows as missed.
		if (callType.equals(Integer.toString(CallLog.Calls.OUTGOING_TYPE))) {// OUT
			typeIcon.setImageResource(R.drawable.call_out_icon);
		} else if (callType.equals(Integer.toString(CallLog.Calls.INCOMING_TYPE))) {// IN
			typeIcon.setImageResource(R.drawable.call_in_icon);
		} else {
			typeIcon.setImageResource(R.drawable.call_missed_icon);
		}
	}

	/**
	 * Hides every call-type icon, both address containers and the count, so a recycled holder
	 * shows only what the current row sets.
	 */
	public void initializeView(CallHistoryItemViewHolder callHistoryItemViewHolder) {

		// initialize view
		callHistoryItemViewHolder.callTypeView1.setVisibility(View.GONE);
		callHistoryItemViewHolder.callTypeView2.setVisibility(View.GONE);
		callHistoryItemViewHolder.callTypeView3.setVisibility(View.GONE);
		callHistoryItemViewHolder.theOtherSideAddressLayoutContainer
				.setVisibility(View.GONE);
		callHistoryItemViewHolder.myAddressLayoutContainer
				.setVisibility(View.GONE);
		callHistoryItemViewHolder.callCountTextView
				.setVisibility(View.GONE);
	}
}
