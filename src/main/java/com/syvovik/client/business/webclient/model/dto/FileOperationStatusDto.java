/*
 * Result of a file operation: a StatusDto plus the new URI and new name as public fields, and the
 * affected FileItemDto through a getter.
 */
package com.syvovik.client.business.webclient.model.dto;

public class FileOperationStatusDto extends StatusDto {
    public String newUri;
    public String newName;
    private FileItemDto resource;

    public FileItemDto getResource() {
        return resource;
    }
}
