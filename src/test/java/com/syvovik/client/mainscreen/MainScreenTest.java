/*
 * Tests the home screen after a login with a linked Dropbox. It covers the provider list and
 * counts on HomePage, folder browsing and its navigation, sorting, the side menu and its pages,
 * leaving a page during a slow load, recreation of the activity and logging out. Tests act through
 * main and the base case's helpers, then wait for rows or for the page fragment with waitUntil.
 * entry finds a menu item by its exact bracketed text, and openEntry opens the menu, taps an entry
 * and waits for the page class.
 */
package com.syvovik.client.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvovik.client.R;
import com.syvovik.client.presentation.feedback.FeedbackPage;
import com.syvovik.client.presentation.filebrowser.FileBrowser;
import com.syvovik.client.presentation.home.HomePage;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.LoginPage;
import com.syvovik.client.presentation.recentfiles.RecentFilesPage;
import com.syvovik.client.presentation.settings.SettingsPage;
import com.syvovik.client.presentation.sharedfiles.SharedFilesPage;

/** Home, browsing, sorting and the side menu. */
public class MainScreenTest extends MainScreenTestCase {

    @Test
    public void homeListsTheProvidersAndTheCountsAndPullRefreshesThem() {
        loginWithLinkedProvider();
        assertTrue(page() instanceof HomePage);
        assertEquals("Home", text(R.id.ab_title_text_view));
        // The header's user name is filled in later, so the test waits for it.
        waitUntil("user name", () -> text(main.findViewById(R.id.homeHeader), R.id.username).equals(email));
        ListView providers = list(main, R.id.providersList);
        // A linked provider shows the account address, and an unlinked one shows the
        // not-configured text.
        assertEquals(email, text(row(providers, "Dropbox"), R.id.username));
        assertEquals(main.getString(R.string.provider_not_configured), text(row(providers, "Box"), R.id.username));
        // The new account has no recent or shared files, so both counts show their empty text.
        waitUntil("counts", () -> text(R.id.recentFilesNr).equals(main.getString(R.string.no_recent_files))
                && text(R.id.sharedFilesNr).equals(main.getString(R.string.no_shared_files)));

        // Box is linked only on the server, so its row changes only once the pull-to-refresh loads
        // it again.
        server.linkProvider(email, "box");
        ((PullToRefreshListView) main.findViewById(R.id.providersList)).setRefreshing();
        waitUntil("Box linked", () -> email.equals(text(row(list(main, R.id.providersList), "Box"), R.id.username)));
    }

    @Test
    public void browsesFoldersByTapBreadcrumbsSwipeBackHomeAndPull() {
        loginWithLinkedProvider();
        openDropbox();
        // crumbs removes the root separator crumb, leaving only named levels.
        assertEquals("[Dropbox] ", crumbs());

        click(row(browserList(), "Documents"));
        waitForRow("Project plan");
        assertEquals("[Dropbox] [Documents] ", crumbs());

        // Tapping the first crumb returns to the Dropbox root.
        click(breadcrumbs(main).getChildAt(0));
        waitForRow("Presentations");
        // A fling with true must show Budget 2024, and back then returns to the root, where Photos
        // is listed.
        fling(browserList(), true);
        waitForRow("Budget 2024");
        main.onBackPressed();
        waitForRow("Photos");

        // A folder added on the server appears only after a pull-to-refresh.
        server.addFolder(email, "dropbox", "", "From another phone");
        ((PullToRefreshListView) browserList().getParent()).setRefreshing();
        waitForRow("From another phone");

        // The home button leads to the provider list titled Files, not to HomePage, and a fling
        // with false from there reaches HomePage.
        click(main.findViewById(R.id.home_button));
        waitForRow("Box");
        assertEquals("Files", text(R.id.ab_title_text_view));
        fling(browserList(), false);
        waitUntil("home page", () -> page() instanceof HomePage);
    }

    @Test
    public void sortsByNameDateTypeAndSizeInBothOrders() {
        loginWithLinkedProvider();
        openDropbox();
        // The rows start in ascending name order, and the first click on the order icon reverses
        // them.
        List<String> byName = Arrays.asList("Archive", "Documents", "Photos", "Presentations", "Welcome");
        assertEquals(byName, names());
        assertEquals("Name", text(R.id.sort_field_text_view));

        View field = main.findViewById(R.id.sort_field_text_view);
        View order = main.findViewById(R.id.sort_order_image_view);
        order.performClick();
        idleFor(300);
        assertEquals(reversed(byName), names());
        // Folders carry no date or size, so they tie: they are compared as one group.
        for (String label : new String[] {"Date", "Type", "Size"}) {
            field.performClick();
            idleFor(300);
            assertEquals(label, text(R.id.sort_field_text_view));
            List<String> descending = groups(names());
            order.performClick();
            idleFor(300);
            List<String> ascending = groups(names());
            assertEquals(label, reversed(descending), ascending);
            if (label.equals("Size")) {
                // Ascending by size puts the folders first, then Welcome, then Archive.
                assertEquals(Arrays.asList("folders", "Welcome", "Archive"), ascending);
            }
            order.performClick();
            idleFor(300);
        }
    }

