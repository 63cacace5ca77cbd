/*
 * Routes touch events to one shared gesture listener and reports whether each event was consumed.
 * Single-pointer events go through a GestureDetector; if that does not consume an up, cancel or
 * move, the listener's own unhandled callbacks receive it. Events with more than one pointer go
 * only to a ScaleGestureDetector.
 */
package com.syvovik.client.presentation.appview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.syvovik.client.clientlib.ClientLibGestureListener;
import com.syvovik.client.logging.Logger;

public class SyvoVikGestureDetector {

    private Logger LOGGER = Logger.getInstance(SyvoVikGestureDetector.class);
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector simpleGestureDetector;
    /**
     * The same listener instance receives callbacks from both detectors, so gesture and scale
     * state live in one object.
     */
    private SyvoVikGestureListener codGestureListener;

    public SyvoVikGestureDetector(Context context, ClientLibGestureListener clientLibGestureListener,
                    SurfaceViewGestureListener surfaceViewGestureListener) {
        codGestureListener = new SyvoVikGestureListener(clientLibGestureListener, surfaceViewGestureListener);
        simpleGestureDetector = new GestureDetector(codGestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, codGestureListener);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Single-pointer events the GestureDetector does not consume are passed to the listener directly.
        boolean result = false;
        if (ev.getPointerCount() == 1) {
            result = simpleGestureDetector.onTouchEvent(ev);

            // Masking removes the pointer-index bits so that the action can be compared with the
            // plain constants.
            int maskedAction = ev.getAction() & MotionEvent.ACTION_MASK;
            if (!result) {
                switch (maskedAction) {
                case MotionEvent.ACTION_UP:
                    codGestureListener.onUpUnhandled(ev);
                    result = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    codGestureListener.onCancel(ev);
                    result = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    codGestureListener.onMoveUnhandled(ev);
                    result = true;
                    break;
                // Unconsumed down events and any other actions are reported as not handled.
                default:
                    result = false;
                }
            }
        } else {
            // ScaleGestureDetector may throw IllegalArgumentException; the event is then ignored
        	try {
        	    // While two or more pointers are down, the GestureDetector sees none of the
        	    // events; if the scale detector throws, result stays false.
        	    result = scaleGestureDetector.onTouchEvent(ev);
        	} catch (IllegalArgumentException iae) {
	        }
        }
        return result;
    }
}
