/*
 * Tests the push notifications called growls here: the test server publishes JSON events on a
 * user's unicast channel, and the app shows them as rows over the current activity. The first two
 * tests share a file from another user's session and follow the growl's button into
 * FileViewActivity. The other two publish hand-built events from event() to check which are
 * dropped, how many show at once, and how events for the open file replace or dismiss each other.
 * The growl helpers at the end walk the window's view tree for toast_layout_root views.
 */
package com.syvovik.client.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.dialog.ErrorDialog;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The push channel: a share by another user arrives as a notification that opens the file. */
public class NotificationTest extends SharingTestCase {

    @Test
    public void shareByAnotherUserArrivesAsNotificationThatOpensTheFile() {
        SyvoVikSlidingActivity home = logIn(sharee);
        String s = session(owner);
        // The owner's session shares the file with the sharee, whose channel then carries the
        // notification.
        shareFile(s, uriOf(s, "Documents", "Project plan.docx"), "Project plan.docx", sharee);

        View growl = growl(home, "shared a file with you");
        growl.findViewById(R.id.right_button).performClick();
        waitUntil("growl gone", () -> growls(home).isEmpty());

        // The growl starts its activity from the application, so the intent is read from the
        // application's shadow.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.syvovik.client.presentation.VIEW_FILE", intent.getAction());
        // The intent names an action, not a class; resolving it through the package manager shows
        // which activity handles it.
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(FileViewActivity.class.getName(), target.activityInfo.name);
        ViewableItem file = (ViewableItem) intent.getSerializableExtra(home.getString(R.string.file_extra));
        assertEquals("Project plan.docx", file.getName());

        // Robolectric only records the start, so the intent is given the resolved class and
        // launched by hand.
        intent.setClassName(app(), target.activityInfo.name);
        FileViewActivity viewer = start(FileViewActivity.class, intent);
        waitUntilOpen(viewer);
        assertEquals("Project plan.docx", ((TextView) viewer.findViewById(R.id.filename)).getText().toString());
    }

