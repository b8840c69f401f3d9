/*
 * Picks phone-book contacts and adds them to the trusted list. The selected numbers go to a
 * background insert task, whose handler closes the screen when it gets a message.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.InsertTrustedListRecordsAsyncTask;
import com.belvebex.mapyou.lib.android.ui.AbstractPhoneBookListFragment;
import com.belvebex.mapyou.lib.android.ui.GeneralPhoneBookListFragment;

public class PhoneBookListForTrustListActivity extends
		AbstractPhoneBookListActivity {

	@Override
	protected AbstractPhoneBookListFragment getCustomizedPhoneBookListFragment() {
		return new GeneralPhoneBookListFragment();
	}

	@Override
	protected int getPageTitleId() {
		return R.string.select_trusted_contacts;
	}

	@Override
	protected void confirmAddOperation() {
		// Any message from the insert task finishes the screen and returns to the caller.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				finish();
			}
		};

		new InsertTrustedListRecordsAsyncTask(this, handler,
				getSelectedPhoneNumbersInPhoneBook()).execute();

	}

}
