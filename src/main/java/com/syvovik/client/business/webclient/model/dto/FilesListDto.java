/*
 * One folder listing: the folder's name, uri, hash and storageUri, its permissions, and its child
 * items.
 */
package com.syvovik.client.business.webclient.model.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FilesListDto {

    public String name;
    public String uri;
    public String hash;
    public String storageUri;
    public PermissionsDto permissions;

    /**
     * The JSON key "contents" fills this list. Each element is parsed as a FileItemDto.
     */
    @SerializedName("contents")
    public List<FileItemDto> items;
}
