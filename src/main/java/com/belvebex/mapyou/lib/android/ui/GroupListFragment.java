/*
 * Shows every group record as a list row and lets the user pick one group to edit or delete, or
 * open that group's member list. getCursorAdapter and getCursorLoader override BaseListFragment.
 * They supply an adapter that builds rows in newView and fills them in bindView, and a
 * GroupLocationService loader over all group records. The selected group id is held by the hosting
 * GroupListActivity, not here. bindView reads it to highlight the matching row. A tap on a row
 * clears every highlight the adapter knows of and then hands the row and id to the activity. A tap
 * on the arrow image opens GroupMemberListActivity with the group id in the GROUP_ID extra.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.GroupListActivity;
import com.belvebex.mapyou.lib.android.activity.GroupMemberListActivity;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends BaseListFragment {
    private GroupListAdapter groupListAdapter;
    private Loader<Cursor> cursorLoaderForAllGroupListRecord;
    GroupLocationService groupLocationService = GroupLocationService.getInstance();
    /**
     * Assigned in onCreate from the host activity, so this fragment only works inside a
     * GroupListActivity. bindView and the row click listener read the selected group id through
     * it.
     */
    GroupListActivity groupListActivity;

    ViewGroup root;
    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupListActivity = (GroupListActivity) getActivity();
    }

    @Override
    public CursorAdapter getCursorAdapter() {
        // Built once and then reused, so every call returns the same adapter instance; it starts
        // without a cursor.
        if (groupListAdapter == null) {
            groupListAdapter = new GroupListAdapter(getActivity());
        }
        return groupListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader() {
        // Each call asks GroupLocationService for a fresh loader over all group records, and the
        // field keeps only the most recent one.
        cursorLoaderForAllGroupListRecord = groupLocationService.getCursorLoaderForAllGroupListRecord(getActivity());
        return cursorLoaderForAllGroupListRecord;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // The inflated layout must provide a ListView with id android.R.id.list and a ViewGroup
        // with id android.R.id.empty, both looked up below.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container, container, false);
        // attachToRoot is true, so the empty-state layout is added inside the empty container
        // rather than returned on its own.
        inflater.inflate(R.layout.empty_trust_list, (ViewGroup) root.findViewById(android.R.id.empty), true);

        root.setBackgroundColor(Color.WHITE);
        final ListView listView = (ListView) root.findViewById(android.R.id.list);
        // Lets the arrow image and the row container inside each item take focus and clicks
        // themselves, instead of the whole list item taking them.
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        // A transparent selector leaves the item_checked background as the only visible mark of
        // the chosen row.
        listView.setSelector(android.R.color.transparent);
        // With no rows in the adapter, the ListView hides itself and shows the empty container
        // instead.
        listView.setEmptyView(root.findViewById(android.R.id.empty));

        return root;
    }

    private class GroupListAdapter extends CursorAdapter {

        /**
         * Holds each row view newView has created, so removeAllCheckViewStyle can clear highlights
         * on rows that are not being rebound at that moment.
         */
        List<View> allViews = new ArrayList<View>();

        public GroupListAdapter(Context context) {
            // Starts with a null cursor and no auto-requery; rows appear only once a cursor is
            // handed to the adapter.
            super(context, null, false);
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            final View groupListItem = getActivity().getLayoutInflater().inflate(R.layout.list_item_group_list, parent, false);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.viewContainer = groupListItem.findViewById(R.id.group_list_container);
            viewHolder.groupNameTextView = (TextView) groupListItem.findViewById(R.id.group_name);
            viewHolder.imageView = (ImageView) groupListItem.findViewById(R.id.group_list_navigation_next);
            // The holder rides on the view tag, so bindView skips repeated findViewById lookups
            // when a row view is recycled.
            groupListItem.setTag(viewHolder);
            allViews.add(groupListItem);

            return groupListItem;
        }

        @Override
        public void bindView(View groupListItem, Context context, Cursor cursor) {
            final ViewHolder viewHolder = (ViewHolder) groupListItem.getTag();
            // getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no groupName
            // or _id column.
            final String groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
            final Long groupListRecordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            // A recycled row may still show the previous row's highlight, so the background is
            // cleared before deciding. Example: with selected id 7, only the row whose _id is 7
            // gets item_checked, and every other row stays transparent.
            initViews(viewHolder);

            Long locationGroupIdForEditOrDelete = groupListActivity.getLocationGroupIdForEditOrDelete();
            // Null means no group is selected yet. Long.equals compares values, so boxed ids match
            // even when they are different objects.
            if (locationGroupIdForEditOrDelete != null && locationGroupIdForEditOrDelete.equals(groupListRecordId)) {
                viewHolder.viewContainer.setBackgroundResource(R.drawable.item_checked);
            }


            viewHolder.groupNameTextView.setText(groupName);

            // Listeners are replaced on every bind so they capture this row's id, not the id the
            // recycled view showed before.
            setupOnClickListener(viewHolder, groupListRecordId);

        }

        private void initViews(ViewHolder viewHolder) {
            viewHolder.viewContainer.setBackgroundResource(android.R.color.transparent);
        }

        private void setupOnClickListener(final ViewHolder viewHolder, final Long id) {
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), GroupMemberListActivity.class);
                    // The id travels as a long extra under GROUP_ID, which GroupMemberListFragment
                    // reads back with getLong.
                    intent.putExtra("GROUP_ID", id);
                    startActivity(intent);
                }
            });
            viewHolder.viewContainer.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // Clearing every known row first makes the earlier
                                                                    // choice lose its highlight before the activity
                                                                    // marks the tapped row.
                                                                    removeAllCheckViewStyle();

                                                                    // Only the first pick, made while nothing is
                                                                    // selected, switches the activity into its
                                                                    // edit-or-delete appearance; later taps just move
                                                                    // the selection.
                                                                    if (groupListActivity.getLocationGroupIdForEditOrDelete() == null) {
                                                                        groupListActivity.changeAppearanceToEditOrDeletePage(viewHolder.viewContainer);
                                                                    }

                                                                    groupListActivity.setupItemBackgroundAndActionBarAppearance(viewHolder.viewContainer, id);
                                                                }
                                                            }
            );
        }

        private void removeAllCheckViewStyle() {
            // Looks the container up again by id on each stored row view rather than going through
            // its holder.
            for (View groupListItem : allViews) {
                groupListItem.findViewById(R.id.group_list_container).setBackgroundResource(android.R.color.transparent);
            }
        }

        private class ViewHolder {
            public View viewContainer;
            TextView groupNameTextView;
            public ImageView imageView;
        }
    }
}
