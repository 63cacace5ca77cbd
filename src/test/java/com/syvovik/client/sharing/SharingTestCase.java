package com.syvovik.client.sharing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvovik.client.AppTestCase;
import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.sharedfiles.SharedFilesPage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;

/**
 * Base of the sharing and notification tests: two accounts seeded on the server, each with a
 * linked storage provider; the app logs in through LoginPage. The other user acts on the server
 * directly, as from another device.
 */
public abstract class SharingTestCase extends AppTestCase {

    protected static final String PASSWORD = "secret12";
    private static final AtomicInteger COUNTER = new AtomicInteger();

    protected String owner;
    protected String sharee;

    @Before
    public void seedTwoUsers() {
        int n = COUNTER.incrementAndGet();
        long stamp = System.nanoTime() % 1000000;
        owner = "owner" + n + "x" + stamp + "@example.com";
        sharee = "sharee" + n + "x" + stamp + "@example.com";
        server.addAccount(owner, PASSWORD, "dropbox");
        server.addAccount(sharee, PASSWORD, "dropbox");
    }

    /** The session and its push subscription end, as before another user logs in on the device. */
    protected static void endSession() {
        settle();
        SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
        EventController.getInstance().invalidateAllNotifications();
    }

    /** Starts the app from the launcher and logs in through LoginPage; ends on the home screen. */
    protected SyvoVikSlidingActivity logIn(String email) {
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // Starts asked for by the screens of an earlier log-in are not followed.
        }
        SyvoVikSlidingActivity home = follow(logIn(email, PASSWORD), SyvoVikSlidingActivity.class);
        waitUntil("home page", () -> page(home) != null && page(home).getView() != null);
        waitUntil("push subscription", () -> server.subscribed(email));
        return home;
    }

    /** Follows a start from an activity that, as on a device, pauses first. */
    protected static <A extends Activity> A followFrom(Activity from, Class<A> expected) {
        new android.app.Instrumentation().callActivityOnPause(from);
        return follow(from, expected);
    }

    protected static Fragment page(Activity activity) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The view of the dialog shown under its class's simple name, once it is shown. */
    protected static View dialog(Activity activity, Class<? extends DialogFragment> type) {
        waitUntil(type.getSimpleName() + " shown", () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
            return f != null && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing();
        });
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(type.getSimpleName());
        return f.getDialog().getWindow().getDecorView();
    }

    protected static boolean dialogGone(Activity activity, Class<? extends DialogFragment> type) {
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag(type.getSimpleName()) == null;
    }

    /** The list shown by a view: a plain list, a pull-to-refresh list or the current one of a flipper. */
    protected static ListView list(View view) {
        if (view instanceof ViewFlipper) {
            return list(((ViewFlipper) view).getCurrentView());
        }
        return view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
    }

    /** From the home screen into the Dropbox root folder. */
    protected static ListView openDropbox(SyvoVikSlidingActivity home) {
        row(list(home.findViewById(R.id.providersList)), "Dropbox").performClick();
        waitUntil("file browser", () -> home.findViewById(R.id.containerList) != null);
        ListView files = list(home.findViewById(R.id.containerList));
        row(files, "Welcome");
        return files;
    }

    /** From the home screen to the shared files page; returns the page's view. */
    protected static View openSharedFiles(SyvoVikSlidingActivity home) {
        home.findViewById(R.id.sharedFiles).performClick();
        waitUntil("shared files page", () -> page(home) instanceof SharedFilesPage && page(home).getView() != null);
        return page(home).getView();
    }

    /** Opens the side menu and clicks its row with the given label. */
    protected static void sideMenu(SyvoVikSlidingActivity activity, String label) {
        activity.showMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View item = find(activity.getWindow().getDecorView(), label);
        assertTrue(label + " in the side menu", item != null);
        ((View) item.getParent()).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses a row and clicks an item of the contextual menu it opens. */
    protected static void menu(View row, int item) {
        row.performLongClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View button = row.findViewById(item);
        assertTrue("menu item shown", button != null && button.getVisibility() == View.VISIBLE);
        button.performClick();
    }

    /** The row of a list whose texts contain the given text, after the list has laid out. */
    protected static View row(ListView list, String text) {
        waitUntil("row " + text, () -> findRow(list, text) != null);
        return findRow(list, text);
    }

    private static View findRow(ListView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Names shown by a list's rows, in order. */
    protected static String rowTexts(ListView list) {
        findRow(list, "\u0000");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(texts(list.getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    /** A downward drag on a view, far enough for a pull-to-refresh. */
    protected static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static boolean visible(View root, int id) {
        View v = root.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    protected static void assertShows(View root, String text) {
        assertTrue("expected '" + text + "' in " + texts(root), texts(root).contains(text));
    }

    // -------------------------------------------------------------------------------------
    // The other user's device: plain calls to the server's API.

    /** Logs in on the server and returns "sessionId&sessionSecret" as form parameters. */
    protected static String session(String email) {
        JsonObject login = call("/login", "user", email, "pass", PASSWORD).getAsJsonObject();
        return "sessionId=" + enc(login.get("sessionId").getAsString())
                + "&sessionSecret=" + enc(login.get("sessionSecret").getAsString());
    }

    /** The uri of a file or folder of the user's Dropbox, by the names along its path. */
    protected static String uriOf(String session, String... path) {
        String uri = "";
        for (String name : path.length == 0 ? new String[] {"Dropbox"} : prepend("Dropbox", path)) {
            JsonElement found = null;
            for (JsonElement e : post("/listFiles", session + "&uri=" + enc(uri)).getAsJsonObject()
                    .getAsJsonArray("contents")) {
                if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                    found = e;
                }
            }
            assertTrue(name + " not found", found != null);
            uri = found.getAsJsonObject().get("uri").getAsString();
        }
        return uri;
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    /** Opens a file in the viewer of another device of the same user. */
    protected static JsonElement viewFile(String session, String uri, String title) {
        return post("/viewFile", session + "&origin=storage&screenWidth=800&screenHeight=1280&productId=x&title="
                + enc(title) + "&fileUri=" + enc(uri) + "&parentUri=");
    }

    /** The owner shares Welcome.docx from another device; returns the owner's session. */
    protected String ownerSharesWelcome(String to) {
        String s = session(owner);
        shareFile(s, uriOf(s, "Welcome.docx"), "Welcome.docx", to);
        return s;
    }

    /** Shares a file the way the share dialog does. */
    protected static void shareFile(String session, String uri, String name, String to) {
        post("/shareFile", session + "&fileName=" + enc(name) + "&to=" + enc(to) + "&comment=&notifyMe=true&uri="
                + enc(uri));
    }

    protected static JsonElement call(String path, String... nameValues) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < nameValues.length; i += 2) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(enc(nameValues[i])).append('=').append(enc(nameValues[i + 1]));
        }
        return post(path, body.toString());
    }

    protected static JsonElement post(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            JsonElement answer = JsonParser.parseString(bytes.toString("UTF-8"));
            assertTrue(path + ": " + answer, !answer.isJsonObject() || !answer.getAsJsonObject().has("error"));
            return answer;
        } catch (java.io.IOException e) {
            throw new AssertionError(path, e);
        }
    }

    protected static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
