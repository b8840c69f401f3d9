/*
 * Network kinds, Wi-Fi or 3G, with no behaviour.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumNetworkType
{
    WIFI,
    THREE_G
}
