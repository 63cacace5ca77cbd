package com.syvovik.appview;

/**
 * struct for display modes. values can be or-ded.
 * possible modes are WIN_MODE_NORMAL	and WIN_MODE_FULLSCREEN
 */
public class WinMode {
	public final int Value;

    /**
     * Bit flags; WIN_MODE_NORMAL | WIN_MODE_FULLSCREEN gives 0x03.
     */
    public static final int WIN_MODE_NORMAL		=0x01;
    public static final int WIN_MODE_FULLSCREEN	=0x02;

	public WinMode(int value)
	{
        Value = value;
    }

	@Override
	public String toString()
	{
        // Produces text such as "WinMode{Value=2}".
        final StringBuilder sb = new StringBuilder("WinMode{");
        sb.append("Value=").append(Value);
        sb.append('}');
        return sb.toString();
    }
}
