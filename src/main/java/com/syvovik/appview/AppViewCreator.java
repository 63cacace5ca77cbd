package com.syvovik.appview;

import android.util.Log;

import com.syvovik.appview.callbacks.AppViewCreatorCallbackReceiver;

/**
 * Creates connections between the client interface and a remote host.
 */
public class AppViewCreator
{
    // Store original handle
	/*package*/ long mHandle = 0;

    /**
     * Value, not ordinal(), is what reaches native code, so these numbers must stay fixed if
     * constants are reordered.
     */
    public enum ConnectionType
    {
        CONNECTION_UNKNOWN (0),
        CONNECTION_3G      (1),
        CONNECTION_WIFI    (2);

        public final int Value;

        ConnectionType(int value) { this.Value = value; }
    }

    public AppViewCreator(int nScreenWidth, int nScreenHeight, ConnectionType conType)
    {
        // This conType is given at creation; Connect takes its own conType, and nothing here
        // requires the two to match.
        mHandle = _Create(nScreenWidth, nScreenHeight, conType.Value);
    }

	/**
	 * Releases the native creator resources
	 */
	@Override
	protected void finalize()
	{
        // Runs on the finalizer thread after this creator becomes unreachable; an
        // AppViewCreatorOperations returned by Connect holds no reference back to it, so it does
        // not keep the creator alive.
        _Dispose(mHandle);
    }

    /**
     * Gets the AppView library version
     *
     * @return the AppView library version String
     */
    public static String GetVersion()
    {
        // Static, so it needs no creator handle and can be called before any constructor runs,
        // once the native libraries are loaded.
        return _GetVersion();
    }

    /**
     * Creates app view object and initiate the connection of client interface and remote host.
     * @param conType
     * @param TCPHost
     * @param TCPPort
     * @param UDPHost
     * @param UDPPort
     * @param conParam
     * @param vabId
     * @param vabKey
     * @param clientKey
     * @param appName
     * @param fileName Name of the file to open
     * @param clipBoardText Text to send to clipboard
     * @param callbackReceiver
     * @return
     */
    public AppViewCreatorOperations Connect(ConnectionType conType, String TCPHost,
                                        int TCPPort, String UDPHost,
                                        int UDPPort, String conParam,
                                        String vabId,String vabKey,
                                        String clientKey, String appName,
                                        String fileName,String clipBoardText,
                                        AppViewCreatorCallbackReceiver callbackReceiver)
    {
        Log.v("AppViewSDK","AppViewCreatorOperations _Connect(mHandle="+mHandle+")");
        // Every argument is passed through as given; only conType is reduced to its Value, so a
        // null conType throws NullPointerException.
        return new AppViewCreatorOperations(_Connect(mHandle,
                conType.Value, TCPHost, TCPPort, UDPHost, UDPPort, conParam,vabId,vabKey,clientKey, appName, fileName,clipBoardText,callbackReceiver));
    }

	/**
	 * Creates app view object and initiate the connection of client interface and remote host,
     * reuse existing renderer surface.
     * NOT IMPLEMENTED YET
	 */
	private AppViewCreatorOperations Connect(	long hRenderer,
                                   ConnectionType conType,
							String TCPHost,
							int	TCPPort,
							String UDPHost,
							int	UDPPort,
							String conParam,
							String vabId,
							String vabKey,
							String clientKey,
							String appName,
							String fileName,
							AppViewCreatorCallbackReceiver callbackReceiver)
    {
		// 2816: "not implemented" error code
		callbackReceiver.OnError(2816, "Unimplemented in Java");
        return null;
    }

	//
	// --- Internal absolute essentials below ------------------------------------------------------------------------------------------------
	//
	private static native String _GetVersion();
    private static native long _Create(int nScreenWidth, int nScreenHeight, int conType);

    private static native void _Dispose(long handle);


    /**
     * Creates app view object and initiate the connection of client interface and remote host.
     * @param handle
     * @param conType
     * @param TCPHost
     * @param TCPPort
     * @param UDPHost
     * @param UDPPort
     * @param conParam
     * @param vabId
     * @param vabKey
     * @param clientKey
     * @param appName
     * @param fileName
     * @param clipBoardText
     * @param callbackReceiver
     */
	private static native long _Connect(	long handle,
											int conType,
									String TCPHost,
									int	TCPPort,
									String UDPHost,
									int	UDPPort,
                                    String conParam,
			                        String vabId,
			                        String vabKey,
									String clientKey,
									String appName,
									String fileName,
                                    String clipBoardText,
			                        AppViewCreatorCallbackReceiver callbackReceiver);


}
