package com.syvovik.client.presentation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;

/**
 * TypefacedTextView is a custom view for SyvoVik that supports the use of custom fonts.
 * The font asset path is read from the view's styled attributes or set with setCustomFont.
 */
public class TypefacedTextView extends TextView {

	private static final Logger LOGGER = Logger.getInstance(TypefacedTextView.class);

	public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * The code-only constructor skips init, so no custom font is applied.
	 */
	public TypefacedTextView(Context context) {
	    super(context);
	}

	/**
	 * Skipped in the layout editor preview. The font comes from the first SyvoVikView attribute,
	 * which is null when unset.
	 */
	private void init(Context context, AttributeSet attrs) {
        if(!isInEditMode()) {
        	TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SyvoVikView);
            String customFont = styledAttributes.getString(R.styleable.SyvoVikView_customFont);
            if (customFont != null) {
                setCustomFont(customFont);
            }
            styledAttributes.recycle();
        }
    }

    /**
     * Sets the font from an asset path such as "Lato-Reg.ttf". A font that cannot be loaded
     * leaves the default typeface.
     */
    public void setCustomFont(String customFont) {
        Typeface tf = null;
        try {
        	tf = Typeface.createFromAsset(getContext().getAssets(), customFont);
        } catch (Exception e) {
            LOGGER.e("Could not get typeface.", e);
        }

        setTypeface(tf);
    }
}
