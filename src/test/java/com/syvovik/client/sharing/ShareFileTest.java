/*
 * Covers sharing from the owner's side and what the sharee then receives. The first test drives
 * the share dialog through a local refusal, a server refusal and a real share, then ends the
 * session and logs in as the sharee to find the file. The second checks the ccCanEdit box, which
 * sends a link and records no share. The third has the owner open and leave the viewer, then opens
 * the file as the sharee through the server API. The submit helper fills the recipient field and
 * presses the positive button.
 */
package com.syvovik.client.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.syvovik.client.R;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.dialog.ShareFileDialog;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.sharedfiles.EmailRecipientView;
import com.syvovik.client.presentation.sharedfiles.SharedFilesPage;

import org.junit.Test;

/** Share a file from the contextual menu; the other user then sees it. */
public class ShareFileTest extends SharingTestCase {

    @Test
    public void shareFromContextMenuThenTheShareeSeesItInSharedFiles() {
        SyvoVikSlidingActivity home = logIn(owner);
        ListView files = openDropbox(home);
        menu(row(files, "Welcome"), R.id.share_item);
        View dialog = dialog(home, ShareFileDialog.class);
        // The recipient field must be this widget, as submit types the whole address list into it.
        assertTrue(dialog.findViewById(R.id.toText) instanceof EmailRecipientView);

        // Separators only: the recipient list is empty, which the listener refuses.
        submit(dialog, " , ");
        // This error comes from a string resource, so no server round trip is needed before
        // reading it.
        assertEquals(home.getString(R.string.no_recipients_error), text(dialog, R.id.msgError));
        // The server refuses a malformed address; its message shows in the dialog.
        submit(dialog, "not-an-address");
        // The server's reply arrives later, hence the polling.
        waitUntil("server error", () -> text(dialog, R.id.msgError).contains("not a valid e-mail address"));
        // The button stays enabled after a refusal, so the next submit on the same dialog can go
        // through.
        assertTrue(dialog.findViewById(R.id.msg_dialog_pos).isEnabled());

        ((EditText) dialog.findViewById(R.id.commentsBody)).setText("have a look");
        // The comment is typed before submitting, since submit sends at once.
        submit(dialog, sharee);
        waitUntil("dialog closed", () -> dialogGone(home, ShareFileDialog.class));
        // Without this the sharee's log-in would find the owner's session and push subscription
        // still active.
        endSession();

        SyvoVikSlidingActivity other = logIn(sharee);
        // With one share the count reads in the singular.
        waitUntil("shared count", () -> text(other.findViewById(R.id.sharedFiles).getRootView(), R.id.sharedFilesNr)
                .equals("1 file"));
        other.findViewById(R.id.sharedFiles).performClick();
        waitUntil("shared files page", () -> page(other) instanceof SharedFilesPage);
        View row = row(list(other.findViewById(R.id.files_list_view)), "Welcome");
        // The owner's address begins with "owner", so this matches a prefix of the name shown.
        assertShows(row, "Owner: owner");
    }

    @Test
    public void dontShareTheOriginalSendsALinkInstead() {
        SyvoVikSlidingActivity home = logIn(owner);
        menu(row(openDropbox(home), "Welcome"), R.id.share_item);
        View dialog = dialog(home, ShareFileDialog.class);
        ((CheckBox) dialog.findViewById(R.id.ccCanEdit)).setChecked(true);
        submit(dialog, sharee);
        waitUntil("dialog closed", () -> dialogGone(home, ShareFileDialog.class));

        // Messages for the sharee go to that user's own channel on the test server.
        String channel = server.unicastChannelOf(sharee);
        assertTrue(server.channelMessages(channel).toString().contains("sent you a link to a file"));
        // A link is no share: nothing joins either user's shared files.
        assertEquals("{\"count\":\"0\"}", post("/listShared", session(sharee) + "&count=true").toString());
        // Neither the count nor the channel may show a share.
        assertFalse(server.channelMessages(channel).toString().contains("shared a file with you"));
    }

    @Test
    public void aFileTheOwnerLeftInTheViewerOpensForTheShareeToEdit() {
        // The owner's session is kept for resolving the file's uri at the end.
        String s = ownerSharesWelcome(sharee);
        SyvoVikSlidingActivity home = logIn(owner);
        row(openDropbox(home), "Welcome").performClick();
        FileViewActivity viewer = followFrom(home, FileViewActivity.class);
        waitUntilOpen(viewer);
        viewer.findViewById(R.id.backBtn).performClick();
        // The viewer is taken through pause, stop and destroy as if the owner had left it.
        controller(viewer).pause().stop().destroy();
        String ownerSession = session(owner);
        // Polled until the owner's recent files no longer report CONNECTED.
        waitUntil("the server told that the owner's session ended",
                () -> !post("/getRecentFiles", ownerSession).toString().contains("CONNECTED"));

        JsonObject opened = viewFile(session(sharee), uriOf(s, "Welcome.docx"), "Welcome.docx").getAsJsonObject();
        // The JSON is the failure message, so a wrong answer shows what the server sent.
        assertFalse(opened.toString(), opened.get("readOnly").getAsBoolean());
    }

    /**
     * Sets the recipients and presses the positive button; the caller waits for the outcome.
     */
    private static void submit(View dialog, String to) {
        ((EditText) dialog.findViewById(R.id.toText)).setText(to);
        dialog.findViewById(R.id.msg_dialog_pos).performClick();
    }
}
