/*
 * Android service that owns a native remote-session library and relays between it and one bound
 * client app. Login, Logout, Connect and Pause intents become Runnables on a bounded queue, which
 * a worker thread drains one at a time under the service monitor. SetView, Keyboard, Gesture and
 * Save instead call the library directly on the thread that delivers the intent. Queued commands
 * enforce the state order INIT, OPEN, CONNECTED and report any out-of-order command to the client
 * as a service error, while CleanUp walks the state back down to ERROR. The client registers its
 * Messenger with a message; native callbacks and a 200 ms liveness ping go to it, and the process
 * exits if a ping cannot be delivered.
 */
package com.syvovik.client;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Fields are touched from the main thread (intents, handler), the worker, the check-alive thread
 * and whatever thread the library calls back on. Only onCreate and the queued commands hold the
 * service monitor.
 */
public class NativeService extends Service {

	////////////////////////////////////////////////
	// General Constants 
	////////////////////////////////////////////////

	  
	// Interval at which the Service checks if the ClientApp is alive (in milliseconds)
  	static final int CHECK_APP_ALIVE_INTERVAL = 200;
	
	////////////////////////////////////////////////
	// Message types sent from the Service to the ClientApp 
	////////////////////////////////////////////////
	static final int NOTIFICATION_STREAMINFO = 1;
	
	/** Method to notify connecting status */
	static final int NOTIFICATION_CONNECTINGSTATUS = 2;
	
	/** Method to notify connected status */
	static final int NOTIFICATION_CONNECTEDSTATUS = 3;
	
	/** Method to notify disconnected status */
	static final int NOTIFICATION_DISCONNECTEDSTATUS = 4;
	
	/** Method to notify user inactivity */
	static final int NOTIFICATION_INACTIVITYNOTIFY = 5;
	
	/** Method to notify network quality */
	static final int NOTIFICATION_QUALITYNOTIFY = 6;
	
	/** Method to notify progress bar */
	static final int NOTIFICATION_PROCESSNOTIFY = 7;
	
	/** Method to notify the on the client side a caret position has changed on the cloud. */
	static final int NOTIFICATION_CARETPOSCHANGED = 8;
	
	/** Method to report an error */
	static final int NOTIFICATION_ERRORREPPORT = 9;
	
	/** Method to notify that video is received from the cloud */
	static final int NOTIFICATION_VIDEOSTARTED = 10;
	
	/** Method used when the service sends the incoming video feed information */
	static final int NOTIFICATION_VIDEOFEEDINFO = 20;
	
	/** Method used when the service encounters an internal error */
	static final int NOTIFICATION_SERVICEERROR = 21;
	
	// Message to check if alive 
	static final int NOTIFICATION_CHECKALIVE = 32;
	
	////////////////////////////////////////////////
	// Message types sent from the ClientApp to the Service
	////////////////////////////////////////////////
	static final int CLIENTMSG_REGISTER_OBSERVER = 1;
	/**
	 * These reuse the numbers 1 and 2 of the NOTIFICATION codes without clashing, because they
	 * arrive only at ClientNotificationHandler, while NOTIFICATION codes travel to the client's
	 * Messenger.
	 */
	static final int CLIENTMSG_UNREGISTER_OBSERVER = 2;
	
