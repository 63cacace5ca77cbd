package com.syvovik.appview;

import android.util.Log;

import com.syvovik.client.logging.Logger;

/**
 * Class defining operations on an app view object representing a running application on a remote host
 */
public class AppView
{
    private static final Logger LOGGER = Logger.getInstance(AppView.class);
	/*package*/ long mHandle = 0; // Store original handle

    /**
     * Keep handle after creation
     * @param h
     */
    /*package*/ AppView(long h)
    {
        Log.i("AppViewSDK","Java: AppView created "+h);
        // Every method below forwards this handle unchanged; it stays 0 unless the constructor or
        // setHandle assigns it.
        mHandle = h;
    }

    /**
     * sets handle after creation with _AppViewFactoryCreateAppView
     * @param h
     */
    private void setHandle(long h){
        mHandle=h;
    }


	/**
	 * Only logs; the native app view is not destroyed here.
	 */
	@Override
	protected void finalize()
	{
        // Runs at most once, on the finalizer thread, at an unspecified time after this object
        // becomes unreachable.
        Log.d("AppViewSDK","finalize()");
        Log.v("AppViewSDK","_AppViewDestroy(mHandle="+mHandle+")");
	}

	/**
	 * Copy supplied text data to clipboard
	 * @param type Format type specification
     * @param data Text data to set to clipboard
	 */
	public void SetTextClipboard(int type, byte[] data)
	{
		_AppViewSetTextClipboard(mHandle,type,data);
	}

	/**
	 * Set the position and size of the view
	 * @param left Left which application view should start
	 * @param top Top at which application view should start
	 * @param width Width of the application view
	 * @param height Height of the application view
	 */
    public boolean SetView(int left, int top, int width, int height)
    {
        // Returns the native result unchanged; the area is given as left and top plus a size, not
        // as right and bottom edges.
        return _AppViewSetView(mHandle, left, top, width, height);
    }

    /**
     * Send keyboard event to the remote application using UNICODE value
     *
     * @param unicodeVal UNICODE character code
     */
    public boolean KeyboardUnicode(int unicodeVal)
    {
        LOGGER.v("KeyboardUnicode(unicodeVal=%d)", unicodeVal);

        return _AppViewKeyboardUnicode(mHandle, unicodeVal);
    }

    /**
     * Send keyboard event to remote application using virtual key code
     *
     * @param bVK  Virtual key code
     * @param fUp Set to true if event was key up */
    public boolean KeyboardVK(int bVK, boolean fUp)
    {
        LOGGER.v("KeyboardVK(bVK=%d, fUp=%b)", bVK, fUp);

        // bVK is an int here but the native method takes a long; Java widens it keeping the sign,
        // so a negative code stays negative.
        return _AppViewKeyboardVK(mHandle, bVK, fUp);
    }

	/**
	 * Save/Synchronize application document on the remote host
     * @param validateStorageProviderCopy should the client-side storage provider validate the persistent copy
	 */
    public boolean SaveDocument(boolean validateStorageProviderCopy)
    {
        return _AppViewSaveDocument(mHandle, validateStorageProviderCopy);
    }

    /** Starts pinch operation
     *
     * @param x
     * @param y
     */
    public boolean PinchStart(int x, int y)
    {
        // Starts a gesture that PinchChanged advances and PinchDone finishes; the pan and long tap
        // methods below follow the same start, change, done order.
        return _AppViewPinchStart(mHandle, x, y);
    }

    /**
     * Advances pinch operation. Changes scaling factor to new factor
     *
     * @param x     offset to apply for original rendering
     * @param y     offset to apply for original rendering
     * @param fScale      Scaling value to apply to the uscaled image
     */
    public boolean PinchChanged(int x, int y, float fScale)
    {
        // fScale is the new total factor for the unscaled image, so passing 2.0 and then 3.0 gives
        // 3x, not 6x.
        return _AppViewPinchChanged(mHandle, x, y, fScale);
    }

    /**
     * Finishes pinch operation
     *
     * @param x
     * @param y
     */
    public boolean PinchDone(int x, int y)
    {
        return _AppViewPinchDone(mHandle, x, y);
    }

    /** Starts pan operation
     *
     * @param x
     * @param y
     */
    public boolean PanStart(int x, int y)
    {
        return _AppViewPanStart(mHandle, x, y);
    }

    /** Advances pan operation
     *
     * @param x     offset to apply for original rendering
     * @param y     offset to apply for original rendering
     * @param fVelocityX       X-Velocity
     * @param fVelocityY       Y-Velocity
     */
    public boolean PanChanged(int x, int y, float fVelocityX, float fVelocityY)
    {
        return _AppViewPanChanged(mHandle, x, y, fVelocityX, fVelocityY);
    }

    /** Finishes pan operation
     *
     * @param x
     * @param y
     * @param fVelocityX        X-Velocity
     * @param fVelocityY        Y-Velocity
     */
    public boolean PanDone(int x, int y, float fVelocityX, float fVelocityY)
    {
        return _AppViewPanDone(mHandle, x, y, fVelocityX, fVelocityY);
    }

