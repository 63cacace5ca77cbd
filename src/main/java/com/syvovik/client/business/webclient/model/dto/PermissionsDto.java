/*
 * Actions allowed on a file, as eleven boolean flags with can... accessors. The duplicate flag is
 * a public field with no accessor. equals, compareTo and hashCode all use the same eleven flags in
 * the same order. Because of that, equal objects compare as 0 and share a hash, so instances work
 * as keys in sorted and hashed collections.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.io.Serializable;

public class PermissionsDto implements Serializable, Comparable<PermissionsDto> {

    private static final long serialVersionUID = 7962619391339837493L;
    private boolean rename;
    private boolean modify; // "edit"
    private boolean delete;
    private boolean read;
    private boolean move;
    /**
     * canEmailLink returns this flag, and setShareable is the only setter in the class.
     */
    private boolean shareable; // "Email link"
    private boolean shareFile;
    private boolean unshareFile;
    private boolean attachToEmail;
    public boolean duplicate;
    private boolean copy;

    public boolean canAttachToEmail() {
        return attachToEmail;
    }

    public boolean canRename() {
        return rename;
    }

    public boolean canModify() {
        return modify;
    }

    public boolean canDelete() {
        return delete;
    }

    public boolean canRead() {
        return read;
    }

    public boolean canMove() {
        return move;
    }

    public boolean canEmailLink() {
        return shareable;
    }

    public boolean canCopy() {
        return copy;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public boolean canShareFile() {
        return shareFile;
    }

    public boolean canUnshareFile() {
        return unshareFile;
    }

    @Override
    public boolean equals(Object obj) {
        // Two objects are equal only when compareTo returns 0, that is, when all eleven flags
        // match.
        boolean res = obj instanceof PermissionsDto && this.compareTo((PermissionsDto) obj) == 0;
        return res;
    }

    @Override
    public int compareTo(PermissionsDto another) {
        int c = Boolean.valueOf(rename).compareTo(Boolean.valueOf(another.rename));
        if (c == 0) {
            c = Boolean.valueOf(modify).compareTo(Boolean.valueOf(another.modify));
            if (c == 0) {
                c = Boolean.valueOf(delete).compareTo(Boolean.valueOf(another.delete));
                if (c == 0) {
                    c = Boolean.valueOf(read).compareTo(Boolean.valueOf(another.read));
                    if (c == 0) {
                        c = Boolean.valueOf(move).compareTo(Boolean.valueOf(another.move));
                        if (c == 0) {
                            c = Boolean.valueOf(shareable).compareTo(Boolean.valueOf(another.shareable));
                            if (c == 0) {
                                c = Boolean.valueOf(shareFile).compareTo(Boolean.valueOf(another.shareFile));
                                if (c == 0) {
                                    c = Boolean.valueOf(unshareFile).compareTo(Boolean.valueOf(another.unshareFile));
                                    if (c == 0) {
                                        c = Boolean.valueOf(attachToEmail).compareTo(
                                                Boolean.valueOf(another.attachToEmail));
                                        if (c == 0) {
                                            c = Boolean.valueOf(duplicate).compareTo(Boolean.valueOf(another.duplicate));
                                            if (c == 0) {
                                                c = Boolean.valueOf(copy).compareTo(Boolean.valueOf(another.copy));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return c;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each flag in the same order, multiplies by 31 and adds 1 or 0. With
        // all flags false this gives 31^11, wrapped in int arithmetic.
        final int prime = 31;
        int result = 1;
        result = prime * result + (rename ? 1 : 0);
        result = prime * result + (modify ? 1 : 0);
        result = prime * result + (delete ? 1 : 0);
        result = prime * result + (read ? 1 : 0);
        result = prime * result + (move ? 1 : 0);
        result = prime * result + (shareable ? 1 : 0);
        result = prime * result + (shareFile ? 1 : 0);
        result = prime * result + (unshareFile ? 1 : 0);
        result = prime * result + (attachToEmail ? 1 : 0);
        result = prime * result + (duplicate ? 1 : 0);
        result = prime * result + (copy ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints seven of the flags and labels modify as "edit".
        return "PermissionsDto [rename=" + rename + ", edit=" + modify + ", delete=" + delete + ", read=" + read
                + ", shareable=" + shareable + ", attachToEmail=" + attachToEmail + ", copy=" + copy + "]";
    }

}
