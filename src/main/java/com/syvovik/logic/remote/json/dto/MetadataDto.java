/*
 * Common metadata of a storage item: account, uri, name, hash, provider, size, timestamps, parent
 * and storage uris, and permissions. Only some fields have getters; uri, name, hash and
 * permissions are protected so subclasses can reach them.
 */
package com.syvovik.logic.remote.json.dto;

import com.syvovik.client.business.webclient.model.dto.PermissionsDto;

public class MetadataDto {
    
    private String accountId;

    protected String uri;

    protected String name;

    protected String hash;

    private String providerType;

    private String lastModifiedReadable;

    private long numBytes;

    private String type;

    private String parentUri;

    private long lastModified;

    private String storageUri;

    /**
     * This type comes from the client.business package, not the PermissionsDto in this package.
     */
    protected PermissionsDto permissions;

    public final String getLastModifiedReadable() {
        return lastModifiedReadable;
    }

    public final long getNumBytes() {
        return numBytes;
    }

    public final String getUri() {
        return uri;
    }

    public final String getName() {
        return name;
    }

    public final String getHash() {
        return hash;
    }

    public final PermissionsDto getPermissions() {
        return permissions;
    }

    public final String getParentUri() {
        return parentUri;
    }

}
