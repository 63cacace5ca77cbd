/*
 * Mouse buttons whose Value codes AppView.MouseClick passes to native code.
 */
package com.syvovik.appview;

public enum MouseButton
{
    MOUSE_LBUTTON (0),
    MOUSE_RBUTTON (1),
    MOUSE_MBUTTON (2);

    public final int Value;

    MouseButton(int value)
    {
        this.Value = value;
    }
}
