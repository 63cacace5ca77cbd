/*
 * Prepares a file for viewing. handleExecution records a start time, logs an analytics event when
 * a shared file is opened for the first time, and fetches the ViewFileDto. It then fills in the
 * file's registered application if it is missing and, for recent files on tablets, refreshes the
 * file's metadata. Finally it publishes a sticky event asking for the file's visible notification
 * to be dismissed. The ViewableItem is changed in place and exposed through getFile, and the start
 * time through getStartTimeTimestamp.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.model.RecentFile;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.ViewFileDto;
import com.syvovik.client.notification.EventDispatcher;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.ActionType;
import com.syvovik.client.notification.model.DismissNotificationAction;
import com.syvovik.client.notification.model.Event;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * {@link BackgroundTask} implementation which retrieves the basic file
 * information related to a specific file.
 *
 */
public class ViewFileTask extends
        BackgroundTask<ViewFileDto, Integer, GenericResponseHandler<ViewFileDto>> {


    /**
     * Wall-clock milliseconds set at the start of handleExecution; it stays 0 until then.
     */
    private long longStartTime;
    /**
     * Shared with the caller: handleExecution may set its registered app and its meta and share
     * info. The same object is also attached to the dismiss action.
     */
    private ViewableItem file;

    public ViewFileTask(final ViewableItem file) {
        this.file = file;
    }

    @Override
    public boolean isForceCancellable() {
        return false;
    }

    @Override
    protected Result<ViewFileDto> handleExecution()
            throws VabException, SyvoVikException,
            InterruptedException, InvalidResponseException, IOException {

        // Taken before any remote call, so the measured span covers analytics, the view-file
        // lookup and the metadata refresh.
        longStartTime = System.currentTimeMillis();


        // Runs before getViewFileInfo, so the event is logged even if that lookup then throws.
        performAnalytics(file);

        Result<ViewFileDto> result = new Result<ViewFileDto>();

        ViewFileDto viewFileDto = SyvoVikLogic.getInstance()
                .getFileSystemTasks().getViewFileInfo(file);

        // An application already set on the file is kept. A missing one is looked up by the actual
        // filename from the response, so a null viewFileDto would throw here.
        if (file.getApplication() == null) {
            file.setRegisteredApp(SyvoVikLogic.getInstance().getApplicationsManager()
                    .getApplicationByFileName(viewFileDto.getActualFilename()));
        }

        // The device type is compared case-insensitively, so "Tablet" also matches. Files that are
        // not a RecentFile skip the extra metadata call.
        if (SyvoVikApplication.getInstance().getDeviceType().equalsIgnoreCase("tablet") &&
                file instanceof RecentFile) {
            FileItemDto fileMeta = SyvoVikLogic.getInstance().getFileSystemTasks()
                    .metadata(file.getUri(), false);
            FileFactory.updateWithMetaAndSharedInfo(file, fileMeta);
        }


        result.setPayload(viewFileDto);

        // Published only after every lookup succeeds; an exception earlier leaves the notification
        // untouched.
        dismissRelatedVisibleNotification();

        return result;

    }

    /**
     * Builds a sticky event with a fresh random message id and one automatic
     * DISMISS_VISIBLE_NOTIFICATION action bound to the file, then publishes it through the
     * EventDispatcher singleton.
     */
    private void dismissRelatedVisibleNotification() {
        Event event = new Event();
        event.setMessageId(UUID.randomUUID().toString());
        event.setSticky(true);
        event.setType("dismissVisibleNotification");

        event.setTimeoutMs(Event.DEFAULT_TIMEOUT_MS);
        long currentTimeMillis = System.currentTimeMillis();
        // Time and expiry are stored in whole seconds, with the expiry DEFAULT_TIMEOUT_MS after
        // the current time. toSeconds truncates, so for example 12,999 ms becomes 12 s.
        event.setTime(TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis));
        event.setExpires(TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis + Event.DEFAULT_TIMEOUT_MS));

        List<Action> actions = new ArrayList<Action>();
        DismissNotificationAction dismissAction = new DismissNotificationAction();
        dismissAction.setType(ActionType.DISMISS_VISIBLE_NOTIFICATION);
        dismissAction.setAutomatic(true);
        dismissAction.setFileResource(file);

        actions.add(dismissAction);
        event.setActions(actions);
        EventDispatcher.getInstance().publish(event);
    }

    /**
     * Logs only when share info exists, the file is shared and the opened flag of the share info
     * is false. The null check comes first, so reading opened cannot throw.
     */
    private void performAnalytics(ViewableItem file) {
        if (file.getShareInfo() != null &&
                file.isShared() && !file.getShareInfo().opened) {
            Tracker.get().logEventWithParams("Shared file opened for the first time");
        }
    }

    public ViewableItem getFile() {
        return file;
    }

    /**
     * Returns 0 if called before handleExecution has run.
     */
    public long getStartTimeTimestamp() {
        return longStartTime;
    }
}
