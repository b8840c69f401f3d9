/*
 * Lets the user pick phone-book contacts to add to an existing group. When the add is confirmed,
 * the selected numbers and the group id are handed to a background insert task along with a
 * handler. When that handler gets a message, it opens the group location screen and closes this
 * one.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.InsertGroupMemberListRecordsAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.ui.AbstractPhoneBookListFragment;
import com.belvebex.mapyou.lib.android.ui.PhoneBookListWithoutGroupMemberFragment;

public class PhoneBookListForGroupMemberListActivity extends
		AbstractPhoneBookListActivity {

	private Activity activity = this;

	@Override
	protected AbstractPhoneBookListFragment getCustomizedPhoneBookListFragment() {
		return new PhoneBookListWithoutGroupMemberFragment();
	}

	@Override
	protected int getPageTitleId() {
		return R.string.select_group_member;
	}

	@Override
	protected void confirmAddOperation() {
		// When this handler gets a message, it opens the group location screen and marks the
		// phone-book list as where the user came from, then finishes this screen.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = new Intent(activity,
						MapyouAndroidConstants.groupLocationActivity);
				intent.putExtra("KEY_INDICATOR_FROM_PHONE_BOOK_LIST", true);
				startActivity(intent);
				finish();
			}
		};

		// The starting intent must carry extras; if GROUP_ID is missing, Bundle.getLong gives 0.
		new InsertGroupMemberListRecordsAsyncTask(this, getIntent().getExtras()
				.getLong("GROUP_ID"), getSelectedPhoneNumbersInPhoneBook(),
				handler).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drawables in the selection layout are released after the superclass teardown.
		unbindDrawables(findViewById(R.id.phone_book_selection_layout));
	}
}
