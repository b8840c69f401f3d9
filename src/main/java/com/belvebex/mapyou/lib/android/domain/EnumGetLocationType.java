/*
 * Location sources to request: GPS, network, or both together.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumGetLocationType
{
    GPS,
    NETWORK,
    NETWORK_AND_GPS;
}
