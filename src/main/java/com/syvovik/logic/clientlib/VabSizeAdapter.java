/*
 * Passes sizes through unchanged, except that when Build.MODEL matches the model constant, the
 * width becomes 1280 whatever width was given.
 */
package com.syvovik.logic.clientlib;

import android.os.Build;

public class VabSizeAdapter {

    private static final String KINDLE_FIRE_HD_7 = "KFTT";

    public static int adaptWidth( int vabWidth ) {
        if ( Build.MODEL.equals( KINDLE_FIRE_HD_7 ) ) {
            return 1280;
        }
        else {
            return vabWidth;
        }
    }

    public static int adaptHeight( int vabHeight ) {
        return vabHeight;
    }
}
