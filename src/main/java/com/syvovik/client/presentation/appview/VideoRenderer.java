/*
 * Bridges GLSurfaceView's render thread to a native YUV renderer: each surface size change resizes
 * the native renderer and sets the app view's view rectangle to the whole surface, and each frame
 * is drawn by the native renderer.
 */
package com.syvovik.client.presentation.appview;

import android.opengl.GLSurfaceView;

import com.syvovik.appview.YUVOpenGLRenderer;
import com.syvovik.client.logging.Logger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer {

    private static final Logger LOGGER = Logger.getInstance(VideoRenderer.class);


    private YUVOpenGLRenderer nativeRenderer;
    private AsyncAppView appView;

    public VideoRenderer(YUVOpenGLRenderer nativeRenderer, AsyncAppView appView) {
        this.nativeRenderer = nativeRenderer;
        this.appView = appView;
    }


    /**
     * Left empty, since GLSurfaceView also calls onSurfaceChanged after a surface is created,
     * where all sizing happens.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        LOGGER.d("onSurfaceChanged(width=" + width + ", height=" + height + ") appView=" + appView + " nativeRenderer=" + nativeRenderer);
        nativeRenderer.SetSurfaceSize(width, height);
        // The view always starts at the origin, so a 1080x1920 surface gives SetView(0, 0, 1080,
        // 1920).
        appView.SetView(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        nativeRenderer.Render();
    }
}
