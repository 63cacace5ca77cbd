/*
 * Exercises the notes and info panel that a file row's info icon opens: file details, paging of
 * notes, private and shared posting, the length counter, editing and deletion. Each test logs in a
 * fresh account, seeds server data where needed, opens the panel with openInfo and polls with
 * waitUntil because lists and posts update asynchronously. The post and noteIcon helpers rely on
 * the same view ids as the tests.
 */
package com.syvovik.client.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.syvovik.client.R;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.dialog.MessageDialog;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;

public class FileSpaceTest extends ViewerTestCase {
    @Test
    public void showsInfoAndPagesNotes() {
        SyvoVikSlidingActivity home = openBrowser();
        // This has to come after openBrowser, because logIn sets email and the notes are seeded
        // for that account. It also has to come before openInfo, so that the panel loads the
        // notes.
        server.addNotes(email, "Welcome.docx", 30);
        FileViewActivity viewer = openInfo(home, "Welcome");
        View space = viewer.findViewById(R.id.filespaceFrame);
        // The expected first page holds 25 notes, highest number first: Note 30 down to Note 6.
        waitUntil("first page", () -> showsRow(space, "Note 30") && showsRow(space, "Note 6"));
        assertTrue(texts(space), texts(space).contains("Welcome") && texts(space).contains("Size: 12 KB"));
        assertFalse(showsRow(space, "Note 5"));
        assertTrue(showsRow(space, "Load more"));
        clickText(space, "Load more");
        // The second page adds the remaining five notes, down to Note 1, and after it no Load more
        // row is expected.
        waitUntil("next page", () -> showsRow(space, "Note 1"));
        assertFalse(showsRow(space, "Load more"));
    }

    @Test
    public void addsPrivateAndPublicNotes() {
        SyvoVikSlidingActivity home = logIn();
        server.shareFile(email, "Welcome.docx", "friend@example.com");
        FileViewActivity viewer = openInfo(browse(home), "Welcome");
        View space = viewer.findViewById(R.id.filespaceFrame);
        waitUntil("empty list", () -> find(space, "No activity on this file yet.") != null);
        assertNotNull(find(space, email.substring(0, email.indexOf('@'))));
        // Opening the drawer lists the account the file was shared with, and the second click
        // closes the drawer again before posting.
        space.findViewById(R.id.toggleDrawerBtn).performClick();
        waitUntil("sharees", () -> showsRow(space, "friend@example.com"));
        space.findViewById(R.id.toggleDrawerBtn).performClick();
        post(space, "Only for me", false);
        waitUntil("private note", () -> showsRow(space, "Only for me"));
        // A private note is drawn with private_note and a shared one with note_icon.
        assertEquals(R.drawable.private_note, noteIcon(space, "Only for me"));
        post(space, "For everyone", true);
        waitUntil("public note", () -> showsRow(space, "For everyone"));
        assertEquals(R.drawable.note_icon, noteIcon(space, "For everyone"));
    }

    @Test
    public void refusesEmptyNoteAndCountsLength() {
        FileViewActivity viewer = openInfo(openBrowser(), "Welcome");
        View space = viewer.findViewById(R.id.filespaceFrame);
        waitUntil("empty list", () -> find(space, "No activity on this file yet.") != null);
        EditText note = (EditText) space.findViewById(R.id.add_note).findViewById(R.id.note_text);
        View post = space.findViewById(R.id.add_note_btn);
        TextView counter = (TextView) space.findViewById(R.id.counterText);
        note.requestFocus();
        note.setText("   ");
        // Whitespace-only text keeps the post button disabled. A forced click followed by a
        // second's wait still leaves the list empty.
        assertFalse(post.isEnabled());
        post.performClick();
        idleFor(1000);
        assertNotNull(find(space, "No activity on this file yet."));
        // These counts imply a 480-character limit. At 454 characters (26 left) the counter stays
        // hidden, at 470 it shows 480 − 470 = 10, and at 485 it shows 480 − 485 = −5.
        note.setText("x".repeat(454));
        assertEquals(View.GONE, counter.getVisibility());
        note.setText("x".repeat(470));
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertEquals("10", counter.getText().toString());
        note.setText("x".repeat(485));
        assertEquals("-5", counter.getText().toString());
    }

    @Test
    public void editsOwnPrivateNoteKeepingItPrivateAndDeletesIt() {
        FileViewActivity viewer = openInfo(openBrowser(), "Welcome");
        View space = viewer.findViewById(R.id.filespaceFrame);
        waitUntil("empty list", () -> find(space, "No activity on this file yet.") != null);
        post(space, "Draft", false);
        clickRow(viewer, "Draft");
        // The menu items exist only once the row's menu opens, so the wait checks both that the
        // item is present and that it is shown.
        waitUntil("note menu", () -> space.findViewById(R.id.edit_item) != null && space.findViewById(R.id.edit_item).isShown());
        space.findViewById(R.id.edit_item).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.input_dialog_edit)).setText("Edited note");
        edit.findViewById(R.id.save_edit_note_btn).performClick();
        waitUntil("edited", () -> showsRow(space, "Edited note"));
        assertEquals(R.drawable.private_note, noteIcon(space, "Edited note"));
        clickRow(viewer, "Edited note");
        waitUntil("note menu", () -> space.findViewById(R.id.delete_item) != null && space.findViewById(R.id.delete_item).isShown());
        space.findViewById(R.id.delete_item).performClick();
        dialog(viewer, MessageDialog.class).getDialog().findViewById(R.id.msg_dialog_pos).performClick();
        waitUntil("deleted", () -> find(space, "No activity on this file yet.") != null);
    }

    /** Types a note and posts it, shared (public) or private. */
    private static void post(View space, String text, boolean shared) {
        EditText note = (EditText) space.findViewById(R.id.add_note).findViewById(R.id.note_text);
        note.requestFocus();
        note.setText(text);
        ((Switch) space.findViewById(R.id.noteVisibilitySwitch)).setChecked(shared);
        space.findViewById(R.id.add_note_btn).performClick();
        // The input clearing is taken as the sign that the note was sent, and callers then wait
        // for the row itself.
        waitUntil("posted", () -> note.getText().length() == 0);
    }

    /**
     * Returns the resource id that the icon in the row showing the text was created from, for
     * comparison with R.drawable ids. Callers wait for the row first, because find returns null
     * when the text is not shown.
     */
    private static int noteIcon(View space, String text) {
        View row = find(space, text);
        // Climbs from the matching TextView through its parents to the first one that contains
        // note_img, which is the note's row.
        while (row.findViewById(R.id.note_img) == null) {
            row = (View) row.getParent();
        }
        return shadowOf(((ImageView) row.findViewById(R.id.note_img)).getDrawable()).getCreatedFromResId();
    }
}
