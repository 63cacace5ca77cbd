/*
 * Starts the app from intents other apps send and follows each one to the viewer or a web page: a
 * file on the device, a mail attachment behind a content uri, share links in the app's own
 * schemes, a welcome link, and broadcasts from Box. Accounts, shares and file uris are set up on
 * the test server through api calls made as the account's other device, so every link comes from a
 * real server answer. Each intent is resolved through the package manager as the system would. The
 * test then drives the activities in system order: next follows what was started, followForResult
 * stops the caller, and returnResult brings it back. MailApp answers only the attachment's name
 * and type, while its bytes come from the shadow content resolver.
 */
package com.syvovik.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.box.onecloud.android.BoxOneCloudReceiver;
import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.box.BoxIntegration;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.presentation.GMailAttachmentOpenerActivity;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.SimpleWebViewActivity;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.filebrowser.FileBrowser;
import com.syvovik.client.presentation.filespace.FileSpace;
import com.syvovik.client.presentation.intro.IntroActivity;
import com.syvovik.client.presentation.intro.IntroAnimationActivity;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.storageprovider.InitialStorageProviderPage;
import com.syvovik.client.presentation.storageprovider.StorageProviderAuthenticationActivity;

/** The app started by what other apps send. */
public class OutsideEntryTest extends FlowTestCase {

    /**
     * MIME type of a Word document, used as the intents' type and as the type the mail provider
     * reports.
     */
    private static final String DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /** The mail app's part: it names its attachments under content:// URIs (bytes: registerInputStream). */
    public static class MailApp extends ContentProvider {
        /**
         * Returns true so the provider counts as loaded; it keeps no state.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query, whatever the uri or projection, with one row holding only the
         * display name; the copy in the cache takes this name.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"Minutes.docx"});
            return cursor;
        }

        /**
         * Reports the same type for every uri, so the app sees a Word document.
         */
        @Override
        public String getType(Uri uri) {
            return DOCX;
        }

        /**
         * Writes are not taken: nothing is stored, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** After log-in, the viewer opens the outside file, and the server streams it as one. */
    private void opensAsExternal(IntroAnimationActivity splash, String email, String name, String path) {
        // logInAfter creates the account with Dropbox linked and returns home; the viewer must be
        // the next activity home starts, so the outside file opens only after log-in.
        FileViewActivity viewer = next(logInAfter(splash, email, "dropbox"), FileViewActivity.class);
        // Right after opening, the file is marked as coming from outside; the save below turns it
        // into a storage file.
        assertEquals(FileSystemRequests.ViewFileOrigin.EXTERNAL, FileSpace.currentFile.getFileOrigin());
        TextView shown = viewer.findViewById(R.id.filename);
        waitUntil("the file's name", () -> name.contentEquals(shown.getText()));
        // Lists recent files as another device of the same account until an EXTERNAL entry carries
        // the given path, for example /sdcard/Download/Report.docx for the device file.
        waitUntil("the server to stream it", () -> api("/getRecentFiles", asUser(email, "secret1"))
                .toString().contains("\"origin\":\"EXTERNAL\",\"uri\":\"" + path + "\""));
        // An outside file is saved as soon as it opens; the save makes it a storage file.
        waitUntilSaved(viewer, () -> FileSpace.currentFile.getFileOrigin() == FileSystemRequests.ViewFileOrigin.STORAGE);
    }

    @Test
    public void aDocumentOnTheDeviceOpensInTheViewerAfterLogIn() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Download/Report.docx"), DOCX);
        // The viewer should show the last path segment as the name, and the server should record
        // the path without its scheme.
        opensAsExternal(startFromOutside(IntroAnimationActivity.class, view), "local@example.com",
                "Report.docx", "/sdcard/Download/Report.docx");
    }

