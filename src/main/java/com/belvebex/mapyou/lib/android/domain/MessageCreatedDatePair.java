/*
 * Holds one message's text, its creation date and whether it was sent out. Equality and hashing
 * cover all three fields, so two instances with the same content, date and direction compare equal
 * and hash alike.
 */
package com.belvebex.mapyou.lib.android.domain;

import java.util.Date;

public class MessageCreatedDatePair
{
    String messageContent;

    Date createdDate;

    Boolean isSentOut;

    public MessageCreatedDatePair(String messageContent, Date createdDate, Boolean isSentOut)
    {
        this.messageContent = messageContent;
        this.createdDate = createdDate;
        this.isSentOut = isSentOut;
    }
    public String getMessageContent()
    {
        return messageContent;
    }

    public void setMessageContent(String messageContent)
    {
        this.messageContent = messageContent;
    }

    public Date getCreatedDate()
    {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate)
    {
        this.createdDate = createdDate;
    }

    public Boolean getIsSentOut()
    {
        return isSentOut;
    }

    public void setIsSentOut(Boolean isSentOut)
    {
        this.isSentOut = isSentOut;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof MessageCreatedDatePair)) return false;

        MessageCreatedDatePair that = (MessageCreatedDatePair) o;

        // Each field comparison treats two nulls as equal and null against non-null as different.
        if (createdDate != null ? !createdDate.equals(that.createdDate) : that.createdDate != null) return false;
        if (isSentOut != null ? !isSentOut.equals(that.isSentOut) : that.isSentOut != null) return false;
        if (messageContent != null ? !messageContent.equals(that.messageContent) : that.messageContent != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the three field hashes with the usual multiplier 31, counting null as 0, so
        // equal objects give equal hashes; e.g. all fields null gives 0, since 31*0+0 stays 0.
        int result = messageContent != null ? messageContent.hashCode() : 0;
        result = 31 * result + (createdDate != null ? createdDate.hashCode() : 0);
        result = 31 * result + (isSentOut != null ? isSentOut.hashCode() : 0);
        return result;
    }
}
