package com.syvovik.appview;

/**
 * struct for document modes. values can be bitorded
 * possible modes are DOC_MODE_READ_WRITE and DOC_MODE_READ_ONLY
 */
public class DocMode {
	public final int Value;
    /**
     * Instance fields, not static, so reading them needs a DocMode; READ_WRITE | READ_ONLY gives
     * 0x03.
     */
    public final int DOC_MODE_READ_WRITE =	0x01;
    public final int DOC_MODE_READ_ONLY  =	0x02;

	private DocMode(int value)
	{
        this.Value = value;
    }

    @Override
	public String toString()
	{
        final StringBuilder sb = new StringBuilder("DocMode{");
        sb.append("Value=").append(Value);
        sb.append('}');
        return sb.toString();
    }
}
