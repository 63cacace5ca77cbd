/*
 * Mouse click kinds whose Value codes AppView.MouseClick passes to native code.
 */
package com.syvovik.appview;

public enum ClickType
{
    CLICK_DOWN(0),
    CLICK_UP(1),
    CLICK_DOUBLECLICK(2);

    public final int Value;

    ClickType(int value)
    {
        this.Value = value;
    }
}
