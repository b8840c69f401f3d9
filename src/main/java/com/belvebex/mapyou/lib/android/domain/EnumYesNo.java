/*
 * Yes/no choice with integer codes NO=0 and YES=1. getEnumByInteger turns a code back into its
 * constant and returns null for any other number, such as 2.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumYesNo
{
    NO(0),
    YES(1);

    private int valueInt;

    private EnumYesNo(int valueInt)
    {
        this.valueInt = valueInt;
    }

    public int getValueInt()
    {
        return valueInt;
    }

    public static EnumYesNo getEnumByInteger(int valueInt)
    {
        for (EnumYesNo enumYesNo : EnumYesNo.values())
        {
            if(valueInt == enumYesNo.valueInt) return  enumYesNo;
        }

        return null;
    }
}
