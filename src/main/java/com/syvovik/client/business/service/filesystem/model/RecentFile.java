/*
 * A viewable item for a recently opened file that also carries a session id, a session state
 * string and screen dimensions. The is* checks compare the state against fixed strings, so
 * setVabState must be called first; with no state set they throw NullPointerException. Recent
 * files are created non-shareable.
 */
package com.syvovik.client.business.service.filesystem.model;

import com.syvovik.client.business.webclient.model.dto.PermissionsDto;

public class RecentFile extends ViewableItem {

    private static final long serialVersionUID = 8309181097419362115L;

    private static final String STATE_STARTING = "STARTING";

    /**
     * isOpened matches the state string "CONNECTED".
     */
    private static final String STATE_OPENED = "CONNECTED";

    private static final String STATE_PAUSED = "PAUSED";

    private static final String STATE_CLOSED = "CLOSED";

    private String vabState;

    private String vabId;

    private int screenWidth;

    private int screenHeight;

    /**
     * Private, so every instance goes through the no-argument constructor with a fresh DTO, which
     * is then made non-shareable.
     */
    private RecentFile(PermissionsDto permissions) {
        super(permissions);
        permissions.setShareable(false);
    }

    public RecentFile() {
        this(new PermissionsDto());
    }

    public boolean isStarting() {
        return vabState.equals(STATE_STARTING);
    }

    public boolean isOpened() {
        return vabState.equals(STATE_OPENED);
    }

    public boolean isPaused() {
        return vabState.equals(STATE_PAUSED);
    }

    public boolean isClosed() {
        return vabState.equals(STATE_CLOSED);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public String getVabId() {
        return vabId;
    }

    public void setVabState(String vabState) {
        this.vabState = vabState;
    }

    public void setVabId(String vabId) {
        this.vabId = vabId;
    }

    @Override
    public String toString() {
        // The parent is printed with its full toString, which for a Directory includes its cached
        // children.
        return "RecentFile [origin=" + origin + ", vabState=" + vabState
                + ", vabId=" + vabId + ", screenWidth=" + screenWidth
                + ", screenHeight=" + screenHeight + ", registeredApp="
                + registeredApp + ", name=" + name + ", iconName=" + iconName
                + ", uri=" + uri + ", parent=" + parent + ", size=" + size
                + ", date=" + date + ", dateString=" + dateString
                + ", sizeString=" + formattedSize + ", unitFormatter=" + unitFormatter
                + ", type=" + type + ", sortOption=" + sortOption
                + ", permissions=" + permissions + "]";
    }

}