	////////////////////////////////////////////////
	// Intent-dependent Constants
	// Used for starting service from ClientApp
	////////////////////////////////////////////////
	public static final String LOGIN = "Login";
	/**
	 * HandleIntent matches these action strings with equals; the prefixed constants that follow
	 * are extras keys read for the action with the same prefix.
	 */
	public static final String LOGOUT = "LogOut";
	public static final String CONNECT = "Connect";
	public static final String PAUSE = "Pause";
	public static final String SETVIEW = "SetView";
	public static final String KEYBOARD = "Keyboard";
	public static final String GESTURE = "Gesture";
	public static final String SAVE = "Save";
	/**
	 * LoginRunnable reads the IPs with getString and the rest with getInt, so an absent port or
	 * size arrives as 0 and an absent IP as null.
	 */
	public static final String LOGIN_STUN1IP = "Login_Stun1IP";
	public static final String LOGIN_STUN1PORT = "Login_Stun1Port";
	public static final String LOGIN_STUN2IP = "Login_Stun2IP";
	public static final String LOGIN_STUN2PORT = "Login_Stun2Port";
	public static final String LOGIN_STUN3IP = "Login_Stun3IP";
	public static final String LOGIN_STUN3PORT = "Login_Stun3Port";
	public static final String LOGIN_VIDEOWIDTH = "Login_VideoWidth";
	public static final String LOGIN_VIDEOHEIGHT = "Login_VideoHeight";
	public static final String CONNECT_VABIP = "Connect_VabIP";
	public static final String CONNECT_VABPORT = "Connect_VabPort";
	public static final String CONNECT_VABKEY = "Connect_VabKey";
	public static final String CONNECT_CLIENTKEY = "Connect_ClientKey";
    public static final String CONNECT_FILENAME = "Connect_FileName";
    public static final String CONNECT_APPNAME = "Connect_AppName";
	/**
	 * Read directly in HandleIntent with getIntExtra defaulting to 0, then passed to the native
	 * SetView.
	 */
	public static final String SETVIEW_LEFT = "SetView_Left";
	public static final String SETVIEW_TOP = "SetView_Top";
	public static final String SETVIEW_WIDTH = "SetView_Width";
	public static final String SETVIEW_HEIGHT = "SetView_Height";
	public static final String KEYBOARD_MSG = "Keyboard_Msg";
	public static final String KEYBOARD_KEY = "Keyboard_Key";
	/**
	 * Type and phase are read as ints and the four data values as floats, each defaulting to zero
	 * when absent.
	 */
	public static final String GESTURE_TYPE = "Gesture_Type";
	public static final String GESTURE_PHASE = "Gesture_Phase";
	public static final String GESTURE_DATA1 = "Gesture_Data1";
	public static final String GESTURE_DATA2 = "Gesture_Data2";
	public static final String GESTURE_DATA3 = "Gesture_Data3";
	public static final String GESTURE_DATA4 = "Gesture_Data4";

	// Return values
	public static final int NATIVE_SUCCESS = 0;

	// Network types
	public static final int NETWORK_UNKNOWN = 0;
	/**
	 * GetConnectedNetworkType returns one of these, and the result is passed to Open and Connect.
	 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_3G = 2;

	// Service inner states
	private static final int INIT_STATE = 0;   // The service was initialised and not actively used
	/**
	 * Only onCreate, CleanUp and the four command runnables assign mNativeLibState. ERROR_STATE
	 * also marks a library that was destroyed and not yet reopened.
	 */
	private static final int OPEN_STATE = 1; 
	private static final int CONNECTED_STATE = 2;
	private static final int ERROR_STATE = -1; 
	
	/**
	 * Passed to Init on every Initialize call, both from onCreate and from a LoginRunnable
	 * restart.
	 */
	private final boolean useSharedMemory = true;
	/**
	 * Prefix that ClientNotificationHandler looks for in the video feed string before turning the
	 * id after it into a file descriptor for the client.
	 */
	static final String SHARED_MEMORY_MAGIC = "sh4redmem";
	
	////////////////////////////////////////////////
	// Service Worker Thread implementation
	////////////////////////////////////////////////
	Thread mServiceThread;
	/**
	 * Both threads are started in onCreate. CleanUp interrupts, joins and nulls them unless it
	 * runs on the worker itself.
	 */
	Thread mCheckAliveThread;
	
	// Tasks run from UI thread are submitted to this queue, to be run 
	// from the service worker thread
	BlockingQueue<Runnable> mTaskQueue = new ArrayBlockingQueue<Runnable>(10);
	
	// Implementation of service worker thread
	private void ServiceThread()
	{
		// poll does not block, so an empty queue makes this loop spin, yielding on each pass. The
		// interrupt flag is checked only between tasks, so a running command finishes before the
		// thread exits.
		while(true)
		{
			Runnable ExecutedRunnable = null;
			try {
				ExecutedRunnable = mTaskQueue.poll();
			} catch (Exception e) {}
			if (ExecutedRunnable != null)
			{
				// Holding the monitor keeps a command from overlapping another command or
				// onCreate. The runnables lock it again, which works because Java monitors are
				// reentrant.
				synchronized(NativeService.this) {
					ExecutedRunnable.run();
				}
			}	
			Thread.yield();
			if (Thread.currentThread().isInterrupted())
				break;
		}
	}

