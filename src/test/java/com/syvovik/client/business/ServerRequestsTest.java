package com.syvovik.client.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.syvovik.client.AppTestCase;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.service.storageprovider.StorageProviderManager;
import com.syvovik.client.business.service.user.UserRequests;
import com.syvovik.client.business.webclient.model.dto.ListProductsDto;
import com.syvovik.client.business.webclient.model.dto.NotesListDto;
import com.syvovik.client.business.webclient.model.dto.StorageProvAuthLinkDto;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.business.webclient.model.dto.ViewFileDto;

/** One short run per area of stubs/server, through the app's own request classes. */
public class ServerRequestsTest extends AppTestCase {

    private interface Call<T> {
        T call() throws Exception;
    }

    /** The request classes refuse the main thread, so each call runs on one of its own. */
    private static <T> T off(Call<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>((Callable<T>) call::call);
        new Thread(task).start();
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private static int errorOf(Call<?> call) throws Exception {
        try {
            off(call);
        } catch (SyvoVikException e) {
            return e.getErrorCode();
        }
        fail("no error");
        return 0;
    }

    private static UserRequests users() {
        return SyvoVikLogic.getInstance().getUserRequests();
    }

    private static FileSystemRequests files() {
        return SyvoVikLogic.getInstance().getFileSystemTasks();
    }

    /** A new account with Dropbox linked as the app links it: auth link, sign-in page, register. */
    private static Directory dropboxOfNewUser(String email) throws Exception {
        off(() -> users().registerUser(email, "secret1"));
        StorageProviderManager providers = SyvoVikLogic.getInstance().getProviderManager();
        StorageProvAuthLinkDto link = off(() -> {
            providers.loadStorageProviders();
            return providers.getStorageProviderAuthLink(false, "dropbox");
        });
        String page;
        try (InputStream in = new URL(link.getAuthLink()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]+)\"").matcher(page);
        assertTrue(allow.find());
        String redirect = allow.group(1).replace("&amp;", "&");
        off(() -> providers.registerStorageProvider("Dropbox", "dropbox", redirect, link.getPayload()));
        for (GenericItem item : off(() -> files().loadFileSystem()).getDirContent()) {
            if ("Dropbox".equals(item.getName()) && ((StorageProvider) item).isRegistered()) {
                return (Directory) item;
            }
        }
        throw new AssertionError("Dropbox not listed");
    }

