/*
 * Wraps a list of per-number send results in a single object. The list passed in is stored as
 * given, not copied, so later changes to it show through the getter.
 */
package com.belvebex.mapyou.lib.android.domain;

import java.util.List;

public class SendMessageResponseListWrapper
{
    List<SendMessageResponse> sendMessageResponseList;

    public SendMessageResponseListWrapper(List<SendMessageResponse> sendMessageResponseList)
    {
        this.sendMessageResponseList = sendMessageResponseList;
    }

    public List<SendMessageResponse> getSendMessageResponseList()
    {
        return sendMessageResponseList;
    }

    public void setSendMessageResponseList(List<SendMessageResponse> sendMessageResponseList)
    {
        this.sendMessageResponseList = sendMessageResponseList;
    }
}
