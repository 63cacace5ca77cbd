/*
 * Carries a user's name and email; only the name has a getter.
 */
package com.syvovik.client.business.webclient.model.dto;

public class UserDetailsDto {
    private String name;
    
    @SuppressWarnings("unused")
    private String email;
    
    public final String getName(){
        return name;
    }
}
