package com.syvovik.client.presentation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;

/**
 * TypefacedCheckedTextView is a custom view for SyvoVik that supports the use of custom fonts.
 * The font asset path is read from the view's styled attributes.
 */
public class TypefacedCheckedTextView extends CheckedTextView {

	private static final Logger LOGGER = Logger.getInstance(TypefacedCheckedTextView.class);

	public TypefacedCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TypefacedCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * The code-only constructor skips init, so no custom font is applied.
	 */
	public TypefacedCheckedTextView(Context context) {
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
            setCustomFont(context, customFont);
            // Recycled once the attribute has been read, because TypedArray instances are pooled.
            styledAttributes.recycle();
        }
    }

    /**
     * Any failure, including an unset or missing asset path, leaves tf null. setTypeface(null)
     * then falls back to the default typeface.
     */
    private void setCustomFont(Context context, String customFont) {
        Typeface tf = null;
        try {
        	tf = Typeface.createFromAsset(context.getAssets(), customFont);
        } catch (Exception e) {
            LOGGER.e("Could not get typeface.", e);
        }

        setTypeface(tf);
    }
}