    /**
     * Simulate a tap at specified position
     *
     * @param x    X coordinate of the tap
     * @param y    Y coordinate of the tap
     */
    public boolean Tap(int x, int y)
    {
        // A tap is a single call; unlike LongTapStart it has no matching move or done step.
        return _AppViewTap(mHandle, x, y);
    }

    /**
     * Simulate a long tap at specified position
     *
     * @param x    X coordinate of the tap
     * @param y    Y coordinate of the tap
     */
    public boolean LongTapStart(int x, int y)
    {
        return _AppViewLongTapStart(mHandle,x, y);
    }

    /*
     * Mouse scroll event; does nothing.
     */
    @SuppressWarnings("unused")
    public void manualOnMouseScroll(int m_x, int m_y, double m_dx, double m_dy)
    {
    }

    /**
     * Move point during long tap operation
     *
     * @param x
     * @param y
     */
    public boolean LongTapMove(int x, int y)
    {
        return _AppViewLongTapMove(mHandle, x, y);
    }

    /**
     * Finish long tap
     *
     * @param x
     * @param y
     */
    public boolean LongTapDone(int x, int y)
    {
        return _AppViewLongTapDone(mHandle, x, y);
    }

    /**
     * Simulate moving the mouse pointer over the application
     *
     * @param x
     * @param y
     */
    public boolean MouseMove(int x, int y)
    {
        return _AppViewMouseMove(mHandle, x, y);
    }

    /**
     * Simulate clicking the mouse button over the application.
     * This method is intended to be used to simulate mouse button events when a mouse
     * interface is active during application view. Thus it has nothing to do with tap
     * events. This is a low level operation.
     *
     * @param btn
     * @param click
     */
    public boolean MouseClick(int x, int y, MouseButton btn, ClickType click)
    {
        // Only the enums' Value fields reach native code; a null btn or click throws
        // NullPointerException before the native call.
        return _AppViewMouseClick(mHandle, x, y, btn.Value, click.Value);
    }

    /**
     * Simulate wheel scroll
     *
     * @param dir
     * @param x
     * @param y
     */
    public boolean MouseWheel(int x, int y, WheelDirection dir)
    {
        // A null dir throws NullPointerException here; the direction travels as
        // WheelDirection.Value, 0 to 3.
        return _AppViewMouseWheel(mHandle, x, y, dir.Value);
    }

    /**
     * Get remote document name
     *
     */
    public String getDocumentName()
    {
        return _AppViewgetDocumentName(mHandle);
    }

    /**
     * Instruct the app view to disconnect
     */
    public void Disconnect()
    {
        Log.d("AppViewSDK","Disconnect()");
        Log.v("AppViewSDK","_AppViewDisconnect(mHandle="+mHandle+")");
        // mHandle is kept after disconnecting, so any later call still passes the same value.
        _AppViewDisconnect(mHandle);
    }

    @Override
    public String toString() {
        // Produces text such as "AppView{mHandle=42}".
        final StringBuilder sb = new StringBuilder("AppView{");
        sb.append("mHandle=").append(mHandle);
        sb.append('}');
        return sb.toString();
    }


	//
	// --- Internal absolute essentials below ------------------------------------------------------------------------------------------------
	//

	private static native void _AppViewDestroy(long h);
	private static native void _AppViewSetTextClipboard(long h, int type, byte[] data);

    /**
     * Each native method takes the handle first; the Java wrappers above always pass mHandle.
     */
    private static native boolean _AppViewSetView(long h, int left, int top, int width, int height);
    private static native boolean _AppViewKeyboardUnicode(long h, int unicodeVal);
    private static native boolean _AppViewKeyboardVK(long h, long bVK, boolean fUp);
    private static native boolean _AppViewSaveDocument(long h, boolean validateStorageProviderCopy);
    private static native boolean _AppViewPinchStart(long h, int x, int y);
    private static native boolean _AppViewPinchChanged(long h, int x, int y, float fScale);
    private static native boolean _AppViewPinchDone(long h, int x, int y);
    private static native boolean _AppViewPanStart(long h, int x, int y);
    private static native boolean _AppViewPanChanged(long h, int x, int y, float fVelocityX, float fVelocityY);
    private static native boolean _AppViewPanDone(long h, int x, int y, float fVelocityX, float fVelocityY);
    private static native boolean _AppViewTap(long h, int x, int y);
    private static native boolean _AppViewLongTapStart(long h, int x, int y);
    private static native boolean _AppViewLongTapMove(long h, int x, int y);
    private static native boolean _AppViewLongTapDone(long h, int x, int y);
    private static native boolean _AppViewMouseMove(long h, int x, int y);
    private static native boolean _AppViewMouseClick(long h, int x, int y, int button, int click);
    private static native boolean _AppViewMouseWheel(long h, int x, int y, int direction);
	private static native String _AppViewgetDocumentName(long h);
    private static native void _AppViewDisconnect(long h);

    /**
     * Queries the capabilities of the native app view library.
     */
    public static native String _GetCapabilities();

}
