/*
 * Receives gesture callbacks and passes each one unchanged to the AsyncAppView given at
 * construction, renaming along the way: scroll becomes pan, move becomes changed, end becomes
 * done. There is no filtering, buffering or switching of threads here, so each view method runs on
 * the thread that made the callback.
 */
package com.syvovik.client.clientlib;

import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.appview.AsyncAppView;

/**
 * Forwards gesture callbacks from the native library to the app view
 */
public class ClientLibGestureListener {

    private static final Logger LOGGER = Logger.getInstance(ClientLibGestureListener.class);
    /**
     * Set once by the constructor and never replaced, so every callback goes to the same view.
     */
    private AsyncAppView appView;

    /*app view that receives the forwarded gesture callbacks*/
    public ClientLibGestureListener(AsyncAppView appView) {
        this.appView = appView;
    }

    public void onPinchStart(int nX, int nY) {
        appView.PinchStart(nX, nY);

    }

    /**
     * The scale factor is forwarded as received; how it is read is up to the view.
     */
    public void onPinchMove(int nX, int nY, float fScale) {
        appView.PinchChanged(nX, nY, fScale);

    }

    public void onPinchEnd(int nX, int nY) {
        appView.PinchDone(nX, nY);

    }

    public void onScrollStart(int nX, int nY) {
        appView.PanStart(nX, nY);

    }

    /**
     * Both velocities are forwarded to PanChanged, and onScrollEnd passes the final velocities to
     * PanDone in the same way.
     */
    public void onScrollMove(int nX, int nY, float fVelocityX, float fVelocityY) {
        appView.PanChanged(nX, nY, fVelocityX, fVelocityY);

    }

    public void onScrollEnd(int nX, int nY, float fVelocityX, float fVelocityY) {
        appView.PanDone(nX, nY, fVelocityX, fVelocityY);

    }

    public void onTap(int nX, int nY) {
        appView.Tap(nX, nY);

    }

    /**
     * A long tap is a start, move and end sequence, mapped to LongTapStart, LongTapMove and
     * LongTapDone.
     */
    public void onLongTapStart(int nX, int nY) {
        appView.LongTapStart(nX, nY);

    }

    public void onLongTapEnd(int nX, int nY) {
        appView.LongTapDone(nX, nY);

    }

    public void onLongTapMove(int nX, int nY) {
        appView.LongTapMove(nX, nY);

    }

}
