/*
 * Loads the list of server-supported applications and opens, closes and annotates documents
 * through the web client. refreshApplications fills two synchronized lists, and
 * findApplicationForFileName then reads them. Each public open method builds its arguments and
 * passes them to openSession. openSession sends the /viewFile request, waits on the caller's
 * OpenLatchState when told to, and stores the result as the single currentFile. A new session can
 * only be opened once clearCurrentFile, the SessionListener callback, has reset that field to
 * null. The note and close methods are independent GET requests that carry session credentials
 * read from AppContext.
 */
package com.syvovik.logic.application;

import android.text.TextUtils;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.R;
import com.syvovik.logic.clientlib.DirectNative;
import com.syvovik.logic.exception.SyvoVikException;
import com.syvovik.logic.exception.VabException;
import com.syvovik.logic.filesystem.model.Directory;
import com.syvovik.logic.filesystem.model.File;
import com.syvovik.logic.filesystem.model.RecentFile;
import com.syvovik.logic.remote.WebClient;
import com.syvovik.logic.remote.json.dto.NotesListDto;
import com.syvovik.logic.remote.json.dto.PermissionsDto;
import com.syvovik.logic.remote.json.dto.StatusDto;
import com.syvovik.logic.remote.json.dto.SupportedAppDto;
import com.syvovik.logic.remote.json.dto.ViewFileDto;
import com.syvovik.logic.vab.ScreenSize;
import com.syvovik.logic.vab.VabApplication;
import callback.FileCreateCallback;
import logging.Logger;
import core.AppContext;
import request.RequestType;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import static com.syvovik.logic.remote.WebClient.HttpType.HTTP_GET;

/**
 * Works with managing used applications, keeps list of supported applications
 * and manages opening/closing/creation of files
 */
public class ApplicationsManager implements SessionListener
{
    /**
     * Selects which request parameters openSession sends and the origin string the server receives
     * ("external", "new" or "storage"); openRecentFile parses the same strings back.
     */
    public enum ViewFileOrigin
    {
        StorageProvider, External, New;
    }

    private static final Logger log = Logger.getLogger(ApplicationsManager.class);

    /**
     * Every application from the last successful refresh, in server order; the lock on this list
     * also guards the refill of creatableApplications.
     */
    private List<VabApplication> applications = Collections.synchronizedList(new ArrayList<VabApplication>());

    /**
     * Subset of applications whose canCreate() was true at refresh time, rebuilt inside the same
     * locked block.
     */
    private List<VabApplication> creatableApplications = Collections.synchronizedList(new ArrayList<VabApplication>());

    private WebClient webClient = WebClient.getInstance();

    public void refreshApplications()
    {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", AppContext.getInstance().getSession().getSessionSecret()));
        List<SupportedAppDto> supportedApps = (List<SupportedAppDto>)webClient.requestWithBaseUrl(
                "/supportedApps", HTTP_GET, params, RequestType.SUPPORTED_APPS);

        // The lists are cleared only after the request has returned, so a request that throws
        // leaves the previous lists in place. A lookup holding the lock waits for the refill.
        synchronized (applications)
        {
            applications.clear();
            creatableApplications.clear();

            for (SupportedAppDto appDto : supportedApps)
            {
                VabApplication app = new VabApplication(appDto.getId(), appDto.getName(), appDto.isLaunch(), appDto.getExt());
                applications.add(app);
                // An application goes into both lists when it can create files, so
                // creatableApplications is always a subset of applications after a refresh.
                if (app.canCreate())
                {
                    creatableApplications.add(app);
                }
            }
        }
    }

    /**
     * Returns the live synchronized list, not a copy, so a later refresh changes what the caller
     * holds; iterating it needs the list's own lock.
     */
    public List<VabApplication> getCreatableApplications()
    {
        return creatableApplications;
    }

