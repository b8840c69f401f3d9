/*
 * Which networks map thumbnail downloads may use, each with a stored integer code: Wi-Fi only is 0
 * and Wi-Fi plus 3G is 1.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumNetworkTypeForMapThumbnailDownload
{
    WIFI_ONLY(0),
    WIFI_AND_3G(1);

    private int valueInt;

    private EnumNetworkTypeForMapThumbnailDownload(int valueInt)
    {
        this.valueInt = valueInt;
    }

    public int getValueInt()
    {
        return valueInt;
    }

    /**
     * Maps a stored code back to its constant by scanning values(); any code other than 0 or 1
     * yields null.
     */
    public static EnumNetworkTypeForMapThumbnailDownload getEnumByInteger(int valueInt)
    {
        for (EnumNetworkTypeForMapThumbnailDownload enumNetworkTypeForMapThumbnailDownload : EnumNetworkTypeForMapThumbnailDownload.values())
        {
            if(valueInt == enumNetworkTypeForMapThumbnailDownload.valueInt) return  enumNetworkTypeForMapThumbnailDownload;
        }

        return null;
    }
}
