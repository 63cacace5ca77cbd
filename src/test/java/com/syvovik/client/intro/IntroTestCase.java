package com.syvovik.client.intro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowLooper;

import com.syvovik.client.AppTestCase;
import com.syvovik.client.R;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;
import com.syvovik.client.presentation.intro.WelcomePage;

/** Drives the intro pages as a user does: type, tap, wait for the task, read the next screen. */
public abstract class IntroTestCase extends AppTestCase {

    /**
     * What a killed process loses: the in-memory session (the persisted files stay). The user has
     * seen the screen's loads end first, so no task of the old process is left to run.
     */
    protected static void forgetSessionInMemory() {
        settle();
        try {
            Field current = UserSession.class.getDeclaredField("currentSession");
            current.setAccessible(true);
            current.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Launcher → splash → IntroActivity. */
    protected static IntroActivity startApp() {
        IntroAnimationActivity splash = launch();
        idleFor(10000);
        return follow(splash, IntroActivity.class);
    }

    protected static IntroActivity welcome() {
        IntroActivity intro = startApp();
        waitForPage(intro, WelcomePage.class);
        return intro;
    }

    protected static void waitForPage(Activity activity, Class<? extends Fragment> cls) {
        waitUntil(cls.getSimpleName(), () -> cls.isInstance(page(activity)) && page(activity).isResumed());
    }

    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills a form page (login or sign-up) and taps its button. */
    protected static void submit(IntroActivity intro, int button, String email, String password) {
        type(intro, R.id.username_edit_text, email);
        type(intro, R.id.password_edit_text, password);
        tap(intro, button);
    }

    /** The user closes the error bar and waits for it to slide away. */
    protected static void closeErrorBar(Activity activity) {
        tap(activity, R.id.cancel_error_button);
        idleFor(300);
    }

    /** Waits for the page's sliding error bar to show the expected message. */
    protected static void assertErrorBar(Activity activity, String expected) {
        View bar = activity.findViewById(R.id.error_display_layout);
        TextView message = activity.findViewById(R.id.error_message_text_view);
        try {
            waitUntil("error bar", () -> bar.getAlpha() == 1f && expected.equals(message.getText().toString()));
        } catch (AssertionError e) {
            assertEquals(expected, message.getText().toString());
            throw e;
        }
    }
}
