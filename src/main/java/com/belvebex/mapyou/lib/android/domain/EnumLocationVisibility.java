/*
 * Choices for who may see a user's location, each tied to a fixed integer code from 0 to 3.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumLocationVisibility
{
    TRUST_LIST(0),
    PHONE_BOOK(1),
    EVERYONE(2),
    NOBODY(3);

    private int valueInt;

    private EnumLocationVisibility(int valueInt)
    {
        this.valueInt = valueInt;
    }

    public int getValueInt()
    {
        return valueInt;
    }

    /**
     * Scans values() for a matching code; any number outside 0 to 3, e.g. 5, returns null, so
     * callers must check the result before using it.
     */
    public static EnumLocationVisibility getEnumByInteger(int valueInt)
    {
        for (EnumLocationVisibility enumLocationVisibility : EnumLocationVisibility.values())
        {
            if(valueInt == enumLocationVisibility.valueInt) return  enumLocationVisibility;
        }

        return null;
    }

}
