/*
 * Lists all trust list records and lets the user mark records for deletion. getCursorLoader asks
 * TrustListService for a loader over every record. Each row shows its phoneNumber column at once,
 * while FetchLocalStoreInfoByPhoneNumberAsyncTask looks up a contact name and photo that arrive
 * later through a Handler message. The set of marked record ids is held by the hosting
 * TrustListActivity, which is cast in onCreate. bindView reads that set to highlight rows. Each
 * row's click listener passes the row view and record id back to the activity, and it is attached
 * only after that row's lookup returns.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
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
import com.belvebex.mapyou.lib.android.activity.TrustListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.service.TrustListService;
import com.belvebex.mapyou.lib.android.ui.roundimage.RoundedDrawable;

public class TrustListFragment extends BaseListFragment {
    private TrustListAdapter trustListAdapter;
    private Loader<Cursor> cursorLoaderForAllTrustListRecord;
    private TrustListService trustListService = TrustListService.getInstance();

    ViewGroup root;
    LayoutInflater inflater;
    /**
     * Assigned in onCreate, so the host must be a TrustListActivity. bindView and the click
     * listener read the marked ids through it.
     */
    TrustListActivity trustListActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trustListActivity = (TrustListActivity) getActivity();
    }

    @Override
    public CursorAdapter getCursorAdapter() {
        // Built once and reused, so every call returns the same adapter.
        if (trustListAdapter == null) {
            trustListAdapter = new TrustListAdapter(getActivity());
        }
        return trustListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader() {
        // A fresh loader over all trust list records is requested on each call, and the field
        // keeps only the latest one.
        cursorLoaderForAllTrustListRecord = trustListService.getCursorLoaderForAllTrustListRecord(getActivity());
        return cursorLoaderForAllTrustListRecord;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.inflater = inflater;

        // The layout must contain android.R.id.list and android.R.id.empty, both looked up below.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container, container, false);
        // attachToRoot true places the empty-state layout inside the empty container.
        inflater.inflate(R.layout.empty_trust_list, (ViewGroup) root.findViewById(android.R.id.empty), true);

        root.setBackgroundColor(Color.WHITE);
        final ListView listView = (ListView) root.findViewById(android.R.id.list);
        // Row children take their own focus and clicks, and the transparent selector leaves
        // item_checked as the only selection mark.
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        listView.setSelector(android.R.color.transparent);
        // With no rows, the empty container is shown in place of the list.
        listView.setEmptyView(root.findViewById(android.R.id.empty));

        return root;
    }

    private class TrustListAdapter extends CursorAdapter {

        public TrustListAdapter(Context context) {
            // No cursor yet and no auto-requery; rows appear once a cursor is given to the
            // adapter.
            super(context, null, false);
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            final View trustListItem = getActivity().getLayoutInflater().inflate(R.layout.list_item_trust_list, parent, false);
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.contactNameTextView = (TextView) trustListItem.findViewById(R.id.contact_name);
            viewHolder.phoneNumberTextView = (TextView) trustListItem.findViewById(R.id.phone_number);
            viewHolder.thumbNailPhotoView = (ImageView) trustListItem.findViewById(R.id.list_call_history_thumbnail);
            viewHolder.viewContainer = (ViewGroup) trustListItem.findViewById(R.id.list_item_middle_container);
            viewHolder.characterTextContainer = trustListItem.findViewById(R.id.character_view_container);

            // Storing the holder as the tag lets bindView reuse these lookups when the view is
            // recycled.
            trustListItem.setTag(viewHolder);

            return trustListItem;
        }

        @Override
        public void bindView(View trustListItem, Context context, Cursor cursor) {

            final ViewHolder viewHolder = (ViewHolder) trustListItem.getTag();
            // getColumnIndexOrThrow throws IllegalArgumentException if phoneNumber or _id is
            // absent from the cursor.
            final String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("phoneNumber"));
            final Long trustListRecordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            // Rows are recycled, so the previous row's name, photo, initials, highlight and click
            // listener are cleared first.
            initViews(viewHolder);
            // Recorded before the lookup starts, so the handler can compare it with its own record
            // id when the answer comes back.
            viewHolder.boundRecordId = trustListRecordId;

            // A row is highlighted only when the activity's set of marked ids contains its record
            // id; every other row keeps the transparent background from initViews.
            if (trustListActivity.getTrustListRecordIdsForDelete().contains(trustListRecordId)) {
                viewHolder.viewContainer.setBackgroundResource(R.drawable.item_checked);
            }


            // The number comes straight from the cursor; the name and photo wait for the lookup.
            viewHolder.phoneNumberTextView.setText(phoneNumber);

            // Handler() binds to the looper of the bindView thread, so the result is applied on
            // that thread.
            Handler localInfoCallForUserByPhoneNumberHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    try {
                        // A late result for a record this view no longer shows is dropped.
                        if (!trustListRecordId.equals(viewHolder.boundRecordId)) {
                            return;
                        }
                        Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                        // A missing key gives null from Bundle.get or getString, and the method
                        // below treats a null bitmap or name as absent.
                        Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
                        String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");

                        assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName, phoneNumber, photoThumbnailBitmap);

                        // Taps are wired only here, so a row stays unclickable until its lookup
                        // answers.
                        setupOnClickListener(viewHolder, trustListRecordId);

                    } catch (Exception e) {
                        // Failures while applying the result are logged and not rethrown, leaving
                        // the row as far as the update got.
                        Log.e("MAPYOU_ANDROID", "Error in class TrustListFragment, method localInfoCallForUserByPhoneNumberHandler.handleMessage: ", e);
                    }
                }
            };

            // One lookup task is started per bind, so rebinding while scrolling can leave several
            // tasks running for the same view.
            new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler, context, phoneNumber).execute();
        }

        /**
         * Returns a recycled row to its placeholder look: no name, default image shown, badge
         * hidden, no highlight and no listener.
         */
        private void initViews(ViewHolder viewHolder) {
            viewHolder.contactNameTextView.setText(null);
            viewHolder.thumbNailPhotoView.setImageResource(R.drawable.person_image_empty);
            viewHolder.viewContainer.setBackgroundResource(android.R.color.transparent);
            viewHolder.thumbNailPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.characterTextContainer.setVisibility(View.GONE);
            viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
            // Clearing the listener keeps a tap from acting on the record the view showed before.
            viewHolder.viewContainer.setOnClickListener(null);
        }

        private void setupOnClickListener(final ViewHolder viewHolder, final Long id) {
            viewHolder.viewContainer.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    // While the set is empty, the first tap first
                                                                    // switches the activity into its delete appearance.
                                                                    if (trustListActivity.getTrustListRecordIdsForDelete().isEmpty()) {
                                                                        trustListActivity.changeAppearanceToDeletePage(viewHolder.viewContainer);
                                                                    }

                                                                    // The activity decides the row background and action
                                                                    // bar state from the row view and record id.
                                                                    trustListActivity.setupItemBackgroundAndActionBarAppearance(viewHolder.viewContainer, id);
                                                                }
                                                            }
            );
        }

        /**
         * A bitmap wins and is shown in the image view. Without one, a non-empty name that differs
         * from the phone number produces a round initials badge that replaces the image. Otherwise
         * the placeholder stays. Example: a null name and no bitmap leaves the cleared text and
         * the default image.
         */
        private void assignValueToContactNameAndPhotoThumbnailView(ViewHolder viewHolder, String contactName, String phoneNumber, Bitmap thumbNailPhotoBitmap) {
            // A null name keeps the text that initViews cleared.
            if (contactName != null) {
                viewHolder.contactNameTextView.setText(contactName);
            }

            if (thumbNailPhotoBitmap == null) {
                // A name equal to the phone number or empty gives no badge, since there is no real
                // name to take a character from.
                if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
                    TextView characterView = (TextView) viewHolder.characterTextContainer.findViewById(R.id.character_view_text);
                    String appropriateFirstCharacter = MapyouAndroidCommonUtils.GetAppropriateFirstCharacterOfContactName(contactName);
                    characterView.setText(appropriateFirstCharacter);

                    viewHolder.characterTextContainer.setVisibility(View.VISIBLE);

                    // The fill colour comes from the phone number string. An unparseable colour
                    // string makes Color.parseColor throw IllegalArgumentException, which the
                    // handler's catch logs.
                    int filledColor = Color.parseColor(MapyouAndroidCommonUtils.GetColorStringByPhoneNumber(phoneNumber));
                    // Corner radius in whole pixels from the profile_contact_radius dimension.
                    int radius = getResources().getDimensionPixelSize(R.dimen.profile_contact_radius);
                    viewHolder.characterTextContainer.setBackgroundDrawable(new RoundedDrawable(filledColor, radius));

                    // The image is hidden so the badge occupies its place.
                    viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
                }
            } else {
                // The badge stays hidden here because initViews already set it to GONE.
                viewHolder.thumbNailPhotoView.setImageBitmap(thumbNailPhotoBitmap);
            }
        }

        /**
         * Holds one row's child views; there is one instance per row view, kept as its tag.
         */
        private class ViewHolder {
            TextView contactNameTextView;
            TextView phoneNumberTextView;
            ImageView thumbNailPhotoView;
            ViewGroup viewContainer;
            View characterTextContainer;
            // The record this view is bound to now.
            Long boundRecordId;
        }
    }

}
