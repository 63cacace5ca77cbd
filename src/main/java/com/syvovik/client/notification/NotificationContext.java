/*
 * Screens that can host notifications, each with an array of notification class codes it does not
 * support and a settable file URI.
 */
package com.syvovik.client.notification;

public enum NotificationContext {

    SHARED_FOLDER(new int[] { 106, 107, 108 }),

    FILE_BROWSER(new int[] { 106, 107, 108 }),

    /**
     * An empty array excludes no notification class.
     */
    FILE_STREAMING(new int[] {}),

    FILE_SPACE(new int[] {}),

    SETTINGS(new int[] { 106, 107, 108 }),

    RECENT_FILES(new int[] { 106, 107, 108 }),

    ;

    /**
     * Each enum constant is a single shared instance, so setting this array or fileURI changes it
     * for every user of that constant.
     */
    private int[] unsupportedNotificationClasses;

    private String fileURI;

    private NotificationContext(int[] unsupportedNotificationClasses) {
        this.unsupportedNotificationClasses = unsupportedNotificationClasses;
    }

    public int[] getUnsupportedNotificationClasses() {
        return unsupportedNotificationClasses;
    }

    public void setUnsupportedNotificationClasses(int[] unsupportedNotificationClasses) {
        this.unsupportedNotificationClasses = unsupportedNotificationClasses;
    }

    public String getFileURI() {
        return fileURI;
    }

    public void setFileURI(String fileURI) {
        this.fileURI = fileURI;
    }

}
