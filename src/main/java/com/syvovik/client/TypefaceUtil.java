/*
 * Lazily loads the popup font from assets on first call and caches it statically for every later
 * call.
 */
package com.syvovik.client;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceUtil
{
	private static Typeface mPopupFont;

	public static Typeface getPopUpFont(Context context)
	{
		if ( mPopupFont==null )
		{
			mPopupFont = Typeface.createFromAsset(context.getAssets(), "opensans_semibold.ttf");
		}

		return mPopupFont;
	}
}