	// Implementation of Check Alive Thread
	private void CheckAliveThread()
	{
		try{
			do
			{
				// Pinging starts only once a client has registered and pauses while mClient is
				// null, so an unbound service never exits from here.
				if (mClient != null)
				{
					Message msg = Message.obtain(null, NativeService.NOTIFICATION_CHECKALIVE);
					try {
						mClient.send(msg);
					} catch (Exception e) {
						Log.e("SyvoVik", "Application check alive failed: " + e.getMessage() + ". Closing service..");
						// Exits the whole process rather than just the service, so onDestroy and
						// CleanUp do not run on this path.
						System.exit(-1);
						break;
					}
				}
				// At 200 ms the registered client receives about five pings per second.
				Thread.sleep(NativeService.CHECK_APP_ALIVE_INTERVAL);
				Thread.yield();
			} while (!Thread.currentThread().isInterrupted());
		} catch (Exception e)
		{
			// Reached when an interrupt lands during sleep, which is how CleanUp stops this
			// thread. A normal shutdown therefore also prints a trace and calls stopSelf.
			e.printStackTrace();
			stopSelf();
		}
	}

	// State of the native library
	// The valid states are INIT_STATE -> OPEN_STATE -> CONNECTED_STATE
	private int mNativeLibState = ERROR_STATE;

