/*
 * Caches Typeface objects by asset path in a shared map. A font is loaded from the application's
 * assets on its first request, and later calls with the same name return the cached instance.
 */
package com.syvovik.client.presentation.util;

import android.graphics.Typeface;

import com.syvovik.client.presentation.SyvoVikApplication;

import java.util.concurrent.ConcurrentHashMap;

public class SyvoVikTypeface {
    private static ConcurrentHashMap<String, Typeface> fonts = new ConcurrentHashMap<String, Typeface>();
    public static Typeface getTypeface(String typefaceName){
        Typeface tf = fonts.get(typefaceName);
        if(tf == null){
            fonts.put(typefaceName, Typeface.createFromAsset(SyvoVikApplication.getInstance().getAssets(), typefaceName));
        }
        return fonts.get(typefaceName);
    }        
}
