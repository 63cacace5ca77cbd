package com.syvovik.logic.remote.json.dto;

public class StorageProviderDto {
    private String name;
    
    private String id;
    
    private boolean canCreateNewAccount;
    
    /**
     * Zero when the server omits the limit, so check it before using it as a length cap.
     */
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
    
    public final int getMaxFilenameSize(){
        return maxFilenameSize;
    }
}
