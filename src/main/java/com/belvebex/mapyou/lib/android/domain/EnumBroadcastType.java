/*
 * Broadcast kinds; only one exists, for a message from a non-group member.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumBroadcastType
{
    MESSAGE_FROM_NON_GROUP_MEMBER
}