    @Test
    public void aShareTappedInTheViewerOpensItsFileInPlaceOfTheOpenOne() {
        SyvoVikSlidingActivity home = logIn(sharee);
        row(openDropbox(home), "Welcome").performClick();
        FileViewActivity viewer = followFrom(home, FileViewActivity.class);
        // The viewer already shows Welcome when the share arrives, so the test checks that the
        // file is swapped in place.
        waitUntilOpen(viewer);
        String s = session(owner);
        shareFile(s, uriOf(s, "Documents", "Project plan.docx"), "Project plan.docx", sharee);

        growl(viewer, "shared a file with you").findViewById(R.id.right_button).performClick();
        // The system pauses the viewer, hands it the single-top intent and resumes it.
        controller(viewer).pause().newIntent(shadowOf(app()).getNextStartedActivity()).resume();
        waitUntilOpen(viewer);
        assertEquals("Project plan.docx", ((TextView) viewer.findViewById(R.id.filename)).getText().toString());
        idleFor(1000);
        // After another second there must be no error dialog and the viewer must still be running.
        assertTrue(dialogGone(viewer, ErrorDialog.class));
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void filtersDropExpiredUnknownAndOutOfContextEventsAndShowAtMostThree() {
        String channel = server.unicastChannelOf(sharee);
        String file = uriOf(session(sharee), "Welcome.docx");
        // Published before log-in, so the app never receives it; checked below as before log-in.
        server.publish(channel, event("past", 105, "before log-in", 600, "viewFile", file));
        SyvoVikSlidingActivity home = logIn(sharee);
        // Expires 10 s in the past.
        server.publish(channel, event("old", 105, "expired", -10, "viewFile", file));
        // An action type the app does not handle.
        server.publish(channel, event("odd", 105, "unknown action", 600, "somethingNew", file));
        // Class 106 shows only in the viewer for its own open file, as the last test shows; on the
        // home screen it is dropped.
        server.publish(channel, event("busy", 106, "in use", 600, "viewFile", file));
        for (int i = 1; i <= 4; i++) {
            server.publish(channel, event("n" + i, 105, "note " + i, 600, "viewFile", file));
        }
        waitWithClockStill("three shown", () -> growls(home).size() == 3);
        idleFor(1000);
        // Still three after another second, so three is a limit and not a moment in a growing
        // list.
        assertEquals(3, growls(home).size());
        String shown = texts(home.getWindow().getDecorView());
        // The first three shown are in publish order, and note 4 is held back.
        assertTrue(shown, shown.contains("note 1") && shown.contains("note 3") && !shown.contains("note 4"));
        assertFalse(shown.contains("expired") || shown.contains("unknown action") || shown.contains("in use")
                || shown.contains("before log-in"));

        // Shown ones hide on their timeout and the queued one follows.
        idleFor(7000);
        // After the shown growls time out, the queued note 4 appears.
        growl(home, "note 4");
        // The same message again while it is shown is dropped: once the one after it shows, note 4 shows once.
        server.publish(channel, event("n4", 105, "note 4", 600, "viewFile", file));
        server.publish(channel, event("n5", 105, "note 5", 600, "viewFile", file));
        waitWithClockStill("note 5", () -> findGrowl(home, "note 5") != null);
        // Only note 4 and note 5 remain; the repeated note 4 never added a row.
        assertEquals(2, growls(home).size());
    }

    @Test
    public void inTheViewerFileEventsReplaceOrDismissEachOtherForTheOpenFile() {
        SyvoVikSlidingActivity home = logIn(sharee);
        row(openDropbox(home), "Welcome").performClick();
        FileViewActivity viewer = followFrom(home, FileViewActivity.class);
        String channel = server.unicastChannelOf(sharee);
        String open = uriOf(session(sharee), "Welcome.docx");
        String other = uriOf(session(sharee), "Archive.zip");
        waitUntilOpen(viewer);
        // Opening the file records its URI in the streaming context, which decides which file
        // events apply in the viewer.
        assertEquals(open, NotificationContext.FILE_STREAMING.getFileURI());

        // An in-use event for a file other than the open one is dropped, and only the open file's
        // event shows.
        server.publish(channel, event("b1", 106, "other file in use", 600, "viewFile", other));
        server.publish(channel, event("b2", 106, "this file in use", 600, "viewFile", open));
        growl(viewer, "this file in use");
        server.publish(channel, event("c1", 107, "changed once", 600, "viewFile", open));
        growl(viewer, "changed once");
        server.publish(channel, event("c2", 107, "changed twice", 600, "viewFile", open));
        growl(viewer, "changed twice");
        // A second class-107 event for the same file removes the first.
        waitUntil("first change replaced", () -> findGrowl(viewer, "changed once") == null);

        server.publish(channel, event("s1", 100, "shared with you", 600, "viewFile", open));
        growl(viewer, "shared with you");
        server.publish(channel, event("r1", 104, "removed you", 600, "fileNotExist", open));
        growl(viewer, "removed you");
        // The class-104 fileNotExist event dismisses the class-100 share growl for the same file.
        waitUntil("share dismissed", () -> findGrowl(viewer, "shared with you") == null);
        assertFalse(texts(viewer.getWindow().getDecorView()).contains("other file in use"));
    }

    /** An event as the server pushes it, with one file action; expires is counted from now. */
    private static JsonObject event(String id, int notificationClass, String line1, long expiresIn, String action,
            String fileUri) {
        // Times are in epoch seconds, so expiresIn of -10 gives an event that expired 10 s ago.
        long now = System.currentTimeMillis() / 1000;
        JsonObject fileResource = new JsonObject();
        fileResource.addProperty("type", "file");
        fileResource.addProperty("name", "x.docx");
        fileResource.addProperty("uri", fileUri);
        fileResource.add("permissions", new JsonObject());
        JsonObject params = new JsonObject();
        params.add("fileResource", fileResource);
        JsonObject fileAction = new JsonObject();
        fileAction.addProperty("type", action);
        fileAction.addProperty("id", 1);
        fileAction.add("params", params);
        JsonArray actions = new JsonArray();
        actions.add(fileAction);
        JsonObject e = new JsonObject();
        // The file URI is part of the messageId, so reusing an id is a duplicate only for the same
        // file.
        e.addProperty("messageId", id + "-" + fileUri);
        e.addProperty("type", "growl");
        e.addProperty("line1", line1);
        e.addProperty("line2", "");
        e.addProperty("time", now);
        e.addProperty("expires", now + expiresIn);
        e.addProperty("sticky", false);
        e.addProperty("iconName", "docx");
        e.addProperty("notificationClass", notificationClass);
        e.add("actions", actions);
        return e;
    }

    /** The growl rows shown over an activity. */
    protected static List<View> growls(Activity activity) {
        List<View> out = new ArrayList<>();
        collectGrowls(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collectGrowls(View view, List<View> out) {
        // A growl root is collected whole, without searching inside it, so nested ids are never
        // counted twice.
        if (view.getId() == R.id.toast_layout_root) {
            out.add(view);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectGrowls(g.getChildAt(i), out);
            }
        }
    }

    protected static View growl(Activity activity, String text) {
        // Waits for the growl, failing if it never appears, and then returns it for a click.
        waitUntil("growl " + text, () -> findGrowl(activity, text) != null);
        View growl = findGrowl(activity, text);
        assertNotNull(growl);
        return growl;
    }

    protected static View findGrowl(Activity activity, String text) {
        for (View g : growls(activity)) {
            // A plain substring match: note 1 would also match a growl reading note 10.
            if (texts(g).contains(text)) {
                return g;
            }
        }
        return null;
    }
}
