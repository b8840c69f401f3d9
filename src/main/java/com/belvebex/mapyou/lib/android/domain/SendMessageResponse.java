/*
 * Send result for one recipient: the phone number paired with whether it is registered. Both stay
 * unset until the setters run, since there is no constructor taking values.
 */
package com.belvebex.mapyou.lib.android.domain;

public class SendMessageResponse
{
    String phoneNumber;

    RegisteredEnum registeredEnum;

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public RegisteredEnum getRegisteredEnum()
    {
        return registeredEnum;
    }

    public void setRegisteredEnum(RegisteredEnum registeredEnum)
    {
        this.registeredEnum = registeredEnum;
    }

}
