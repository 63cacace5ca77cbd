package com.syvovik.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.stubserver.StubServer;

/**
 * Base of the app's tests: the host's part only. It starts stubs/server in-process, points the
 * app's own "url" setting at it, starts activities as the system would and waits for tasks.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    protected static StubServer server;

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("url", server.baseUrl()).commit();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with its delayed messages, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the clock run forward, delayed messages included. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static <A extends Activity> A start(Class<A> cls, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Starts the manifest's launcher activity as the launcher does. */
    protected static IntroAnimationActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app(), IntroAnimationActivity.class.getName());
        return start(IntroAnimationActivity.class, intent);
    }

    /** Starts the activity that {@code from} asked the system to start, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <A extends Activity> A follow(Activity from, Class<A> expected) {
        waitUntil(expected.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next.getComponent());
        if (!expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getName() + " but " + next.getComponent().getClassName() + " was started");
        }
        return start(expected, next);
    }

    /**
     * From the launcher, logs in through WelcomePage and LoginPage as a user would, and returns
     * IntroActivity once the log-in task has started.
     */
    protected static IntroActivity logIn(String email, String password) {
        IntroAnimationActivity splash = launch();
        idleFor(10000);
        IntroActivity intro = follow(splash, IntroActivity.class);
        intro.findViewById(R.id.login_button).performClick();
        waitUntil("LoginPage", () -> intro.getFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginPage);
        View page = intro.getFragmentManager().findFragmentById(R.id.content_frame).getView();
        ((EditText) page.findViewById(R.id.username_edit_text)).setText(email);
        ((EditText) page.findViewById(R.id.password_edit_text)).setText(password);
        page.findViewById(R.id.login_button).performClick();
        return intro;
    }

    /** An account with a linked Dropbox, logged in through the pages, on its home screen. */
    protected static SyvoVikSlidingActivity logInToHome(String email) {
        server.addAccount(email, "secret1", "dropbox");
        return follow(logIn(email, "secret1"), SyvoVikSlidingActivity.class);
    }

    /** The visible texts of a view tree, for assertions and the start runner's printout. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
