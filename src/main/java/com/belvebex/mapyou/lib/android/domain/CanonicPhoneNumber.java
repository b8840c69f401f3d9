/*
 * Serializable pair of a phone number and its country code, fixed at construction because there
 * are no setters. toString prints the number followed by the code, e.g. "5551234 (+1)", and a
 * missing value prints as "null".
 */
package com.belvebex.mapyou.lib.android.domain;

import java.io.Serializable;

public class CanonicPhoneNumber implements Serializable
{
    private String phoneNumber;

    private String countryCode;

    public CanonicPhoneNumber(String phoneNumber, String countryCode)
    {
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
    }

    @Override
    public String toString()
    {
        return this.phoneNumber + " (+" + this.countryCode + ")";
    }

    /* getter functions */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
