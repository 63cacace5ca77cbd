/*
 * Drives the recent files page from both sides: the owner's server session opens two files as
 * another device would, then the app logs in, waits for the home row's count and opens the page. A
 * single test then checks the order, a removal through the row's delete button, a removal the
 * server refuses once the file is already gone, and the empty state after the page's timed reload.
 */
package com.syvovik.client.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syvovik.client.R;
import com.syvovik.client.presentation.dialog.ErrorDialog;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.recentfiles.RecentFilesPage;

import org.junit.Test;

/** Recent files from the home row, newest first; remove one; the reload and its empty state. */
public class RecentFilesTest extends SharingTestCase {

    @Test
    public void newestFirstRemoveOneRefusedRemoveThenReloadToEmptyState() {
        String s = session(owner);
        // Welcome is opened before Budget 2024, so Budget is the newest entry and must head the
        // list checked below.
        viewFile(s, uriOf(s, "Welcome.docx"), "Welcome.docx");
        viewFile(s, uriOf(s, "Documents", "Budget 2024.xlsx"), "Budget 2024.xlsx");

        SyvoVikSlidingActivity home = logIn(owner);
        // The count lives elsewhere in the home layout, so it is looked up from the row's root
        // view; polling allows for the load to finish.
        waitUntil("recent count", () -> text(home.findViewById(R.id.recentFiles).getRootView(), R.id.recentFilesNr)
                .equals("2 files"));
        home.findViewById(R.id.recentFiles).performClick();
        waitUntil("recent files page", () -> page(home) instanceof RecentFilesPage);
        ListView list = (ListView) home.findViewById(R.id.files_list_view);
        // Waiting for the last expected row makes sure the list has laid out before its texts are
        // compared.
        row(list, "Welcome");
        assertEquals("[Budget 2024] |[Welcome] |", rowTexts(list));

        View budget = row(list, "Budget 2024");
        // The delete button is only shown after a long press on the row.
        budget.performLongClick();
        assertTrue(visible(budget, R.id.delete_recent_file_button));
        budget.findViewById(R.id.delete_recent_file_button).performClick();
        // Removal reaches the server first, so the list is polled until it shrinks.
        waitUntil("one left", () -> rowTexts(list).equals("[Welcome] |"));

        // Removed on another device meanwhile: the server refuses and the row stays.
        post("/closeFile", s + "&remove=true&uri=" + enc(uriOf(s, "Welcome.docx")));
        // The row is looked up again, since the list rebuilt its views after the first removal.
        View welcome = row(list, "Welcome");
        welcome.performLongClick();
        welcome.findViewById(R.id.delete_recent_file_button).performClick();
        assertShows(dialog(home, ErrorDialog.class), "not among your recent files");
        assertEquals("[Welcome] |", rowTexts(list));

        // The page reloads every three minutes; the list is empty by then.
        idleFor(180000);
        // 180000 ms is the three-minute period; by then the server's list holds nothing, since
        // both files were removed.
        View empty = home.findViewById(R.id.empty_container);
        waitUntil("empty state", () -> empty.getVisibility() == View.VISIBLE);
        // The empty state replaces the list rather than sitting above it.
        assertEquals(View.GONE, list.getVisibility());
        assertShows(empty, home.getString(R.string.recent_files_no_items));
    }
}
