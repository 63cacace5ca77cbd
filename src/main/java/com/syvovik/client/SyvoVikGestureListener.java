/*
 * Turns each recognized touch gesture into a single NativeInterface.Gesture call, using the fixed
 * type and phase codes listed below. Every method follows the same pattern: it logs when verbose
 * logging is on, then forwards the coordinates and up to two float parameters along with the
 * stored context. The class holds no gesture state, so the caller must order the start, move and
 * end calls. Taps report only an end phase, while moves, pinches and long taps report a start,
 * moves and an end.
 */
package com.syvovik.client;

import android.content.Context;
import android.util.Log;

// Forwards gestures to native code as (gesture type, event phase, x, y, param1, param2).
// Gesture types: 0 tap, 1 double tap, 2 triple tap, 3 long tap, 4 single finger move, 8 pinch.
// Event phases: 0 start, 1 move, 2 end.
class SyvoVikGestureListener {
    /**
     * Passed unchanged with every event forwarded to native code.
     */
    Context mContext = null;
    /**
     * Logging switch; it is false and is never changed here, so the Log.w calls are skipped.
     */
    private static boolean VERBOSE_GESTURES = false;

    SyvoVikGestureListener(Context context) {
        mContext = context;
    }

    /**
     * Pinch start sends a scale of 1.0 as the baseline, moves send the current scale, and end
     * sends 0.0.
     */
    public void OnPinchStart(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnPinchStart called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 8, 0, nX, nY, 1.0f, 0.0f);
    }

    public void OnPinchMove(int nX, int nY, float fScale) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnPinchMove called %d %d %f", nX, nY, fScale));
        NativeInterface.Gesture(mContext, 8, 1, nX, nY, fScale, 0.0f);
    }

    public void OnPinchEnd(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnPinchEnd called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 8, 2, nX, nY, 0.0f, 0.0f);
    }

    public void OnSingleFingerMoveStart(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerMoveStart called %d %d ", nX, nY));
        NativeInterface.Gesture(mContext, 4, 0, nX, nY, 0.0f, 0.0f);
    }

    /**
     * The two velocities go in param1 and param2; a move with no velocity sends zeros in both.
     */
    public void OnSingleFingerMoveMove(int nX, int nY, float fVelocityX, float fVelocityY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerMoveMove called %d %d vel %f %f", nX, nY, fVelocityX, fVelocityY));
        NativeInterface.Gesture(mContext, 4, 1, nX, nY, fVelocityX, fVelocityY);
    }

    public void OnSingleFingerMoveEnd(int nX, int nY, float fVelocityX, float fVelocityY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerMoveEnd called %d %d vel %f %f", nX, nY, fVelocityX, fVelocityY));
        NativeInterface.Gesture(mContext, 4, 2, nX, nY, fVelocityX, fVelocityY);
    }

    /**
     * A tap is reported as a single end-phase event, with no start or move.
     */
    public void OnSingleFingerTap(int nX, int nY) {
		
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerTap called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 0, 2, nX, nY, 0.0f, 0.0f);
    }

    public void OnSingleFingerLongTapStart(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerLongTapStart called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 3, 0, nX, nY, 0.0f, 0.0f);
    }

    public void OnSingleFingerLongTapEnd(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerLongTapEnd called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 3, 2, nX, nY, 0.0f, 0.0f);
    }

    /**
     * Sends the same type and phase as OnSingleFingerLongTapStart, so native code cannot tell
     * whether a long tap or a long-tap drag has begun.
     */
    public void OnSingleFingerLongTapAndDragStart(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerLongTapAndDragStart called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 3, 0, nX, nY, 0.0f, 0.0f);

    }

    /**
     * Drag moves carry only the position; both float parameters are 0.
     */
    public void OnSingleFingerLongTapAndDragMove(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerLongTapAndDragMove called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 3, 1, nX, nY, 0.0f, 0.0f);
    }

    public void OnSingleFingerLongTapAndDragEnd(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnSingleFingerLongTapAndDragEnd called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 3, 2, nX, nY, 0.0f, 0.0f);
    }

    public void OnDoubleTap(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnDoubleTap called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 1, 2, nX, nY, 0.0f, 0.0f);
    }

    public void OnTripleTap(int nX, int nY) {
        if (VERBOSE_GESTURES)
            Log.w("GESTURES", String.format("OnTripleTap called %d %d", nX, nY));
        NativeInterface.Gesture(mContext, 2, 2, nX, nY, 0.0f, 0.0f);
    }
}
