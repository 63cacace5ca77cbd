package com.syvovik.appview;

import android.util.Log;

import com.syvovik.appview.callbacks.AppViewCallbackReceiver;

/**
 * Class to create and initialize a new instance of an AppView.
 */
public class AppViewFactory
{
    private long mHandle = 0;

    private AppViewFactory(long h)
    {
        // Same unsigned hex form as AppViewCreatorOperations: -1 logs as FFFFFFFFFFFFFFFF.
        Log.i("AppViewSDK","Java AppViewFactory created "+Long.toHexString(h).toUpperCase());
        mHandle = h;
    }

    private void setHandle(long h){
        mHandle=h;
    }

    /**
     * Creates an AppView object
     * @param callbacks A callback reference which will be called when displayed data changes or when state changes
     * @return An AppView object representing an application running on a remote application host
     */
    public AppView Create(AppViewCallbackReceiver callbacks)
    {
        return new AppView(_AppViewFactoryCreateAppView(mHandle,callbacks));
    }

    /**
     * Creates an AppView object on a client renderer.
     * @param renderer The YUV OpenGL renderer the AppView should use for rendering
     * @param callbacks A callback reference which will be called when displayed data changes or when state changes
     * @return An AppView object representing an application running on a remote application host
     */
    public AppView CreateWithRenderer(YUVOpenGLRenderer renderer, AppViewCallbackReceiver callbacks)
    {
        // The AppView keeps only the native handle, not the renderer object, so the caller must
        // keep the renderer reachable, since its finalize disposes that handle. A null renderer
        // throws NullPointerException.
        return new AppView(_AppViewFactoryCreateAppViewWithRenderer(mHandle,renderer.getNativeHandle(), callbacks));
    }


    private static native long _AppViewFactoryCreateAppView(long h, Object callbacks);
    private static native long _AppViewFactoryCreateAppViewWithRenderer(long h, long hRenderer, Object callbacks);


}
