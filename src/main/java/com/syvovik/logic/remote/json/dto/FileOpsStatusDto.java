/*
 * Result of a file operation that extends the status with a settable cache-dirty flag, a settable
 * notification exposed through NotificationHolder, and a file item read through getResource.
 */
package com.syvovik.logic.remote.json.dto;

import com.syvovik.logic.remote.json.dto.FilesListDto.FileItemDto;

public class FileOpsStatusDto extends StatusDto implements NotificationHolder {

    private boolean cacheDirty;

    private NotificationDto notification;

    private FileItemDto resource;

    public final boolean isCacheDirty() {
        return cacheDirty;
    }

    public final void setCacheDirty(boolean cacheDirty) {
        this.cacheDirty = cacheDirty;
    }

    @Override
    public final NotificationDto getNotification() {
        return notification;
    }

    public final void setNotification(NotificationDto notification) {
        this.notification = notification;
    }

    public final FileItemDto getResource() {
        return resource;
    }
}
