/*
 * Decides whether an event may appear on the screen described by a NotificationContext. The check
 * runs in two stages. First, the context's unsupported classes reject the event outright. Then
 * classes 106, 107 and 108 are shown only when the context has a file URI equal to the one in the
 * event's first action. Anything that passes both stages goes through allowNotification, which
 * logs and returns true.
 */
package com.syvovik.client.notification;

import android.text.TextUtils;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.model.Action;
import com.syvovik.client.notification.model.ActionType;
import com.syvovik.client.notification.model.Event;
import com.syvovik.client.notification.model.ViewFileAction;

import java.util.ArrayList;
import java.util.List;

public class ContextBasedEventFilter {

    private final static Logger LOGGER = Logger.getInstance(ContextBasedEventFilter.class);

    /**
     * Notification class codes compared against Event.getNotificationClass(); the constructor
     * copies their values into the list, so later changes to these fields do not alter the filter.
     */
    public int INCOMING_SHARE = 100;
    public int NEW_EDITOR_OPENED_SHARED_FILE = 101;
    public int EDITOR_LEFT_SHARED_FILE = 102;
    public int OWNER_DELETED_SHARED_FILE = 103;
    public int OWNER_REMOVED_YOU_FROM_SHARED_FILE = 104;
    public int SOMEONE_SHARED_YOUR_FILE = 105;
    public int READ_ONLY_FILE_IN_USE = 106;
    public int READ_ONLY_FILE_WAS_CHANGED = 107;
    public int FILE_AVAILABLE_FOR_EDITING = 108;

    /**
     * Classes whose display is gated by the screen's file URI in isAllowedOnContext.
     */
    private ArrayList<Integer> notificationClassArray;

    public ContextBasedEventFilter() {
        notificationClassArray = new ArrayList<>();

        // add notifications that should only appear when the screen's fileUrl matches the event's fileUrl
        notificationClassArray.add(READ_ONLY_FILE_IN_USE);
        notificationClassArray.add(READ_ONLY_FILE_WAS_CHANGED);
        notificationClassArray.add(FILE_AVAILABLE_FOR_EDITING);

    }

    /**
     * Returns false for an unsupported class, an UNKNOWN first action, or a file-scoped event
     * whose URI differs from the screen's, and true otherwise. For example, a class 107 event with
     * action URI y on a screen with file URI x is rejected, while on a screen with no file URI the
     * URI check is skipped entirely.
     */
    public boolean isAllowedOnContext(Event event, NotificationContext context) {


        boolean allowed = false;

        LOGGER.d("filtering [class=" + event.getNotificationClass() + "] for context=" + context.name());

        //check if notification is supported on that screen
        for (int notificationClass : context.getUnsupportedNotificationClasses()) {
            if (event.getNotificationClass() == notificationClass) {
                LOGGER.d("Notification [class=" + event.getNotificationClass() + "] not supported on current context: " + context.name());
                return allowed;
            }
        }

        /*
         *
         *   Handle the event for specific view which display some notification only if the fileURl matches the one from the event
         *
         */
        if (notificationClassArray.contains(event.getNotificationClass()) && !TextUtils.isEmpty(context.getFileURI())){
            // A null action list counts as a match, and an empty one falls through to the final
            // allow.
            List<Action> actions = event.getActions();
            if (actions == null) {
                return allowNotification(event, context);
            }
            if (!actions.isEmpty()){
                Action action = event.getActions().get(0);
                if (ActionType.UNKNOWN == action.getType()) {
                    LOGGER.d("Ignoring unknown action.");
                    return allowed;
                }
                // Any first action that is not UNKNOWN is read as a ViewFileAction here to get its
                // file URI.
                ViewFileAction viewFileAction = (ViewFileAction) action;
                ViewableItem eventFileResource = viewFileAction.getFileResource();
                if (eventFileResource.getUri()
                        .equals(context.getFileURI())) {
                    LOGGER.d("The notification has the same file URI.");
                    return allowNotification(event, context);
                } else {
                    LOGGER.d("The currently opened file URI is different then the one from the event ");
                    return allowed;
                }
            }
        }

        allowed = allowNotification(event, context);

        return allowed;
    }

    /**
     * Single exit for every accepted path, so the pass is logged once per allowed event.
     */
    private boolean allowNotification(Event event, NotificationContext context) {
        LOGGER.d("Notification  [class = " + event.getNotificationClass() + "] has passed the ContextBasedEventFilter for current screen = " + context.name());
        return true;
    }
}
