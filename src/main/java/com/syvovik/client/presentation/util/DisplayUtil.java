/*
 * Screen geometry helpers built on the application's display metrics: dp-to-pixel conversion, a
 * video zoom factor, a square surface size derived from that factor, a physical-diagonal check and
 * text width measurement. getVABDisplayMetrics depends on getVideoZoomFactor. Both branch on the
 * device type string, treating anything other than "smartphone" as a tablet.
 */
package com.syvovik.client.presentation.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.syvovik.client.presentation.SyvoVikApplication;

public class DisplayUtil {

    private static final int NATIVE_HEIGHT_RESOLUTION_THRESHOLD = 1280;
    private static final int NATIVE_WIDTH_RESOLUTION_THRESHOLD = 1280;

    public static int fromDpToPx(int dp){
        // The result is dp times density, truncated toward zero, e.g. 3 dp at density 1.5 gives
        // 4.5 and returns 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, 
            SyvoVikApplication.getInstance().getResources().getDisplayMetrics());
    }
    
    public static DisplayMetrics getDisplayMetrics(){
        // Creates a fresh object on each call, so callers such as getVABDisplayMetrics can
        // overwrite its fields without affecting others.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager)SyvoVikApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }
    
    public static float getVideoZoomFactor(){
        float streamZoomFactor;
        if(SyvoVikApplication.getInstance().getDeviceType().equalsIgnoreCase("smartphone")){
            streamZoomFactor = DisplayUtil.getDisplayMetrics().density;
        } else { //tablets
            
            //special case for a display density of 1.33
            int stream_display_density = Math.round(DisplayUtil.getDisplayMetrics().density * 100);                        
            // Densities that round to 1.33 get a fixed 1.5. Otherwise each side over 1280 px
            // contributes its ratio to 1280 and the larger ratio wins, e.g. 2560x1600 gives
            // max(2.0, 1.25) = 2.0, while 1280x800 gives 1.
            if(stream_display_density == 133){
                streamZoomFactor = 1.5f;
            } else{
                DisplayMetrics dm = DisplayUtil.getDisplayMetrics();
                            
                float streamZoomFactorH;
                if(dm.heightPixels <= DisplayUtil.NATIVE_HEIGHT_RESOLUTION_THRESHOLD){
                    streamZoomFactorH = 1;
                }else{
                    streamZoomFactorH = (float)dm.heightPixels / (float)NATIVE_HEIGHT_RESOLUTION_THRESHOLD;
                }
                            
                float streamZoomFactorW;
                if(dm.widthPixels <= DisplayUtil.NATIVE_WIDTH_RESOLUTION_THRESHOLD){
                    streamZoomFactorW = 1;
                }else{
                    streamZoomFactorW = (float)dm.widthPixels / (float)NATIVE_WIDTH_RESOLUTION_THRESHOLD;
                }
                streamZoomFactor = Math.max(streamZoomFactorH, streamZoomFactorW);
            }
        }
        return streamZoomFactor;
    }
    
    private static int clipTo16px(int val) {
        // round up to a multiple of 16
        if (val % 16 != 0) {
            // A remainder of 8 on 600 turns it into 608; multiples of 16 are returned unchanged.
            val = val + (16 - val % 16);
        }
        return val;
    }
    
    /**
     * Get the VAB surface display metrics: a square whose side is the larger
     * scaled screen dimension, rounded up to a multiple of 16.
     */
    public static DisplayMetrics getVABDisplayMetrics() {
        DisplayMetrics dm;
        if(SyvoVikApplication.getInstance().getDeviceType().equalsIgnoreCase("smartphone")){
            dm = DisplayUtil.getDisplayMetrics();
            // Dividing by density turns pixels into dp. A 1080x1920 phone at density 3 gives
            // 360x640, so the side is 640, already a multiple of 16. The 600 floor only lifts
            // smaller screens.
            int width = (int) (dm.widthPixels / DisplayUtil.getVideoZoomFactor());
            int height = (int) (dm.heightPixels / DisplayUtil.getVideoZoomFactor());
            int val = Math.max(width,height);
            val = Math.max(val,600); //phones 600 
            
            // round up to a multiple of 16
            if(val%16!=0){
                val+=(16-val%16);
            }
            
            dm.widthPixels = val;
            dm.heightPixels = val;
        }else{ //tablets
            dm = DisplayUtil.getDisplayMetrics();
            float streamZoomFactor = DisplayUtil.getVideoZoomFactor();
            
            int width =(int) (DisplayUtil.getDisplayMetrics().widthPixels/streamZoomFactor);
            int height=(int) (DisplayUtil.getDisplayMetrics().heightPixels/streamZoomFactor);
            // Rounding each side before taking the max gives the same side as rounding the max.
            // For example, 2560x1600 with zoom 2 gives 1280x800 and a 1280 square.
            int val = Math.max(clipTo16px(width), clipTo16px(height));
            
            dm.widthPixels = val;
            dm.heightPixels = val;
        }

        return dm;
    }    
    
    public static boolean checkScreenSizeAbove(double screen_size) {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        // Each side is kept in fractional inches before computing the diagonal; 1200
        // px at 320 dpi counts as 3.75.
        double width = (double) displayMetrics.widthPixels / displayMetrics.densityDpi;
        double height = (double) displayMetrics.heightPixels / displayMetrics.densityDpi;

        // The diagonal in inches uses densityDpi for both sides. A 1200x1920 screen at 320 dpi is
        // 3.75 by 6 inches, about 7.08, and the comparison is inclusive.
        double screenDiagonal = Math.sqrt((width * width) + (height * height));

        return screenDiagonal >= screen_size;
    }
    
    public static float getTextWidthInPixels(String text, float textSize) {
        // A new default Paint is made on each call, so the width uses the default typeface and
        // textSize is in pixels.
        Paint pt = new Paint();
        pt.setTextSize(textSize);
        
        return pt.measureText(text);
    }
}
