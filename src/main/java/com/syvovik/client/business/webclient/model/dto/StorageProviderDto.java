/*
 * Holds one storage provider's name, id, whether a new account can be created and the maximum
 * filename size, each read through a final getter.
 */
package com.syvovik.client.business.webclient.model.dto;

public class StorageProviderDto {
    private String name;
    
    private String id;
    
    private boolean canCreateNewAccount;
    
    private int maxFilenameSize;

    public final String getName() {
        return name;
    }

    public final String getId() {
        return id;
    }

    public final boolean canCreateNewAccount() {
        return canCreateNewAccount;
    }
    
    public final int getmaxFilenameSize(){
        return maxFilenameSize;
    }
}
