package com.syvovik.appview;

/**
 * For tests, which play the remote application host: the renderer's stand-in (stubs/appview)
 * calls back the newest connected AppView on its session thread, as the remote app would when
 * its user presses e.g. Print, or when the server restricts the file.
 */
public final class RemoteHost {

    private RemoteHost() {
    }

    /** Calls AppViewCallbackReceiver method {@code name}: with no argument when arg is null. */
    public static native void fire(String name, String arg);

    /** Calls OnModeChanged with DocMode doc (2 read-only), AppMode app and WinMode win. */
    public static native void mode(int doc, int app, int win);
}
