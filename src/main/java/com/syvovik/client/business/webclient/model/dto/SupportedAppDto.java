/*
 * Describes a supported app by name and id, with a list of extension strings and a launch flag;
 * the list is returned as stored, so it is null if never set.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.List;

public class SupportedAppDto {
    private boolean launch;
    
    private String name;
    
    private String id;
    
    private List<String> ext;
    
    public final List<String> getExt(){
        return ext;
    }
    
    public final String getId(){
        return id;
    }
    
    public final boolean getLaunch(){
        return launch;
    }
    
    public final String getName(){
        return name;
    }
}