	// Implementation of the observer: _exported_to_native_ methods are implemented here.
	class NativeCallbacks extends InformationObserver
	{
		/**
		 * Each callback forwards its values to the registered client as one Message whose what is
		 * the matching NOTIFICATION code. Up to two ints go in arg1 and arg2; strings or extra
		 * values go in a Bundle keyed by the parameter names. With no client the call is dropped,
		 * and a RemoteException clears mClient so later callbacks are skipped until a new
		 * register.
		 */
		@Override
		public void StreamInfoUpdate(final String szStreamInfo) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_STREAMINFO);
				Bundle b = new Bundle();
			    b.putString("szStreamInfo", szStreamInfo);
				msg.setData(b);
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void ConnectingStatus(int phase) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_CONNECTINGSTATUS);
				msg.arg1 = phase;
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void ConnectedStatus() {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_CONNECTEDSTATUS);
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void DisconnectedStatus(int reason) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_DISCONNECTEDSTATUS);
				msg.arg1 = reason;
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void InactivitiNotify() {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_INACTIVITYNOTIFY);
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void QualityNotify(int nRTT, int nPacketLoss, int nQualityBw) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_QUALITYNOTIFY);
				Bundle b = new Bundle();
			    b.putInt("nRTT", nRTT);
			    b.putInt("nPacketLoss", nPacketLoss);
			    b.putInt("nQualityBw", nQualityBw);
				msg.setData(b);
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void ProgressNotify(int dwCurrent, int dwTotal) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_PROCESSNOTIFY);
				// Example: 30 of 120 reaches the client as arg1 30 and arg2 120; no ratio is
				// computed here.
				msg.arg1 = dwCurrent;
				msg.arg2 = dwTotal;
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void CaretPosChanged(int nX, int nY, int nWidth, int nHeight) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_CARETPOSCHANGED);
				Bundle b = new Bundle();
			    b.putInt("nX", nX);
			    b.putInt("nY", nY);
			    b.putInt("nWidth", nWidth);
			    b.putInt("nHeight", nHeight);
				msg.setData(b);
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void ErrorReport(int dwCode, String szErrorString) {
			// Logged even with no client registered, so native errors still show in logcat.
			Log.e("SyvoVik", "Native error: " + szErrorString);
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_ERRORREPPORT);
				msg.arg1 = dwCode;
				Bundle b = new Bundle();
			    b.putString("szErrorString", szErrorString);
				msg.setData(b);
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
		@Override
		public void VideoStarted(int nVideoWidth, int nVideoHeight) {
			if (mClient != null)
			{
				Message msg = Message.obtain(null, NOTIFICATION_VIDEOSTARTED);
				// Width goes in arg1 and height in arg2, for example 1280 and 720.
				msg.arg1 = nVideoWidth;
				msg.arg2 = nVideoHeight;
				try {
					mClient.send(msg);
				} catch (RemoteException e) {
					mClient = null;
					e.printStackTrace();
				}
			}
		}
	}
	
	// Observer used to get updates on the NativeCallbacks
	private InformationObserver mObserver;
	
	// The ClientApp registers a messenger to listen to these callbacks
	Messenger mClient = null;
	
	/**
	 * Stays true until the first register after service start or after a login restart, so the
	 * video feed info is sent once per library lifetime.
	 */
	boolean mShouldSendVideoFeedInfo = true; 
	
	/**
	 * Created with no explicit Looper, so it runs on the Looper of the thread that constructs the
	 * service; client messages reach it through mMessenger.
	 */
	class ClientNotificationHandler extends Handler {
		@Override
		public void handleMessage (Message msg)
		{
			switch (msg.what) {
			case CLIENTMSG_REGISTER_OBSERVER:
				// The error goes to the client being replaced, since mClient still holds it here.
				if (mClient != null)
				{
					// Only one observer at a time
					ReportServiceError("Only one observer can be used at a time, last one is used");
				}
				mClient = msg.replyTo;
				if (mShouldSendVideoFeedInfo)
				{
					Bundle b = new Bundle();
					String strFeedInfo = GetVideoFeedInfo();
					// Example: "sh4redmem:7" splits into two parts with the magic first, so id 7
					// becomes a ParcelFileDescriptor and the client gets FeedInfo "sh4redmem:"
					// plus the fd. Any string not of that two-part form is passed on unchanged.
					String arrSplitted[] = strFeedInfo.split(":");
					if (arrSplitted.length == 2 && arrSplitted[0].equals(SHARED_MEMORY_MAGIC))
					{
						ParcelFileDescriptor fd = CreateFileDescFromNative(Integer.parseInt(arrSplitted[1]));
						b.putParcelable("fd", fd);
						b.putString("FeedInfo", SHARED_MEMORY_MAGIC+":");
					} else
					{
						b.putString("FeedInfo", strFeedInfo);
					}
					Message videoFeedMsg = Message.obtain(null, NativeService.NOTIFICATION_VIDEOFEEDINFO);
					videoFeedMsg.setData(b);
					try {
						mClient.send(videoFeedMsg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Cleared even if the send failed, so a client that registers later does not
					// get the feed info.
					mShouldSendVideoFeedInfo = false;
				}
				break;
			case CLIENTMSG_UNREGISTER_OBSERVER:
				// Only drops the reference, which also stops the check-alive pings.
				mClient = null;
				break;
			}
		}
	}
	
	// The messenger to receive messages from the ClientApp
	Messenger mMessenger = new Messenger(new ClientNotificationHandler());
	
	/**
	 * Values other than the three known states fall through to the same text as ERROR_STATE.
	 */
	private static String StateToString(int nState)
	{
		String strState;
	
		switch (nState)
		{
			case INIT_STATE:
				strState = "Init";
				break;
			case OPEN_STATE:
				strState = "Opened/LoggedIn";
				break;
			case CONNECTED_STATE:
				strState = "Connected";
				break;
			case ERROR_STATE:
			default:
				strState = "Error state";
				break;
		}

		return strState;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.w("SyvoVik", "Service onCreate! app " + getApplication().getPackageName());
		// Initialize and the INIT state are set before the worker starts, so the first queued
		// command finds the library loaded.
		synchronized(this)
		{
			mObserver = new NativeCallbacks();
			NativeService.Initialize(mObserver, useSharedMemory);
			mNativeLibState = INIT_STATE;
			mServiceThread = new Thread(new Runnable() {public void run() { ServiceThread(); }});
			mServiceThread.start();
			mCheckAliveThread = new Thread(new Runnable() {public void run() { CheckAliveThread(); }}); 
			mCheckAliveThread.start();
		}
	}

	
	/**
	 * START_STICKY asks the system to recreate the service after its process is killed; such a
	 * restart can deliver a null intent, hence the check.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			HandleIntent(intent);
		return(START_STICKY);
	}
	
	
	public void onDestroy()
	{
		super.onDestroy();
		// Not under the monitor: CleanUp joins the worker, which may be waiting for it to run a
		// command it has just taken from the queue.
		CleanUp();
		Log.w("SyvoVik", "Service onDestroy! ");
	}

	/**
	 * Steps the library down one level at a time and always ends in ERROR_STATE. From CONNECTED it
	 * runs Pause, Close and Destroy; from OPEN, Close and Destroy; from INIT, only Destroy; from
	 * ERROR, nothing.
	 */
	private void CleanUp()
	{
		Log.i("SyvoVik", "Service Cleanup... ");
		// Stop the threads, unless the worker itself restarts the library from a command.
		if (mServiceThread != null && Thread.currentThread() != mServiceThread)
		{
			// We first have to stop the threads.
			mServiceThread.interrupt();
			// Interrupting the check-alive thread ends its sleep with an exception; the worker
			// exits after its current command.
			mCheckAliveThread.interrupt();
			try {
				// This join is only reached off the worker, as the condition above requires,
				// because a thread that joins itself waits forever.
				mServiceThread.join();
				mCheckAliveThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Nulling lets a later CleanUp skip this block. Threads are created only in onCreate,
			// so none run again for this instance.
			mServiceThread = null;
			mCheckAliveThread = null;
		}
		// Drops commands still pending. When called from LoginRunnable, this also discards any
		// commands queued behind the login.
		mTaskQueue.clear();
		
		// Now we can make library calls and transition properly to the right state
		
		if (mNativeLibState == CONNECTED_STATE)
		{
			// Neither Pause's return code nor Close is checked here; the state advances anyway so
			// teardown proceeds to Destroy.
			Pause();
			mNativeLibState = OPEN_STATE;
		}
		if (mNativeLibState == OPEN_STATE)
		{
			Close();
			mNativeLibState = INIT_STATE;
		}
		if (mNativeLibState == INIT_STATE)
		{
			Destroy();
			mNativeLibState = ERROR_STATE;
		}
	}
	
	private int GetConnectedNetworkType()
	{
		// Wi-Fi wins when both networks are up or connecting; with neither, NETWORK_UNKNOWN is
		// returned.
		int networkType = NETWORK_UNKNOWN;
		
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    	//  check Wi-Fi
    	NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if ( wifi != null && wifi.isConnectedOrConnecting() )
    	{
    		networkType = NETWORK_WIFI;
    	}
    	else
    	{
    		NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    		if ( mobile != null && mobile.isConnectedOrConnecting() )
    		{
    			networkType = NETWORK_3G;
    		}
    	}

    	return networkType;
	}
	
	
	/**
	 * Carries the login extras Bundle from the intent over to the worker thread.
	 */
	class LoginRunnable implements Runnable {
		
		private Bundle mParams;
		
		public LoginRunnable(Bundle params)
		{
			mParams = params;
		}
		
		public void run() {
			synchronized(NativeService.this) {
				// A login from any state but INIT first restarts the library: the client is
				// dropped, the feed info is re-armed for the next register, CleanUp tears down to
				// ERROR, and Initialize calls Init and starts a new Context thread.
				if (mNativeLibState != INIT_STATE)
				{
					Log.e("SyvoVik", "Cannot login from state " + StateToString(mNativeLibState) + "; Restarting serivce...");
					mClient = null;
					mShouldSendVideoFeedInfo = true;
					CleanUp();
					
					NativeService.Initialize(mObserver, useSharedMemory);
				}
				
				// After a restart the state stays ERROR_STATE until Open succeeds; a failed Open
				// leaves the state unchanged.
				int nRet = NativeService.Open(mParams.getString(LOGIN_STUN1IP), mParams.getInt(LOGIN_STUN1PORT), 
						mParams.getString(LOGIN_STUN2IP), mParams.getInt(LOGIN_STUN2PORT), 
						mParams.getString(LOGIN_STUN3IP), mParams.getInt(LOGIN_STUN3PORT), 
						mParams.getInt(LOGIN_VIDEOWIDTH), mParams.getInt(LOGIN_VIDEOHEIGHT),
						GetConnectedNetworkType());
				if (nRet != NATIVE_SUCCESS)
				{
					ReportServiceError("Open returned error " + nRet);
				} else
				{
					mNativeLibState = OPEN_STATE;
				}
			}
		}
	}

	class LogoutRunnable implements Runnable {
		public void run() {
			synchronized(NativeService.this) {
				if (mNativeLibState != OPEN_STATE)
				{
					ReportServiceError("Error logging out from state " + StateToString(mNativeLibState));
				}else
				{
					// The monitor stays held through the 100 ms sleep, so no other queued command
					// runs before the state reads INIT.
					NativeService.Close();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
					mNativeLibState = INIT_STATE;
				}
			}
		}
	}	
	

	class ConnectRunnable implements Runnable {
		
		private Bundle mParams;
		
		public ConnectRunnable(Bundle params)
		{
			mParams = params;
		}
		
		public void run() {
			synchronized(NativeService.this) {
				// Connect needs a prior successful login; otherwise an error is reported and the
				// library is not called.
				if (mNativeLibState != OPEN_STATE)
				{
					ReportServiceError("Error connecting from state " + StateToString(mNativeLibState));
					return;
				}
				
				// The network type is sampled again here, so it can differ from the one given to
				// Open.
				int nRet = NativeService.Connect(mParams.getString(CONNECT_VABIP), mParams.getInt(CONNECT_VABPORT), 
						mParams.getString(CONNECT_VABKEY), mParams.getString(CONNECT_CLIENTKEY),
						mParams.getString(CONNECT_FILENAME), mParams.getString(CONNECT_APPNAME),
						GetConnectedNetworkType());
				if (nRet != NATIVE_SUCCESS)
				{
					ReportServiceError("Connect returned error " + nRet);
				} else
				{
					mNativeLibState = CONNECTED_STATE;
				}
			}
		}
	}

	class PauseRunnable implements Runnable {
		public void run() {
			synchronized(NativeService.this) {
				// Pause is only valid while connected and returns the library to OPEN, from which
				// Connect can run again.
				if (mNativeLibState != CONNECTED_STATE)
				{
					ReportServiceError("Error pausing from state " + StateToString(mNativeLibState));
					return;
				} 
			
				int nRet = NativeService.Pause();
				if (nRet != NATIVE_SUCCESS)
				{
					ReportServiceError("Pause returned error " + nRet);
				} else
				{
					mNativeLibState = OPEN_STATE;
				}
			}
		}
	}
	
	/**
	 * With no client registered, send on a null mClient throws NullPointerException, which is
	 * swallowed, so the error reaches only the log.
	 */
	private void ReportServiceError(String strError)
	{
		Log.e("SyvoVik", "Server Internal error: " + strError);
		Bundle b = new Bundle();
		b.putString("strError", strError);
		Message errorMsg = Message.obtain(null, NOTIFICATION_SERVICEERROR);
		errorMsg.setData(b);
		try {
			mClient.send(errorMsg);
		} catch (Exception e1) {}
	}
	
	// Callback method to enqueue the task in the worker service thread
	private void HandleIntent(Intent intent)
	{
		// Prepare command with all parameters received
		String strAction = intent.getAction();
		// Only the four state-changing actions are queued. SetView, Keyboard, Gesture and Save
		// call the library at once on the calling thread, without the monitor or any state check.
		Runnable CommandToRun = null;
		if ( strAction.equals(LOGIN) ) 
		{
			CommandToRun = new LoginRunnable(intent.getExtras());
		} else if ( strAction.equals(LOGOUT) ) 
		{
			CommandToRun = new LogoutRunnable();
		} else if ( strAction.equals(CONNECT) ) 
		{
			CommandToRun = new ConnectRunnable(intent.getExtras());
		} else if ( strAction.equals(PAUSE) ) 
		{
			CommandToRun = new PauseRunnable();
		} else if ( strAction.equals(SETVIEW) ) 
		{
			SetView(intent.getIntExtra(SETVIEW_LEFT, 0), intent.getIntExtra(SETVIEW_TOP, 0), 
					intent.getIntExtra(SETVIEW_WIDTH, 0), intent.getIntExtra(SETVIEW_HEIGHT, 0));
		} else if ( strAction.equals(KEYBOARD) ) 
		{
			Keyboard(intent.getIntExtra(KEYBOARD_MSG, 0), intent.getIntExtra(KEYBOARD_KEY, 0));
		} else if ( strAction.equals(GESTURE) ) 
		{
			Gesture(intent.getIntExtra(GESTURE_TYPE, 0), intent.getIntExtra(GESTURE_PHASE, 0), 
					intent.getFloatExtra(GESTURE_DATA1, 0.f), intent.getFloatExtra(GESTURE_DATA2, 0.f),
					intent.getFloatExtra(GESTURE_DATA3, 0.f), intent.getFloatExtra(GESTURE_DATA4, 0.f));
		} else if ( strAction.equals(SAVE) ) 
		{
			Save();
		} else
		{
			ReportServiceError("Unknown Intent " + strAction);
		}
		// Enqueue the runnable
		if (CommandToRun != null)
		{
			try {
				// put waits while ten commands are pending, so the thread delivering the intent
				// stalls until the worker takes one.
				mTaskQueue.put(CommandToRun);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	

	// Binding a client application (an activity) ties its lifecycle with the service.
	// The Service Stub is in our case the message handler.
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding alone delivers nothing; the client must still send CLIENTMSG_REGISTER_OBSERVER
		// with its replyTo Messenger.
		return mMessenger.getBinder();
	}


	
	
	/////////////////////////////////////////////////
	/////////// Native Library Interface ////////////
	/////////////////////////////////////////////////

    public static void Initialize(InformationObserver observer, boolean useSharedMem)
    {
    	// Libraries must be loaded before any native method here is called, so Init follows the
    	// four loads. loadLibrary ignores an already loaded library, which lets a restart call
    	// this again.
    	System.loadLibrary("AtuPal");
    	System.loadLibrary("srtp");
    	System.loadLibrary("ClientLib");
        System.loadLibrary("NativeService");
    	Init(observer, useSharedMem);
    	// Context blocks until ContextStop, so it gets its own thread; each Initialize starts one,
    	// and Destroy releases it.
    	Thread NativeThread = new Thread() {
    		public void run() { Context(); }
    	};
    	NativeThread.start();
    }
    
    public static void Destroy()
    {
    	// ContextStop comes before Dispose so the blocking Context call is ended first.
    	ContextStop();
    	Dispose();
    }
    
    private static native void Init(InformationObserver observer, boolean useSharedMem);
    private static native void Context();		// Blocks until ContextStop is called
    private static native void ContextStop();
    private static native void Dispose(); 		// Must be called when system destroyed

    public static native int Open(String strStun1IP, int nStun1Port, String strStun2IP, int nStun2Port,
            String strStun3IP, int nStun3Port, int nSupportedVideoWidth, int nSupportedVideoHeight, int networkType);
    public static native void Close();

    public static native int Connect(String strVABIP, int nPort, String strKey, String strClientKey, String strFileName, String strAppName, int networkType);

    public static native int Pause();

	/**
	 * HandleIntent ignores the return codes of SetView and Save.
	 */
	public static native int SetView(int nLeft, int nTop, int nWidth, int nHeight);
	public static native void Keyboard(int dwMsg, int dwKey); 
	public static native void Mouse(int nType, int nX, int nY);
	public static native void Gesture(int nType, int nPhase, float u, float v, float mx, float my);
	public static native int Save();
	
	/**
	 * Used only by ClientNotificationHandler, with the numeric id parsed from the feed info
	 * string.
	 */
	private static native ParcelFileDescriptor CreateFileDescFromNative(int sharedMemId);
	private static native String GetVideoFeedInfo();
}
