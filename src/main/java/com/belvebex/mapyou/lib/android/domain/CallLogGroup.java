/*
 * Holds only string constants naming the fields of a call log group record; it has no behaviour of
 * its own.
 */
package com.belvebex.mapyou.lib.android.domain;

public class CallLogGroup
{
    public static final String _ID = "_id";

    public static final String PHONE_NUMBER = "phone_number";

    public static final String CALL_LOG_IDS = "call_log_ids";

    public static final String CALL_TYPES = "call_types";

    public static final String CREATED_DATE = "created_date";
}
