package com.syvovik.client.business.webclient.model.dto;

import com.syvovik.client.business.service.filesystem.model.FileError;

import java.io.Serializable;

/**
 * One file system entry as sent by the server (listings, metadata, share results). lastModified
 * is in seconds; numBytes is text. shareInfo and fileError are null when absent.
 */
public class FileItemDto extends StatusDto implements Serializable {

    private static final long serialVersionUID = 1L;

    public String type;
    public String name;
    public String uri;
    public String parentUri;
    public PermissionsDto permissions;
    public String specialIcon;
    public String accountId;
    public ShareInfoDto shareInfo;
    public long lastModified;
    public String numBytes;
    public FileError fileError;
}
