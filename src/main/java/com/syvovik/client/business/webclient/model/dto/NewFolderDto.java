package com.syvovik.client.business.webclient.model.dto;

/**
 * Represents the folder returned when creating a new folder in a cloud storage. 
 */
public class NewFolderDto extends FileOperationStatusDto {
    /**
     * URI of the newly created folder, the only value this class exposes.
     */
    private String uri;

    public final String getUri() {
        return uri;
    }
}
