/*
 * Stores and restores one unsent message draft per group member in a shared-preferences string
 * set. Each entry is the member id, the delimiter, then the Base64-encoded text. Both the store
 * and the read run in an AsyncTask's background method. The read hands its result back by sending
 * a Message to the caller's Handler. getMessageDraftComponentByIndex splits an entry back into its
 * id and text parts.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

import java.util.HashSet;
import java.util.Set;

public class MessageService {
    /**
     * Member ids contain only digits, so the first occurrence of this delimiter always ends the id
     * part; any later occurrence inside the Base64 text is left in the text part.
     */
    private static final String MESSAGE_DRAFT_COMPONENT_DELIMITER = "ttt";
    private static MessageService instance = null;
    private MessageService() {

    }

    public static MessageService getInstance() {
        if (instance == null) {
            instance = new MessageService();
        }
        return instance;
    }

    public void storeMessageDraftInSharePref(final Context context, final Long groupMemberId, final String messageToStore) {

        if (groupMemberId != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            "COOL_DIAN_SHARED_PREFERRENCES",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Copies the set because a set returned by getStringSet must not be changed in
                    // place.
                    Set<String> messageDrafts = new HashSet<String>(sharedPref
                            .getStringSet(
                                    "SHARED_PREFERRENCE_MESSAGE_DRAFTS",
                                    new HashSet<String>()));

                    if (messageDrafts != null && !messageDrafts.isEmpty()) {
                        for (String messageDraft : messageDrafts) {
                            try {
                                // Entries whose id part does not parse as a Long throw and are
                                // skipped, and then stay in the set.
                                Long messageDraftForGroupMemberId = new Long(getMessageDraftComponentByIndex(messageDraft, 0));
                                if (groupMemberId.equals(messageDraftForGroupMemberId)) {
                                    messageDrafts.remove(messageDraft);
                                    // The loop stops right after removing an entry; iterating
                                    // further after a remove on the set would throw
                                    // ConcurrentModificationException.
                                    break;
                                }
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                    }

                    // A null or empty message only deletes the member's old draft, which is how a
                    // draft is cleared.
                    if (messageToStore != null && !messageToStore.equals("")) {

                        String messageDraft = groupMemberId + MESSAGE_DRAFT_COMPONENT_DELIMITER;
                        messageDraft = messageDraft
                                + MapyouAndroidCommonUtils
                                .EncodeBase64(messageToStore);

                        messageDrafts.add(messageDraft);
                    }

                    editor.putStringSet(
                            "SHARED_PREFERRENCE_MESSAGE_DRAFTS",
                            messageDrafts);
                    // commit writes synchronously, which is fine because this runs on the
                    // background thread.
                    editor.commit();
                    return null;
                }
            }.execute();
        }
    }

    /**
     * The Handler always receives a message, even when no draft is found; in that case the bundle
     * has no value under KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF.
     */
    public void getStoreMessageDraftInSharePref(final Context context, final Long groupMemberId, final Handler callbackHandler) {

        if (groupMemberId != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    SharedPreferences sharedPref = context.getSharedPreferences(
                            "COOL_DIAN_SHARED_PREFERRENCES",
                            Context.MODE_PRIVATE);

                    Set<String> messageDrafts = sharedPref.getStringSet(
                            "SHARED_PREFERRENCE_MESSAGE_DRAFTS",
                            new HashSet<String>());
                    String messageInDraft = null;

                    Message msg = callbackHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    msg.setData(bundle);

                    if (messageDrafts != null && !messageDrafts.isEmpty()) {
                        for (String messageDraft : messageDrafts) {
                            try {
                                Long messageDraftForGroupMemberId = new Long(getMessageDraftComponentByIndex(messageDraft, 0));
                                if (groupMemberId.equals(messageDraftForGroupMemberId)) {
                                    messageInDraft = MapyouAndroidCommonUtils
                                            .DecodeBase64(getMessageDraftComponentByIndex(messageDraft, 1));
                                    bundle.putString(
                                            "KEY_STORE_MESSAGE_IN_DRAFT_SHARE_PREF",
                                            messageInDraft);
                                    break;
                                }
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                    }
                    callbackHandler.sendMessage(msg);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Index 0 returns the id part and any other index returns the text after the delimiter. For
     * example, "42tttABC" gives "42" for index 0 and "ABC" otherwise.
     */
    private String getMessageDraftComponentByIndex(String messageDraft, int index) {
        String result = null;
        String messageDraftForGroupMemberId = messageDraft.split(MESSAGE_DRAFT_COMPONENT_DELIMITER)[0];
        String messageDraftForMessageContent = messageDraft
                .substring(
                        (messageDraftForGroupMemberId
                                + MESSAGE_DRAFT_COMPONENT_DELIMITER)
                                .length(),
                        messageDraft.length());

        switch (index) {
            case 0:
                result = messageDraftForGroupMemberId;
                break;
            default:
                result = messageDraftForMessageContent;
                break;
        }
        return result;
    }

}
