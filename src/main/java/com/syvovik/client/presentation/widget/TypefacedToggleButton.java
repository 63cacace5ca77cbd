package com.syvovik.client.presentation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.util.SyvoVikTypeface;

/**
 * TypefacedToggleButton is a custom view for SyvoVik that supports the use of custom fonts.
 * The font name is read from the view's styled attributes.
 */
public class TypefacedToggleButton extends ToggleButton {

    private static final Logger LOGGER = Logger.getInstance(TypefacedToggleButton.class);

    public TypefacedToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TypefacedToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The code-only constructor skips init, so the button keeps its default typeface.
     */
    public TypefacedToggleButton(Context context) {
        super(context);
    }

    /**
     * Runs only from the XML constructors and is skipped in the layout editor preview.
     */
    private void init(Context context, AttributeSet attrs) {
        if(!isInEditMode()) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SyvoVikView);
            // The font attribute is null when unset.
            String customFont = styledAttributes.getString(R.styleable.SyvoVikView_customFont);
            setTypeface(SyvoVikTypeface.getTypeface(customFont));
            styledAttributes.recycle();
        }
    }
}
