package com.syvovik.client.presentation.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.util.SyvoVikTypeface;

/**
 * TypefacedEditText is a custom view for SyvoVik that supports the use of custom fonts.
 * The font name is read from the view's styled attributes.
 */
public class TypefacedEditText extends EditText {

    private static final Logger LOGGER = Logger.getInstance(TypefacedEditText.class);

	public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TypefacedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * The code-only constructor skips init, so neither the IME flag nor the font is set.
	 */
	public TypefacedEditText(Context context) {
	    super(context);
    }

	private void init(Context context, AttributeSet attrs) {
        if(!isInEditMode()) {
            // The flag is OR-ed in so IME options from XML are kept. NO_EXTRACT_UI stops the
            // full-screen landscape editor from covering the field.
            setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        	TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.SyvoVikView);
            // The font attribute is null when the layout does not set it.
            String customFont = styledAttributes.getString(R.styleable.SyvoVikView_customFont);
            setTypeface(SyvoVikTypeface.getTypeface(customFont));
            styledAttributes.recycle();
        }
    }
}