    /**
     * Matches on the text after the last dot, and the first application in server order that
     * supports it wins. For "report.v2.docx" it tests "docx"; for "name." or "name" it returns
     * null without touching the lists.
     */
    public VabApplication findApplicationForFileName(String filename)
    {
        if (filename.contains("."))
        {
            final String fileExtension = filename.substring(filename.lastIndexOf("."));
            if (fileExtension.length() > 1)
            {
                final String extensionName = fileExtension.substring(1);
                synchronized (applications)
                {
                    for (final VabApplication application : applications)
                    {
                        if (application.supportsExtension(extensionName))
                        {
                            return application;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The External origin makes openSession send devicePath and ignore the parent URI passed here;
     * a null vabId means no vabId parameter is sent.
     */
    public FileSession openExternalFile(final VabApplication openWith,
                                        final String devicePath,
                                        final OpenLatchState blockingLoad,
                                        final File metaData)
    {
        final ScreenSize sizes = AppContext.getInstance().getScreenSize();
        return openSession(openWith.getId(), null, ViewFileOrigin.External, "", metaData.getParentUri(),
                devicePath, metaData.getName(), sizes.getWidth(), sizes.getHeight(),
                metaData, blockingLoad);
    }

    /**
     * As soon as application has at least one file loading, no other simultaneous
     * loading can be started! This method only starts loading if there still is no need
     * to load file...
     *
     * @param recentFile         recentFile that is about to open
     * @param blockOtherLoadings holds the CountDownLatch that blocks other partial startups...
     * @return the opened FileSession, or the current one if loading was cancelled
     */
    public FileSession openRecentFile(final RecentFile recentFile,
                                      final OpenLatchState blockOtherLoadings)
    {
        final ScreenSize sizes = AppContext.getInstance().getScreenSize();
        ViewFileOrigin origin = null;
        // The comparison ignores case. Any other origin string leaves origin null, and openSession
        // then throws InvalidParameterException because null matches none of its branches.
        if (recentFile.getOrigin().equalsIgnoreCase("external"))
        {
            origin = ViewFileOrigin.External;
        }
        else if (recentFile.getOrigin().equalsIgnoreCase("new"))
        {
            origin = ViewFileOrigin.New;
        }
        else if (recentFile.getOrigin().equalsIgnoreCase("storage"))
        {
            origin = ViewFileOrigin.StorageProvider;
        }
        // An empty vabId and devicePath are passed; the empty vabId is dropped by the
        // TextUtils.isEmpty check in openSession.
        return openSession(recentFile.getApplication().getId(), "",
                origin, recentFile.getUri(), recentFile.getParentUri(), "",
                recentFile.getName(), sizes.getWidth(), sizes.getHeight(),
                recentFile, blockOtherLoadings);
    }

    /**
     * @param fileToOpen         file from storage provider that should be opened. This
     *                           method first looks into it to find application that has registered
     *                           that the given application should be opened with.
     * @param blockOtherLoadings holds the CountDownLatch that ensures, that at the certain time only one
     *                           thread is registered for auto partial startup
     * @return the opened FileSession, or the current one if loading was cancelled
     */
    public FileSession openFile(final File fileToOpen,
                                final OpenLatchState blockOtherLoadings)
            throws SyvoVikException
    {
        final ScreenSize sizes = AppContext.getInstance().getScreenSize();

        // A file without a registered application cannot be opened. The latch state is marked
        // cancelled before throwing, and the error carries code 9003.
        if (fileToOpen.getApplication() == null)
        {
            blockOtherLoadings.setCancelled(true);
            throw new SyvoVikException(
                    SyvoVikApplication.getInstance().getString(R.string.cannot_open_doc),
                    9003, "App not registered");
        }

        return openSession(fileToOpen.getApplication().getId(), "",
                ViewFileOrigin.StorageProvider,
                fileToOpen.getUri(),
                fileToOpen.getParentUri(), "",
                fileToOpen.getName(), sizes.getWidth(), sizes.getHeight(),
                fileToOpen, blockOtherLoadings);
    }

    /**
     * Wraps Box identifiers in a placeholder File so the generic storage path can be used. With
     * boxParentId "42" the parent URI becomes "box:folder:42", and the Box file id serves as the
     * file URI. vabId only feeds the path string; the request itself gets a null vabId.
     */
    public FileSession openBoxFile(final VabApplication vabApplication,
                                   final String vabId, final String boxParentId,
                                   final String filename, final String boxFileId,
                                   final OpenLatchState blockOtherLoadings)
    {
        final ScreenSize sizes = AppContext.getInstance().getScreenSize();
        File fakeFile = new File(new PermissionsDto());
        fakeFile.setName(filename);
        Directory fakeDir = new Directory();
        fakeDir.setUri("box:folder:" + boxParentId);
        fakeFile.setParent(fakeDir);
        fakeFile.setRegisteredApp(vabApplication);
        fakeFile.setUri(boxFileId);
        fakeFile.setIconName(vabApplication.getDefaultExtension());
        fakeFile.setPathString("Box" + vabId);

        return openSession(vabApplication.getId(), null,
                ViewFileOrigin.StorageProvider,
                fakeFile.getUri(),
                fakeFile.getParentUri(), "",
                fakeFile.getName(), sizes.getWidth(), sizes.getHeight(),
                fakeFile, blockOtherLoadings);
    }

    public FileSession createNewFile(final VabApplication application,
                                     final FileCreateCallback callback,
                                     final OpenLatchState blockOtherLoadings,
                                     final File fileToCreate,
                                     final Directory directory)
    {
        // Unlike openFile, a refusal here is reported through the callback and returns null
        // instead of throwing, after cancelling the latch state.
        if (!application.canCreate())
        {
            callback.onError(new SyvoVikException(
                    application.getName() + " cannot create new file",
                    AppContext.ERROR_CREATE_NOT_ALLOWED,
                    "File cannot be created - not enough permissions"));
            blockOtherLoadings.setCancelled(true);
            return null;
        }
        final ScreenSize sizes = AppContext.getInstance().getScreenSize();
        // The New origin sends the directory URI as parentUri plus the title; the empty file URI
        // is not sent.
        return openSession(application.getId(), "",
                ViewFileOrigin.New,
                "", directory.getUri(), "", fileToCreate.getName(),
                sizes.getWidth(), sizes.getHeight(), fileToCreate, blockOtherLoadings);
    }


    /**
     * Precondition: no session may be open. The request runs before the latch wait, so only the
     * creation of the session is held back, not the network call. Returns currentFile unchanged
     * (possibly null) whenever loading is cancelled or interrupted.
     */
    private FileSession openSession(final String openWith,
                                    final String vabId,
                                    final ViewFileOrigin origin,
                                    final String fileUri,
                                    final String parentUri,
                                    final String devicePath,
                                    final String title,
                                    final int screenWidth,
                                    final int screenHeight,
                                    final File sourceFile,
                                    final OpenLatchState blockOtherLoadings)
    {
        if (currentFile != null)
        {
            throw new VabException("FileSession already opened. Must be invalided first.");
        }

        final List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Callers pass either "" or null here when they have no vabId; both skip the parameter.
        if (!TextUtils.isEmpty(vabId))
        {
            params.add(new BasicNameValuePair("vabId", vabId));
        }

        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("openWith", openWith));
        params.add(new BasicNameValuePair("screenWidth", Integer.toString(screenWidth)));
        params.add(new BasicNameValuePair("screenHeight", Integer.toString(screenHeight)));
        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", AppContext.getInstance().getSession().getSessionSecret()));
        // The native client's capability string is extended with NOANNOTATION before it is sent.
        final String capabilities = DirectNative.getInstance().getCapabilities() + ";NOANNOTATION";
        params.add(new BasicNameValuePair("capabilities", capabilities));

        // External sends devicePath only. New sends parentUri. StorageProvider sends parentUri and
        // fileUri. A null origin reaches the final else and throws.
        if (origin == ViewFileOrigin.External)
        {
            params.add(new BasicNameValuePair("origin", "external"));
            params.add(new BasicNameValuePair("devicePath", devicePath));
        }
        else
        {
            params.add(new BasicNameValuePair("parentUri", parentUri));
            if (origin == ViewFileOrigin.New)
            {
                params.add(new BasicNameValuePair("origin", "new"));
            }
            else if (origin == ViewFileOrigin.StorageProvider)
            {
                params.add(new BasicNameValuePair("origin", "storage"));
                params.add(new BasicNameValuePair("fileUri", fileUri));
            }
            else
            {
                throw new InvalidParameterException("'origin' parameter does not have a valid value!");
            }
        }


        // The response cast assumes the VIEW_FILE request type yields a ViewFileDto.
        final ViewFileDto newAppsData = (ViewFileDto) webClient.requestWithBaseUrl("/viewFile",
                HTTP_GET, params, RequestType.VIEW_FILE);

        // Cancellation that arrives while the request was running discards the response, and no
        // session is created.
        if (blockOtherLoadings.isCancelled())
        {
            return currentFile;
        }

        // wait until other loadings release the latch before creating the session
        try
        {
            // The thread waits only when the latch state asks it to and it is not already
            // cancelled.
            if (blockOtherLoadings.shouldAwait() && !blockOtherLoadings.isCancelled())
            {
                log.debug("ApplicationsManager#launchFile CountDownLatch await(). " + blockOtherLoadings);
                blockOtherLoadings.getLatch().await();
                log.debug("ApplicationsManager#launchFile CountDownLatch released." + blockOtherLoadings);
            }
        }
        catch (InterruptedException e)
        {
            // An interruption ends the wait early. The interrupt flag is restored and no session
            // is created.
            log.warn("Count down latch interrupted on thread " + Thread.currentThread().getName());
            Thread.currentThread().interrupt();
            return currentFile;
        }

        // Checked again because cancellation can be set by another thread during the wait.
        if (blockOtherLoadings.isCancelled())
        {
            return currentFile;
        }

        // The manager passes itself as the SessionListener. Connection endpoints, keys, params and
        // the vabId all come from the server response, not from the caller's arguments.
        currentFile = new FileSession(this,
                newAppsData.getTcpIp(), newAppsData.getTcpPort(), newAppsData.getUdpIp(),
                newAppsData.getUdpPort(), newAppsData.getVabKey(), newAppsData.getClientKey(),
                title, openWith, newAppsData.getVabId(), newAppsData.getParams(), sourceFile);

        log.debug("Returning opened file : " + currentFile);

        return currentFile;
    }

    /**
     * Volatile so that a session set or cleared on one thread is seen by getCurrentFile and
     * openSession's guard on others.
     */
    private volatile FileSession currentFile;

    public FileSession getCurrentFile()
    {
        return currentFile;
    }

    /**
     * Only asks the session to invalidate itself; the field stays set until clearCurrentFile runs.
     */
    public void invalidateCurrentFile()
    {
        log.debug("Invalidate current open file.");
        if (currentFile != null)
        {
            currentFile.invalidate();
        }
    }

    /**
     * SessionListener callback that empties the slot, which lets the next openSession pass its
     * already-open check.
     */
    @Override
    public void clearCurrentFile()
    {
        currentFile = null;
    }

    /**
     * Sends remove as "true" or "false"; vabId is omitted when null or empty, as in openSession.
     */
    public StatusDto closeFile(final String vabId, final String uri, final boolean remove)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (!TextUtils.isEmpty(vabId))
        {
            params.add(new BasicNameValuePair("vabId", vabId));
        }

        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", AppContext.getInstance().getSession().getSessionSecret()));
        params.add(new BasicNameValuePair("uri", uri));
        params.add(new BasicNameValuePair("remove", String.valueOf(remove)));
        return (StatusDto) webClient.requestWithBaseUrl("/closeFile", HTTP_GET, params, RequestType.STATUS);
    }

    /**
     * Unlike closeFile, the note requests send only the session id, not the secret.
     */
    public StatusDto addNote(final String fileUri, final String noteText)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("fileUri", fileUri));
        params.add(new BasicNameValuePair("text", noteText));
        return (StatusDto) webClient.requestWithBaseUrl("/addNote", HTTP_GET, params, RequestType.STATUS);
    }

    public StatusDto editNote(final String noteEventId, final String newText)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("eventId", noteEventId));
        params.add(new BasicNameValuePair("text", newText));
        return (StatusDto) webClient.requestWithBaseUrl("/editNote", HTTP_GET, params, RequestType.STATUS);
    }

