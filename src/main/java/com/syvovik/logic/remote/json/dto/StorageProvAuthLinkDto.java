/*
 * Holds an authorization link and a payload string for a storage provider, both read-only.
 */
package com.syvovik.logic.remote.json.dto;

public class StorageProvAuthLinkDto {
    private String authLink;
    
    private String payload;
    
    public final String getAuthLink(){
        return authLink;
    }
    
    public final String getPayload(){
        return payload;
    }
}
