/*
 * Scroll directions whose Value codes, 0 to 3, AppView.MouseWheel passes natively.
 */
package com.syvovik.appview;

public enum WheelDirection
{
    WHEEL_UP   (0),
    WHEEL_DOWN (1),
    WHEEL_LEFT (2),
    WHEEL_RIGHT(3);

	public final int Value;

    WheelDirection(int value)
	{
        this.Value = value;
    }
}
