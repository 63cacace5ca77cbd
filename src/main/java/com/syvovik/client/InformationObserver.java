/*
 * Callback base class for connection, video, input, progress and clipboard events; an instance is
 * handed to the native side through NativeServiceV2.Init. Every callback has a default body, so a
 * subclass overrides only the events it needs. The constants are plain ints rather than a Java
 * enum, so any int can be passed where they are expected.
 */
package com.syvovik.client;

import com.syvovik.client.logging.Logger;

public abstract class InformationObserver
{

	// Connection phase enum  
	static public final int eConnPhase_UnKnown = 1;
	/**
	 * Phase values run from 1 to 7, while the window mode values below start at 0.
	 */
	static public final int eConnPhase_WaitingForStun = 2;
	static public final int eConnPhase_WaitingForVerification = 3;
	static public final int eConnPhase_Connected = 4;
	static public final int eConnPhase_Closed = 5;
	static public final int eConnPhase_WaitingForPauseAck = 6;
	static public final int eConnPhase_WaitingForResume = 7;

	// Window Mode
	static public final int eWindowModeType_Normal = 0;
	static public final int eWindowModeType_FullScreen = 1;

	private final static Logger LOGGER = Logger.getInstance(InformationObserver.class);

	public void StreamInfoUpdate(String alias)
	{
	}

	public void ConnectingStatus(int phase)
	{
	}

	public void ConnectedStatus()
	{
	}

	public void DisconnectedStatus(int reason)
	{
	}

	//if inactive for a while 
	public void InactivitiNotify()
	{
	}

	public void ErrorReport(int errCode, String subErrors)
	{
	}

	public void VideoStarted(int width, int height)
	{
	}

	/**
	 * Quality notification 
	 */
	public void QualityNotify(int quality, int bandwidth, int latency)
	{
	}

	public void ShowKeyboard()
	{
	}

	public void HideKeyboard()
	{
	}

	public void FileLoadProgress(int loadedCount, int totalCount)
	{
	}

	public void SaveProgress(int loadedCount, int totalCount)
	{
	}

	public void SaveFileResourceChanged(String newResourceData)
	{
		// Only this callback and GrowlNotification do anything by default. Both log at debug level
		// with the subclass's simple name, so an event no subclass handles still leaves a trace.
		LOGGER.d("SaveFileResourceChanged received from client lib was never shown to the user. class: "
		        + this.getClass().getSimpleName() + " newResourceData "
		        + newResourceData);
	}

	public void ClipboardSyncProgress(int loadedCount, int totalCount)
	{
	}

	public void ClipboardChanged(int type, byte[] data)
	{
	}

	public void PasswordNeeded(String username)
	{
	}

	public void WindowModeChanged(int mode)
	{
	}

	public void GrowlNotification(String growlNotification)
	{
		LOGGER.d("GrowlNotification received from client lib was never shown to the user. class: "
		        + this.getClass().getSimpleName() + " growlNotification: " + growlNotification);
	}

	public void LogMessage(int eLogLevel, String szMessage)
	{
	}

	public void ProgressNotify(int dwCurrent, int dwTotal)
	{
	}

	public void CaretPosChanged(int nX, int nY, int nWidth, int nHeight)
	{
	}

}
