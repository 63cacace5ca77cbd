package com.syvovik.appview;

import android.util.Log;

/**
 * Used to create an annotation editor to add annotations to an application
 */
public class AnnotationEditor
{
    /**
     * Shape types used for drawing
     */
    public enum ShapeType { RECTANGLE, OVAL}

    /**
     * Creates a native annotation editor through the given factory handle.
     *
     * @param hFactory
     */
    private AnnotationEditor(long hFactory)
    {
        // The field initializer that sets _handle to 0 runs before this constructor body, so the
        // handle returned here is not overwritten.
        _handle = _CreateEditor(hFactory);
        Log.i("AppViewSDK","Editor created "+_handle+" Factory "+hFactory);
    }

    /**
     * Set handle after creation using _CreateEditor
     * @param h
     */
    private void setHandle(long h){
        _handle=h;
    }

    /**
     * Destroys the native editor handle
     */
    @Override
    protected void finalize()
    {
        // Runs at most once, on the finalizer thread, at an unspecified time after the editor
        // becomes unreachable.
        _Destroy(_handle);
    }

    /**
     * Cancels editing operations. The annotation will be discarded.
     */
    public void Cancel(){
        Log.i("AppViewSDK","Editor Cancel "+_handle);
        _Cancel(_handle);
    }


    /* native stuff*/
    private long _handle=0;
    private static native void _Destroy(long hEditor);
    private static native void _Cancel(long hEditor);
    /**
     * Creates a new Editor object
     * @param hFactory
     */
    private static native long _CreateEditor(long hFactory);

}
