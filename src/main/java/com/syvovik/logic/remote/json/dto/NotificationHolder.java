package com.syvovik.logic.remote.json.dto;

/**
 * An object that holds a notification.
 */
public interface NotificationHolder {
    /**
     * Implemented by status replies that can carry a notification alongside the status.
     */
    NotificationDto getNotification();
}