    @Test
    public void aMailAttachmentIsCopiedAndOpensInTheViewer() throws IOException {
        Uri attachment = Uri.parse("content://mail.example.attachments/7");
        // Registers MailApp under the uri's authority so the app's name and type queries for that
        // uri reach it.
        Robolectric.setupContentProvider(MailApp.class, attachment.getAuthority());
        // The attachment's bytes come from here when the app opens an input stream on the uri.
        shadowOf(app().getContentResolver()).registerInputStream(attachment,
                new ByteArrayInputStream("minutes of the meeting".getBytes(StandardCharsets.UTF_8)));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(attachment, DOCX);
        // This intent must resolve to the attachment opener rather than the splash; open asserts
        // the class.
        GMailAttachmentOpenerActivity opener = startFromOutside(GMailAttachmentOpenerActivity.class, view);

        // The opener copies the bytes into the cache under attach_temp, named by MailApp's display
        // name column; the copy is checked before the test follows the opener on to the splash.
        File copy = new File(app().getCacheDir(), "attach_temp/Minutes.docx");
        assertEquals("minutes of the meeting", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        // The server must list the copy's path, not the content uri, as the external file.
        opensAsExternal(next(opener, IntroAnimationActivity.class), "mail@example.com", "Minutes.docx", copy.getPath());
    }

    /**
     * The owner, on another device, shares Welcome.docx of theirs with the recipient through the
     * call given (/shareLink or /shareFile); returns the server's answer.
     */
    private static JsonObject shares(String call, String recipient) {
        // Deriving the owner from the recipient gives each test its own owner account.
        String owner = "owner-of-" + recipient;
        server.addAccount(owner, "secret1", "dropbox");
        // uriOf walks the listing from the root: first the Dropbox entry, then Welcome.docx inside
        // it.
        String uri = uriOf(owner, "secret1", "Dropbox", "Welcome.docx");
        // Name and value alternate, and asUser puts the owner's new session fields before them;
        // the comment is sent empty and notifyMe as false.
        return api(call, asUser(owner, "secret1", "uri", uri, "to", recipient, "fileName", "Welcome.docx",
                "comment", "", "notifyMe", "false")).getAsJsonObject();
    }

    /** After log-in, the viewer opens the shared file, whose name comes from the server. */
    private static void opensShared(IntroAnimationActivity splash, String recipient) {
        // The viewer is what home starts next after log-in, and the name is read only once the
        // file is open, since it comes from the server.
        FileViewActivity viewer = next(logInAfter(splash, recipient, "dropbox"), FileViewActivity.class);
        waitUntilOpen(viewer);
        assertEquals("Welcome.docx", ((TextView) viewer.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void aChannelLinkShowsTheChannelPageThenOpensTheLinkedFile() {
        // The share's newUri is the link a recipient would tap, sent here as a plain VIEW intent.
        String link = shares("/shareLink", "channel@example.com").get("newUri").getAsString();
        IntroAnimationActivity splash = startFromOutside(IntroAnimationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // After log-in as the recipient, home is covered by the channel's web page and stops.
        SyvoVikSlidingActivity home = logInAfter(splash, "channel@example.com", "dropbox");
        SimpleWebViewActivity channel = over(home, SimpleWebViewActivity.class);
        WebView web = channel.findViewById(R.id.web_view);
        // The web page loads the shared link itself.
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // The channel's page leads on to its shareLink page, which hands the file to the app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://channel.docsapp.example/shareLink.html?" + Uri.parse(link).getQuery()));
        // Handing the shareLink page to the app finishes the channel page, so home must come back
        // before it starts the viewer.
        assertTrue(channel.isFinishing());
        // No result is passed back here: comeBack only restarts and resumes home.
        comeBack(home, () -> { });
        FileViewActivity viewer = next(home, FileViewActivity.class);
        waitUntilOpen(viewer);
        assertEquals("Welcome.docx", ((TextView) viewer.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void aSyvovikLinkOpensTheLinkedFile() {
        String linkId = Uri.parse(shares("/shareLink", "link@example.com").get("newUri").getAsString())
                .getQueryParameter("linkId");
        opensShared(startFromOutside(IntroAnimationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syvovik://open?linkId=" + linkId))), "link@example.com");
    }

    @Test
    public void aSyvovikSharedLinkOpensTheSharedFile() {
        // /shareFile answers with shareInfo.sharedWith; the first entry is the recipient's share,
        // since only one recipient was given.
        String shareId = shares("/shareFile", "share@example.com").getAsJsonObject("shareInfo")
                .getAsJsonArray("sharedWith").get(0).getAsJsonObject().get("shareId").getAsString();
        // The syvovik-shared scheme takes the share id under the same linkId parameter name.
        opensShared(startFromOutside(IntroAnimationActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("syvovik-shared://open?linkId=" + shareId))), "share@example.com");
    }

    @Test
    public void aWelcomeLinkShowsItsPageAndBackOpensTheApp() {
        // The welcome scheme carries the page to show as an encoded uri parameter; after decoding,
        // the original url loads with its own query intact.
        SimpleWebViewActivity web = startFromOutside(SimpleWebViewActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("syvovik-welcome://open?uri=" + Uri.encode("https://site.example/welcome?from=mail"))));
        assertEquals("https://site.example/welcome?from=mail",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Back finishes the web page, which then starts the app's splash rather than just leaving.
        web.onBackPressed();
        assertTrue(web.isFinishing());
        next(web, IntroAnimationActivity.class);
    }

    /** Box, another app on the phone: it sends its requests to the receiver, and can be launched. */
    private static void boxSends(String action, OneCloudData data) {
        // Registers a Box activity with a launcher filter so the app can find Box and launch it
        // later; addActivityIfNotPresent keeps repeated calls from adding it twice.
        ComponentName box = new ComponentName("com.box.android", "com.box.android.Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(box);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(box, launcher);
        // The OneCloudData rides in the receiver's extra; idleFor lets the broadcast be delivered
        // and handled before the test looks for what it started.
        app().sendBroadcast(new Intent(action).putExtra(BoxOneCloudReceiver.EXTRA_ONE_CLOUD_DATA, data));
        idleFor(100);
    }

    /** The activity the receiver started, as the system resolves its intent. */
    private static IntroAnimationActivity startedByReceiver() {
        // The started intent is read from the application's shadow, since the receiver has no
        // activity to start from.
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertNotNull("the receiver started nothing", sent);
        // Resolving first also checks that the receiver's intent targets the splash, which open
        // asserts.
        return open(IntroAnimationActivity.class, resolved(sent));
    }

    /** Box's button in the viewer returns to the Box app. */
    private static void backToBox(SyvoVikSlidingActivity home, Intent request, FileViewActivity viewer) {
        // The Box button finishes the viewer, and returnResult then brings home back with the
        // viewer's result.
        viewer.findViewById(R.id.box_button).performClick();
        returnResult(home, request, viewer);
        // Getting that result, home finishes itself and starts Box's launcher activity, whose
        // package is checked.
        assertTrue(home.isFinishing());
        assertEquals("com.box.android", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aBoxViewRequestOpensTheBoxFileForAReturningUserThenGoesBackToBox() {
        String email = "boxview@example.com";
        // The user logs in once first, so the Box request finds a returning user; the home screen
        // from this log-in is not used.
        logInAfter(launch(), email, "box");
        String fileUri = uriOf(email, "secret1", "Box", "Welcome.docx");
        // The request carries the email, the numeric id of Welcome.docx, its name, the numeric id
        // of the Box folder, the path / and the type; both ids are cut from the server's uris.
        boxSends(BoxOneCloudReceiver.ACTION_VIEW_FILE, new OneCloudData(email, id(fileUri), "Welcome.docx",
                id(uriOf(email, "secret1", "Box")), "/", DOCX));
        IntroAnimationActivity splash = startedByReceiver();
        // The receiver turns Box's broadcast into the app's own view action on the splash intent.
        assertEquals(BoxIntegration.ACTION_VIEW_FROM_BOX, splash.getIntent().getAction());

        // Unlike a new user, the test fills no log-in page and waits no idle time: the splash
        // leads to intro and intro straight to home.
        IntroActivity intro = next(splash, IntroActivity.class);
        SyvoVikSlidingActivity home = next(intro, SyvoVikSlidingActivity.class);
        // Home first shows the Box folder, then starts the viewer for a result; followForResult
        // stops home while the viewer runs.
        waitUntil("the Box folder", () -> page(home) instanceof FileBrowser);
        Intent[] request = new Intent[1];
        FileViewActivity viewer = followForResult(home, FileViewActivity.class, request);
        TextView shown = viewer.findViewById(R.id.filename);
        waitUntil("the Box file's name", () -> "Welcome.docx".contentEquals(shown.getText()));
        // Unlike an outside file, the Box file is listed under its own server uri.
        waitUntil("the server to stream it", () -> api("/getRecentFiles", asUser(email, "secret1")).toString()
                .contains("\"uri\":\"" + fileUri + "\""));
        waitUntilOpen(viewer);
        backToBox(home, request[0], viewer);
    }

    /** The uri of what the path names, as the account's other device lists it; null if nothing. */
    private static String uriOf(String email, String password, String... path) {
        // Starts at the root, named by the empty uri; each name in the path is looked up among the
        // children of the previous match.
        String uri = "";
        for (String name : path) {
            String parent = uri;
            // Cleared before each level, so a name that is not listed at that level leaves the
            // result null.
            uri = null;
            for (JsonElement item : api("/listFiles", asUser(email, password, "uri", parent)).getAsJsonObject()
                    .getAsJsonArray("contents")) {
                // When several children share the name, the last one listed wins.
                if (item.getAsJsonObject().get("name").getAsString().equals(name)) {
                    uri = item.getAsJsonObject().get("uri").getAsString();
                }
            }
        }
        return uri;
    }

    /**
     * Takes the part after the last colon: for a uri ending in ":42", parseLong reads 42. A tail
     * that is not a number throws NumberFormatException.
     */
    private static long id(String uri) {
        return Long.parseLong(uri.substring(uri.lastIndexOf(':') + 1));
    }

    @Test
    public void aBoxCreateRequestSignsANewUserUpConnectsBoxAndCreatesTheFileThere() {
        String email = "boxnew@example.com";
        // A create request for an email that has no account yet: both ids are 0 and the name is
        // null.
        boxSends(BoxOneCloudReceiver.ACTION_CREATE_FILE, new OneCloudData(email, 0, null, 0, "/", DOCX));
        IntroAnimationActivity splash = startedByReceiver();
        assertEquals(BoxIntegration.ACTION_CREATE_FROM_BOX, splash.getIntent().getAction());
        // For a new user the splash needs its idle time before it starts intro, as on a fresh
        // launch.
        idleFor(10000);
        IntroActivity intro = next(splash, IntroActivity.class);
        // Intro shows the storage provider page without the test filling in any sign-up form.
        waitUntil("Box sign-in", () -> page(intro) instanceof InitialStorageProviderPage);
        Intent[] request = new Intent[1];
        StorageProviderAuthenticationActivity auth = followForResult(intro, StorageProviderAuthenticationActivity.class, request);
        // The sign-in started is for Box, the provider the request came from.
        assertEquals("box", ((StorageProvider) auth.getIntent().getSerializableExtra(
                StorageProviderAuthenticationActivity.STORAGE_PROVIDER_EXTRA_KEY)).getId());
        signInOnPage(auth);
        // Passing the sign-in's result back lets intro end onboarding and start home.
        returnResult(intro, request[0], auth);

        SyvoVikSlidingActivity home = next(intro, SyvoVikSlidingActivity.class);
        // Home asks for the new file's name in a dialog whose text includes Word; the test types
        // Notes and confirms.
        View dialog = dialogShowing("Word");
        ((EditText) dialog.findViewById(R.id.input_dialog_edit)).setText("Notes");
        dialog.findViewById(R.id.input_dialog_pos).performClick();
        // The request slot is reused and now holds the viewer's request, which backToBox returns.
        FileViewActivity viewer = followForResult(home, FileViewActivity.class, request);
        TextView shown = viewer.findViewById(R.id.filename);
        waitUntil("the new file's name", () -> "Notes.docx".contentEquals(shown.getText()));
        // The account's password was made up for the Box user; the app keeps it.
        String password = PhoneApplication.getInstance().getConfiguration().getCredentials().getPassword();
        // Lists as another device, with the password the app holds, until Notes.docx appears in
        // the account's Box folder.
        waitUntil("the new file in Box", () -> uriOf(email, password, "Box", "Notes.docx") != null);
        // After the save, the current file's uri is a Box uri, starting with box:.
        waitUntilSaved(viewer, () -> FileSpace.currentFile.getUri().startsWith("box:"));
        backToBox(home, request[0], viewer);
    }
}
