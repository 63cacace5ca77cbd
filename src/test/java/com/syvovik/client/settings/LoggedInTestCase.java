package com.syvovik.client.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovik.client.AppTestCase;
import com.syvovik.client.R;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.widget.FlyinMenuItem;

/**
 * Starts each test logged in (AppTestCase.logInToHome: an account with a linked storage provider,
 * logged in from the launcher) and opens pages through the side menu.
 */
public abstract class LoggedInTestCase extends AppTestCase {

    private static int accounts;

    protected String email;

    /** The password logInToHome gives the account. */
    protected static final String PASSWORD = "secret1";

    /** Seeds a fresh account and logs in with it; the first-run tutorial start stays queued. */
    protected SyvoVikSlidingActivity login() {
        email = "settings" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        return logInToHome(email);
    }

    /** Logs in, drops the first-run tutorial start, and opens a side-menu row. */
    protected SyvoVikSlidingActivity loginAndOpen(String menuRow, Class<? extends Fragment> page) {
        SyvoVikSlidingActivity home = login();
        waitUntil("first-run tutorial", () -> shadowOf(home).getNextStartedActivity() != null);
        openFromMenu(home, menuRow, page);
        return home;
    }

    protected static void openFromMenu(SyvoVikSlidingActivity activity, String row, Class<? extends Fragment> page) {
        activity.toggle();
        View item = find(activity.getWindow().getDecorView(), row);
        assertTrue("menu row " + row, item != null);
        item.performClick();
        // Until the page has loaded, its progress display covers it and takes the user's taps.
        waitUntil(page.getSimpleName() + " loaded", () -> page.isInstance(page(activity))
                && activity.findViewById(R.id.progress_hud_message) == null);
    }

    /** The side-menu row that shows this label. */
    private static View find(View view, String label) {
        if (view instanceof FlyinMenuItem && texts(view).contains("[" + label + "]")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
