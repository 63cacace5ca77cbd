/*
 * Client-side facade for a background NativeService and a native video renderer. Commands such as
 * login, connect, view, key and gesture input are each packed as an Intent action with named
 * extras and delivered through startService. A bound Messenger channel runs the other way: after
 * binding, the client registers mMessenger with the service, and ServiceNotificationHandler fans
 * incoming notifications out to every registered InformationObserver. The binding is owned by one
 * observer's Context at a time and is moved to another observer when that one unregisters.
 * GetNativeRenderer lazily builds one GLSurfaceView.Renderer from two raw shader resources and the
 * most recent feed info sent by the service.
 */
package com.syvovik.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeInterface {

	/**
	 * When true, a NOTIFICATION_SERVICEERROR from the service is rethrown as a RuntimeException on
	 * the handler thread; when false it is dropped.
	 */
	static boolean UseStrictMode = true;
	
	// Observer whose context was used to bind the service
	private static InformationObserver mObserverContextUsedToBind = null;
	/**
	 * Maps each observer to the Context it registered with; UnRegisterObserver compares contexts
	 * by reference against this map, and the keys are the broadcast list for notifications.
	 */
	private static Hashtable<InformationObserver, Context> mapObservers = new Hashtable<InformationObserver, Context>();

	/**
	 * Code groups reuse the same numbers (0x0004 is both TYPE_PAN and NEXT_APP), so a code only
	 * has meaning together with the parameter it is passed as.
	 */
	public static final int ATU_GESTURE_TYPE_TAP			= 0x0000;
	public static final int ATU_GESTURE_TYPE_DOUBLE_TAP		= 0x0001;
	public static final int ATU_GESTURE_TYPE_TRIPLE_TAP		= 0x0002;
	public static final int ATU_GESTURE_TYPE_LONG_TAP		= 0x0003;
	public static final int ATU_GESTURE_TYPE_PAN			= 0x0004;

	public static final int ATU_GESTURE_TYPE_PINCH			= 0x0008;

	public static final int ATU_GESTURE_PHASE_EVENT_START	= 0x0000;
	public static final int ATU_GESTURE_PHASE_EVENT_CAHNGE	= 0x0001;
	public static final int ATU_GESTURE_PHASE_EVENT_DONE	= 0x0002;

	public static final int ATU_GESTURE_NEXT_APP			= 0x0004;
	public static final int ATU_GESTURE_PREV_APP			= 0x0005;
	public static final int ATU_GESTURE_CASCADE				= 0x0006;
	public static final int ATU_GESTURE_TILE				= 0x0007;

	public static final int ATU_GESTURE_ACTIVE_MAX			= 0x0002;
	public static final int ATU_GESTURE_ACTIVE_NORMAL		= 0x0003;


	public static final int ATU_KB_DOWN		= 0x00;
	public static final int ATU_KB_UP		= 0x01;		

	public static final int ATU_MOUSE_MOVE			= 0x00;
	public static final int ATU_MOUSE_LEFT_DOWN	= 0x01;
	public static final int ATU_MOUSE_LEFT_UP	= 0x02;
	public static final int ATU_MOUSE_LEFT_DB		= 0x03;

	public static final int ATU_MOUSE_RIGHT_DOWN	= 0x04;
	public static final int ATU_MOUSE_RIGHT_UP	= 0x05;
	public static final int ATU_MOUSE_RIGHT_DB	= 0x06;

	public static final int ATU_MOUSE_MIDDLE_DOWN	= 0x07;
	public static final int ATU_MOUSE_MIDDLE_UP	= 0x08;
	public static final int ATU_MOUSE_MIDDLE_DB	= 0x09;

	public static final int ATU_MOUSE_WHEEL_DOWN	= 0x0A;
	public static final int ATU_MOUSE_WHEEL_UP	    = 0x0B;
	public static final int ATU_MOUSE_WHEEL_LEFT	= 0x0E;
	public static final int ATU_MOUSE_WHEEL_RIGHT	= 0x0F;

	public static final int VK_MENU 				= 0xFF12;
	public static final int VK_SHIFT 				= 0xFF10;
	public static final int VK_CONTROL 				= 0xFF11;
	public static final int VK_RIGHT 				= 0xFF27;
	public static final int VK_LEFT 				= 0xFF25;
	public static final int VK_UP 					= 0xFF26;
	public static final int VK_DOWN 				= 0xFF28;
	public static final int VK_F1 					= 0xFF70;
	public static final int VK_BACK 				= 0xFF08;
	public static final int VK_TAB 					= 0xFF09;
	public static final int VK_RETURN 				= 0xFF0D;
	public static final int VK_ESCAPE 				= 0xFF1B;
	public static final int VK_HOME 				= 0xFF24;
	public static final int VK_END 					= 0xFF23;
	public static final int VK_PRIOR 				= 0xFF21; //Page Up
	public static final int VK_NEXT 				= 0xFF22; //Page Down
	public static final int VK_INSERT = 0xFF2D;
	public static final int VK_DELETE = 0xFF2E;

	public static final int VK_SPACE				= 0xFF20;
	public static final int VK_OEM_7				= 0xFFDE; // " symbol
	public static final int VK_OEM_2				= 0xFFBF; // ?/ symbols
	public static final int VK_OEM_COMMA 			= 0xFFBC; // ,< symbols
	public static final int VK_OEM_1 				= 0xFFBA;
	public static final int VK_OEM_MINUS			= 0xFFBD; // _- symbols
	public static final int VK_OEM_3 				= 0xFFC0;
	public static final int VK_OEM_4 				= 0xFFDB;
	public static final int VK_OEM_5 				= 0xFFDC;
	public static final int VK_OEM_6 				= 0xFFDD;
	public static final int VK_OEM_PLUS				= 0xFFBB; // +(shift + =) symbols
	public static final int VK_OEM_PERIOD			= 0xFFBE;

	/**
	 * Stays true until a renderer is created successfully; it is not set back to true anywhere in
	 * this class, so later calls reuse the first renderer.
	 */
	private static boolean mShouldInitRenderer = true;
	/**
	 * Filled from NOTIFICATION_VIDEOFEEDINFO and read only when the renderer is created, so it
	 * must arrive before the first successful GetNativeRenderer to have effect.
	 */
	private static String mFeedInfo = "";
	private static VideoRenderer mRenderer = null;
	private static Messenger mService = null;
	/**
	 * Built when the class is initialized; the same instance is passed as replyTo for both the
	 * register and the unregister messages.
	 */
	private static Messenger mMessenger = new Messenger(new NativeInterface.ServiceNotificationHandler());
	private static ParcelFileDescriptor mFd = null;
	/**
	 * Holds the result of bindService, so unbindService is only called when a bind actually
	 * succeeded.
	 */
	private static boolean mBound = false;

	/**
	 * Only the first observer triggers a bind and becomes the binding owner. Registering the same
	 * observer again just replaces its stored context, which UnRegisterObserver will then require.
	 */
	public static void RegisterObserver (Context context, InformationObserver observer) {
		if (null == mObserverContextUsedToBind) {
			BindToService (context);
			mObserverContextUsedToBind = observer;
		}
		mapObservers.put(observer, context);
	}

	public static void UnRegisterObserver (Context context, InformationObserver observer) {
		// Reference comparison: an unknown observer gives null here, so unregistering it with any
		// non-null context throws.
		if (mapObservers.get(observer) != context)
			throw new RuntimeException("Different context used to unregister observer");
		mapObservers.remove(observer);
		// If the owner of the binding leaves, the service is unbound with its context and rebound
		// using the context of whichever remaining observer the Hashtable iterator yields first;
		// that order is not defined.
		if (mObserverContextUsedToBind == observer) {
			UnBindToService (context);
			if (!mapObservers.isEmpty())
			{
				Map.Entry<InformationObserver,Context> entry = mapObservers.entrySet().iterator().next();
				BindToService (entry.getValue());
				mObserverContextUsedToBind = entry.getKey();
			}
			else
			{
				mObserverContextUsedToBind = null;
				Log.i("SyvoVik", "Unbinding service; context = " + context);
			}
		}
	}

	/**
	 * Sends the "Login" action; NativeService reads the extras by these exact key strings, so a
	 * renamed key silently arrives as the default value.
	 */
	public static void Open (Context context, String strStunIP1, int nStunPort1, String strStunIP2,
							 int nStunPort2, String strStunIP3, int nStunPort3, int nVideoWidth, int nVideoHeight) {

		Intent svc = new Intent(context, NativeService.class) ;
		svc.setAction("Login");
		svc.putExtra("Login_Stun1IP", strStunIP1 );  
		svc.putExtra("Login_Stun1Port", nStunPort1 );  
		svc.putExtra("Login_Stun2IP", strStunIP2 );  
		svc.putExtra("Login_Stun2Port", nStunPort2 );  
		svc.putExtra("Login_Stun3IP", strStunIP3 );  
		svc.putExtra("Login_Stun3Port", nStunPort3 );
		svc.putExtra("Login_VideoHeight", nVideoHeight );
		svc.putExtra("Login_VideoWidth", nVideoWidth );
		context.startService(svc);
	}

	/**
	 * Each command method below returns immediately; the service handles the Intent later, so
	 * calls have no result and no error reporting here.
	 */
	public static void Close(Context context) {
		Intent svc = new Intent(context,  NativeService.class) ;
		svc.setAction("LogOut");
		context.startService(svc);
	}

	public static void Connect(Context context, String strVabIP,int nVabPort,
							   String strVabKey, String strClientKey, String strFileName, String strAppName) {
		Intent svc = new Intent(context, NativeService.class) ;
		svc.setAction("Connect");

		svc.putExtra("Connect_VabIP", strVabIP );
		svc.putExtra("Connect_VabPort", nVabPort);
		svc.putExtra("Connect_VabKey", strVabKey );
		svc.putExtra("Connect_ClientKey", strClientKey);
		svc.putExtra("Connect_FileName", strFileName);
		svc.putExtra("Connect_AppName", strAppName);

		context.startService(svc);
	}

	public static void Pause (Context context) {
		Intent svc = new Intent(context, NativeService.class) ;
		svc.setAction("Pause");
		context.startService(svc);
	}

	public static void  SetView (Context context, int nLeft, int nTop, int nWidth, int nHeight) {
		Intent svc = new Intent(context, NativeService.class) ;
		svc.setAction("SetView");
		svc.putExtra("SetView_Left", nLeft );
		svc.putExtra("SetView_Top", nTop);
		svc.putExtra("SetView_Width", nWidth );
		svc.putExtra("SetView_Height", nHeight);
		context.startService(svc);
	}

	public static void  Keyboard (Context context, int msg, int key) {
		Intent svc = new Intent(context, NativeService.class) ;
		svc.setAction("Keyboard");
		svc.putExtra("Keyboard_Msg", msg );
		svc.putExtra("Keyboard_Key", key);
		context.startService(svc);
	}

	/**
	 * The meaning of data1..data4 depends on type and phase; they are forwarded as floats without
	 * checks.
	 */
	public static void  Gesture (Context context, int type, int phase, float data1, float data2, float data3, float data4) {
		Intent svc = new Intent(context, NativeService.class) ;
		svc.setAction("Gesture");
		svc.putExtra("Gesture_Type", type );
		svc.putExtra("Gesture_Phase", phase);
		svc.putExtra("Gesture_Data1", data1);
		svc.putExtra("Gesture_Data2", data2);
		svc.putExtra("Gesture_Data3", data3);
		svc.putExtra("Gesture_Data4", data4);
		context.startService(svc);
	}

	public static void SaveDocument(Context context) {
		Intent svc = new Intent(context, NativeService.class);
		svc.setAction("Save");
		context.startService(svc);
	}

	/**
	 * Returns the cached renderer, or builds one when none has been created yet. On a rebuild, any
	 * old native renderer is destroyed first.
	 */
	static GLSurfaceView.Renderer GetNativeRenderer (Context context) {
		if (mShouldInitRenderer) {
			if (null != mRenderer) {
				NativeRenderer.Destroy(mRenderer.mNativeRenderereHandle);
				mRenderer = null;
			}
			long nativeRenderereHandle;			
			Resources res = context.getResources();
			// Opened outside the try: if this throws there is nothing to close yet, while a
			// failure opening the fragment shader still closes this one in finally.
			AssetFileDescriptor vshFD = res.openRawResourceFd(R.raw.shader_vsh);
			AssetFileDescriptor fshFD = null;
			try {
				fshFD = res.openRawResourceFd(R.raw.shader_fsh);

				// Argument order is fragment shader first, then vertex shader, each as descriptor,
				// start offset and length within the packaged resource file.
				nativeRenderereHandle = NativeRenderer.Create(mFeedInfo, fshFD.getFileDescriptor(), fshFD.getStartOffset(), fshFD.getLength(),
						vshFD.getFileDescriptor(), vshFD.getStartOffset(), vshFD.getLength());
			} finally {
				closeDescriptor(vshFD);
				closeDescriptor(fshFD);
			}

			// A zero handle means native creation failed; mShouldInitRenderer stays true, so the
			// next call tries again.
			if (0 == nativeRenderereHandle)
				throw new RuntimeException("Could not create video renderer.");
			mRenderer = new VideoRenderer (nativeRenderereHandle);
			mShouldInitRenderer = false;
		}
		if (null == mRenderer)
			throw new RuntimeException("Could not create video renderer.");
		return mRenderer;
	}

	/**
	 * Accepts null so the finally block can close whichever descriptors were opened; a close
	 * failure is only printed.
	 */
	private static void closeDescriptor (AssetFileDescriptor fd) {
		if (null == fd)
			return;
		try {
			fd.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static ServiceConnection mConnection = new ServiceConnection()
	{
		// Runs asynchronously after bindService; until then mService is null and BindToService may
		// still see it as unbound.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mService = new Messenger(service);
			// Registers mMessenger as replyTo so the service can post notifications back to
			// ServiceNotificationHandler.
			Message msg = Message.obtain(null, NativeService.CLIENTMSG_REGISTER_OBSERVER);
			msg.replyTo = mMessenger;
			try
			{
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// A lost service connection is treated as fatal: the messenger is cleared and an
			// exception is thrown on the callback thread.
			mService = null;
			throw new RuntimeException("Service crashed");
		}
	};

	/**
	 * Does nothing once a service messenger exists.
	 */
	private static void BindToService (Context context) {
		if (null == mService) {
			Intent svc = new Intent(context, NativeService.class);
			mBound = context.bindService(svc, mConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private static void UnBindToService (Context context) {
		if (null != mService) {
			// Message 2 is sent with the same replyTo messenger before unbinding. If the send
			// throws, the service is still unbound and mService is still cleared.
			Message msg = Message.obtain(null, NativeService.CLIENTMSG_UNREGISTER_OBSERVER);
			msg.replyTo = mMessenger;
			try {
				mService.send(msg);
			}
			catch (RemoteException e) {
				e.printStackTrace();
			}
			// Cleared before unbinding so a later BindToService will bind again.
			mService = null;
		}
		// Skipped when bindService had returned false, because unbinding a connection that was
		// never bound throws.
		if (mBound) {
			context.unbindService(mConnection);
			mBound = false;
		}
	}

	/**
	 * Forwards each GLSurfaceView callback, which runs on the GL render thread, to native code
	 * with the same handle; the handle is public so GetNativeRenderer can destroy it on a rebuild.
	 */
	static class VideoRenderer implements GLSurfaceView.Renderer {
		public long mNativeRenderereHandle;
		VideoRenderer (long nativeRenderereHandle) {
			mNativeRenderereHandle = nativeRenderereHandle;
		}
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			NativeRenderer.GLSurfaceCreated (mNativeRenderereHandle);
		}

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			NativeRenderer.GLSurfaceChanged(mNativeRenderereHandle, w, h);
		}

		public void onDrawFrame(GL10 gl) {
			NativeRenderer.GLRenderFrame (mNativeRenderereHandle);
		}
	}

	static class ServiceNotificationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// With no observers registered every message is dropped, including feed info and
			// service errors, so mFeedInfo is not updated and strict mode does not throw.
			if (!mapObservers.isEmpty())
			{
				switch (msg.what) {
					// Each case reads its values either from arg1/arg2 or from Bundle keys, which
					// must match what the service puts in, and calls the same method on every
					// registered observer.
					case NativeService.NOTIFICATION_STREAMINFO: // szStreamInfo
						Bundle b1 = msg.getData();
						Enumeration<InformationObserver> e1 = mapObservers.keys();
						while (e1.hasMoreElements())
							e1.nextElement().StreamInfoUpdate(b1.getString("szStreamInfo"));
						break;
					case NativeService.NOTIFICATION_CONNECTINGSTATUS: // nStatus
						Enumeration<InformationObserver> e2 = mapObservers.keys();
						while (e2.hasMoreElements())
							e2.nextElement().ConnectingStatus(msg.arg1);
						break;
					case NativeService.NOTIFICATION_CONNECTEDSTATUS: //connected
						Enumeration<InformationObserver> e3= mapObservers.keys();
						while (e3.hasMoreElements())
							e3.nextElement().ConnectedStatus();
						break;
					case NativeService.NOTIFICATION_DISCONNECTEDSTATUS: //disconnected
						Enumeration<InformationObserver> e4 = mapObservers.keys();
						while (e4.hasMoreElements())
							e4.nextElement().DisconnectedStatus(msg.arg1);
						break;
					case NativeService.NOTIFICATION_INACTIVITYNOTIFY: // inactivity
						Enumeration<InformationObserver> e5 = mapObservers.keys();
						while (e5.hasMoreElements())
							e5.nextElement().InactivitiNotify();
						break;
					case NativeService.NOTIFICATION_QUALITYNOTIFY: // quality
						Bundle b6 = msg.getData();
						Enumeration<InformationObserver> e6 = mapObservers.keys();
						while (e6.hasMoreElements())
							e6.nextElement().QualityNotify(b6.getInt("nRTT"), b6.getInt("nPacketLoss"), b6.getInt("nQualityBw"));
						break;
					case NativeService.NOTIFICATION_PROCESSNOTIFY: // progress
						Enumeration<InformationObserver> e7 = mapObservers.keys();
						while (e7.hasMoreElements())
							e7.nextElement().ProgressNotify(msg.arg1, msg.arg2);
						break;
					case NativeService.NOTIFICATION_CARETPOSCHANGED: // caret
						Bundle b8 = msg.getData();
						Enumeration<InformationObserver> e8 = mapObservers.keys();
						while (e8.hasMoreElements())
							e8.nextElement().CaretPosChanged(b8.getInt("nX"), b8.getInt("nY"), b8.getInt("nWidth"), b8.getInt("nHeight"));
						break;
					case NativeService.NOTIFICATION_ERRORREPPORT: // error
						Bundle b9 = msg.getData();
						Enumeration<InformationObserver> e9 = mapObservers.keys();
						while (e9.hasMoreElements())
							e9.nextElement().ErrorReport(msg.arg1, b9.getString("szErrorString"));
						break;
					case NativeService.NOTIFICATION_VIDEOSTARTED: // video started
						Enumeration<InformationObserver> e10 = mapObservers.keys();
						while (e10.hasMoreElements())
							e10.nextElement().VideoStarted(msg.arg1, msg.arg2);
						break;
					case NativeService.NOTIFICATION_VIDEOFEEDINFO: // mFeedInfo; file descriptor
						Bundle b20 = msg.getData();
						// When the service passes a ParcelFileDescriptor, the native descriptor
						// number from GetNativeFD is appended to the feed info string, and the
						// ParcelFileDescriptor is held in mFd.
						if (b20.containsKey("fd"))
						{
							mFd = b20.getParcelable("fd");
							mFeedInfo = b20.getString("FeedInfo") + NativeRenderer.GetNativeFD(mFd.getFileDescriptor());
						}
						else
						{
							mFeedInfo = b20.getString("FeedInfo");
						}
						break;
					case NativeService.NOTIFICATION_SERVICEERROR:
							Bundle b21 = msg.getData();
							if (UseStrictMode)
								throw new RuntimeException ("Service internal error; " + b21.getString("strError"));
							break;
				}
				// Reached after every handled or unknown message, but only when at least one
				// observer is registered.
				super.handleMessage(msg);
			}
		}
	}
}