    public StatusDto removeNote(final String noteEventId)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("eventId", noteEventId));
        return (StatusDto) webClient.requestWithBaseUrl("/removeNote", HTTP_GET, params, RequestType.STATUS);
    }

    /**
     * Both optional filters fall back to "0". An empty or null fromEventId sends "0", and a null
     * filterEventType sends "0"; a value of 3 is sent as "3". pageNumber and pageSize are sent as
     * given.
     */
    public NotesListDto listNotes(final String fileUri,
                                  final int pageNumber,
                                  final int pageSize,
                                  final String fromEventId,
                                  final Integer filterEventType)
    {
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fileUri", fileUri));
        params.add(new BasicNameValuePair("sessionId", AppContext.getInstance().getSession().getSessionId()));
        params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
        params.add(new BasicNameValuePair("pageNumber", String.valueOf(pageNumber)));
        params.add(new BasicNameValuePair("startFromEventId",
                TextUtils.isEmpty(fromEventId) ? "0" : fromEventId));
        params.add(new BasicNameValuePair("filterByEventType", filterEventType == null ?
                "0" :
                String.valueOf(filterEventType.intValue())));
        return (NotesListDto) webClient.requestWithBaseUrl("/listEvents", HTTP_GET, params,
                RequestType.NOTES_LIST);
    }
}
