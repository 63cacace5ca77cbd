/*
 * Shows a remote session's GL view full-screen, with overlays on top: a window bar, a tab bar that
 * can be toggled along with a dimming filter, and an extra key row that sits above the soft
 * keyboard. Taps on the grab image, the filter or the tab bar flip toolbarShowing. The Back key
 * only sets it when it is off, and finishes the activity otherwise. After each change,
 * refreshTabBar either saves the document through NativeInterface and builds a fresh TabBar, or
 * hides both overlays. Ctrl, Alt and Shift each keep a pressed flag and a locked flag, set by
 * single and double taps, and every setter repaints the key backgrounds. Native notifications
 * registered in onCreate raise the keyboard, record network quality and report disconnects, and
 * every onPause ends the activity with a reopen result.
 */
package com.syvovik.client;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * All views are built in onCreate and are then read by listeners, timers and native callbacks, so
 * none of those paths may run before onCreate has finished.
 */
public class SyvoVikActivity extends Activity {
    final boolean RUN_IN_EMULATOR = false;

    private GLSurfaceView m_glView;
    private NativeNotifications m_myNativeNotifications;
    private LinearLayout tabbarContainer;
    private FrameLayout frame;
    private LinearLayout filterLayout;
    private LinearLayout keyboardLayout;
    /**
     * Session state shared through the application object; the heartbeat marks it active, and
     * finishOnSleep reads and updates its pause flag.
     */
    private SyvoVikApplication.SessionData sessionData;
    /**
     * True while the tab bar and the dimming filter are shown; every place that changes it calls
     * refreshTabBar next, so the views follow the flag.
     */
    private boolean toolbarShowing = false;

    private TextView autoSavingText;
    /**
     * The last task scheduled to clear the autosave label; it is cancelled before a new one is
     * scheduled, so an older task cannot blank the label of a later save early.
     */
    private TimerTask autoSaveTask = null;
    /**
     * Created in onStart and cancelled and set to null in onStop, so each visible period has its
     * own timer thread.
     */
    private Timer presenceTimer = null;

    /**
     * Pixel height handed to VideoGLSurfaceView and subtracted from the visible frame's bottom to
     * place the key row; for a visible bottom of 1200 the row gets a top margin of 1160.
     */
    private int EXTENDED_KEYBOARD_HEIGHT = 40;


