/*
 * How an address is shown, as map plus text, as text only or not at all, with integer codes 0, 1
 * and 2.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumShowAddressAs
{
    MAP_AND_TEXT(0),
    TEXT_ONLY(1),
    NONE(2);

    private int valueInt;

    private EnumShowAddressAs(int valueInt)
    {
        this.valueInt = valueInt;
    }

    public int getValueInt()
    {
        return valueInt;
    }

    /**
     * An unknown code returns null rather than a default choice.
     */
    public static EnumShowAddressAs getEnumByInteger(int valueInt)
    {
        for (EnumShowAddressAs enumShowAddressAs : EnumShowAddressAs.values())
        {
            if(valueInt == enumShowAddressAs.valueInt) return  enumShowAddressAs;
        }

        return null;
    }
}
