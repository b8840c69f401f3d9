/*
 * Plain direction constants, IN and OUT, plus a third named EnumInOut, with no behaviour.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumInOut
{
    IN,
    OUT,
    EnumInOut
}
