package com.syvovik.client.mainscreen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Config;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvovik.client.AppTestCase;
import com.syvovik.client.R;
import com.syvovik.client.presentation.filebrowser.FileBrowser;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.tutorial.TutorialActivity;

/**
 * Starts logged in on the main screen: a fresh account whose Dropbox is linked with the server's
 * starting tree (Documents, Presentations, Photos, Welcome.docx, Archive.zip), logged in through
 * the launcher and LoginPage.
 */
@Config(qualifiers = "w360dp-h1400dp-mdpi")
public abstract class MainScreenTestCase extends AppTestCase {

    private static int accounts;

    protected String email;
    protected SyvoVikSlidingActivity main;

    protected SyvoVikSlidingActivity loginWithLinkedProvider() {
        email = "main" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        main = logInToHome(email);
        // The first start of the main screen also opens the tutorial; it is not followed here.
        Intent tutorial = shadowOf(main).peekNextStartedActivity();
        if (tutorial != null && tutorial.getComponent().getClassName().equals(TutorialActivity.class.getName())) {
            shadowOf(main).getNextStartedActivity();
        }
        waitUntil("providers listed", () -> texts(list(main, R.id.providersList)).contains("Dropbox"));
        return main;
    }

    /** Opens the linked Dropbox from the home list. */
    protected ListView openDropbox() {
        click(row(list(main, R.id.providersList), "Dropbox"));
        waitUntil("file browser", () -> page() instanceof FileBrowser);
        return waitForRow("Documents");
    }

    protected Fragment page() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static ListView list(Activity activity, int pullToRefreshId) {
        return ((PullToRefreshListView) activity.findViewById(pullToRefreshId)).getRefreshableView();
    }

    /** The file browser list on screen (the flipper's shown child). */
    protected ListView browserList() {
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.containerList);
        return ((PullToRefreshListView) flipper.getCurrentView()).getRefreshableView();
    }

    protected ListView waitForRow(String name) {
        waitUntil("row " + name, () -> row(browserList(), name) != null);
        return browserList();
    }

    /** The names the file browser shows, in their order. */
    protected List<String> names() {
        List<String> out = new ArrayList<>();
        ListView listView = browserList();
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView name = (TextView) listView.getChildAt(i).findViewById(R.id.meta0);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    /** The list row whose texts hold the name, or null. */
    protected static View row(ListView listView, String name) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (texts(child).contains("[" + name + "]")) {
                return child;
            }
        }
        return null;
    }

    /**
     * A click as the user makes it; row clicks closer than 550 ms are dropped by the list, which
     * reads the wall clock, so the pause is real time.
     */
    protected static void click(View view) {
        long at = System.currentTimeMillis() + 600;
        waitUntil("a user's pause", () -> System.currentTimeMillis() >= at);
        assertTrue(view.performClick());
        idleFor(500);
    }

    private View pressedRow;

    protected void longPress(String name) {
        settle();
        pressedRow = row(browserList(), name);
        if (pressedRow == null) {
            fail("no row " + name + " in " + names());
        }
        pressedRow.performLongClick();
        idleFor(500);
    }

    /** Taps a button of the contextual menu opened under the long-pressed row. */
    protected void menu(int itemId) {
        View item = pressedRow.findViewById(itemId);
        assertTrue("menu item shown", item != null && item.isShown());
        item.performClick();
        idleFor(500);
    }

    /** The dialog fragment on top, or null. */
    protected DialogFragment dialog() {
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && f.isAdded() && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    protected View dialogView(int id) {
        return dialog().getDialog().findViewById(id);
    }

    /** Types a name into the open input dialog and confirms it. */
    protected void enterName(String name) {
        waitUntil("input dialog", () -> dialog() != null);
        ((EditText) dialogView(R.id.input_dialog_edit)).setText(name);
        dialogView(R.id.input_dialog_pos).performClick();
    }

    /** A quick horizontal drag over the view: to the left goes forward, to the right goes back. */
    protected static void fling(View view, boolean toLeft) {
        drag(view, toLeft ? view.getWidth() - 20 : 20, toLeft ? 20 : view.getWidth() - 20);
    }

    protected static void drag(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
        idleFor(500);
    }

    /** The text of a view of the main screen. */
    protected String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static ViewGroup breadcrumbs(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.breadcrumbs_scroll_view);
    }
}
