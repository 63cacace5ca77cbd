package com.syvovik.client.notification.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A notification pushed by the server (or built locally). time and expires are in seconds. The
 * queue of events is persisted, so it must stay Serializable, and so must its actions.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * How long a non-sticky notification stays on screen; no JSON field sets it.
     */
    public static final long DEFAULT_TIMEOUT_MS = 6000L;

    private String messageId;
    private String type;
    private String line1;
    private String line2;
    private long time;
    private long expires;
    private boolean sticky;
    private String iconName;
    private String event;
    private int notificationClass;
    private List<Action> actions = new ArrayList<Action>();
    private long timeoutMs = DEFAULT_TIMEOUT_MS;

    private long startedShowingTime;
    private long showingTimeMs;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getLine2() {
        return line2;
    }

    public void setLine2(String line2) {
        this.line2 = line2;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public boolean isSticky() {
        return sticky;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    /**
     * @return the analytics event name, or null.
     */
    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getNotificationClass() {
        return notificationClass;
    }

    public void setNotificationClass(int notificationClass) {
        this.notificationClass = notificationClass;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Marks the moment the event is put on screen; setShowingTimeMs() measures from it.
     */
    public void initStartedShowingTime() {
        startedShowingTime = System.currentTimeMillis();
        showingTimeMs = 0;
    }

    /**
     * Stores how long the event has been shown since initStartedShowingTime().
     */
    public void setShowingTimeMs() {
        showingTimeMs = System.currentTimeMillis() - startedShowingTime;
    }

    public long getShowingTimeMs() {
        return showingTimeMs;
    }

    @Override
    public String toString() {
        return "Event{messageId=" + messageId + ", type=" + type + ", notificationClass="
                + notificationClass + ", sticky=" + sticky + ", actions=" + actions + '}';
    }
}
