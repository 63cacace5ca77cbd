package com.syvovik.client;

import java.io.FileDescriptor;

/**
 * JNI bindings for a native renderer; the static block loads AtuPal before NativeRenderer on first
 * use of the class.
 */
public class NativeRenderer
{
	/**
	 * Config and params each arrive as a file descriptor plus offset and size. The returned long
	 * is the handle the other methods take.
	 */
	public static native long Create(String szType, FileDescriptor fdConfig,
	        long nConfigOffset, long nConfigSize, FileDescriptor fdParams,
	        long nParamsOffset, long nParamsSize);

	public static native void Destroy(long pRenderer);

	public static native void GLSurfaceCreated(long pRenderer);

	public static native void GLSurfaceChanged(long pRenderer, int nWidth,
	        int nHeight);

	public static native void GLRenderFrame(long pRenderer);

	static native int GetNativeFD(FileDescriptor fd);

	static
	{
		System.loadLibrary("AtuPal");
		System.loadLibrary("NativeRenderer");
	}
}
