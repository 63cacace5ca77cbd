/*
 * Status of a storage registration that also carries a notification, exposed through
 * NotificationHolder.
 */
package com.syvovik.logic.remote.json.dto;

public class RegisterStorageDto extends StatusDto implements NotificationHolder {
    
    private NotificationDto notification;

    @Override
    public final NotificationDto getNotification() {
        return notification;
    }

}
