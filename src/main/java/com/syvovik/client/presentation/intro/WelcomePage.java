/*
 * Shows the entry screen with login and sign-up buttons, both delegating navigation to the hosting
 * activity. Tapping sign-up starts a timed tracker event, and SignupPage later logs its "Result"
 * counterpart. Double-tapping the welcome image opens a dialog whose OK button launches the
 * SyvoVikPreferences activity.
 */
package com.syvovik.client.presentation.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikPreferences;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;

public class WelcomePage extends IntroBasePage {

    private Logger LOGGER = Logger.getInstance(WelcomePage.class);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.gotoLoginPage();
            }
        });

        Button registerButton = findViewById(R.id.sign_up_button);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOGGER.d("User taps on Signup Button");
                // Starts a timed event before navigating, so the timing covers the whole sign-up
                // attempt.
                Tracker.get().logTimedEventWithParams("Acquisition By Registration");
                activity.gotoSignupPage();
            }
        });

        // Only the double tap is overridden. Single taps and other gestures fall through to
        // SimpleOnGestureListener's default false results and do nothing.
        final GestureDetector tapGestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                createWarningDialog();
                return true;
            }
        });

        findViewById(R.id.welcome_image_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to the detector, because a double tap is recognised only from
                // the full down/up sequence of both taps.
                tapGestureDetector.onTouchEvent(event);
                // Returning true claims every touch on the image, including the first ACTION_DOWN.
                // Without it, later events of the gesture would not reach this listener and the
                // double tap could not be detected.
                return true;
            }
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.welcome_layout;
    }

    /**
     * Dialog about changing the server URL. OK opens SyvoVikPreferences, then the default
     * positive-click handling runs.
     */
    private void createWarningDialog() {
        // Runs on the UI thread from the gesture callback. getActivity() supplies the context for
        // both the dialog and the Intent.
        new DialogProvider(getActivity()).showMessageDialog(
                getString(R.string.change_server_url_title),
                getString(R.string.change_server_url_message),
                getString(R.string.ok),
                true,
                new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(ButtonDialog dialog) {
                        Intent prefActivity = new Intent(WelcomePage.this.getActivity(), SyvoVikPreferences.class);
                        WelcomePage.this.startActivity(prefActivity);
                        super.onPositiveClick(dialog);
                    }
                }
        );
    }
}
