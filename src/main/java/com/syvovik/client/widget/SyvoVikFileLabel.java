package com.syvovik.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line label that ellipsizes its text at the end.
 */
public class SyvoVikFileLabel extends TextView
{

    /**
     * Constructor
     *
     * @param context the current context
     * @param attrs the attributes
     */
    public SyvoVikFileLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Both constructors apply the same single-line, end-ellipsized setup, so labels inflated
        // from XML and labels created in code behave alike.
        setEllipsize(TextUtils.TruncateAt.END);
        setLines(1);
    }

    /**
     * @param context the current context
     */
    public SyvoVikFileLabel(Context context)
    {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
        setLines(1);
    }
}
