/*
 * Picks contacts to form a new location group, with registered contacts preselected. onCreate
 * takes the optional group name from the intent. Confirming starts a server-side group creation
 * task, whose handler opens the group location screen and finishes this one. Home/up is disabled
 * and the back key is swallowed, so confirming is the way out of this screen.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.CreateNewGroupOnServerAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.ui.AbstractPhoneBookListFragment;
import com.belvebex.mapyou.lib.android.ui.PhoneBookListWithPreselectRegisteredContactsFragment;

public class PhoneBookListForNewLocationGroupActivity extends
		AbstractPhoneBookListActivity {

	private GroupLocationService groupLocationService = GroupLocationService
			.getInstance();
	private Activity activity = this;
	/**
	 * Stays null when the intent has no KEY_GROUP_NAME, and is passed as null to the creation
	 * task.
	 */
	String groupName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Disabling home/up here works with onKeyDown below to keep the user on this screen until
		// the group is created.
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(false);
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().getString("KEY_GROUP_NAME") != null) {
			groupName = getIntent().getExtras().getString("KEY_GROUP_NAME");
		}
	}

	@Override
	protected AbstractPhoneBookListFragment getCustomizedPhoneBookListFragment() {
		return new PhoneBookListWithPreselectRegisteredContactsFragment();
	}

	@Override
	protected int getPageTitleId() {
		return R.string.select_contacts;
	}

	@Override
	protected void confirmAddOperation() {
		// Any message from the creation task opens the group location screen and closes this one.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				startActivity(new Intent(activity,
						MapyouAndroidConstants.groupLocationActivity));
				finish();
			}
		};

		new CreateNewGroupOnServerAsyncTask(this, handler,
				getSelectedPhoneNumbersInPhoneBook(), groupName).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, so it does nothing here; other keys get default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
