/*
 * Carries out the action attached to a notification, either when the user taps it or automatically
 * when it is shown. handleAction routes on the action type to a handler. The handler starts an
 * activity, shows an in-app web view, or calls back a listener registered for the current
 * NotificationContext. One shared instance holds two maps of these listeners, keyed by context,
 * which screens fill and empty through the register and unregister methods.
 */
package com.syvovik.client.notification;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.OpenURLAction;
import com.syvovik.client.notification.model.ShareInfoChangedAction;
import com.syvovik.client.notification.model.ViewFileAction;
import com.syvovik.client.presentation.ActivityStateAware;

import java.util.HashMap;
import java.util.Map;

public class EventActionEngine {

    private static final Logger LOGGER = Logger.getInstance(EventActionEngine.class);

    /**
     * Eagerly created shared instance; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final EventActionEngine INSTANCE = new EventActionEngine();
    /**
     * One listener per context: registering again for the same context replaces the earlier one,
     * and the handlers skip any context that has no entry.
     */
    private Map<NotificationContext, OnFileNotExistsListener> fileNotExistsListeners = new HashMap<>();
    private Map<NotificationContext, OnShareInfoChangedListener> sharedInfoChangedListeners = new HashMap<>();

    private EventActionEngine(){ }

    /**
     * Action types without a case, such as UNKNOWN, fall out of the switch and do nothing. Each
     * case casts to the concrete class its type implies, so a FILE_NOT_EXISTS action has to be a
     * ViewFileAction.
     */
    public void handleAction(Action action, Activity context, NotificationContext notificationContext) {
        switch (action.getType()) {
            case VIEW_FILE:
                handleViewFileAction((ViewFileAction) action, context, notificationContext);
                break;
            case SHARE_INFO_CHANGED:
                handleShareInfoChangedAction((ShareInfoChangedAction) action, context, notificationContext);
                break;
            case FILE_NOT_EXISTS:
                handleFileNotExistAction((ViewFileAction) action, context, notificationContext);
                break;
            case OPEN_URL:
                handleOpenUrlAction((OpenURLAction)action, context, notificationContext);
        }
    }

    private void handleOpenUrlAction(final OpenURLAction action, Activity context, NotificationContext notificationContext) {
        LOGGER.d("Handling openUrl action for context=%s and screen=%s", notificationContext.name(), context.getClass().getSimpleName());

        // External URLs go to whatever app handles ACTION_VIEW, in a new task. In-app URLs require
        // the hosting activity to implement ActivityStateAware, which renders them in a web view.
        if (!action.isOpenInApp()){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ActivityStateAware activity = (ActivityStateAware) context;
            activity.showWebView(action.getUrl());
        }
    }

    private void handleShareInfoChangedAction(ShareInfoChangedAction action, Activity context, NotificationContext notificationContext) {
        LOGGER.d("Handling shareInfoChanged action for context=%s and screen=%s",
                notificationContext.name(), context.getClass().getSimpleName());

        // The listener fires only when the screen's file URI equals the action's resource id, so
        // changes to other files are ignored.
        if (notificationContext.getFileURI().equals(action.getResourceId())) {
            OnShareInfoChangedListener listener = sharedInfoChangedListeners.get(notificationContext);
            if (listener != null) {
                listener.onShareInfoChanged(action.getFileResource());
            }
        }
    }

    private void handleFileNotExistAction(ViewFileAction action, Activity context, NotificationContext notificationContext) {
        LOGGER.d("Handling fileNotExists action for context +" + notificationContext.name() + " and screen=" + context.getClass().getSimpleName());
        ViewableItem file = action.getFileResource();
        // Streaming and file screens react only to their own file, the shared folder screen reacts
        // to any missing file, and other contexts do nothing.
        switch (notificationContext) {
            case FILE_STREAMING:
            case FILE_SPACE:
                if (notificationContext.getFileURI().equals(file.getUri())) {
                    OnFileNotExistsListener listener = fileNotExistsListeners.get(notificationContext);
                    if (listener != null) {
                        listener.onFileNotExists();
                    }
                }
                break;
            case SHARED_FOLDER:
                OnFileNotExistsListener listener = fileNotExistsListeners.get(notificationContext);
                if (listener != null) {
                    listener.onFileNotExists();
                }
                break;
        }
    }

    private void handleViewFileAction(final ViewFileAction action, Activity context, NotificationContext notificationContext) {
        LOGGER.d("Handling viewFile action for context +" + notificationContext.name() + " and screen=" + context.getClass().getSimpleName());

        // The intent action and the extra key are both read from string resources, so the
        // receiving activity has to be declared for that same action. SINGLE_TOP lets a streaming
        // screen already on top receive the new file instead of stacking another copy.
        Intent intent = new Intent(context.getString(R.string.streaming_action));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ViewableItem file = action.getFileResource();
        intent.putExtra(context.getString(R.string.file_extra), file);
        context.startActivity(intent);
    }

    public static EventActionEngine getInstance() {
        return INSTANCE;
    }

    public void registerFileNotExistsListener(OnFileNotExistsListener onFileNotExistsListener, NotificationContext notificationContext) {
        fileNotExistsListeners.put(notificationContext, onFileNotExistsListener);
    }

    public void unregisterFileNotExistsListener(NotificationContext notificationContext) {
        fileNotExistsListeners.remove(notificationContext);
    }

    public void registerSharedInfoChangedListener(OnShareInfoChangedListener shareInfoChangedListener, NotificationContext notificationContext) {
        sharedInfoChangedListeners.put(notificationContext, shareInfoChangedListener);
    }

    public void unregisterSharedInfoChangedListener(NotificationContext notificationContext) {
        sharedInfoChangedListeners.remove(notificationContext);
    }
}
