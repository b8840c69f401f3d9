/*
 * Records where a location fix came from, GPS or network, and getString turns each into its
 * localized label from the app's string resources.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.content.Context;

import com.belvebex.mapyou.lib.R;

public enum EnumLocationType
{
    GPS,
    NETWORK;

    public String getString(Context context)
    {
        if(this.equals(EnumLocationType.GPS)) return context.getString(R.string.gps);
        else if(this.equals(EnumLocationType.NETWORK)) return context.getString(R.string.network);
        else return "";
    }
}
