/*
 * Tests the file browser's create, rename, delete, copy and move operations, and the checks on
 * names typed into the input dialog. Each test logs in with a linked Dropbox, opens its listing
 * and drives the plus popup, the long-press menus and the dialogs. It then checks both the rows
 * shown and the server's folder listing for the account. plus finds a popup row by its bracketed
 * label, and errorShown reads the text of the dialog's error bar.
 */
package com.syvovik.client.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.presentation.appview.FileViewActivity;

/** The file operations of the file browser, and the name checks. */
public class FileOperationsTest extends MainScreenTestCase {

    @Test
    public void createsFoldersFromThePlusPopupAtTheTopAndInAFolder() {
        loginWithLinkedProvider();
        openDropbox();
        plus("New folder");
        enterName("Reports");
        waitForRow("Reports");
        assertNull(dialog());
        // The folder is checked on the server as well as in the list.
        assertTrue(server.folderNames(email, "dropbox", "").contains("Reports"));
        click(row(browserList(), "Reports"));
        // A new folder has no items, so the empty-state hint is shown instead of rows.
        View empty = main.findViewById(R.id.empty_container);
        waitUntil("empty folder", () -> empty.isShown());
        assertEquals(main.getString(R.string.empty_folder_hint), text(empty, R.id.emptyText));
        // The fling with false leads back to the parent listing, where Documents is shown again.
        fling(empty, false);
        waitForRow("Documents");

        click(row(browserList(), "Documents"));
        waitForRow("Project plan");
        // A folder made inside Documents is stored under that path on the server.
        plus("New folder");
        enterName("Drafts");
        waitForRow("Drafts");
        assertTrue(server.folderNames(email, "dropbox", "Documents").contains("Drafts"));
    }

