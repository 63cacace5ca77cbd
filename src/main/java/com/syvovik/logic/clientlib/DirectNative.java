/*
 * Bridges the app and the native client library. Command methods pack their arguments into a
 * Message and post it to a handler thread, whose handleMessage calls the matching NativeServiceV2
 * function, so commands reach native code one at a time and in the order they were sent. Native
 * events arrive through mCallbacks, which builds the same kind of Message but calls handleMessage
 * directly on the calling thread, and that then forwards to the registered observer. start() must
 * run before any queued command, because it loads the libraries, calls Init and creates
 * NATIVE_HANDLER, and stop() tears these down.
 */
package com.syvovik.logic.clientlib;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.syvovik.client.business.SyvoVikExceptionHandler;

import logging.Logger;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.InformationObserver;
import com.syvovik.client.NativeRenderer;
import com.syvovik.client.NativeServiceV2;
import com.syvovik.client.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class DirectNative {

    static final Logger LOGGER = Logger.getLogger(DirectNative.class);
    /**
     * Set by prepareNativeRenderer on the caller's thread and cleared by the DESTROY_RENDERER case
     * on the handler thread; null means no native renderer is live.
     */
    private VideoRenderer mRenderer = null;

    /**
     * Private so that INSTANCE is the only object; every caller shares its handler, threads and
     * renderer.
     */
    private DirectNative(){
    }

    private static final DirectNative INSTANCE = new DirectNative();

    public static DirectNative getInstance() {
        return INSTANCE;
    }

    /**
     * Checked before each observer call in handleMessage; while false, native events are still
     * received and logged but dropped.
     */
    private  boolean isRegistered;
    private  InformationObserver observer;
    /**
     * Runs NativeServiceV2.Context(); stays null until start() creates it.
     */
    private  Thread clientLibNativeThread;

    /**
     * Codes 110 to 121 are commands posted to the handler thread, and codes from 123 up are native
     * events dispatched inline; one switch handles both, so every value must be distinct.
     */
    private static final int OPEN = 110;
    private static final int CLOSE = 111;
    private static final int CONNECT = 112;
    private static final int PAUSE = 113;
    private static final int SET_VIEW = 114;
    private static final int KEYBOARD = 115;
    private static final int GESTURE = 116;
    private static final int SAVE_DOCUMENT = 117;
    private static final int SET_PASSWORD = 118;
    private static final int DESTROY_RENDERER = 119;
    private static final int SET_LOG_FILTER = 120;
    private static final int GET_CAPABILITIES = 121;
    private static final int STREAM_INFO_UPDATE = 123;
    private static final int CONNECTING_STATUS = 124;
    private static final int CONNECTED_STATUS = 125;
    private static final int DISCONNECTED_STATUS = 126;
    private static final int INACTIVITY_NOTIFY = 127;
    private static final int ERROR_REPORT = 128;
    private static final int VIDEO_STARTED = 129;
    private static final int QUALITY_NOTIFY = 130;
    private static final int SHOW_KEYBOARD = 131;
    private static final int FILE_LOAD_PROGRESS = 132;
    private static final int SAVE_PROGRESS = 133;
    private static final int CLIPBOARD_SYNC_PROGRESS = 134;
    private static final int CLIPBOARD_CHANGED = 135;
    private static final int PASSWORD_NEEDED = 136;
    private static final int WINDOW_MODE_CHANGED = 137;
    private static final int SAVE_FILE_RESOURCE_CHANGED = 138;
    private static final int UNICODE = 139;
    private static final int HIDE_KEYBOARD = 140;

    /**
     * Thread whose looper serves NATIVE_HANDLER; stop() quits it.
     */
    private HandlerThread vabhThread;
    /**
     * Null until start() assigns it, so every command method below needs start() to have run
     * first.
     */
    private NativeHandler NATIVE_HANDLER;

    /**
     * Stores the observer and turns forwarding on; a second call replaces the first observer.
     */
    public void registerObserver(InformationObserver observer) {
        this.observer = observer;
        this.isRegistered=true;
    }
    /**
     * Only clears the flag; the observer reference is kept and a later registerObserver call
     * replaces it.
     */
    public void unregisterObserver(){
        this.isRegistered=false;
        return;
    }

    /**
     * A Message carries just two ints and one object, so the eight open arguments travel together
     * in this holder as msg.obj.
     */
    private class OpenHolder{
        String session;
        int glVersion;
        String file;
        int fileSize;
        String filename;
        int viewWidth;
        int viewHeight;
        int flmInfo;
    }

    /**
     * Returns at once; NativeServiceV2.Open runs later on the handler thread, which then adds the
     * application storage path as an extra argument.
     */
    public void open(String session, int glVersion, String file, int fileSize, String filename, int view_width, int view_height, int flmInfo){
        Message msg = new Message();
        OpenHolder holder = new OpenHolder();
        holder.session=session;
        holder.glVersion=glVersion;
        holder.file=file;
        holder.fileSize=fileSize;
        holder.filename=filename;
        holder.viewWidth=view_width;
        holder.flmInfo=flmInfo;
        holder.viewHeight=view_height;
        msg.obj = holder;
        msg.what=OPEN;
        NATIVE_HANDLER.sendMessage(msg);
    }

    /**
     * Queued after any earlier commands, so a pending open or connect reaches native code before
     * Close.
     */
    public void close(){
        NATIVE_HANDLER.sendEmptyMessage(CLOSE);
    }

    /**
     * Bundles the connect arguments, including the initial clipboard contents, into one msg.obj.
     */
    private class ConnectHolder {
        String sessionId;
        int type;
        String username;
        int port;
        String address;
        String protocol;
        String token;
        String auth;
        int clipboardFormat;
        byte[] clipboardData;
        String amount;
    }

    /**
     * The bytes array is stored by reference and read later on the handler thread, so changing it
     * after this call changes what is sent.
     */
    public void connect(String sessionId, int type, String username, int port, String address, String protocol, String token, String auth, int clipboardFormat, byte[] bytes, String amount) {
        Message msg = new Message();
        ConnectHolder holder = new ConnectHolder();
        holder.sessionId=sessionId;
        holder.type=type;
        holder.username=username;
        holder.port=port;
        holder.address=address;
        holder.protocol=protocol;
        holder.token=token;
        holder.auth=auth;
        holder.clipboardFormat=clipboardFormat;
        holder.clipboardData=bytes;
        holder.amount=amount;
        msg.obj=holder;
        msg.what=CONNECT;
        NATIVE_HANDLER.sendMessage(msg);
    }

    public void pause() {
        NATIVE_HANDLER.sendEmptyMessage(PAUSE);
    }

    /**
     * Holds the view size and position for SET_VIEW.
     */
    private class SetViewHolder {
        int width, height;
        int x, y;
    }


    public void setView(int width, int height, int x, int y) {
        Message msg = new Message();
        SetViewHolder holder = new SetViewHolder();
        holder.width=width;
        holder.height=height;
        holder.y=y;
        holder.x=x;
        msg.obj=holder;
        msg.what=SET_VIEW;
        NATIVE_HANDLER.sendMessage(msg);
    }

    /**
     * Shared by KEYBOARD and UNICODE; UNICODE fills only code.
     */
    private class KeyboardHolder {
        int action, code;
    }

    public void keyboard(int action, int code) {
        Message msg = new Message();
        KeyboardHolder holder= new KeyboardHolder();
        holder.code=code;
        holder.action=action;
        msg.obj=holder;
        msg.what=KEYBOARD;
        NATIVE_HANDLER.sendMessage(msg);
    }

    /**
     * action keeps its default of 0, and the UNICODE case reads only code.
     */
    public void unicode(int code) {
        Message msg = new Message();
        KeyboardHolder holder= new KeyboardHolder();
        holder.code=code;
        msg.obj=holder;
        msg.what=UNICODE;
        NATIVE_HANDLER.sendMessage(msg);
    }

    /**
     * Holds two points, so a gesture can carry two touch positions plus its type and state.
     */
    private class GestureHolder {
        int type, state;
        float x1, y1;
        float x2, y2;
    }

    public void gesture(int type, int state, float x1, float y1, float x2, float y2) {
        Message msg = new Message();
        GestureHolder holder = new GestureHolder();
        holder.x1=x1;
        holder.y1=y1;
        holder.x2=x2;
        holder.y2=y2;
        holder.state=state;
        holder.type=type;
        msg.obj=holder;
        msg.what=GESTURE;
        NATIVE_HANDLER.sendMessage(msg);
    }

    public void saveDocument() {
        NATIVE_HANDLER.sendEmptyMessage(SAVE_DOCUMENT);
    }

    /**
     * The password string is passed as msg.obj, with no holder.
     */
    public void setPassword(String password) {
        Message msg = new Message();
        msg.obj=password;
        msg.what=SET_PASSWORD;
        NATIVE_HANDLER.sendMessage(msg);
    }

    public void destroyRenderer() {
        NATIVE_HANDLER.sendEmptyMessage(DESTROY_RENDERER);
    }
    /**
     * A single int fits in arg1, so no holder object is needed.
     */
    public void setLogFilter(int sdk) {
        Message msg = new Message();
        msg.arg1=sdk;
        msg.what=SET_LOG_FILTER;
        NATIVE_HANDLER.sendMessage(msg);
    }
    /**
     * Unlike the other commands this is not queued; it calls native code synchronously on the
     * caller's thread and returns its string.
     */
    public String getCapabilities(){
        LOGGER.debug("DirectNative: GetCapabilities");
        return NativeServiceV2.GetCapabilities();
    }

    /**
     * Returns the native renderer handle, creating the renderer on first use; a handle of 0 means
     * creation failed, in which case mRenderer stays null and the next call tries again.
     */
    public long prepareNativeRenderer(){


        LOGGER.debug("DirectNative: prepareNativeRenderer");
        // Create renderer only in case it does not exist.
        long handle;
        if (mRenderer == null) {
            Resources resources=SyvoVikApplication.getInstance().getResources();
            // Raw resources are read in place, so each shader is described by a file descriptor
            // plus a start offset and a length rather than a path.
            final AssetFileDescriptor vsh=resources.openRawResourceFd(R.raw.shader_vsh);
            final AssetFileDescriptor fsh=resources.openRawResourceFd(R.raw.shader_fsh);
            try {
                // The fragment shader's descriptor, offset and length come before the vertex
                // shader's; swapping the two groups would hand each shader to the wrong slot.
                handle = NativeRenderer.Create(NativeServiceV2.GetVideoFeedInfo(),fsh.getFileDescriptor(),fsh.getStartOffset(),fsh.getLength(),vsh.getFileDescriptor(),vsh.getStartOffset(),vsh.getLength());
            } finally {
                // Runs even when Create throws, so neither descriptor is left open.
                closeShaderFd(vsh);
                closeShaderFd(fsh);
            }
            // Only a non-zero handle is wrapped, so a failed Create leaves no half-built renderer
            // behind.
            if (0!=handle){
                mRenderer = new VideoRenderer(handle);
            }
        } else {
            // Reuses the existing renderer, so repeated calls return the same handle until
            // DESTROY_RENDERER clears it.
            handle=mRenderer.getNativeRenderereHandle();
        }
        return handle;
    }

    /**
     * Catches the IOException and only logs it, so a failed close of the first descriptor does not
     * skip closing the second or hide an exception from Create.
     */
    private static void closeShaderFd(AssetFileDescriptor afd) {
        try {
            afd.close();
        } catch (IOException e) {
            LOGGER.warn("DirectNative: could not close shader resource.");
        }
    }
    /**
     * Must run once before any command is sent; it assigns NATIVE_HANDLER and registers the native
     * callbacks.
     */
    public void start() {

        LOGGER.info("DirectNative start.");
        LOGGER.info("Initialising native libraries.");
        // The libraries are loaded before Init because the NativeServiceV2 native methods only
        // resolve once their library is loaded.
        System.loadLibrary("AtuPal");
        System.loadLibrary("srtp");
        System.loadLibrary("ClientLib");
        System.loadLibrary("NativeService");

        // From here on, native events can reach mCallbacks, which calls handleMessage directly and
        // so does not depend on NATIVE_HANDLER existing yet.
        NativeServiceV2.Init(mCallbacks, true);

        vabhThread = new HandlerThread("VabManagerThread");

        // An exception on the command thread goes to the app's handler instead of the default one.
        vabhThread.setUncaughtExceptionHandler(new SyvoVikExceptionHandler(null));
        vabhThread.start();

        // The looper is taken after vabhThread.start(); the handler is bound to that thread, so
        // every queued command runs there.
        NATIVE_HANDLER = new NativeHandler(this, vabhThread.getLooper());
        // Context() gets its own thread so start() does not wait for it; the warning is logged
        // once it returns.
        clientLibNativeThread = new Thread() {
            public void run() {
                NativeServiceV2.Context();
                LOGGER.warn("client lib native thread exited from context method.");
            }
        };
        clientLibNativeThread.setUncaughtExceptionHandler(new SyvoVikExceptionHandler(null));
        clientLibNativeThread.setName("ClientLibNativeThread");
        clientLibNativeThread.start();
    }

    /**
     * Queues renderer destruction, then quits the command looper once queued work has run.
     * ContextStop and Dispose then run directly on the caller's thread, not through the queue.
     */
    public void stop() {
        LOGGER.info("Direct native stop.");
        // Queued first, so the renderer is destroyed on the handler thread before the quit request
        // posted below runs.
        DirectNative.this.destroyRenderer();
        // Copied into a final local so the Runnable quits this exact thread, even if start() later
        // replaces vabhThread.
        final HandlerThread thread = vabhThread;
        // Posting the quit as a message lets every command already queued run first; messages sent
        // after the looper quits are not delivered.
        NATIVE_HANDLER.post(new Runnable() {
            public void run() {
                thread.quit();
            }
        });
        // These run right away on the caller's thread and can overlap with queued work the handler
        // thread is still processing.
        NativeServiceV2.ContextStop();
        NativeServiceV2.Dispose();
    }


    /**
     * Returns null before prepareNativeRenderer succeeds and after DESTROY_RENDERER has run.
     */
    public final VideoRenderer getNativeRenderer() {
        return mRenderer;
    }

    /**
     * Each callback wraps its arguments in a Message and calls handleMessage at once on whichever
     * thread native code uses, so observer methods run on that thread and not on the handler
     * thread.
     */
    private InformationObserver mCallbacks = new InformationObserver() {
        @Override
        public void StreamInfoUpdate(String info) {
            Message msg = new Message();
            msg.obj = info;
            msg.what = STREAM_INFO_UPDATE;
            handleMessage(msg);
        }

        @Override
        public void ConnectingStatus(int status) {
            Message msg = new Message();
            msg.arg1 = status;
            msg.what = CONNECTING_STATUS;
            handleMessage(msg);
        }

        @Override
        public void ConnectedStatus() {
            Message msg = new Message();
            msg.what = CONNECTED_STATUS;
            handleMessage(msg);
        }

        @Override
        public void DisconnectedStatus(int errorCode) {
            Message msg = new Message();
            msg.arg1 = errorCode;
            msg.what = DISCONNECTED_STATUS;
            handleMessage(msg);
        }

        @Override
        public void InactivitiNotify() {
            Message msg = new Message();
            msg.what = INACTIVITY_NOTIFY;
            handleMessage(msg);
        }

        @Override
        public void ErrorReport(int errorCode, String errorMsg) {
            Message msg = new Message();
            msg.arg1 = errorCode;
            msg.obj = errorMsg;
            msg.what = ERROR_REPORT;
            handleMessage(msg);
        }

        @Override
        public void VideoStarted(int width, int height) {
            Message msg = new Message();
            msg.arg1 = width;
            msg.arg2 = height;
            msg.what = VIDEO_STARTED;
            handleMessage(msg);
        }

        @Override
        public void QualityNotify(int fps, int kbps, int dtcs) {
            Message msg = new Message();
            // The three values exceed arg1 and arg2, so they travel as an int array in obj, read
            // back in the same order in the QUALITY_NOTIFY case.
            msg.obj = new int[] { fps, kbps, dtcs };
            msg.what = QUALITY_NOTIFY;
            handleMessage(msg);
        }

        @Override
        public void ShowKeyboard() {
            Message msg = new Message();
            msg.what = SHOW_KEYBOARD;
            handleMessage(msg);
        }

        @Override
        public void HideKeyboard() {
            Message msg = new Message();
            msg.what = HIDE_KEYBOARD;
            handleMessage(msg);
        }

        @Override
        public void FileLoadProgress(int progress, int status) {
            Message msg = new Message();
            msg.arg1 = progress;
            msg.arg2 = status;
            msg.what = FILE_LOAD_PROGRESS;
            handleMessage(msg);
        }

        @Override
        public void SaveProgress(int progress, int status) {
            Message msg = new Message();
            msg.arg1 = progress;
            msg.arg2 = status;
            msg.what = SAVE_PROGRESS;
            handleMessage(msg);
        }

        @Override
        public void ClipboardSyncProgress(int progress, int status) {
            Message msg = new Message();
            msg.arg1 = progress;
            msg.arg2 = status;
            msg.what = CLIPBOARD_SYNC_PROGRESS;
            handleMessage(msg);
        }

        @Override
        public void ClipboardChanged(int format, byte[] bytes) {
            Message msg = new Message();
            msg.arg1 = format;
            msg.obj = bytes;
            msg.what = CLIPBOARD_CHANGED;
            handleMessage(msg);
        }

        @Override
        public void PasswordNeeded(String errorMsg) {
            Message msg = new Message();
            msg.obj = errorMsg;
            msg.what = PASSWORD_NEEDED;
            handleMessage(msg);
        }

        @Override
        public void WindowModeChanged(int newMode) {
            Message msg = new Message();
            msg.arg1 = newMode;
            msg.what = WINDOW_MODE_CHANGED;
            handleMessage(msg);
        }

        @Override
        public void SaveFileResourceChanged(String uri) {
            Message msg = new Message();
            msg.obj = uri;
            msg.what = SAVE_FILE_RESOURCE_CHANGED;
            handleMessage(msg);
       }

    };

    /**
     * Static, holding DirectNative only through a weak reference, so queued messages do not keep
     * the object reachable on their own.
     */
    private static class NativeHandler extends Handler {

        private WeakReference<DirectNative> directNative;

        NativeHandler(DirectNative dn, Looper looper) {
            super(looper);
            this.directNative = new WeakReference<>(dn);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the instance has been collected, the message is dropped without effect.
            DirectNative dn = directNative.get();
            if (dn != null) {
                dn.handleMessage(msg);
            }
        }
    }

    /**
     * Returns false before start() and after Context() has returned.
     */
    public boolean isClientLibNativeThreadAlive() {
        return ((clientLibNativeThread != null) ? clientLibNativeThread.isAlive() : false);
    }
    /**
     * Called on the handler thread for commands and on the native callback thread for events;
     * codes not listed in the switch are ignored.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case OPEN:
                LOGGER.debug("DirectNative: open");
                OpenHolder holder=(OpenHolder)msg.obj;
                // The storage path is read at dispatch time on the handler thread, not when open()
                // was called.
                NativeServiceV2.Open(holder.session, holder.glVersion, holder.file, holder.fileSize, holder.filename, holder.viewWidth,holder.viewHeight,holder.flmInfo,SyvoVikApplication.getInstance().getStorage().getPath());
                break;
            case CLOSE:
                LOGGER.debug("DirectNative: close");
                NativeServiceV2.Close();
                break;
            case CONNECT:
                LOGGER.debug("DirectNative: connect");
                ConnectHolder connectHolder=(ConnectHolder)msg.obj;
                // The clipboard is handed over before Connect, so native code has it when the
                // session starts.
                NativeServiceV2.SetClipboard(connectHolder.clipboardFormat, connectHolder.clipboardData);
                NativeServiceV2.Connect(connectHolder.sessionId,connectHolder.type,connectHolder.username,connectHolder.port,connectHolder.address, connectHolder.protocol, connectHolder.token,connectHolder.auth,SyvoVikApplication.getInstance().getStorage().getPath(),connectHolder.amount);
                break;
            case PAUSE:
                LOGGER.debug("DirectNative: pause");
                NativeServiceV2.Pause();
                break;
            case SET_VIEW:
                LOGGER.debug("DirectNative: setView");
                SetViewHolder viewHolder=(SetViewHolder)msg.obj;
                NativeServiceV2.SetView(viewHolder.width,viewHolder.height,viewHolder.x,viewHolder.y);
                break;
            case KEYBOARD:
                LOGGER.debug("DirectNative: keyboard");
                KeyboardHolder keyboardHolder=(KeyboardHolder)msg.obj;
                NativeServiceV2.Keyboard(keyboardHolder.action,keyboardHolder.code);
                break;
            case UNICODE:
                LOGGER.debug("DirectNative: unicode");
                KeyboardHolder unicodeHolder=(KeyboardHolder)msg.obj;
                NativeServiceV2.UnicodeCharacter(unicodeHolder.code);
                break;
            case GESTURE:
                LOGGER.debug("DirectNative: gesture");
                GestureHolder gestureHolder=(GestureHolder)msg.obj;
                NativeServiceV2.Gesture(gestureHolder.type,gestureHolder.state,gestureHolder.x1,gestureHolder.y1,gestureHolder.x2,gestureHolder.y2);
                break;
            case SAVE_DOCUMENT:
                LOGGER.debug("DirectNative: save");
                NativeServiceV2.Save();
                break;
            case DESTROY_RENDERER:
                // The null check makes a repeated destroy harmless, and setting null lets
                // prepareNativeRenderer build a fresh renderer afterwards.
                if (mRenderer!=null){
                    LOGGER.debug("DirectNative: Destroing native renderer.");
                    mRenderer.destroy();
                    mRenderer=null;

                }
                break;
            case SET_LOG_FILTER:
                LOGGER.debug("DirectNative: SetLogFilter");
                NativeServiceV2.SetLogFilter(msg.arg1);
                break;
            // Only logs; getCapabilities calls native code directly and never sends this code.
            case GET_CAPABILITIES:
                LOGGER.debug("DirectNative: GetCapabilities");
                break;
            case STREAM_INFO_UPDATE:
                LOGGER.debug("DirectNative: STREAM_INFO_UPDATE");
                // Each event case checks isRegistered before touching observer, so events that
                // arrive before registerObserver are dropped.
                if (isRegistered)
                    observer.StreamInfoUpdate((String)msg.obj);
                break;
            case SET_PASSWORD:
                LOGGER.debug("DirectNative: setPassword");
                NativeServiceV2.SetPassword((String)msg.obj);
                break;
            case CONNECTING_STATUS:
                LOGGER.debug("DirectNative: CONNECTING_STATUS");
                if (isRegistered)
                    observer.ConnectingStatus(msg.arg1);
                break;
            case CONNECTED_STATUS:
                LOGGER.debug("DirectNative: CONNECTED_STATUS");
                if (isRegistered)
                    observer.ConnectedStatus();
                break;
            case DISCONNECTED_STATUS:
                LOGGER.debug("DirectNative: DISCONNECTED_STATUS");
                if (isRegistered)
                    observer.DisconnectedStatus(msg.arg1);
                break;
            case INACTIVITY_NOTIFY:
                LOGGER.debug("DirectNative: INACTIVITY_NOTIFY");
                if (isRegistered)
                    observer.InactivitiNotify();
                break;
            case ERROR_REPORT:
                // Logged at error level whether or not an observer is registered.
                LOGGER.error("DirectNative: ERROR_REPORT errorCode=" + msg.arg1 + " errorMsg=" + (String)msg.obj);
                if (isRegistered)
                    observer.ErrorReport(msg.arg1, (String)msg.obj);
                break;
            case VIDEO_STARTED:
                LOGGER.debug("DirectNative: VIDEO_STARTED");
                if (isRegistered)
                    observer.VideoStarted(msg.arg1, msg.arg2);
                break;
            case QUALITY_NOTIFY:
                // No log line here, unlike the other events; the data is unpacked only when it
                // will be forwarded.
                if (isRegistered) {
                    int[] data = (int[])msg.obj;
                    observer.QualityNotify(data[0],data[1],data[2]);
                }
                break;
            case SHOW_KEYBOARD:
                LOGGER.debug("DirectNative: SHOW_KEYBOARD");
                if (isRegistered)
                    observer.ShowKeyboard();
                break;
            case HIDE_KEYBOARD:
                LOGGER.debug("DirectNative: HIDE_KEYBOARD");
                if (isRegistered)
                    observer.HideKeyboard();
                break;
            case FILE_LOAD_PROGRESS:
                LOGGER.debug("DirectNative: FILE_LOAD_PROGRESS");
                if (isRegistered)
                    observer.FileLoadProgress(msg.arg1, msg.arg2);
                break;
            case SAVE_PROGRESS:
                LOGGER.debug("DirectNative: SAVE_PROGRESS");
                if (isRegistered)
                    observer.SaveProgress(msg.arg1, msg.arg2);
                break;
            case CLIPBOARD_SYNC_PROGRESS:
                LOGGER.debug("DirectNative: CLIPBOARD_SYNC_PROGRESS");
                if (isRegistered)
                    observer.ClipboardSyncProgress(msg.arg1, msg.arg2);
                break;
            case CLIPBOARD_CHANGED:
                LOGGER.debug("DirectNative: CLIPBOARD_CHANGED");
                if (isRegistered)
                    observer.ClipboardChanged(msg.arg1, (byte[]) msg.obj);
                break;
            case PASSWORD_NEEDED:
                LOGGER.debug("DirectNative: PASSWORD_NEEDED");
                if (isRegistered)
                    observer.PasswordNeeded((String)msg.obj);
                break;
            case WINDOW_MODE_CHANGED:
                LOGGER.debug("DirectNative: WINDOW_MODE_CHANGED");
                if (isRegistered)
                    observer.WindowModeChanged(msg.arg1);
                break;
            case SAVE_FILE_RESOURCE_CHANGED:
                LOGGER.debug("DirectNative: SAVE_FILE_RESOURCE_CHANGED");
                if (isRegistered)
                    observer.SaveFileResourceChanged((String)msg.obj);
                break;
        }
    }
}