    private String crumbs() {
        // Removes the root crumb's text, leaving named crumbs such as [Dropbox] [Documents]
        // followed by a space.
        return texts(breadcrumbs(main)).replace("[ / ] ", "");
    }

    /**
     * Maps the three folder names to one label, folders, and merges runs of equal labels. For
     * example, Archive, Documents, Photos, Presentations, Welcome gives Archive, folders, Welcome.
     */
    private static List<String> groups(List<String> names) {
        List<String> out = new ArrayList<>();
        for (String name : names) {
            String group = Arrays.asList("Documents", "Photos", "Presentations").contains(name) ? "folders" : name;
            if (out.isEmpty() || !out.get(out.size() - 1).equals(group)) {
                out.add(group);
            }
        }
        return out;
    }

    /**
     * Reverses a copy, so the list passed in is left as it was.
     */
    private static List<String> reversed(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    @Test
    public void sideMenuOpensByKeyAndButtonAndItsEntriesSwitchPages() {
        loginWithLinkedProvider();
        View menu = main.findViewById(R.id.sliding_menu_items);
        assertFalse(menu.isShown());
        // The menu key opens the menu, the menu button closes it, and a drag on the content view
        // opens it again.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isShown());
        main.findViewById(R.id.ab_menu_button).performClick();
        assertFalse(menu.isShown());
        drag(main.findViewById(android.R.id.content), 5, 300);
        assertTrue(menu.isShown());
        // Closes the menu before the entries are tried, because openEntry toggles it open itself.
        main.toggle();

        openEntry("Recent files", RecentFilesPage.class);
        openEntry("Shared files", SharedFilesPage.class);
        // On Shared files the menu button is hidden and the back button returns to Recent files.
        assertFalse(main.findViewById(R.id.ab_menu_button).isShown());
        main.findViewById(R.id.ab_back_button).performClick();
        waitUntil("back to recent files", () -> page() instanceof RecentFilesPage);
        openEntry("Settings", SettingsPage.class);
        // Each pair is a menu label and the title expected on the page; the idea entry's title
        // differs in case from its label.
        String[][] feedback = {{"Hate it", "Hate it"}, {"Got an idea", "Got an Idea"}, {"Help", "Help"}};
        for (String[] entry : feedback) {
            openEntry(entry[0], FeedbackPage.class);
            assertEquals(entry[1], text(R.id.ab_title_text_view));
            // Each feedback entry is opened from HomePage.
            openEntry("Home", HomePage.class);
        }
    }

    @Test
    public void leavingSharedFilesBeforeTheirListArrivesKeepsTheAppRunning() {
        loginWithLinkedProvider();
        // A task on the tasks() executor waits on this latch while the user opens and leaves the
        // shared files page.
        CountDownLatch slowNetwork = new CountDownLatch(1);
        tasks().execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        });
        main.toggle();
        entry("Shared files").performClick();
        waitUntil("shared files", () -> page() instanceof SharedFilesPage);
        main.onBackPressed();
        waitUntil("back home", () -> page() instanceof HomePage);
        // The latch is released only after the user is back home, and the page must still be
        // HomePage once everything has run.
        slowNetwork.countDown();
        settle();
        assertTrue(page() instanceof HomePage);
    }

    @Test
    public void recreatingTheHomeScreenKeepsOneHomeEntryOnTheBackStack() {
        loginWithLinkedProvider();
        // Recreation builds the activity again, as a configuration change does. Pending fragment
        // transactions are run before the back stack is counted.
        Activity again = controller(main).recreate().get();
        again.getFragmentManager().executePendingTransactions();
        assertEquals(1, again.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void logOutFromTheMenuEndsTheSessionAndOpensTheLoginPage() {
        loginWithLinkedProvider();
        main.findViewById(R.id.ab_menu_button).performClick();
        entry("Log out").performClick();
        IntroActivity intro = follow(main, IntroActivity.class);
        // Logging out finishes the home activity, and the login page keeps the address in its
        // username field.
        assertTrue(main.isFinishing());
        waitUntil("login page", () -> intro.getFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginPage);
        assertEquals(email, text(intro.findViewById(R.id.content_frame), R.id.username_edit_text));
    }

    private void openEntry(String label, Class<?> pageClass) {
        main.toggle();
        entry(label).performClick();
        // The wait uses the page class, and afterwards the menu must be closed again.
        waitUntil(label, () -> pageClass.isInstance(page()));
        settle(); // the user reads the page before choosing the next entry
        assertFalse(main.findViewById(R.id.sliding_menu_items).isShown());
    }

    private View entry(String label) {
        ViewGroup items = (ViewGroup) main.findViewById(R.id.sliding_menu_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            // The whole rendered text is compared, trailing space included, so an entry whose text
            // only contains the label is not picked.
            if (texts(items.getChildAt(i)).equals("[" + label + "] ")) {
                return items.getChildAt(i);
            }
        }
        throw new AssertionError("no menu entry " + label + " in " + texts(items));
    }
}
