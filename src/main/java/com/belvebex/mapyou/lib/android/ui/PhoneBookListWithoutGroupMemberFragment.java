/*
 * Phone-book list variant whose loader, a MapyouPhoneContactsWithoutGroupMemberCursorLoader, is
 * built from the inherited searchString on each call, and which answers false to the
 * preselectRegisteredGroupMember hook of AbstractPhoneBookListFragment.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.database.Cursor;
import android.support.v4.content.Loader;

import com.belvebex.mapyou.lib.android.loader.MapyouPhoneContactsWithoutGroupMemberCursorLoader;

public class PhoneBookListWithoutGroupMemberFragment extends AbstractPhoneBookListFragment {

    @Override
    public Loader<Cursor> getCursorLoader() {
        mapyouPhoneContactsCursorLoader = new MapyouPhoneContactsWithoutGroupMemberCursorLoader(getActivity(), searchString);
        return mapyouPhoneContactsCursorLoader;
    }

    @Override
    protected boolean preselectRegisteredGroupMember() {
        return false;
    }
}
