/*
 * Stops shares from both roles. The owner picks sharees in the kick dialog, either from the shared
 * file's contextual menu or from the viewer's file space header. The sharee leaves through a
 * confirm dialog. Each test checks the result on the server, through the share count or the other
 * user's channel messages.
 */
package com.syvovik.client.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.syvovik.client.R;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.dialog.KickShareesDialog;
import com.syvovik.client.presentation.dialog.MessageDialog;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;

import org.junit.Test;

/** Stop sharing, for the owner (pick sharees) and the sharee (leave). */
public class StopSharingTest extends SharingTestCase {

    @Test
    public void ownerRemovesAllShareesFromTheContextMenu() {
        // Two recipients, comma-separated; the second has no account and so stays pending.
        String s = ownerSharesWelcome(sharee + ",nobody@example.com");
        SyvoVikSlidingActivity home = logIn(owner);
        View page = openSharedFiles(home);
        menu(row(list(page.findViewById(R.id.files_list_view)), "Welcome"), R.id.remove_item);

        View dialog = dialog(home, KickShareesDialog.class);
        ListView sharees = (ListView) dialog.findViewById(R.id.shareesList);
        // A sharee with an account is listed by name, a pending one by e-mail.
        row(sharees, sharee.substring(0, sharee.indexOf('@')));
        row(sharees, "nobody@example.com");
        // Nothing is selected yet, so the positive button is disabled.
        assertFalse(dialog.findViewById(R.id.msg_dialog_pos).isEnabled());
        // Select all marks both sharees and enables the button.
        dialog.findViewById(R.id.sharee_select_all).performClick();
        assertTrue(dialog.findViewById(R.id.msg_dialog_pos).isEnabled());
        dialog.findViewById(R.id.msg_dialog_pos).performClick();

        waitUntil("no longer shared", () -> visible(page, R.id.empty_container));
        // The server agrees that no share is left for the owner.
        assertEquals("0", post("/listShared", s + "&count=true").getAsJsonObject().get("count").getAsString());
        // The sharee is told on their channel.
        assertTrue(server.channelMessages(server.unicastChannelOf(sharee)).toString()
                .contains("stopped sharing a file with you"));
    }

    @Test
    public void shareeLeavesTheShareFromTheContextMenu() {
        ownerSharesWelcome(sharee);
        SyvoVikSlidingActivity home = logIn(sharee);
        View page = openSharedFiles(home);
        menu(row(list(page.findViewById(R.id.files_list_view)), "Welcome"), R.id.leave_item);

        View confirm = dialog(home, MessageDialog.class);
        // The prompt names the file, extension included.
        assertShows(confirm, "Stop sharing Welcome.docx?");
        confirm.findViewById(R.id.msg_dialog_pos).performClick();
        waitUntil("left", () -> visible(page, R.id.empty_container));
        // Leaving notifies the owner, not the sharee.
        assertTrue(server.channelMessages(server.unicastChannelOf(owner)).toString().contains("left your shared file"));
    }

    @Test
    public void ownerRemovesOneShareeFromTheFileSpaceHeader() {
        String s = ownerSharesWelcome(sharee);
        SyvoVikSlidingActivity home = logIn(owner);
        View row = row(list(openSharedFiles(home).findViewById(R.id.files_list_view)), "Welcome");
        // The row's right icon opens the viewer; followFrom pauses the home screen first, as a
        // device would.
        row.findViewById(R.id.rightIcon).performClick();
        FileViewActivity viewer = followFrom(home, FileViewActivity.class);
        waitUntilOpen(viewer);
        // The unshare icon appears only once the header has loaded, so it is awaited.
        waitUntil("file space header", () -> visible(viewer.getWindow().getDecorView(), R.id.unshareIcon));

        viewer.findViewById(R.id.unshareIcon).performClick();
        View dialog = dialog(viewer, KickShareesDialog.class);
        // Only the sharee's row is clicked, which selects that one sharee.
        row((ListView) dialog.findViewById(R.id.shareesList), sharee.substring(0, sharee.indexOf('@'))).performClick();
        dialog.findViewById(R.id.msg_dialog_pos).performClick();
        // The count comes from the server, so it is polled until it drops to 0.
        waitUntil("unshared", () -> "0".equals(post("/listShared", s + "&count=true").getAsJsonObject()
                .get("count").getAsString()));
    }
}
