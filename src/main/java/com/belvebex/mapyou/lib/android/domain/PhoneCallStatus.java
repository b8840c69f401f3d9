/*
 * Telephone call states, ringing, off the hook or idle, with no behaviour.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum PhoneCallStatus
{
    RINGING,
    OFFHOOK,
    IDLE
}
