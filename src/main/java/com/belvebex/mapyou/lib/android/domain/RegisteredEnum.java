/*
 * Two-state registration flag, registered or unregistered, with no codes.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum RegisteredEnum
{
    REGISTERED,
    UNREGISTERED
}
