package com.syvovik.appview;

/**
 * For tests, which play the remote application host: the renderer's stand-in (stubs/appview)
 * calls back the newest connected AppView on its session thread, as the remote app would when
 * its user presses e.g. Print, when the server restricts the file, when the host ends the
 * session or enters annotation mode.
 */
public final class RemoteHost {

    private RemoteHost() {
    }

    /** Calls AppViewCallbackReceiver method {@code name}: with no argument when arg is null. */
    public static native void fire(String name, String arg);

    /** Calls OnModeChanged with DocMode doc (2 read-only), AppMode app and WinMode win. */
    public static native void mode(int doc, int app, int win);

    /** Ends the session as the host does on its own: OnSessionDisconnected(reasonCode, reasonMsg). */
    public static native void endSession(long reasonCode, String reasonMsg);

    /** Enters annotation mode: OnAnnotationMode with a new AnnotationEditor of the view's factory. */
    public static native void annotate();

    /** Whether the editor that the last annotate() handed over was cancelled. */
    public static native boolean annotationCancelled();
}
