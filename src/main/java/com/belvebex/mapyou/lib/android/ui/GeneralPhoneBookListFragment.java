package com.belvebex.mapyou.lib.android.ui;

import android.database.Cursor;
import android.support.v4.content.Loader;

import com.belvebex.mapyou.lib.android.loader.MapyouPhoneContactsCursorLoader;

/**
 * Fragment that includes all customers phone contact in the local store,
 * without pre-selecting registered members.
 */

public class GeneralPhoneBookListFragment extends AbstractPhoneBookListFragment {
	@Override
	public Loader<Cursor> getCursorLoader() {
		// A new loader is built on every call with the current searchString, so restartLoader()
		// picks up a changed search.
		mapyouPhoneContactsCursorLoader = new MapyouPhoneContactsCursorLoader(
				getActivity(), searchString);
		return mapyouPhoneContactsCursorLoader;
	}

	@Override
	protected boolean preselectRegisteredGroupMember() {
		return false;
	}

}
