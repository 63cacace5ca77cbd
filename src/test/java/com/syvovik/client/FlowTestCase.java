package com.syvovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;
import com.syvovik.client.presentation.intro.SignupPage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;

/**
 * Helpers of the flow tests: sign-up through the pages, the browser's part of an outside sign-in,
 * results handed back to the caller, and intents that other apps send.
 */
public abstract class FlowTestCase extends AppTestCase {

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    @Before
    public void forgetLastFlow() {
        // The flow state is process-wide and outlives one test's activities.
        GlobalContext.getInstance().reset();
        CONTROLLERS.clear();
    }

    /** From the launcher, signs up through WelcomePage and SignupPage; returns IntroActivity. */
    protected static IntroActivity signUp(String email, String password) {
        IntroAnimationActivity splash = launch();
        idleFor(10000);
        IntroActivity intro = next(splash, IntroActivity.class);
        intro.findViewById(R.id.sign_up_button).performClick();
        waitUntil("SignupPage", () -> page(intro) instanceof SignupPage);
        View view = page(intro).getView();
        ((EditText) view.findViewById(R.id.username_edit_text)).setText(email);
        ((EditText) view.findViewById(R.id.password_edit_text)).setText(password);
        view.findViewById(R.id.sign_up_button).performClick();
        return intro;
    }

    protected static Fragment page(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks what shows the given text: the nearest view or list item around it that takes clicks. */
    protected static void clickOn(View root, String text) {
        View view = withText(root, text);
        assertNotNull("nothing shows " + text + " in " + texts(root), view);
        while (!view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The window of the dialog shown last, once it shows the given text. */
    protected static View dialogShowing(String text) {
        waitUntil("a dialog showing " + text, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    protected static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The browser's part of an outside sign-in: fetches the page the web view was told to load
     * and hands the redirect it leads to to the activity's WebViewClient. Returns that URL.
     */
    protected static String signInOnPage(Activity activity) {
        WebView webView = activity.findViewById(R.id.web_view);
        waitUntil("a page to load", () -> shadowOf(webView).getLastLoadedUrl() != null);
        String page = get(shadowOf(webView).getLastLoadedUrl());
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        if (!allow.find()) {
            throw new AssertionError("no way on from the page: " + page);
        }
        String redirect = allow.group(1).replace("&amp;", "&");
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect)) {
            webView.loadUrl(redirect);
        }
        return redirect;
    }

    protected static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An account with a linked Dropbox, logged in through the pages, on its home screen. */
    protected static SyvoVikSlidingActivity home(String email) {
        server.addAccount(email, "secret1", "dropbox");
        return next(logIn(email, "secret1"), SyvoVikSlidingActivity.class);
    }

    /** As follow, keeping the activity's controller so that it can later stop and come back. */
    protected static <A extends Activity> A next(Activity from, Class<A> expected) {
        waitUntil(expected.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
        return open(expected, shadowOf(from).getNextStartedActivity());
    }

    protected static <A extends Activity> A open(Class<A> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        ActivityController<A> controller = Robolectric.buildActivity(expected, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The next activity the caller started for a result, started as the system would: the
     * caller stops while it runs.
     */
    protected static <A extends Activity> A followForResult(Activity caller, Class<A> expected, Intent[] request) {
        waitUntil(expected.getSimpleName() + " started", () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        request[0] = shadowOf(caller).getNextStartedActivityForResult().intent;
        CONTROLLERS.get(caller).pause().stop();
        return open(expected, request[0]);
    }

    /**
     * Waits until {@code child} (started for a result by {@code caller} with {@code request})
     * finishes; then the caller comes back and gets its result, as the system does it.
     */
    protected static void returnResult(Activity caller, Intent request, Activity child) {
        waitUntil(child.getClass().getSimpleName() + " to finish", child::isFinishing);
        comeBack(caller, () -> shadowOf(caller).receiveResult(request, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent()));
    }

    /** The caller comes back to the front after what it started has finished. */
    protected static void comeBack(Activity caller, Runnable onResult) {
        ActivityController<?> controller = CONTROLLERS.get(caller);
        controller.restart();
        onResult.run();
        controller.resume();
        idleFor(100);
    }

    /** Resolves an intent without a component, as the system does for intents between apps. */
    protected static Intent resolved(Intent intent) {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("nothing handles " + intent, info);
        return new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** The activity some other app's intent reaches. */
    protected static <A extends Activity> A startFromOutside(Class<A> expected, Intent intent) {
        Intent target = resolved(intent);
        if (!expected.getName().equals(target.getComponent().getClassName())) {
            throw new AssertionError(intent + " reaches " + target.getComponent().getClassName());
        }
        return start(expected, target);
    }

    /** A call that some other device makes to the server, e.g. the user's other phone. */
    protected static JsonObject api(String path, String... params) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                JsonObject out = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                assertFalse(String.valueOf(out.get("msg")), out.has("error"));
                return out;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The given parameters, after those of a new session of the account (another device's). */
    protected static String[] asUser(String email, String password, String... params) {
        JsonObject login = api("/login", "user", email, "pass", password);
        String[] out = new String[params.length + 4];
        out[0] = "sessionId";
        out[1] = login.get("sessionId").getAsString();
        out[2] = "sessionSecret";
        out[3] = login.get("sessionSecret").getAsString();
        System.arraycopy(params, 0, out, 4, params.length);
        return out;
    }
}
