/*
 * Horizontal alignment choices, left, right or centre, with no behaviour.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum  EnumAlign
{
    LEFT,
    RIGHT,
    CENTER
}
