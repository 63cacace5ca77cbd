package com.syvovik.appview;

/**
 * struct for application modes. values can be bitorded
 * possible modes are APP_MODE_VIEW and APP_MODE_EDIT
 */
public class AppMode {
	public final int Value;

    /**
     * Bit flags combined with bitwise OR; APP_MODE_VIEW | APP_MODE_EDIT gives 0x03.
     */
    public static final int	APP_MODE_VIEW = 0x01;
    public static final int APP_MODE_EDIT = 0x02;

	/**
	 * Struct for application modes. Values can be or-ded.
	 * @param value 
	 */
	public AppMode(int value)
    {
        Value = value;
    }

    @Override
    public String toString() {
        // Produces text such as "AppMode{Value=3}".
        final StringBuilder sb = new StringBuilder("AppMode{");
        sb.append("Value=").append(Value);
        sb.append('}');
        return sb.toString();
    }
}
