/*
 * Holds what a viewer needs beyond the base item: where the view request came from, a linked
 * application, a file error that marks the item broken, and share info that marks it shared. Name
 * helpers split the name at its last dot. The display path is either set directly or built from
 * the chain of parent directories and then kept in a field.
 */
package com.syvovik.client.business.service.filesystem.model;

import android.text.TextUtils;

import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.vab.VabApplication;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewableItem extends GenericItem {
    protected FileSystemRequests.ViewFileOrigin origin;
    protected VabApplication registeredApp;

    protected FileError fileError;

    protected ShareInfoDto shareInfo;

    private static final long serialVersionUID = 2089222178999659599L;

    public ViewableItem(PermissionsDto permissions) {
        super(permissions);
    }

    public void setFileOrigin(FileSystemRequests.ViewFileOrigin origin) {
        this.origin = origin;
    }

    public FileSystemRequests.ViewFileOrigin getFileOrigin() {
        return origin;
    }

    public VabApplication getApplication() {
        return registeredApp;
    }

    public void setRegisteredApp(VabApplication registeredApp) {
        this.registeredApp = registeredApp;
    }

    public VabApplication getRegisteredApp() {
        return registeredApp;
    }

    /**
     * Splits at the last dot, so "a.b.txt" gives "a.b", and a name without a dot comes back
     * unchanged.
     */
    public String getNameWithoutExtension() {
        return !this.name.contains(".") ? this.name : this.name.substring(0, this.name.lastIndexOf('.'));
    }

    /**
     * Uses the last dot, so "a.b.txt" gives "txt". A name ending in a dot, or one with no dot,
     * gives "".
     */
    public String getExtension() {
        return this.name.contains(".") ? this.name.substring(this.name.lastIndexOf('.') + 1) : "";
    }

    /**
     * Sets the path string for this item, with every "/" replaced by the path divider.
     */
    public void setPathString(String pathString) {
        this.pathString = new StringBuilder(pathString.replace("/", PATH_DIVIDER));
    }

    /**
     * A path set earlier wins. Otherwise the path is built from the ancestors' names, root first,
     * and the item's own name is not included. The built path is stored in the field, so later
     * calls return that same builder, and changes a caller makes to it alter the stored path.
     * Returns null when there is no parent or the parent has no URI.
     */
    public StringBuilder getPathString() {
        StringBuilder pathString;
        if (!TextUtils.isEmpty(this.pathString)) {
            pathString = this.pathString;
        } else {
            if (getParent() != null && getParent().getUri() != null) {
                List<String> pathList = new ArrayList<>();
                pathString = new StringBuilder();
                Directory ancestor = parent;
                // Stops at the first ancestor with a null name, so a nameless root adds no
                // segment.
                while (ancestor != null && null != ancestor.getName()) {
                    pathList.add(ancestor.getName());
                    ancestor = ancestor.getParent();
                }
                // Names were collected nearest first, so this loop runs backwards. A parent "b"
                // under "a" gives the list [b, a] and the path "a / b", with no divider after the
                // last name.
                for (int i = pathList.size() - 1; i >= 0; i--) {
                    pathString.append(pathList.get(i));
                    if (i != 0) {
                        pathString.append(PATH_DIVIDER);
                    }
                }
                this.pathString = pathString;
            } else {
                return null;
            }
        }
        return pathString;
    }

    public ShareInfoDto getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(ShareInfoDto shareInfo) {
        this.shareInfo = shareInfo;
    }

    public boolean isShared() {
        return shareInfo != null;
    }

    public boolean isBroken() {
        return fileError != null;
    }

    public FileError getFileError() {
        return fileError;
    }

    public void setFileError(FileError fileError) {
        this.fileError = fileError;
    }

    /**
     * Empty until setPathString is called or getPathString builds the path from the parents.
     */
    private StringBuilder pathString;
    private static final String PATH_DIVIDER = " / ";
}
