package com.syvovik.client;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.service.user.UserRequests;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.notification.EventActionEngine;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.EventDispatcher;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.dialog.ShareFileDialog;
import com.syvovik.client.presentation.filespace.FileSpace;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.intro.WelcomePage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.print.PrintDialog;
import com.syvovik.stubserver.StubServer;

/**
 * Base of the app's tests: the host's part only. It starts stubs/server in-process, points the
 * app's own "url" setting at it, starts activities as the system would and waits for tasks.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    protected static StubServer server;
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    @Before
    public void pointAppAtServer() {
        if (server == null) {
            server = StubServer.start(0);
        }
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("url", server.baseUrl()).commit();
    }

    /**
     * On a phone each test would be a new start of the app's process; the sandbox keeps the app's
     * singletons and statics from one test to the next (each test gets only a new Application,
     * whose onCreate runs before @Before). So after each test the process "dies": the session and
     * its push subscription end, queued background tasks are dropped, and the singletons get the
     * state a new process gives them, for the next test's onCreate to set up again.
     */
    @After
    public void endProcess() throws Exception {
        // The renderer stand-in's callbacks in flight land in this test; a thread of its may start
        // while another ends, so the threads are listed again until none is left.
        long end = System.currentTimeMillis() + 20000;
        for (Thread renderer = renderer(); renderer != null; renderer = renderer()) {
            renderer.join(Math.max(1, end - System.currentTimeMillis()));
            if (System.currentTimeMillis() >= end) {
                fail("the renderer still calls back: " + renderer.getName());
            }
        }
        CONTROLLERS.clear();
        // Queued tasks are dropped before the session ends, so none of them logs in again.
        ThreadPoolExecutor tasks = tasks();
        BackgroundTaskExecutor.getInstance().clear();
        tasks.shutdownNow();
        tasks.awaitTermination(5, TimeUnit.SECONDS);
        SyvoVikLogic logic = SyvoVikLogic.getInstance();
        logic.getUserRequests().destroyUserSession();
        // Each Application.onCreate subscribes the controller once more.
        ((List<?>) field(EventDispatcher.getInstance(), "subscribers").get(EventDispatcher.getInstance())).clear();
        renew(EventController.getInstance());
        renew(EventActionEngine.getInstance());
        renew(GlobalContext.getInstance());
        renew(logic);
        // Its UserRequests reports to the singleton, not to the instance renew copied from.
        field(logic, "userRequests").set(logic, new UserRequests(logic, logic));
        for (Field handedOver : new Field[] { field(FileViewActivity.class, "currentFile"),
                field(FileSpace.class, "currentFile"), field(ShareFileDialog.class, "sharedFile"),
                field(PrintDialog.class, "file") }) {
            handedOver.set(null, null);
        }
    }

    /** A live thread of the renderer stand-in's, or null. */
    private static Thread renderer() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AppViewSDK") && t.isAlive()) {
                return t;
            }
        }
        return null;
    }

    /** Gives a singleton the fields of a new instance of its class. */
    private static void renew(Object singleton) throws ReflectiveOperationException {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field f : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(singleton, f.get(fresh));
            }
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The one worker thread that runs the app's background tasks, in turn. */
    protected static ThreadPoolExecutor tasks() {
        try {
            BackgroundTaskExecutor executor = BackgroundTaskExecutor.getInstance();
            return (ThreadPoolExecutor) field(executor, "executor").get(executor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, with its delayed messages, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 100);
    }

    /** As waitUntil, with the main looper's clock standing still, so no timer of the app's fires. */
    protected static void waitWithClockStill(String what, BooleanSupplier condition) {
        waitUntil(what, condition, 0);
    }

    private static void waitUntil(String what, BooleanSupplier condition, long clockStepMs) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            ShadowLooper.idleMainLooper(clockStepMs, java.util.concurrent.TimeUnit.MILLISECONDS);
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
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** What the system uses to move a started activity through its lifecycle. */
    protected static ActivityController<?> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** Waits until the viewer has connected to the file (the renderer's view is in place). */
    protected static void waitUntilOpen(FileViewActivity viewer) {
        waitUntil("file open", () -> viewer.findViewById(R.id.shareIcon).getVisibility() == View.VISIBLE);
    }

    /** Waits until the viewer's save has ended (the name shows again in place of "autosaving") with the file saved. */
    protected static void waitUntilSaved(FileViewActivity viewer, BooleanSupplier saved) {
        waitUntil("file saved", () -> saved.getAsBoolean() && viewer.findViewById(R.id.filename).getVisibility() == View.VISIBLE);
    }

    /**
     * Waits until the app's one worker has run every task queued so far and the screen has taken
     * their results, as a user who reads the screen before the next step does.
     */
    protected static void settle() {
        ThreadPoolExecutor executor = tasks();
        long queued;
        do {
            Future<?> marker = executor.submit(() -> { });
            waitUntil("background tasks done", marker::isDone);
            queued = executor.getTaskCount();
            idleFor(500);
        } while (executor.getTaskCount() > queued);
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
        if (page(intro) instanceof WelcomePage) {
            intro.findViewById(R.id.login_button).performClick();
        }
        waitUntil("LoginPage", () -> page(intro) instanceof LoginPage && page(intro).getView() != null);
        View page = page(intro).getView();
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

    /** The page an activity shows in its content frame. */
    protected static Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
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
