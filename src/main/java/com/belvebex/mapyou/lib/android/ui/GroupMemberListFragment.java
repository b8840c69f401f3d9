/*
 * Lists the members of one group and lets the user mark members for deletion; the group comes from
 * the long GROUP_ID extra of the host activity's intent. getCursorLoader asks GroupLocationService
 * for a loader over that group's member rows. Each row shows its phone number at once and starts
 * FetchLocalStoreInfoByPhoneNumberAsyncTask to look up a contact name and photo, which come back
 * through a Handler message. Marked record ids live in the hosting GroupMemberListActivity.
 * bindView reads them to highlight rows, and the row click listener hands the row and id back to
 * the activity. That listener is set only after the lookup result arrives.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.GroupMemberListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;

public class GroupMemberListFragment extends BaseListFragment {
    private GroupMemberListAdapter groupMemberListAdapter;
    private Loader<Cursor> cursorLoaderForGroupMemberListRecordByGroupId;
    private GroupLocationService groupLocationService = GroupLocationService.getInstance();

    ViewGroup root;
    LayoutInflater inflater;

    @Override
    public CursorAdapter getCursorAdapter() {
        // Created lazily once, so later calls return the same adapter instance.
        if (groupMemberListAdapter == null) {
            groupMemberListAdapter = new GroupMemberListAdapter(getActivity());
        }
        return groupMemberListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader() {

        Intent intent = getActivity().getIntent();
        // getExtras returns null when the intent has no extras, so the host intent must carry
        // some. A missing GROUP_ID key makes getLong return 0, and that 0 is then passed to the
        // service as the group id.
        Long groupId = intent.getExtras().getLong("GROUP_ID");

        // A new loader is requested on each call, limited to the members of that one group.
        cursorLoaderForGroupMemberListRecordByGroupId = groupLocationService.getCursorLoaderForGroupMemberListRecordByGroupId(getActivity(), groupId);
        return cursorLoaderForGroupMemberListRecordByGroupId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // This layout must still supply android.R.id.list and android.R.id.empty, which the lines
        // below look up.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container_for_group_member_list, container, false);
        inflater.inflate(R.layout.empty_group_member_list, (ViewGroup) root.findViewById(android.R.id.empty), true);

        root.setBackgroundColor(Color.WHITE);
        final ListView listView = (ListView) root.findViewById(android.R.id.list);
        // Lets the row container take its own clicks and focus; the transparent selector leaves
        // item_checked as the only selection mark.
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        listView.setSelector(android.R.color.transparent);
        // An empty adapter hides the list and shows the empty-member layout inflated above.
        listView.setEmptyView(root.findViewById(android.R.id.empty));

        return root;
    }

    private class GroupMemberListAdapter extends CursorAdapter {

        /**
         * Set by the field initializer when the adapter is constructed inside getCursorAdapter, so
         * the host must be a GroupMemberListActivity. That activity owns the set of record ids
         * marked for deletion.
         */
        private GroupMemberListActivity groupMemberListActivity = (GroupMemberListActivity) getActivity();

        public GroupMemberListAdapter(Context context) {
            // Starts with a null cursor and no auto-requery.
            super(context, null, false);
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            // Member rows reuse the trust list row layout, so the same view ids are looked up as
            // in TrustListFragment.
            final View groupMemberListItem = getActivity().getLayoutInflater().inflate(R.layout.list_item_trust_list, parent, false);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.contactNameTextView = (TextView) groupMemberListItem.findViewById(R.id.contact_name);
            viewHolder.phoneNumberTextView = (TextView) groupMemberListItem.findViewById(R.id.phone_number);
            viewHolder.thumbNailPhotoView = (ImageView) groupMemberListItem.findViewById(R.id.list_call_history_thumbnail);
            viewHolder.viewContainer = (ViewGroup) groupMemberListItem.findViewById(R.id.list_item_middle_container);
            viewHolder.characterTextContainer = groupMemberListItem.findViewById(R.id.character_view_container);

            groupMemberListItem.setTag(viewHolder);

            return groupMemberListItem;
        }

        @Override
        public void bindView(View groupMemberListItem, Context context, Cursor cursor) {

            final ViewHolder viewHolder = (ViewHolder) groupMemberListItem.getTag();
            // The GROUP_MEMBER_PHONE_NUMBER and _id columns must exist, or getColumnIndexOrThrow
            // throws IllegalArgumentException.
            final String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("GROUP_MEMBER_PHONE_NUMBER"));
            final Long groupMemberRecordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            // Rows are recycled, so the name, photo, initials, highlight and click listener are
            // reset to the placeholder state before the new data arrives.
            initViews(viewHolder);
            // Set after initViews and before the lookup starts, so the handler below can tell
            // whether the view still shows this record when its answer arrives.
            viewHolder.boundRecordId = groupMemberRecordId;

            // The activity's set of marked ids decides the highlight. A recycled view that was
            // marked for another record already lost that background in initViews.
            if (groupMemberListActivity.getGroupMemberListRecordIdsForDelete().contains(groupMemberRecordId)) {
                viewHolder.viewContainer.setBackgroundResource(R.drawable.item_checked);
            }


            // Only the phone number is known from the cursor; the name and photo wait for the
            // lookup.
            viewHolder.phoneNumberTextView.setText(phoneNumber);

            // Handler() binds to the looper of the thread running bindView, so handleMessage runs
            // on that thread and may touch the views.
            Handler localInfoCallForUserByPhoneNumberHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    try {
                        // A late result for a member this view no longer shows is dropped.
                        if (!groupMemberRecordId.equals(viewHolder.boundRecordId)) {
                            return;
                        }
                        // Either value may be missing: Bundle.get and getString return null for
                        // absent keys, and the method below handles both nulls.
                        Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                        Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
                        String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");

                        assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName, phoneNumber, photoThumbnailBitmap);

                        // The listener is attached only here, after initViews removed any old one,
                        // so a row cannot be tapped until its lookup has answered.
                        setupOnClickListener(viewHolder, groupMemberRecordId);

                    } catch (Exception e) {
                        // Any exception while applying the result is logged and not rethrown. The
                        // row keeps whatever was applied before the failure, possibly without a
                        // click listener.
                        Log.e("MAPYOU_ANDROID", "Error in class TrustListFragment, method localInfoCallForUserByPhoneNumberHandler.handleMessage: ", e);
                    }
                }
            };

            // A task starts on every bind, so a row rebound while scrolling can have several
            // lookups running at once, each with its own handler and record id.
            new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler, context, phoneNumber).execute();
        }

        /**
         * Restores the state a row should have before its lookup answers. Every property set here
         * is one that the highlight, the badge logic or the listener setup may have changed for
         * the row this view showed before.
         */
        private void initViews(ViewHolder viewHolder) {
            viewHolder.contactNameTextView.setText(null);
            viewHolder.thumbNailPhotoView.setImageResource(R.drawable.person_image_empty);
            viewHolder.viewContainer.setBackgroundResource(android.R.color.transparent);
            viewHolder.thumbNailPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.characterTextContainer.setVisibility(View.GONE);
            viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
            // Without a listener the row ignores taps until setupOnClickListener runs from the
            // handler.
            viewHolder.viewContainer.setOnClickListener(null);
        }

        private void setupOnClickListener(final ViewHolder viewHolder, final Long id) {
            viewHolder.viewContainer.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // An empty set means no member is marked yet, so the
                                                                    // first tap switches the activity into its delete
                                                                    // appearance before the row is handed over.
                                                                    if (groupMemberListActivity.getGroupMemberListRecordIdsForDelete().isEmpty()) {
                                                                        groupMemberListActivity.changeAppearanceToDeletePage(viewHolder.viewContainer);
                                                                    }

                                                                    // The activity receives both the row view and its
                                                                    // record id and decides the row background and the
                                                                    // action bar state from them.
                                                                    groupMemberListActivity.setupItemBackgroundAndActionBarAppearance(viewHolder.viewContainer, id);
                                                                }
                                                            }
            );
        }

        /**
         * Chooses between three looks. A returned bitmap replaces the placeholder. With no bitmap,
         * a name that is non-empty and differs from the phone number gets a round initials badge
         * in place of the image. Otherwise the placeholder from initViews remains. Example: if the
         * lookup returns the phone number itself as the name and no bitmap, the name text shows
         * the number and no badge is drawn.
         */
        private void assignValueToContactNameAndPhotoThumbnailView(ViewHolder viewHolder, String contactName, String phoneNumber, Bitmap thumbNailPhotoBitmap) {
            // A null name leaves the text that initViews cleared.
            if (contactName != null) {
                viewHolder.contactNameTextView.setText(contactName);
            }

            if (thumbNailPhotoBitmap == null) {
                if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
                    TextView characterView = (TextView) viewHolder.characterTextContainer.findViewById(R.id.character_view_text);
                    String appropriateFirstCharacter = MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName);
                    characterView.setText(appropriateFirstCharacter);

                    viewHolder.characterTextContainer.setVisibility(View.VISIBLE);

                    // The badge colour is derived from the phone number string. Color.parseColor
                    // throws IllegalArgumentException on a string it cannot parse, and the
                    // handler's catch logs it.
                    int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
                    // Radius in whole pixels, taken from the profile_contact_radius dimension.
                    int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
                    viewHolder.characterTextContainer.setBackgroundDrawable(new RoundedDrawable(filledColor, radius));

                    // Hiding the image lets the badge take its place in the row.
                    viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
                }
            } else {
                // The bitmap path leaves the badge alone, since initViews already hid it.
                viewHolder.thumbNailPhotoView.setImageBitmap(thumbNailPhotoBitmap);
            }
        }

        /**
         * Caches one row's child views; there is one instance per row view, stored as its tag in
         * newView.
         */
        private class ViewHolder {
            TextView contactNameTextView;
            TextView phoneNumberTextView;
            ImageView thumbNailPhotoView;
            ViewGroup viewContainer;
            View characterTextContainer;
            // The member record this view is bound to now.
            Long boundRecordId;
        }
    }

}
