/*
 * Phone-book list variant that builds a MapyouPhoneContactsCursorLoader from the inherited
 * searchString on each call, and answers true to the preselectRegisteredGroupMember hook of
 * AbstractPhoneBookListFragment.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.database.Cursor;
import android.support.v4.content.Loader;

import com.belvebex.mapyou.lib.android.loader.MapyouPhoneContactsCursorLoader;

public class PhoneBookListWithPreselectRegisteredContactsFragment extends AbstractPhoneBookListFragment {

    @Override
    public Loader<Cursor> getCursorLoader() {
        mapyouPhoneContactsCursorLoader = new MapyouPhoneContactsCursorLoader(getActivity(), searchString);
        return mapyouPhoneContactsCursorLoader;
    }

    @Override
    protected boolean preselectRegisteredGroupMember() {
        return true;
    }
}
