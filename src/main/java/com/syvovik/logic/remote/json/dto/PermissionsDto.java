/*
 * Serializable set of six boolean permissions for an item, each with a getter and a setter; all
 * are false until set.
 */
package com.syvovik.logic.remote.json.dto;

import java.io.Serializable;

public class PermissionsDto implements Serializable {
    /**
     * Fixed serial version, so serialized forms stay readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 7962619391339837493L;

    private boolean attachToEmail;

    private boolean rename;

    private boolean edit;

    private boolean delete;

    private boolean read;

    /**
     * The getter is canShare while the setter is setShareable, and the other getters also use can
     * or is prefixes rather than get.
     */
    private boolean shareable;

    public boolean isAttachToEmail() {
        return attachToEmail;
    }

    public void setAttachToEmail(boolean attachToEmail) {
        this.attachToEmail = attachToEmail;
    }

    public boolean canRename() {
        return rename;
    }

    public void setRename(boolean rename) {
        this.rename = rename;
    }

    public boolean canEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public boolean canDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean canRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean canShare() {
        return shareable;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }
}
