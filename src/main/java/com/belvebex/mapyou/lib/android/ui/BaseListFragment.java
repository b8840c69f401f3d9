/*
 * Wraps the adapter a subclass supplies in a SimpleSectionedListAdapter, installs it as the list
 * adapter in onCreate, and starts a loader in onActivityCreated. The loader callbacks ask the
 * subclass for its loader and swap each finished cursor into the subclass's adapter, so
 * getCursorAdapter must return the same instance every time or cursors land in an adapter the list
 * does not show.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

/**
 * Fragment that handles the common functionalities of different list-related Fragments.
 */
abstract class BaseListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    protected SimpleSectionedListAdapter mAdapter;
    protected boolean mScrollToNow;

    protected BaseListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new SimpleSectionedListAdapter(getActivity(), getSectionListHeaderLayoutResource(), getCursorAdapter());
        setListAdapter(mAdapter);

        // Only a fresh creation sets mScrollToNow; after a restore it stays false.
        if (savedInstanceState == null) {
            mScrollToNow = true;
        }
    }

    public abstract CursorAdapter getCursorAdapter();

    protected int getSectionListHeaderLayoutResource() {
        return R.layout.simple_section_list_header;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    /**
     * Discards the current loader and builds a new one through getCursorLoader, so changed query
     * inputs take effect.
     */
    public void restartLoader() {
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    protected int getLoaderId() {
        // Ids are matched on the exact runtime class name; any class not listed gets -1.
        int loaderId = -1;
        String className = getClass().getName();
        if (className.equals(MapyouAndroidConstants.callHistoryListFragment.getName())) {
            loaderId = 0;
        } else if (className.equals(MapyouAndroidConstants.profileDetailFragment.getName())) {
            loaderId = 2;
        } else if (className.equals(TrustListFragment.class.getName())) {
            loaderId = 3;
        } else if (className.equals(AbstractPhoneBookListFragment.class.getName())) {
            loaderId = 4;
        } else if (className.equals(MessageHistoryListFragment.class.getName())) {
            loaderId = 5;
        }

        return loaderId;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        return getCursorLoader();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's hold on the reset loader's cursor so rows stop reading from it.
        getCursorAdapter().swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor or a fragment no longer attached to an activity leaves the current cursor
        // in place.
        if ((cursor != null) && (getActivity() != null)) {
            getCursorAdapter().swapCursor(cursor);
        }
    }

    public abstract Loader<Cursor> getCursorLoader();
}