    private static GenericItem child(Directory dir, String name) throws Exception {
        for (GenericItem item : off(() -> files().listFiles(dir)).getDirContent()) {
            if (name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    private static File projectPlan(Directory dropbox) throws Exception {
        return (File) child((Directory) child(dropbox, "Documents"), "Project plan.docx");
    }

    @Test
    public void accounts() throws Exception {
        off(() -> users().registerUser("ada@example.org", "secret1"));
        assertEquals(1005, errorOf(() -> users().registerUser("ada@example.org", "secret2")));
        assertEquals(1005, errorOf(() -> users().changePassword("wrong", "secret2")));
        off(() -> users().changePassword("secret1", "secret2"));
        UserProfileDto.ProfileDto profile = new UserProfileDto.ProfileDto();
        profile.firstName = "Ada";
        profile.country = "GB";
        off(() -> {
            users().updateUserProfile(profile);
            return null;
        });
        assertEquals("Ada", off(() -> users().getUserProfile()).profile.firstName);
        off(() -> users().resetPassword("ada@example.org"));

        server.expireSessions();
        assertEquals(SyvoVikLogic.ERROR__PALTFORM__SESSION_EXPIRED, errorOf(() -> users().getUserProfile()));
        assertEquals(1005, errorOf(() -> users().login("ada@example.org", "secret1")));
        off(() -> users().login("ada@example.org", "secret2"));
        off(() -> users().deleteAccount());
        assertEquals(1005, errorOf(() -> users().login("ada@example.org", "secret2")));
    }

    @Test
    public void storageProvidersAndTheirFileTrees() throws Exception {
        Directory dropbox = dropboxOfNewUser("files@example.org");
        File plan = projectPlan(dropbox);
        assertEquals("24576", plan.getSize());
        assertEquals("Project plan.docx", off(() -> files().metadata(plan.getUri(), false)).name);

        String reportsUri = off(() -> files().createSubDir("Reports", dropbox)).getUri();
        Directory reports = (Directory) child(dropbox, "Reports");
        assertEquals(reportsUri, reports.getUri());
        off(() -> files().copyFile(plan, reports, "Copy.docx"));
        off(() -> files().renameFile(child(reports, "Copy.docx"), "Plan 2.docx"));
        off(() -> files().moveFile(child(reports, "Plan 2.docx"), dropbox, "Plan 2.docx"));
        assertNull(child(reports, "Plan 2.docx"));
        off(() -> files().deleteFile(child(dropbox, "Plan 2.docx")));
        assertNull(child(dropbox, "Plan 2.docx"));
        assertNotNull(projectPlan(dropbox));
    }

    @Test
    public void appsViewedFilesAndRecents() throws Exception {
        File plan = projectPlan(dropboxOfNewUser("viewer@example.org"));
        off(() -> {
            SyvoVikLogic.getInstance().getApplicationsManager().loadApps();
            return null;
        });
        assertNotNull(SyvoVikLogic.getInstance().getApplicationsManager().getApplicationByFileName("a.docx"));
        plan.setFileOrigin(FileSystemRequests.ViewFileOrigin.STORAGE);
        ViewFileDto view = off(() -> files().getViewFileInfo(plan));
        assertEquals("Project plan.docx", off(() -> files().getRecentFiles()).get(0).getName());
        assertEquals(1, off(() -> files().getRecentFilesCount()).getCount());
        off(() -> files().closeFile(view.getVabId(), plan.getUri(), true));
        assertEquals(0, off(() -> files().getRecentFilesCount()).getCount());
    }

    @Test
    public void sharingTellsTheShareeOnItsPushChannel() throws Exception {
        off(() -> users().registerUser("bob@example.org", "secret1"));
        File plan = projectPlan(dropboxOfNewUser("alice@example.org"));
        String shareId = off(() -> files().shareFile(plan, Collections.singletonList("bob@example.org"), "Look", false))
                .shareInfo.sharedWith.get(0).shareId;
        List<JsonObject> told = server.channelMessages(server.unicastChannelOf("bob@example.org"));
        assertEquals(100, told.get(told.size() - 1).get("notificationClass").getAsInt());

        off(() -> users().login("bob@example.org", "secret1"));
        assertEquals("Project plan.docx", off(() -> files().listShared()).getSharedFiles().get(0).getName());
        off(() -> users().login("alice@example.org", "secret1"));
        off(() -> files().unshareFile(plan, Collections.singletonList(shareId)));
        off(() -> users().login("bob@example.org", "secret1"));
        assertTrue(off(() -> files().listShared()).getSharedFiles().isEmpty());
    }

    @Test
    public void notesOfAFile() throws Exception {
        String uri = projectPlan(dropboxOfNewUser("notes@example.org")).getUri();
        off(() -> files().addFileNote(uri, "First", true));
        NotesListDto.NoteDto note = off(() -> files().getFileNotes(uri, 0, 10, null, NotesListDto.NoteDto.TYPE_NOTE))
                .getNotes().get(0);
        assertEquals("First", note.getText());
        assertTrue(note.isPrivate());
        off(() -> files().editFileNote(note.getNoteId(), "Edited", false));
        NotesListDto.NoteDto edited = off(() -> files().getFileNotes(uri, 0, 10, null, NotesListDto.NoteDto.TYPE_NOTE))
                .getNotes().get(0);
        assertEquals("Edited", edited.getText());
        assertFalse(edited.isPrivate());
        off(() -> files().removeFileNote(note.getNoteId()));
        assertTrue(off(() -> files().getFileNotes(uri, 0, 10, null, NotesListDto.NoteDto.TYPE_NOTE)).getNotes().isEmpty());
    }

    @Test
    public void productsPurchasesAndConversion() throws Exception {
        File plan = projectPlan(dropboxOfNewUser("buyer@example.org"));
        ProductsRequests products = SyvoVikLogic.getInstance().getProductsRequests();
        ListProductsDto active = off(() -> products.listProducts(ProductsRequests.FilterType.ACTIVE, true));
        assertTrue(active.tiers.get(0).products.get(0).isFreeProduct());
        assertTrue(errorOf(() -> products.validatePurchase("co.play.all.pro.month", new JSONObject(), "1")) != 0);

        String url = off(() -> files().convertFile(plan, "pdf")).notification.url;
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("%PDF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }
    }
}
