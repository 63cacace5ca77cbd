/*
 * Opens files through the Dropbox browser and checks how FileViewActivity answers both the user
 * and the host. The cases are read-only marking, toggling the info panel, a host-ended session,
 * host annotation mode, unsupported files, creating a document and password prompts. RemoteHost
 * calls act as the host's side and are made only after waitUntilOpen, so the viewer is ready to
 * receive them.
 */
package com.syvovik.client.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import com.syvovik.appview.AppMode;
import com.syvovik.appview.RemoteHost;
import com.syvovik.appview.WinMode;
import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.dialog.ErrorDialog;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.filespace.FileSpace;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;

public class OpenFileTest extends ViewerTestCase {

    @Test
    public void opensFileFromBrowserAndClosesIt() {
        FileViewActivity viewer = openFile("Welcome");
        waitUntilOpen(viewer);
        assertEquals("Welcome.docx", ((TextView) viewer.findViewById(R.id.filename)).getText().toString());
        // The read-only mark starts hidden and appears only after the host switches to view mode.
        assertEquals(View.GONE, viewer.findViewById(R.id.read_only_icon).getVisibility());
        RemoteHost.mode(2, AppMode.APP_MODE_VIEW, WinMode.WIN_MODE_NORMAL);
        waitUntil("read-only mark", () -> viewer.findViewById(R.id.read_only_icon).getVisibility() == View.VISIBLE);
        // The info icon toggles the panel: the first click shows it with the file's size, and the
        // second click hides it.
        viewer.findViewById(R.id.filespaceIcon).performClick();
        waitUntil("info shown", () -> viewer.findViewById(R.id.filespaceFrame).getVisibility() == View.VISIBLE
                && texts(viewer.findViewById(R.id.filespaceFrame)).contains("Size: 12 KB"));
        viewer.findViewById(R.id.filespaceIcon).performClick();
        waitUntil("info hidden", () -> viewer.findViewById(R.id.filespaceFrame).getVisibility() == View.GONE);
        viewer.findViewById(R.id.backBtn).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void theHostEndingTheSessionShowsItsReasonAndOkClosesTheViewer() {
        FileViewActivity viewer = openFile("Welcome");
        waitUntilOpen(viewer);
        RemoteHost.endSession(7, "The host was restarted for maintenance");
        ErrorDialog error = dialog(viewer, ErrorDialog.class);
        assertTrue(texts(error), texts(error).contains("The host was restarted for maintenance"));
        // The viewer stays open while the reason is shown and finishes only when OK is pressed,
        // and ErrorDialog's OK button carries the input_dialog_pos id.
        assertFalse(viewer.isFinishing());
        error.getDialog().findViewById(R.id.input_dialog_pos).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void cancelsTheHostsAnnotationModeAndKeepsTheFileOpen() {
        FileViewActivity viewer = openFile("Welcome");
        waitUntilOpen(viewer);
        RemoteHost.annotate();
        waitUntil("annotation mode cancelled", RemoteHost::annotationCancelled);
        // Runs the main looper's pending tasks, so any UI change that follows the cancellation has
        // happened before the icon is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.shareIcon).getVisibility());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void unsupportedFileShowsMessage() {
        // Tapping the unsupported file's row shows the error instead of starting the viewer, which
        // the null next intent confirms.
        SyvoVikSlidingActivity home = openBrowser("Archive");
        ErrorDialog error = dialog(home, ErrorDialog.class);
        assertTrue(texts(error), texts(error).contains(home.getString(R.string.unsupported_file_error)));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void createsNewDocumentThatSaves() {
        SyvoVikSlidingActivity home = openBrowser("Documents");
        clickText(home.getWindow().getDecorView(), "+");
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // Picks the Word entry from the popup that + opens. The name typed next gets the .docx
        // extension, as the later filename check shows.
        clickText(popup.getContentView(), home.getString(R.string.word));
        InputDialog input = dialog(home, InputDialog.class);
        ((EditText) input.getDialog().findViewById(R.id.input_dialog_edit)).setText("Minutes");
        input.getDialog().findViewById(R.id.input_dialog_pos).performClick();
        FileViewActivity viewer = followViewer(home);
        waitUntilOpen(viewer);
        // FileSpace.currentFile is static. Once saved, the new document is expected to be in
        // Dropbox storage, with a dropbox: URI and the STORAGE origin.
        waitUntilSaved(viewer, () -> FileSpace.currentFile.getUri().startsWith("dropbox:"));
        assertEquals(FileSystemRequests.ViewFileOrigin.STORAGE, FileSpace.currentFile.getFileOrigin());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.filename).getVisibility());
        assertEquals("Minutes.docx", ((TextView) viewer.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void asksForPasswordUntilRight() {
        FileViewActivity viewer = openFile("Documents", "Salaries (protected)");
        InputDialog password = dialog(viewer, InputDialog.class);
        EditText field = (EditText) password.getDialog().findViewById(R.id.input_dialog_edit);
        field.setText("0000");
        password.getDialog().findViewById(R.id.input_dialog_pos).performClick();
        // A wrong password keeps the same dialog open with an error and leaves the file unopened,
        // so the share icon stays hidden.
        waitUntil("wrong password shown", () -> texts(password).contains("Wrong password"));
        assertFalse(viewer.findViewById(R.id.shareIcon).getVisibility() == View.VISIBLE);
        field.setText("1234");
        password.getDialog().findViewById(R.id.input_dialog_pos).performClick();
        waitUntilOpen(viewer);
        // After the right password the dialog is removed, and the load is logged to the server as
        // a password-protected ClientViewFile.
        assertFalse(password.isAdded());
        waitUntil("load time logged", () -> server.loggedMessages().stream()
                .anyMatch(m -> m.contains("name=ClientViewFile") && m.contains("passwordProtected=true")));
    }
}
