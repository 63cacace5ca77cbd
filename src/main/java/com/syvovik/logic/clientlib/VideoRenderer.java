/*
 * Implements GLSurfaceView.Renderer by forwarding each GL surface callback to the native renderer
 * that its handle refers to. DirectNative creates it around the handle from NativeRenderer.Create
 * and calls destroy when DESTROY_RENDERER is handled.
 */
package com.syvovik.logic.clientlib;

import android.opengl.GLSurfaceView;

import com.syvovik.client.NativeRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class VideoRenderer implements GLSurfaceView.Renderer {
    public long mNativeRenderereHandle;
    public VideoRenderer(long handle){
        mNativeRenderereHandle = handle;
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        NativeRenderer.GLSurfaceCreated(mNativeRenderereHandle);
    }
    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {

        // Only the width passes through VabSizeAdapter; the height is handed on unchanged.
        NativeRenderer.GLSurfaceChanged(mNativeRenderereHandle,VabSizeAdapter.adaptWidth(width),height);

    }
    @Override
    public final void onDrawFrame(GL10 gl) {

        NativeRenderer.GLRenderFrame(mNativeRenderereHandle);
    }
    public final void destroy() {

        // Frees the native renderer but keeps the handle value, so callbacks that arrive
        // afterwards still pass the old handle.
        NativeRenderer.Destroy(mNativeRenderereHandle);
    }
    public final long getNativeRenderereHandle(){
        return mNativeRenderereHandle;
    }

}
