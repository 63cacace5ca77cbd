/*
 * Wraps the handle that AppViewCreator.Connect gets from native _Connect; Cancel and SetPassword
 * pass that handle to static native methods.
 */
package com.syvovik.appview;

import android.util.Log;

/**
 * This class is used to asynchronously execute all remote host start operations
 */
public class AppViewCreatorOperations
{
    long mHandle = 0;

    /*package*/ AppViewCreatorOperations(long h)
    {
        // Logs the handle in uppercase hex, so 255 shows as FF.
        Log.i("AppViewSDK","Java: AppViewCreatorOperations created "+Long.toHexString(h).toUpperCase());
        mHandle = h;
    }

    private void setHandle(long h){
        mHandle=h;
    }

    public void Cancel()
    {
        _Cancel(mHandle);
    }

    public void SetPassword(String password)
    {
        _SetPassword(mHandle, password);
    }

    private static native void _Cancel(long h);
    private static native void _SetPassword(long h, String password);
}
