/*
 * Listing result that inherits the MetadataDto fields and adds entries read from the JSON member
 * "contents". Each entry is a FileItemDto with its own uri, name, size, modification data,
 * permissions, type and icon fields.
 */
package com.syvovik.logic.remote.json.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FilesListDto extends MetadataDto {

    /**
     * The JSON key is contents, so renaming this field does not change what is read.
     */
    @SerializedName("contents")
    private List<FileItemDto> items;

    public final List<FileItemDto> getItems() {
        return items;
    }

    public static class FileItemDto {
        
        private String accountId;

        private String uri;

        private String name;
        
        private String lastModifiedReadable;
        
        /**
         * Kept as a string here, whereas MetadataDto stores numBytes as a long.
         */
        private String numBytes;
        
        private long lastModified;
        
        /**
         * Resolves to the PermissionsDto of this package, not the one MetadataDto imports, so an
         * entry's getPermissions and the inherited getPermissions return different types.
         */
        private PermissionsDto permissions;
        
        private String type;

        private String specialIcon;

        public final String getAccountId() {
            return accountId;
        }

        public final String getUri() {
            return uri;
        }

        public final String getName() {
            return name;
        }

        public final String getLastModifiedReadable() {
            return lastModifiedReadable;
        }

        public final String getNumBytes() {
            return numBytes;
        }

        public final PermissionsDto getPermissions() {
            return permissions;
        }

        public final String getType() {
            return type;
        }


        public final String getSpecialIcon() {
            return specialIcon;
        }

        @Override
        public String toString() {
            return "FileItemDto [accountId=" + accountId + ", uri=" + uri + ", name=" + name + ", lastModifiedReadable="
                    + lastModifiedReadable + ", numBytes=" + numBytes + ", lastModified=" + lastModified + ", permissions="
                    + permissions + ", type=" + type + ", specialIcon=" + specialIcon + "]";
        }
    }

}
