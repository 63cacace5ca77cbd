/*
 * Drives the intro screens with the helpers of the intro base case. Each test starts at the
 * welcome page through welcome(), taps views by id, waits for the expected page fragment and
 * checks what the user sees next. The tests cover the terms-of-service link from both the login
 * and the sign-up page, and the password reset form with an unknown and then a known address. They
 * also cover the server-URL setting reached by a double tap on the welcome image. Accounts are
 * added to the test server before the screens are driven.
 */
package com.syvovik.client.intro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.syvovik.client.R;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.SimpleWebViewActivity;
import com.syvovik.client.presentation.SyvoVikPreferences;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.intro.ResetPasswordPage;
import com.syvovik.client.presentation.intro.SignupPage;
import com.syvovik.client.presentation.intro.WelcomePage;

public class IntroPagesTest extends IntroTestCase {

    @Test
    public void termsOfServiceOpenInWebViewFromLoginAndSignup() {
        // Each row pairs the welcome button to tap with a page selector: 0 waits for LoginPage and
        // 1 for SignupPage. For example, {sign_up_button, 1} taps sign-up and waits for SignupPage
        // before the terms button is tapped on it.
        int[][] paths = { { R.id.login_button, 0 }, { R.id.sign_up_button, 1 } };
        for (int[] path : paths) {
            // The app is started again for each row, so both paths begin on the welcome page.
            IntroActivity intro = welcome();
            tap(intro, path[0]);
            waitForPage(intro, path[1] == 0 ? LoginPage.class : SignupPage.class);
            tap(intro, R.id.tos_button);
            SimpleWebViewActivity tos = follow(intro, SimpleWebViewActivity.class);
            // The URL is read through the web view's Robolectric shadow, which records the last
            // load because nothing is rendered.
            assertEquals("http://site.example/terms-of-services/",
                    shadowOf((WebView) tos.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }

    @Test
    public void forgottenPasswordIsResetFromTheLoginPage() {
        server.addAccount("reset@example.org", "secret1");
        IntroActivity intro = welcome();
        tap(intro, R.id.login_button);
        waitForPage(intro, LoginPage.class);
        tap(intro, R.id.forgot_password_button);
        waitForPage(intro, ResetPasswordPage.class);

        // An address with no account keeps the user on the form and shows the message in the error
        // bar; the known address is then sent.
        type(intro, R.id.email_edit_text, "nobody@example.org");
        tap(intro, R.id.submit_button);
        assertErrorBar(intro, "There is no account with this e-mail address.");

        type(intro, R.id.email_edit_text, "reset@example.org");
        tap(intro, R.id.submit_button);
        // The wait ends only once the latest dialog has its positive button, so the message
        // checked below belongs to this confirmation.
        waitUntil("confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_pos) != null);
        assertEquals(intro.getString(R.string.reset_password_confirm), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.error_dialog_message)).getText().toString());
        // Confirming leads back to the welcome page.
        ShadowDialog.getLatestDialog().findViewById(R.id.input_dialog_pos).performClick();
        waitForPage(intro, WelcomePage.class);
    }

    @Test
    public void doubleTapOnWelcomeImageLeadsToServerSetting() {
        IntroActivity intro = welcome();
        View image = intro.findViewById(R.id.welcome_image_view);
        // Both touches share the down time t. The second pair starts 100 ms after the first and
        // each touch lasts 30 ms (down at t and t+100, up at t+30 and t+130), well inside
        // Android's double-tap timeout.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 30, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // Gives the double-tap handler time to show its message dialog before the dialog's
        // positive button is clicked.
        idleFor(50);
        ShadowDialog.getLatestDialog().findViewById(R.id.msg_dialog_pos).performClick();

        PreferenceActivity prefs = follow(intro, SyvoVikPreferences.class);
        EditTextPreference url = (EditTextPreference) prefs.findPreference("url");
        // This is the same local server under another host name, so the new value differs from the
        // current base URL but still reaches the test server.
        String other = server.baseUrl().replace("127.0.0.1", "localhost");
        // Setting the preference text must change the application's base URL at once, while the
        // settings screen is still open.
        url.setText(other);
        assertEquals(other, PhoneApplication.getInstance().getBaseURL());
    }
}
