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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.intro.SignupPage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;

/**
 * Helpers of the flow tests: sign-up and log-in through the pages, the browser's part of an
 * outside sign-in, activities that stop and come back with results as the system runs them,
 * intents that other apps send, and calls the user's other devices make to the server.
 */
public abstract class FlowTestCase extends AppTestCase {

    /** From the launcher, signs up through WelcomePage and SignupPage; returns IntroActivity. */
    protected static IntroActivity signUp(String email, String password) {
        return enter(launch(), R.id.sign_up_button, SignupPage.class, email, password);
    }

    /**
     * After the splash screen {@code splash} (started by the launcher or another app), logs in
     * as a new account with the given providers linked; returns the home screen.
     */
    protected static SyvoVikSlidingActivity logInAfter(Activity splash, String email, String... providers) {
        server.addAccount(email, "secret1", providers);
        return next(enter(splash, R.id.login_button, LoginPage.class, email, "secret1"), SyvoVikSlidingActivity.class);
    }

    /** From the splash screen to the welcome page, whose button opens the page to fill in. */
    private static IntroActivity enter(Activity splash, int button, Class<? extends Fragment> page,
            String email, String password) {
        idleFor(10000);
        IntroActivity intro = next(splash, IntroActivity.class);
        intro.findViewById(button).performClick();
        waitUntil(page.getSimpleName(), () -> page.isInstance(page(intro)));
        View view = page(intro).getView();
        ((EditText) view.findViewById(R.id.username_edit_text)).setText(email);
        ((EditText) view.findViewById(R.id.password_edit_text)).setText(password);
        view.findViewById(button).performClick();
        return intro;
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
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** An account with a linked Dropbox, logged in through the pages, on its home screen. */
    protected static SyvoVikSlidingActivity home(String email) {
        return logInAfter(launch(), email, "dropbox");
    }

    /**
     * As follow, keeping the activity's controller so that it can later stop and come back.
     * Activities started before it (e.g. the first run's tutorial) stay below it, unfollowed.
     */
    protected static <A extends Activity> A next(Activity from, Class<A> expected) {
        Intent[] found = new Intent[1];
        waitUntil(expected.getSimpleName() + " started", () -> {
            Intent started = shadowOf(from).getNextStartedActivity();
            while (started != null && !expected.getName().equals(started.getComponent().getClassName())) {
                started = shadowOf(from).getNextStartedActivity();
            }
            return (found[0] = started) != null;
        });
        return open(expected, found[0]);
    }

    protected static <A extends Activity> A open(Class<A> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    /**
     * The next activity the caller started for a result, started as the system would: the
     * caller stops while it runs.
     */
    protected static <A extends Activity> A followForResult(Activity caller, Class<A> expected, Intent[] request) {
        waitUntil(expected.getSimpleName() + " started", () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        request[0] = shadowOf(caller).getNextStartedActivityForResult().intent;
        controller(caller).pause().stop();
        return open(expected, request[0]);
    }

    /** As next, where the new activity covers the caller, which stops until it comes back. */
    protected static <A extends Activity> A over(Activity caller, Class<A> expected) {
        A started = next(caller, expected);
        controller(caller).pause().stop();
        return started;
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
        ActivityController<?> controller = controller(caller);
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
        return open(expected, resolved(intent));
    }

    /** A call that some other device makes to the server, e.g. the user's other phone. */
    protected static JsonElement api(String path, String... params) {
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
                JsonElement out = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                assertFalse(out.toString(), out.isJsonObject() && out.getAsJsonObject().has("error"));
                return out;
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The given parameters, after those of a new session of the account (another device's). */
    protected static String[] asUser(String email, String password, String... params) {
        JsonObject login = api("/login", "user", email, "pass", password).getAsJsonObject();
        String[] out = new String[params.length + 4];
        out[0] = "sessionId";
        out[1] = login.get("sessionId").getAsString();
        out[2] = "sessionSecret";
        out[3] = login.get("sessionSecret").getAsString();
        System.arraycopy(params, 0, out, 4, params.length);
        return out;
    }
}
