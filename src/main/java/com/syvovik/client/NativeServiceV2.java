/*
 * Static JNI entry points into the native client. They cover setup and teardown, view and
 * clipboard state, connecting or opening a session, and pausing and saving. They also forward
 * keyboard, character and gesture input. Apart from the logger, no Java-side state is kept; each
 * call goes straight to native code.
 */
package com.syvovik.client;

import com.syvovik.client.logging.Logger;

public class NativeServiceV2
{
	static private final Logger logger = Logger.getInstance(NativeServiceV2.class);

	/**
	 * Receives the InformationObserver whose callbacks make up the event interface; disableLogging
	 * is passed through unchanged.
	 */
	public static native void Init(InformationObserver informationObserver, boolean disableLogging);

	public native static void Context();

	public native static void ContextStop();

	public native static void Dispose();

	public native static void SetLogFilter(int allLevel);

	public native static String GetCapabilities();

	public native static int SetView(int width, int height, int rotation, int mode);

	public native static void SetClipboard(int type, byte[] data);

	public native static int Connect(String hostName, int nHostPort, String userName, int nVideoPort,
			String szVideoToken, String szAudioToken, 
			String szRtspToken, String szAccessToken, 
			int nEncryptionMethod, String szRtspSessionId);

	public native static int Pause();

	public native static int Save();

	public native static void SetPassword(String password);

	public native static void Keyboard(int sym, int alt);

	/**
	 * Takes a whole Unicode code point as an int, so characters outside the Basic Multilingual
	 * Plane need not be split into surrogate pairs.
	 */
	public native static void UnicodeCharacter(int codePoint);

	public native static void Gesture(int type, int state, float x, float y, float dx, float dy);

	public native static int Open(String hostName, int nHostPort, String userName, int nVideoPort, String password,
			int nWidth, int nHeight, int nMaxColorDepth, int nMaxDisplayFPS);

	public native static void Close();

	public native static String GetVideoFeedInfo();
}
