/*
 * Bridges the soft keyboard to a remote application view. Input-method text becomes key events on
 * the VideoGLSurfaceView, or Unicode and virtual-key calls on the AsyncAppView, while the local
 * Editable is kept in step. setComposingText and commitText compare each new string with the last
 * composing text and send only the new tail, or erase the old text remotely first.
 * deleteSurroundingText has two modes, chosen by the deleteNow flag that the other methods set
 * just before calling it.
 */
package com.syvovik.client.presentation.appview;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.regex.Pattern;

import com.syvovik.client.clientlib.CLibConst;

public class MyInputConnection extends BaseInputConnection {
    private Editable editable;
    private int deleteCount;
    /**
     * Set right before an internal deleteSurroundingText call so that call sends backspaces
     * remotely instead of treating the request as coming from the input method; that call clears
     * it again.
     */
    private boolean deleteNow;
    private Context context;
    private VideoGLSurfaceView videoGLSurfaceView;
    private AsyncAppView appView;
    private String lastComposingText = "";
    private String pattern = "";
    /**
     * Set by finishComposingText so the next setComposingText sends its text whole, neither
     * diffing against nor erasing the previous composing text.
     */
    private boolean isFinishedComposing;

    public MyInputConnection(VideoGLSurfaceView view, boolean fullEditor, AsyncAppView appView) {
        super(view, fullEditor);
        this.editable = super.getEditable();
        this.appView = appView;
        this.context = view.getContext();
        this.videoGLSurfaceView = view;
    }

    /**
     * Returns true only when the text went out as Unicode characters, which tells callers to also
     * update the local buffer through super. Enter becomes a key event, and a single ASCII letter
     * while modifiers are available becomes a Windows key code, e.g. 'c' gives WINDOWSCODE_A + 2;
     * both of these return false.
     */
    private boolean sendKeys(String s) {
        boolean sendKeys = false;
        if (s.equals("\n")) {
            KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
            videoGLSurfaceView.onKeyDown(KeyEvent.KEYCODE_ENTER, keyEvent);
        } else {
            if (s.length() == 1) {
                char c = s.charAt(0);
                if (((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
                        && (videoGLSurfaceView.isKeyModifiersAvailable(null))) {
                    int key = AndroidWindowsKeyCodeConverter.WINDOWSCODE_A + (Character.toUpperCase(c) - 'A');
                    videoGLSurfaceView.sendKeyWithModifiers(key);
                } else {
                    sendKeys = true;
                }
            } else {
                sendKeys = true;
            }

            if (sendKeys) {
                for (int i = 0; i < s.length(); i++) {
                    appView.KeyboardUnicode(s.charAt(i));
                }
            }
        }
        return sendKeys;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        String composingString = text.toString();
        boolean callSuper = true;

        // Example: composing goes "he" then "hel"; "hel" matches ^he.* so only "l" is sent. If it
        // goes "hel" then "hal", the three old characters are erased remotely and "hal" is sent
        // whole.
        if (!isFinishedComposing) {
            if (text.toString().matches(pattern)) {
                text = text.toString().replaceFirst(Pattern.quote(lastComposingText), "");
            } else if (!TextUtils.isEmpty(lastComposingText)) {
                deleteNow = true;
                deleteSurroundingText(lastComposingText.length(), 0);
            }
        } else {
            isFinishedComposing = false;
        }

        pattern = "^" + Pattern.quote(composingString) + ".*";
        lastComposingText = composingString;

        if (sendKeys(text.toString())) {
            callSuper = super.setComposingText(composingString, newCursorPosition);
        }
        return callSuper;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Calls from the input method: a one-character delete becomes a DEL key event, and a
        // longer one is only stored in deleteCount for commitText to reconcile. Neither updates
        // the local buffer here.
        boolean callSuper = false;
        if (!deleteNow) {
            if (beforeLength == 1) {
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                videoGLSurfaceView.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
            } else {
                this.deleteCount = beforeLength;
            }
            // TODO implement support for sending afterLength
        } else {
            deleteNow = false;
            // Internal calls send one VK_BACK false/true pair per character before the cursor and
            // a VK_DELETE pair per character after, then trim the local buffer the same way.
            for (int i = 0; i < beforeLength; i++) {
                appView.KeyboardVK(CLibConst.VK_BACK, false);
                appView.KeyboardVK(CLibConst.VK_BACK, true);
            }
            for (int i = 0; i < afterLength; i++) {
                appView.KeyboardVK(CLibConst.VK_DELETE, false);
                appView.KeyboardVK(CLibConst.VK_DELETE, true);
            }

            callSuper = super.deleteSurroundingText(beforeLength, afterLength);

        }
        return callSuper;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // Example: the input method deleted "cat" (deleteCount 3) and commits "cats". The buffer
        // ends in "cat" and the prefix matches, so only "s" is sent. Had it committed "dog", the
        // three characters would be erased remotely first.
        if (deleteCount != 0 && this.editable.length() >= deleteCount) {
            String oldWord = this.editable.subSequence(this.editable.length() - deleteCount, this.editable.length()).toString();
            String newWord = text.length() >= deleteCount ? text.subSequence(0, deleteCount).toString() : null;
            if (oldWord.equals(newWord)) {
                text = text.subSequence(deleteCount, text.length());
            } else {
                deleteNow = true;
                deleteSurroundingText(deleteCount, 0);
            }

            deleteCount = 0;
        }

        boolean callSuper = true;

        if (text.toString().matches(pattern)) {
            text = text.toString().replaceFirst(Pattern.quote(lastComposingText), "");
        } else if (!isFinishedComposing && !TextUtils.isEmpty(lastComposingText)) {
            deleteNow = true;
            deleteSurroundingText(lastComposingText.length(), 0);
        }

        isFinishedComposing = false;
        pattern = "";
        lastComposingText = "";

        if (sendKeys(text.toString())) {
            callSuper = super.commitText(text, newCursorPosition);
        } else {
            super.deleteSurroundingText(1, 0);
        }

        return callSuper;
    }

    /**
     * Forgets the composing text and restarts input on the view so the input method drops its
     * composing state too. Does nothing while nothing is being composed.
     */
    public void restart() {
        if (!TextUtils.isEmpty(lastComposingText)) {
            lastComposingText = "";
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.restartInput(videoGLSurfaceView);
        }
    }

    @Override
    public boolean finishComposingText() {
        isFinishedComposing = true;
        return super.finishComposingText();
    }
}
