package com.syvovik.client.notification.model;

import com.syvovik.client.business.service.filesystem.model.ViewableItem;

/**
 * Tells the screen showing resourceId that the share info of that file changed; fileResource
 * holds the updated file.
 */
public class ShareInfoChangedAction extends Action {

    private static final long serialVersionUID = 1L;

    private String resourceId;
    private ViewableItem fileResource;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public ViewableItem getFileResource() {
        return fileResource;
    }

    public void setFileResource(ViewableItem fileResource) {
        this.fileResource = fileResource;
    }

    @Override
    public String toString() {
        return "ShareInfoChangedAction{resourceId=" + resourceId + ", fileResource=" + fileResource + '}';
    }
}
