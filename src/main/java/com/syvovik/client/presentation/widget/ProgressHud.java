/*
 * Shows one progress overlay with a message on top of an activity's content frame or any given
 * parent. It works through a single shared instance that remembers the last overlay it added.
 * Showing first removes that overlay from the target parent, then inflates and adds a new one, so
 * setMessage and captureTouches act on the most recent overlay.
 */
package com.syvovik.client.presentation.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.presentation.SyvoVikApplication;

public class ProgressHud {

    private static ProgressHud INSTANCE = new ProgressHud();

    private View progressHud;

    public static ProgressHud instance() {
        return INSTANCE;
    }

    /**
     * Inflated with the application context and no parent, so it takes default layout params when
     * added.
     */
    public static RelativeLayout view(int messageStringId) {
        RelativeLayout newView = (RelativeLayout) View.inflate(SyvoVikApplication.getInstance(), R.layout.progress_hud_layout, null);

        TextView messageTextView = (TextView) newView.findViewById(R.id.progress_hud_message);
        messageTextView.setText(messageStringId);

        return newView;
    }

    /**
     * A clickable overlay consumes touches, so views beneath it do not receive them; this does
     * nothing before the first show.
     */
    public void captureTouches(boolean capture) {
        if (progressHud != null) {
            progressHud.setClickable(capture);
        }
    }

    private ProgressHud() {
    }

    /**
     * Needs a prior showProgressHud, because the field stays null until then.
     */
    public void setMessage(int stringMessageId) {
        TextView progressMessage = (TextView) progressHud.findViewById(R.id.progress_hud_message);
        progressMessage.setText(SyvoVikApplication.getInstance().getString(stringMessageId));
    }

    public void showProgressHud(int stringMessageId, Activity activity) {
        showProgressHud(stringMessageId, (ViewGroup) activity.findViewById(android.R.id.content));
    }

    public void showProgressHud(int stringMessageId, ViewGroup parent) {
        hideProgressHud(parent);
        if (parent != null) {
            progressHud = view(stringMessageId);
            parent.addView(progressHud);
        }
    }

    public void hideProgressHud(Activity activity) {
        hideProgressHud((ViewGroup) activity.findViewById(android.R.id.content));
    }

    public void hideProgressHud(ViewGroup parent) {
        if ((parent != null) && (progressHud != null)) {
            parent.removeView(progressHud);
        }
    }
}
