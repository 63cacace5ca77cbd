/*
 * Share details for a file: a StatusDto plus ownership flags, the share id, the owner, and the
 * people it is shared with.
 */
package com.syvovik.client.business.webclient.model.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ShareInfoDto extends StatusDto implements Serializable {

    public static class ShareeDto implements Serializable {
        public String shareId;
        public UserDto sharee;
        /**
         * "new" is a Java keyword, so the JSON key "new" is bound to newFlag.
         */
        @SerializedName("new")
        public boolean newFlag;

        @Override
        public String toString() {
            // Prints only newFlag, not shareId or sharee.
            return "ShareeDto{" + ", new=" + newFlag + '}';
        }
    }

    public boolean owned;
    public boolean opened;
    public boolean changed;
    public String shareId;
    public UserDto owner;
    public List<ShareeDto> sharedWith;

}
