/*
 * Exercises the shared files page from both roles. The sharee reaches it through the side menu
 * with nothing shared, then the owner shares two files on the server and a pull to refresh brings
 * them in. The test checks row order, the sort toggle, copying to the clipboard and the menu items
 * a sharee sees. Further tests cover renaming and deleting by the owner, and a share whose owner
 * lost the storage link.
 */
package com.syvovik.client.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.syvovik.client.R;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.dialog.ErrorDialog;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.dialog.MessageDialog;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.sharedfiles.SharedFilesPage;

import org.junit.Test;

/** Shared files (home row, side menu) with their sort bar, pull to refresh, contextual menu and empty state. */
public class SharedFilesTest extends SharingTestCase {

    @Test
    public void shareeSeesEmptyStateThenPullsInSharesSortsThemAndGetsTheMenuItsPermissionsAllow() {
        SyvoVikSlidingActivity home = logIn(sharee);
        openDropbox(home);
        sideMenu(home, "Shared files");
        // Both the page type and its view are awaited, because the view is read just below.
        waitUntil("shared files page", () -> page(home) instanceof SharedFilesPage && page(home).getView() != null);
        View page = page(home).getView();
        View empty = page.findViewById(R.id.empty_container);
        waitUntil("empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertShows(empty, home.getString(R.string.shared_files_by_me_no_items));
        // With nothing to sort, the sort bar is hidden.
        assertFalse(visible(page, R.id.sortBar));

        String s = session(owner);
        // The server lists the newest share first; the page shows them in the sort bar's order.
        shareFile(s, uriOf(s, "Documents", "Budget 2024.xlsx"), "Budget 2024.xlsx", sharee);
        shareFile(s, uriOf(s, "Welcome.docx"), "Welcome.docx", sharee);
        // The drag goes to the pull-to-refresh view itself; list() then unwraps its inner
        // ListView.
        pullDown(page.findViewById(R.id.files_list_view));
        ListView list = list(page.findViewById(R.id.files_list_view));
        // Waiting for Welcome makes sure both refreshed rows are laid out.
        row(list, "Welcome");
        assertTrue(visible(page, R.id.sortBar));
        assertEquals("[Budget 2024] [Owner: " + ownerName() + "] |[Welcome] [Owner: " + ownerName() + "] |",
                rowTexts(list));
        // Toggling the sort order puts Welcome first.
        page.findViewById(R.id.sort_order_image_view).performClick();
        assertTrue(rowTexts(list).startsWith("[Welcome]"));

        View row = row(list, "Welcome");
        menu(row, R.id.copy_item);
        // Copying puts the file's server uri on the app-wide clipboard.
        assertEquals(uriOf(s, "Welcome.docx"), GlobalContext.getInstance().getClipboardItem().getUri());
        // A sharee may share, leave and copy; renaming, deleting and moving are the owner's.
        assertTrue(visible(row, R.id.share_item) && visible(row, R.id.leave_item));
        assertFalse(visible(row, R.id.edit_item) || visible(row, R.id.delete_item)
                || visible(row, R.id.cut_item) || visible(row, R.id.remove_item));
    }

    @Test
    public void ownerRenamesThenDeletesASharedFileFromItsMenu() {
        // The session is reused to read the share list back from the server.
        String s = ownerSharesWelcome(sharee);
        SyvoVikSlidingActivity home = logIn(owner);
        View page = openSharedFiles(home);
        ListView list = list(page.findViewById(R.id.files_list_view));

        menu(row(list, "Welcome"), R.id.edit_item);
        View rename = dialog(home, InputDialog.class);
        ((EditText) rename.findViewById(R.id.input_dialog_edit)).setText("Hello");
        rename.findViewById(R.id.input_dialog_pos).performClick();
        row(list, "Hello");
        // The typed name was "Hello", but the server's name keeps the .docx extension.
        assertEquals("Hello.docx", post("/listShared", s).getAsJsonObject().getAsJsonArray("contents").get(0)
                .getAsJsonObject().get("name").getAsString());

        menu(row(list, "Hello"), R.id.delete_item);
        // Deleting asks for confirmation first.
        dialog(home, MessageDialog.class).findViewById(R.id.msg_dialog_pos).performClick();
        waitUntil("empty state", () -> visible(page, R.id.empty_container));
    }

    @Test
    public void aShareWhoseOwnerLostTheStorageShowsItsErrorInsteadOfOpening() {
        ownerSharesWelcome(sharee);
        // The owner's Dropbox link is cut after the share exists, so the sharee's row is marked
        // broken.
        server.disconnectProvider(owner, "dropbox");
        SyvoVikSlidingActivity home = logIn(sharee);
        View row = row(list(openSharedFiles(home).findViewById(R.id.files_list_view)), "Welcome");
        assertTrue(visible(row, R.id.brokenFileImg));
        // A broken row has no right icon.
        assertFalse(visible(row, R.id.rightIcon));

        row.performClick();
        assertShows(dialog(home, ErrorDialog.class), "owner's storage account is disconnected");
    }

    private String ownerName() {
        return owner.substring(0, owner.indexOf('@'));
    }
}
