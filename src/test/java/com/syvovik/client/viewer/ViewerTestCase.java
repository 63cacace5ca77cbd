package com.syvovik.client.viewer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

import org.robolectric.shadows.ShadowLooper;

import com.syvovik.client.AppTestCase;
import com.syvovik.client.R;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.filebrowser.FileBrowser;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.tutorial.TutorialActivity;

/**
 * Viewer tests start logged in on the home screen of an account with a linked Dropbox (the
 * server's seed tree), and reach a file as a user would: provider row, folder rows, file row.
 */
public abstract class ViewerTestCase extends AppTestCase {

    private static int accounts;

    protected String email;

    /** Logs in a new account and opens the file at the path (folders, then the file's name). */
    protected FileViewActivity openFile(String... path) {
        return followViewer(openBrowser(path));
    }

    /** Logs in a new account and browses Dropbox down to the row of the path's last name. */
    protected SyvoVikSlidingActivity openBrowser(String... path) {
        return browse(logIn(), path);
    }

    /** Logs in a new account (with a linked Dropbox) through the pages: its home screen. */
    protected SyvoVikSlidingActivity logIn() {
        email = "viewer" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        SyvoVikSlidingActivity home = logInToHome(email);
        Intent tutorial = shadowOf(home).peekNextStartedActivity();
        if (tutorial != null && tutorial.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            shadowOf(home).getNextStartedActivity();
        }
        return home;
    }

    /** From home, taps the Dropbox row and then the folder rows of the path. */
    protected static SyvoVikSlidingActivity browse(SyvoVikSlidingActivity home, String... path) {
        clickRow(home, "Dropbox");
        waitUntil("FileBrowser", () -> home.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FileBrowser);
        for (String name : path) {
            clickRow(home, name);
        }
        return home;
    }

    /** Starts the FileViewActivity that the screen asked for. */
    protected static FileViewActivity followViewer(Activity from) {
        return follow(from, FileViewActivity.class);
    }

    /** Taps the info icon of the row that shows the text: the file opens with its info and notes. */
    protected static FileViewActivity openInfo(Activity activity, String text) {
        rowShowing(activity, text).findViewById(R.id.rightIcon).performClick();
        FileViewActivity viewer = followViewer(activity);
        waitUntilOpen(viewer);
        return viewer;
    }

    /** Taps the view that shows the text (or its nearest clickable parent), once it is there. */
    protected static void clickText(View root, String text) {
        waitUntil("text " + text, () -> find(root, text) != null);
        View v = find(root, text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    protected static View find(View root, String text) {
        return first(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first shown view of the tree (depth first) that matches. */
    protected static View first(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = first(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows the text, once it is there, scrolling the lists as a user would. */
    protected static void clickRow(Activity activity, String text) {
        rowShowing(activity, text).performClick();
    }

    /** Whether a list row shows the text, scrolling the lists as a user would. */
    protected static boolean showsRow(View root, String text) {
        return row(root, text) != null || scrollTo(root, text);
    }

    private static View rowShowing(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        waitUntil("row " + text, () -> showsRow(root, text));
        try {
            Thread.sleep(600); // the lists drop a tap that follows the last one within 550 ms
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return row(root, text);
    }

    /** Scrolls each shown list through its rows until one shows the text. */
    private static boolean scrollTo(View root, String text) {
        return first(root, v -> v instanceof ListView && scrollTo((ListView) v, text)) != null;
    }

    private static boolean scrollTo(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            ShadowLooper.idleMainLooper();
            if (row(list, text) != null) {
                return true;
            }
        }
        return false;
    }

    private static View row(View root, String text) {
        return first(root, v -> v.getParent() instanceof ListView && find(v, text) != null);
    }

    /** The dialog fragment of the class once it shows. */
    @SuppressWarnings("unchecked")
    protected static <D extends DialogFragment> D dialog(Activity activity, Class<D> cls) {
        waitUntil(cls.getSimpleName(), () -> {
            Fragment f = activity.getFragmentManager().findFragmentByTag(cls.getSimpleName());
            return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing();
        });
        D d = (D) activity.getFragmentManager().findFragmentByTag(cls.getSimpleName());
        assertNotNull(d);
        return d;
    }

    /** The visible texts of a shown dialog. */
    protected static String texts(DialogFragment dialog) {
        return texts(dialog.getDialog().getWindow().getDecorView());
    }
}