    @Test
    public void newDocumentOpensTheViewerOnANewFileUnlessTheNameIsTaken() throws Exception {
        loginWithLinkedProvider();
        openDropbox();
        plus("Word");
        // The top level already holds Welcome.docx, so this name is refused with the
        // already-exists message while the dialog stays open.
        enterName("Welcome");
        waitUntil("error", () -> errorShown().equals(main.getString(R.string.already_exists_error_msg)));

        enterName("Minutes");
        // The new Word document starts FileViewActivity. Its static currentFile, read by
        // reflection, must be named Minutes with .docx added.
        waitUntil("viewer started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewActivity.class.getName(), viewer.getComponent().getClassName());
        java.lang.reflect.Field file = FileViewActivity.class.getDeclaredField("currentFile");
        file.setAccessible(true);
        assertEquals("Minutes.docx", ((ViewableItem) file.get(null)).getName());
    }

    @Test
    public void renamesAFileKeepingItsExtensionAndAFolder() {
        loginWithLinkedProvider();
        openDropbox();
        longPress("Welcome");
        menu(R.id.edit_item);
        waitUntil("input dialog", () -> dialog() != null);
        // The rename dialog is filled with the name without its extension.
        assertEquals("Welcome", ((EditText) dialogView(R.id.input_dialog_edit)).getText().toString());
        enterName("Hello");
        waitForRow("Hello");
        longPress("Photos");
        menu(R.id.edit_item);
        enterName("Snapshots");
        waitForRow("Snapshots");
        // On the server the file keeps .docx, while the folder takes the new name as typed.
        List<String> names = server.folderNames(email, "dropbox", "");
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Hello.docx", "Snapshots")));
        assertFalse(names.contains("Welcome.docx") || names.contains("Photos"));
        // Listed again, each item shows once.
        ((PullToRefreshListView) browserList().getParent()).setRefreshing();
        settle();
        // After a full reload the rows are in name order and each appears once: Hello and
        // Snapshots are listed, and the old names are gone.
        assertEquals(Arrays.asList("Archive", "Documents", "Hello", "Presentations", "Snapshots"), names());
    }

    @Test
    public void deletesAfterTheUserConfirms() {
        loginWithLinkedProvider();
        openDropbox();
        longPress("Archive");
        menu(R.id.delete_item);
        waitUntil("confirm dialog", () -> dialog() != null);
        // The confirmation shows the full file name with its extension.
        assertEquals("Archive.zip", ((android.widget.TextView) dialogView(R.id.msg_dialog_message)).getText().toString());
        dialogView(R.id.msg_dialog_pos).performClick();
        waitUntil("row gone", () -> !names().contains("Archive"));
        assertFalse(server.folderNames(email, "dropbox", "").contains("Archive.zip"));
    }

    @Test
    public void copiesIntoAFolderFromItsMenuAndMovesFromThePlusPopup() {
        loginWithLinkedProvider();
        openDropbox();
        longPress("Welcome");
        // Copy from Welcome's menu, then Paste from the Documents folder's own menu, puts a copy
        // in Documents and leaves the original at the top.
        menu(R.id.copy_item);
        longPress("Documents");
        menu(R.id.paste_item);
        waitUntil("copied", () -> server.folderNames(email, "dropbox", "Documents").contains("Welcome.docx"));
        assertTrue(server.folderNames(email, "dropbox", "").contains("Welcome.docx"));

        longPress("Archive");
        // Cut, then Paste from the plus popup inside Photos, moves the file: it is in Photos and
        // no longer at the top.
        menu(R.id.cut_item);
        click(row(browserList(), "Photos"));
        waitForRow("Holiday");
        plus("Paste");
        waitForRow("Archive");
        assertTrue(server.folderNames(email, "dropbox", "Photos").contains("Archive.zip"));
        assertFalse(server.folderNames(email, "dropbox", "").contains("Archive.zip"));
    }

    @Test
    public void nameChecksKeepTheDialogOpenWithTheReason() {
        loginWithLinkedProvider();
        openDropbox();
        plus("New folder");
        waitUntil("input dialog", () -> dialog() != null);
        View create = dialogView(R.id.input_dialog_pos);
        ((EditText) dialogView(R.id.input_dialog_edit)).setText("   ");
        // A name of only spaces disables the create button.
        assertFalse(create.isEnabled());

        // A taken name keeps the dialog open with its reason, and the button stays enabled for
        // another try.
        enterName("Documents");
        waitUntil("taken", () -> errorShown().contains("already exists"));
        assertTrue(create.isEnabled());

        // 256 characters are typed, but the field holds only 255.
        char[] longName = new char[256];
        Arrays.fill(longName, 'n');
        ((EditText) dialogView(R.id.input_dialog_edit)).setText(new String(longName));
        assertEquals(255, ((EditText) dialogView(R.id.input_dialog_edit)).length());
        // The server listing is unchanged, so none of the refused names created anything.
        assertEquals(Arrays.asList("Documents", "Presentations", "Photos", "Welcome.docx", "Archive.zip"),
                server.folderNames(email, "dropbox", ""));
    }

    /** Opens the "+" popup of the action bar and taps its row with that label. */
    private void plus(String label) {
        // Opens the popup, then takes the latest popup window recorded by the application's
        // shadow.
        main.findViewById(R.id.ab_add_button).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matching the bracketed label keeps a row whose text only contains the label from
            // being picked.
            if (texts(rows.getChildAt(i)).contains("[" + label + "]")) {
                rows.getChildAt(i).performClick();
                // Gives the chosen action time to open its dialog or start its task before the
                // test goes on.
                idleFor(500);
                return;
            }
        }
        throw new AssertionError("no row " + label + " in " + texts(rows));
    }

    private String errorShown() {
        View error = dialogView(R.id.error_display_layout);
        // Returns an empty string when the bar is hidden, so callers can compare with equals or
        // contains without checking for null.
        return error.getVisibility() == View.VISIBLE ? text(error, R.id.error_message_text_view) : "";
    }
}
