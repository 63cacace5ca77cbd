/*
 * Loads four native libraries in a fixed order, ending with AppViewSDKJNI.
 */
package com.syvovik.appview;

public class AppViewLibLoader
{
    public void load()
    {
        System.loadLibrary("srtp");
        System.loadLibrary("AtuPal");
        System.loadLibrary("AppViewSDK");
        System.loadLibrary("AppViewSDKJNI");
    }
}
