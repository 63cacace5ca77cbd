package com.syvovik.client.presentation.appview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.syvovik.appview.WinMode;
import com.syvovik.client.R;
import com.syvovik.client.clientlib.CLibConst;
import com.syvovik.client.clientlib.ClientLibGestureListener;

/**
 * Shows the remote video through OpenGL and sends keys, IME text and touch gestures to the app
 * view.
 */
public class VideoGLSurfaceView extends GLSurfaceView implements SurfaceViewGestureListener {
    /* gesture/touch specific part */
    private SyvoVikGestureDetector codGestureRecognizer;
    private MyInputConnection inputConnection;
    private Paint paint;

    private boolean shouldDrawMarker;
    private float markerXCoord, markerYCoord;
    private final Bitmap markerBitmap;

    /* appview related */
    AsyncAppView appView;
    WinMode windowMode;

    public VideoGLSurfaceView(Context context) {
        // The EGL version must be set before a renderer is attached to a GLSurfaceView.
        super(context);
        windowMode = new WinMode(WinMode.WIN_MODE_NORMAL);
        paint = new Paint();

        // Create an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);

        // set layout params
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);

        // Decoded once and reused on every draw of the long-press marker.
        markerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.long_press_indicator);
        setFocus();
    }

    private void setFocus() {
        // these are needed to ensure that the view will receive key events
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Until this runs, appView and the gesture detector are null. Touch and key events that arrive
     * earlier would fail.
     */
    void onAppViewInitialized(AsyncAppView appView) {
        this.appView = appView;
        ClientLibGestureListener mListener = new ClientLibGestureListener(appView);
        codGestureRecognizer = new SyvoVikGestureDetector(this.getContext(), mListener, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

            // After Enter, the IME input is restarted so its composing state does not carry over
            // to the next line.
            if(keyCode == KeyEvent.KEYCODE_ENTER)
                restartInput();

            // Left shift is not sent on its own; its state travels with the other keys through
            // isShiftPressed.
            if (keyCode != KeyEvent.KEYCODE_SHIFT_LEFT) {
                // try converting keyCode to Windows key code
                AndroidWindowsKeyCodeConverter.WindowsKey winKey =
                        AndroidWindowsKeyCodeConverter.ToWindowsKey(keyCode, event.isShiftPressed(), event.isNumLockOn());

                // check if it was successful, otherwise try getting UnicodeChar from event to determine which key was pressed
                if (!winKey.fSuccess && event.getUnicodeChar() != 0) {
                    winKey.fSuccess = true;
                    int nCh = event.getUnicodeChar();

                    // if the character is a lower or uppercase letter we need to handle it specially
                    if (((nCh >= 97) && (nCh <= 122)) || ((nCh >= 65) && (nCh <= 90))) {

                        // if key modifiers are available send the virtual key, otherwise send the normal character
                        if (event.isCtrlPressed() || event.isAltPressed()) {
                            winKey.nWinChar = AndroidWindowsKeyCodeConverter.WINDOWSCODE_A + Character.toUpperCase(nCh) - 65;
                            winKey.fShift = event.isShiftPressed();
                        } else {
                            winKey.nWinChar = nCh;
                            winKey.fShift = false;
                        }
                    } else {
                        winKey.nWinChar = nCh;
                        winKey.fShift = false;
                    }
                }

                if (winKey.fSuccess) {
                    // Digits also restart the input, as Enter does.
                    if (Character.isDigit(event.getUnicodeChar()))
                        restartInput();
                    this.sendKeyWithModifiers(winKey.nWinChar);
                }
            }


        // The key is always passed on to default handling too, whether or not it was sent.
        return super.onKeyDown(keyCode, event);
    }

    boolean isKeyModifiersAvailable(KeyEvent event) {
        return (event != null) && (event.isAltPressed() || event.isCtrlPressed() || event.isShiftPressed());
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            try {
                // ACTION_MULTIPLE carries a whole string. Only the ACTION_UP events from the
                // expansion are sent, so each character goes out once. Shift is read from each
                // expanded event; NumLock and the fallback char are read from the outer event.
                KeyEvent[] events = event.getKeyCharacterMap().getEvents(event.getCharacters().toCharArray());

                if (events != null && events.length > 0) {
                    for (KeyEvent e : events) {
                        if (e.getAction() == KeyEvent.ACTION_UP) {
                            AndroidWindowsKeyCodeConverter.WindowsKey winKey =
                                    AndroidWindowsKeyCodeConverter.ToWindowsKey(e.getKeyCode(), e.isShiftPressed(), event.isNumLockOn());

                            // check if it was successful, otherwise try getting UnicodeChar from event to determine which key was pressed
                            if (!winKey.fSuccess && event.getUnicodeChar() != 0) {
                                winKey.nWinChar = event.getUnicodeChar();
                                winKey.fShift = false;
                                winKey.fSuccess = true;
                            }

                            if (winKey.fSuccess) {
                                this.sendKeyWithModifiers(winKey.nWinChar);
                            }
                        }
                    }

                    appView.KeyboardVK(CLibConst.VK_SPACE, false);
                    appView.KeyboardVK(CLibConst.VK_SPACE, true);
                }
            } catch (Throwable t) {
            }
        }

        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true makes the soft keyboard attach to this view.
        return true;
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        inputConnection = new MyInputConnection(this, true, appView);
        outAttrs.actionLabel = null;
        // No suggestions and the visible-password variation stop the keyboard from composing
        // words, so keys arrive one by one. No extract UI keeps the full-screen editor from
        // covering the video.
        outAttrs.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
        return inputConnection;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch restarts the IME input, dropping any pending composition.
        restartInput();
        return codGestureRecognizer.onTouchEvent(event);
    }

    void restartInput() {
        if (inputConnection != null)
            inputConnection.restart();
    }

    // Send unicode key char, or Windows virtual key; handle modifier key combos like CTRL+C etc.
    void sendKeyWithModifiers(int nKey) {
        // Each key goes out as a pair, false then true. Keep that order.
        appView.KeyboardVK(nKey, false);
        appView.KeyboardVK(nKey, true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The marker is drawn after the children, so it sits on top of the video.
        super.dispatchDraw(canvas);

        if(shouldDrawMarker) { // draw marker for long press
            canvas.drawBitmap(
                    markerBitmap,
                    markerXCoord - markerBitmap.getWidth() / 2,
                    markerYCoord - markerBitmap.getHeight() / 2,
                    paint);
        }
    }

    @Override
    public void onLongPressMove(MotionEvent ev) { // when long press and drag is initiated
        shouldDrawMarker = true;
        markerXCoord = ev.getX();
        markerYCoord = ev.getY();
        invalidate();
    }

    @Override
    public void onLongPressStop() { // when long press action finished
        shouldDrawMarker = false;
        invalidate();
    }
}
