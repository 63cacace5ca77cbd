/*
 * Callbacks for a long-press drag on a surface view and its end.
 */
package com.syvovik.client.presentation.appview;

import android.view.MotionEvent;

public interface SurfaceViewGestureListener {
    public void onLongPressMove(MotionEvent ev);

    public void onLongPressStop();
}
