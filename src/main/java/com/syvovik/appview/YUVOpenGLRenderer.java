package com.syvovik.appview;

/**
 * Class defining operations on a YUVOpenGLRenderer object
 */
public class YUVOpenGLRenderer
{
    private long mHandle = 0;

    /**
     * Create an OpenGL renderer with a defined zoom factor
     * @param zoomFactor Is used to magnify the rendering
     */
    public YUVOpenGLRenderer(float zoomFactor)
    {
        mHandle = _Create(zoomFactor);
    }

    /**
     * Get handle to be used to create an AppView object
     * @return The handle which is to pass to AppViewFactory.CreateWithRenderer
     */
    public long getNativeHandle()
    {
        // Returns the raw number with no reference to this object, so holding the handle alone
        // does not stop finalize from disposing it.
        return mHandle;
    }

    /**
     * Set the size of the rendering area
     * @param surfaceWidth Width of the rendering area in screen coordinates
     * @param surfaceHeight Height of the rendering area in screen coordinates
     */
    public void SetSurfaceSize(int surfaceWidth, int surfaceHeight)
    {
        _SetSurfaceSize(mHandle, surfaceWidth,surfaceHeight);
    }

    /**
     * Do the actual rendering operation.
     */
    public void Render()
    {
        _Render(mHandle);
    }

    /**
     * Releases native resources on garbage collection
     */
    @Override
    protected void finalize()
    {
        // Runs at most once, on the finalizer thread, at an unspecified time after the renderer
        // becomes unreachable.
        _Dispose(mHandle);
    }

    @Override
    public String toString() {
        // Produces text such as "YUVOpenGLRenderer{mHandle=7}".
        final StringBuilder sb = new StringBuilder("YUVOpenGLRenderer{");
        sb.append("mHandle=").append(mHandle);
        sb.append('}');
        return sb.toString();
    }

    private static native long _Create(float zoomFactor);
    private static native void _Dispose(long h);
    private static native void _SetSurfaceSize(long h, int surfaceWidth, int surfaceHeight);
    private static native void _Render(long h);

}