    /**
     * Each setter stores its flag and then repaints the keys through updateKeyboardEnablement,
     * which looks views up in keyboardLayout; so no setter may be called before onCreate has
     * inflated it.
     */
    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
        updateKeyboardEnablement();
    }
    public void setAlt(boolean alt) {
        this.alt = alt;
        updateKeyboardEnablement();
    }
    public void setShift(boolean shift) {
        this.shift = shift;
        updateKeyboardEnablement();
    }
    public void setCtrlLocked(boolean ctrlLocked) {
        this.ctrlLocked = ctrlLocked;
        updateKeyboardEnablement();
    }
    public void setAltLocked(boolean altLocked) {
        this.altLocked = altLocked;
        updateKeyboardEnablement();
    }
    public void setShiftLocked(boolean shiftLocked) {
        this.shiftLocked = shiftLocked;
        updateKeyboardEnablement();
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public boolean isAlt() {
        return alt;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isCtrlLocked() {
        return ctrlLocked;
    }

    public boolean isAltLocked() {
        return altLocked;
    }

    public boolean isShiftLocked() {
        return shiftLocked;
    }


    /**
     * Pressed and locked states per modifier. Within this class, only altLocked changes which code
     * a key sends; the other flags only change key backgrounds.
     */
    private boolean ctrl = false;
    private boolean alt = false;
    private boolean shift = false;
    private boolean ctrlLocked = false;
    private boolean altLocked = false;
    private boolean shiftLocked = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyvoVikApplication app = (SyvoVikApplication) getApplication();
        sessionData = app.getSessionData();

        // Inflated without a parent; it is attached to glLayout further down, after its key
        // listeners are wired.
        keyboardLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.keyboard, null);

        // Window features must be requested before setContentView, which happens only at the end
        // of onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Log.i("SyvoVik", "SyvoVikActivity width: " + getIntent().getIntExtra("width", 0) + "  height: " + getIntent().getIntExtra("height", 0));

        // The width and height extras default to 0 when the intent lacks them.
        m_glView = new VideoGLSurfaceView(this, getIntent().getIntExtra("width", 0), getIntent().getIntExtra("height", 0), EXTENDED_KEYBOARD_HEIGHT);


        // FrameLayout draws later children above earlier ones, so the order of addView calls sets
        // the stacking order: GL view, filter, window bar, tab bar container, then the key row
        // layout on top.
        frame = new FrameLayout(this);

        frame.addView(m_glView);


        tabbarContainer = new LinearLayout(this);
        tabbarContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Clicking the tab bar container closes the toolbar when it is open, since it is visible
        // only then.
        tabbarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarShowing = !toolbarShowing;
                refreshTabBar(tabbarContainer);
            }
        });

        // A full-screen black layer at 0.8 alpha that dims the GL view while the toolbar is open;
        // tapping it toggles the toolbar closed.
        filterLayout = new LinearLayout(this);
        filterLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        filterLayout.setAlpha((float)0.8);
        filterLayout.setBackgroundColor(Color.argb(0xFF, 0x00, 0x00, 0x00));
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarShowing = !toolbarShowing;
                refreshTabBar(tabbarContainer);
            }
        });
        frame.addView(filterLayout);


        // A 24-pixel bar across the top, split into three equal-weight sections: left, center and
        // right.
        LinearLayout windowBar = new LinearLayout(this);
        windowBar.setOrientation(LinearLayout.HORIZONTAL);
        windowBar.setClickable(false);
        windowBar.setBackgroundResource(R.drawable.window_bar_singlepx);
        windowBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 24));
        windowBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 24));
        windowBar.setBackgroundResource(R.drawable.window_bar_singlepx);

        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        leftParams.weight = 1;
        LinearLayout leftLayout = new LinearLayout(this);
        leftLayout.setLayoutParams(leftParams);
        leftLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        ImageView leftImage = new ImageView(this);
        // The grab image is the on-screen way to open the toolbar; the autosave label next to it
        // shows the save status.
        leftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toolbarShowing = !toolbarShowing;
                refreshTabBar(tabbarContainer);
            }
        });
        LinearLayout.LayoutParams leftImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        leftImageParams.setMargins(20, 0, 0, 0);
        leftImage.setLayoutParams(leftImageParams);
        leftImage.setImageResource(R.drawable.android_windowbar_grab_bar);

        autoSavingText = new TextView(this);
        autoSavingText.setPadding(20, 0, 0, 0);

        leftLayout.addView(leftImage);
        leftLayout.addView(autoSavingText);

        windowBar.addView(leftLayout);


        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        centerParams.weight = 1;
        LinearLayout centerLayout = new LinearLayout(this);
        centerLayout.setLayoutParams(centerParams);
        centerLayout.setGravity(Gravity.CENTER);
        TextView textFilename = new TextView(this);
        textFilename.setClickable(false);
        // The title is read once here from the "filename" intent extra and is not refreshed later.
        textFilename.setText(getFilename());
        centerLayout.addView(textFilename);
        windowBar.addView(centerLayout);

        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rightParams.weight = 1;
        LinearLayout rightLayout = new LinearLayout(this);
        rightLayout.setLayoutParams(rightParams);
        rightLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The notification image is only drawn; it has no click listener.
        ImageView imageNotification = new ImageView(this);
        LinearLayout.LayoutParams imageNotificationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageNotificationParams.setMargins(0, 0, 20, 0);
        imageNotification.setLayoutParams(imageNotificationParams);
        imageNotification.setImageResource(R.drawable.android_windowbar_notification_alert);
        rightLayout.addView(imageNotification);
        windowBar.addView(rightLayout);

        frame.addView(windowBar);
        frame.addView(tabbarContainer);

        // A vertical container for the key row; the key row's position comes from the top margin
        // set in the global layout listener.
        LinearLayout glLayout = new LinearLayout(this);
        LinearLayout.LayoutParams glLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        glLayout.setLayoutParams(glLayoutParams);
        glLayout.setOrientation(LinearLayout.VERTICAL);


        // Each entry: view id, key code, and optionally the key code used while Alt is locked
        int[][] keyMapping = new int[][]{
                {R.id.f1, 0xff70},
                {R.id.f2, 0xff71},
                {R.id.f3, 0xff72},
                {R.id.f4, 0xff73},
                {R.id.f5, 0xff74},
                {R.id.f6, 0xff75},
                {R.id.f7, 0xff76},
                {R.id.f8, 0xff77},
                {R.id.f9, 0xff78},
                {R.id.f10, 0xff79},
                {R.id.f11, 0xff7a},
                {R.id.f12, 0xff7b},
                {R.id.del, 0xff2e},
                {R.id.esc, 0xff1b},
                {R.id.arrow_left, 0xff25, 0xff21},
                {R.id.arrow_right, 0xff27, 0xff22},
                {R.id.arrow_up, 0xff26, 0xff24},
                {R.id.arrow_down, 0xff28, 0xff23},
                {R.id.tab, 0xff09}
        };
        // Two-value entries go through the constructor that copies key into keyIfAltLocked, so
        // they send the same code in both states. Three-value entries send their third value while
        // Alt is locked. Entries of any other length are skipped, and msg is always 0.
        for ( int[] pair : keyMapping) {
            if (pair.length == 2) {
                ((Button)keyboardLayout.findViewById(pair[0])).setOnClickListener(new KeyOnClickListener(0, pair[1], this));
            } else {
                if (pair.length == 3) {
                    ((Button)keyboardLayout.findViewById(pair[0])).setOnClickListener(new KeyOnClickListener(0, pair[1], pair[2], this));
                }
            }
        }

        // Ctrl tap rules: a double tap locks the key. A single tap clears the key when it is
        // locked, and otherwise toggles it and clears the lock. A double tap from idle first
        // toggles ctrl to true on the first release, then locks; the next single tap sets both to
        // false.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListenerCtrl
                = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setCtrlLocked(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isCtrlLocked()) {
                    setCtrl(false);
                } else {
                    setCtrl(!isCtrl());
                }
                setCtrlLocked(false);
                return true;
            }
        };

        final GestureDetector gestureDetectorCtrl = new GestureDetector(this, simpleOnGestureListenerCtrl);

        // Returning true consumes every event, so the detector receives the whole down/up sequence
        // it needs to recognise taps, and the view's own click handling never runs.
        keyboardLayout.findViewById(R.id.ctrl).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetectorCtrl.onTouchEvent(motionEvent);
                return true;
            }
        });


        // Same tap rules as Ctrl; locking Alt also switches the arrow keys to their alternate
        // codes and images.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListenerAlt
                = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setAltLocked(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isAltLocked()) {
                    setAlt(false);
                } else {
                    setAlt(!isAlt());
                }
                setAltLocked(false);
                return true;
            }
        };

        final GestureDetector gestureDetectorAlt = new GestureDetector(this, simpleOnGestureListenerAlt);

        keyboardLayout.findViewById(R.id.alt).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetectorAlt.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Same tap rules as Ctrl, applied to Shift.
        GestureDetector.SimpleOnGestureListener simpleOnGestureListenerShift
                = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setShiftLocked(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (isShiftLocked()) {
                    setShift(false);
                } else {
                    setShift(!isShift());
                }
                setShiftLocked(false);
                return true;
            }
        };

        final GestureDetector gestureDetectorShift = new GestureDetector(this, simpleOnGestureListenerShift);
        keyboardLayout.findViewById(R.id.shift).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetectorShift.onTouchEvent(motionEvent);
                return true;
            }
        });

        keyboardLayout.setBackgroundResource(R.drawable.keyboard_keyboard_bg);
        // The row starts hidden and is shown only by the global layout listener when the soft
        // keyboard takes space.
        keyboardLayout.setVisibility(View.INVISIBLE);
        glLayout.addView(keyboardLayout);
        frame.addView(glLayout);
        // Called with toolbarShowing still false, so it only hides the container and filter;
        // nothing is saved at startup.
        refreshTabBar(tabbarContainer);
        setContentView(frame);

        // Runs after every layout pass. With a root height of 1920 and a visible frame from 0 to
        // 1100, heightDiff is 820, which is above 100, so the row is shown with a top margin of
        // 1100 - 40 = 1060.
        frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                frame.getWindowVisibleDisplayFrame(r);

                int heightDiff = frame.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 100 ) { // if more than 100 pixels, its probably a keyboard...
                    keyboardLayout.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams keyboardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
                    keyboardLayoutParams.setMargins(0, r.bottom - EXTENDED_KEYBOARD_HEIGHT, 0, 0);
                    keyboardLayout.setLayoutParams(keyboardLayoutParams);
                }
                else
                {
                    keyboardLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Registered once per creation and unregistered in onDestroy.
        m_myNativeNotifications = new NativeNotifications();
        NativeInterface.RegisterObserver(this, m_myNativeNotifications);
    }

    /**
     * Sends a fixed key code to the native side on click, with an optional different code for when
     * Alt is locked.
     */
    class KeyOnClickListener implements View.OnClickListener {

        int msg;
        int key;
        int keyIfAltLocked;
        Context context;

        public KeyOnClickListener(int msg, int key, Context context) {
            this.msg = msg;
            this.keyIfAltLocked = key;
            this.key = key;
            this.context = context;
        }
        public KeyOnClickListener(int msg, int key, int keyIfAltLocked, Context context) {
            this.msg = msg;
            this.key = key;
            this.keyIfAltLocked = keyIfAltLocked;
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // The Alt lock is read at click time, so locking Alt after the listeners are built
            // still takes effect.
            if (isAltLocked()) {
                NativeInterface.Keyboard(context, msg, keyIfAltLocked);
            } else {
                NativeInterface.Keyboard(context, msg, key);
            }
        }
    }

    public String getFilename() {
        return getIntent().getExtras().getString("filename");
    }

    /**
     * For each modifier, the locked image wins over the active image, which wins over the plain
     * one. The four arrow images depend only on altLocked, matching the codes KeyOnClickListener
     * sends.
     */
    private void updateKeyboardEnablement() {
        if (isCtrlLocked()) {
            keyboardLayout.findViewById(R.id.ctrl).setBackgroundResource(R.drawable.key_ctrl_locked);
        } else if (isCtrl()) {
            keyboardLayout.findViewById(R.id.ctrl).setBackgroundResource(R.drawable.key_ctrl_active);
        } else {
            keyboardLayout.findViewById(R.id.ctrl).setBackgroundResource(R.drawable.key_ctrl);
        }

        if (isAltLocked()) {
            keyboardLayout.findViewById(R.id.alt).setBackgroundResource(R.drawable.key_alt_locked);
        } else if (isAlt()) {
            keyboardLayout.findViewById(R.id.alt).setBackgroundResource(R.drawable.key_alt_active);
        } else {
            keyboardLayout.findViewById(R.id.alt).setBackgroundResource(R.drawable.key_alt);
        }

        if (isAltLocked()) {
            keyboardLayout.findViewById(R.id.arrow_left).setBackgroundResource(R.drawable.key_pgup);
            keyboardLayout.findViewById(R.id.arrow_up).setBackgroundResource(R.drawable.key_home);
            keyboardLayout.findViewById(R.id.arrow_down).setBackgroundResource(R.drawable.key_end);
            keyboardLayout.findViewById(R.id.arrow_right).setBackgroundResource(R.drawable.key_pgdn);
        } else {
            keyboardLayout.findViewById(R.id.arrow_left).setBackgroundResource(R.drawable.key_arrow_left);
            keyboardLayout.findViewById(R.id.arrow_up).setBackgroundResource(R.drawable.key_arrow_up);
            keyboardLayout.findViewById(R.id.arrow_down).setBackgroundResource(R.drawable.key_arrow_down);
            keyboardLayout.findViewById(R.id.arrow_right).setBackgroundResource(R.drawable.key_arrow_right);
        }


        if (isShiftLocked()) {
            keyboardLayout.findViewById(R.id.shift).setBackgroundResource(R.drawable.key_shift_locked);
        } else if (isShift()) {
            keyboardLayout.findViewById(R.id.shift).setBackgroundResource(R.drawable.key_shift_active);
        } else {
            keyboardLayout.findViewById(R.id.shift).setBackgroundResource(R.drawable.key_shift);
        }
    }

    /**
     * Opening the toolbar saves the document, hides the soft keyboard and rebuilds the tab bar.
     * Closing it hides and empties the container and hides the filter, without saving.
     */
    private void refreshTabBar(LinearLayout container) {
        if (toolbarShowing) {

            // Autosaving
            autoSavingText.setText("Autosaving...");
            if (autoSaveTask != null) {
                autoSaveTask.cancel();
            }
            // The Handler is bound to the calling UI thread, so the label can be cleared from the
            // Timer's background thread by posting back to it two seconds later.
            final Handler handler = new Handler();
            autoSaveTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            autoSavingText.setText("");
                        }
                    });
                }
            };
            Timer autoSaveTimer = new Timer();
            autoSaveTimer.schedule(autoSaveTask, 2000);

            NativeInterface.SaveDocument(this);

            hideKeyboard();

            filterLayout.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            // Emptied before a new TabBar is added, so opening the toolbar repeatedly never stacks
            // tab bars.
            container.removeAllViews();
            TabBar tabBar = new TabBar(this, this, frame);
            tabBar.setLimited(true);
            container.addView(tabBar);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A top margin of 24 places the tab bar just below the 24-pixel window bar.
            layoutParams.setMargins(0, 24, 0, 0);
            container.setLayoutParams(layoutParams);
            container.setBackgroundResource(0);
        } else {
            container.setVisibility(View.INVISIBLE);
            container.removeAllViews();
            filterLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Nothing is hidden when no view has focus, since there is no window token to pass.
        if (getCurrentFocus() != null && inputManager != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing always ends the activity through finishOnSleep, so returning to the app goes
        // through the caller rather than resuming this screen.
        m_glView.onPause();
        finishOnSleep();

    }


    /**
     * Schedules a heartbeat that marks the session active every minute while the window has focus.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The first beat comes one minute after onStart, then one every minute, on the timer's own
        // thread, until onStop cancels it.
        presenceTimer = new Timer("Heartbeat Timer SyvoVikActivity");

        TimerTask heartbeat = new TimerTask() {
            @Override
            public void run() {
                // Beats are skipped while the window lacks focus, so a session covered by a dialog
                // or menu is not marked active.
                if (hasWindowFocus()) {
                    sessionData.setSessionActive(true);
                }
            }
        };
        presenceTimer.scheduleAtFixedRate(heartbeat, 60 * 1000, 60 * 1000);
    }

    @Override
    protected void onStop() {
        // A result is set only when the activity is really finishing, passing the viewing file
        // back under "FinishWithReopen".
        if (isFinishing()) {
            SyvoVikApplication app = (SyvoVikApplication) getApplication();
            Intent returnIntent = new Intent();
            returnIntent.putExtra("FinishWithReopen", app.getViewingFile());
            setResult(Activity.RESULT_OK,returnIntent);
        }
        if (presenceTimer != null) {
            presenceTimer.cancel();
            presenceTimer = null;
        }
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Sets the reopen result, tells the native side to pause, and finishes through super.finish.
     */
    public void finishOnSleep() {
        SyvoVikApplication app = (SyvoVikApplication) getApplication();
        Intent returnIntent = new Intent();

        returnIntent.putExtra("FinishWithReopen", app.getViewingFile());

        setResult(Activity.RESULT_OK,returnIntent);

        // The pause flag in sessionData limits the native Pause call to the first time it is still
        // unset.
        if (!sessionData.isPauseCalledForAppView()) {
            NativeInterface.Pause(this);
            sessionData.PauseCalled();
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        hideKeyboard();
        NativeInterface.UnRegisterObserver(this, m_myNativeNotifications);
        super.onDestroy();
    }

    public void pauseForSwitchFile() {
        // Pauses only the GL view's rendering; unlike onPause, the activity is not finished.
        m_glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_glView.onResume();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_menu, menu);
		return true;
	}
	
	/**
	 * Receives native session events registered in onCreate and forwards them to the keyboard, the
	 * session data or an error dialog.
	 */
	class NativeNotifications extends InformationObserver {
		@Override
		public void CaretPosChanged(int nX, int nY, int nWidth, int nHeight)
		{
            showKeyboard();
		}

        @Override
        public void QualityNotify(int nRTT, int nPacketLoss, int nQualityBw) {
            SyvoVikApplication app = (SyvoVikApplication) getApplication();
            // Stores the smallest of the three values; for an RTT of 3, a packet loss of 1 and a
            // bandwidth of 2, the stored quality is 1.
            int minValue = Math.min(Math.min(nRTT, nPacketLoss), nQualityBw);
            app.getSessionData().setNetworkQuality(minValue);
        }

        @Override
        public void DisconnectedStatus(int phase) {

            // Phase 5 never produces a dialog, and no dialog appears while the window lacks focus.
            // Phases 2, 3 and 4 get specific messages and any other phase gets "Unknown error";
            // confirming the dialog finishes the activity.
            if (phase != 5 && SyvoVikActivity.this.hasWindowFocus()) {
                String reason = "Unknown error";

                switch (phase) {
                    case 2: reason = "Cannot establish a connection, network might be blocked"; break;
                    case 3: reason = "Cannot establish a connection, verification failed"; break;
                    case 4: reason = "A network glitch may have caused your connection to drop"; break;
                    default: reason="Unknown error"; break;
                }
                SyvoVikApplication app = (SyvoVikApplication) SyvoVikActivity.this.getApplication();
                app.showError(reason, SyvoVikActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Finish activity
                        finish();
                    }
                }, frame);
            }

        }

	}

    public void showKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is requested for the GL view, which triggers the layout listener that
        // shows the key row.
        keyboard.showSoftInput(m_glView,0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SyvoVikApplication app = (SyvoVikApplication) getApplication();
        // Every selection returns true, including unknown ids; Exit hides the soft keyboard before
        // finishing.
        switch (item.getItemId()) {
        case R.id.settings:
        {
            app.showSettings(this, this);
            break;
        }
        case R.id.help:
        {
            Help help = new Help(this);
            help.showHelp(getWindowManager());
            break;
        }
        case R.id.exit:
        {
            if (getCurrentFocus() != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            finish();
            break;
        }
        default: break;
        }
        
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The first Back press opens the toolbar, which also triggers a save; a Back press while
        // it is open finishes the activity. Other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (!toolbarShowing) {
                toolbarShowing = true;
                refreshTabBar(tabbarContainer);
            } else {
                finish();
            }
        } else{
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }


    /**
     * A new file named by the title becomes the application's viewing file before viewFile is
     * called with the New origin, the target path and empty strings for the remaining text
     * arguments.
     */
    protected void createNewFile(String title, String createInPath, RunnableWithException listener) {
        SyvoVikApplication app = (SyvoVikApplication) getApplication();
        SyvoVikFile syvoVikFile = new SyvoVikFile();
        syvoVikFile.setName(title);
        app.setViewingFile(syvoVikFile);
        app.viewFile("", SyvoVikApplication.ViewFileOrigin.New, "", createInPath, "", title, this, frame, listener);
    }
}
