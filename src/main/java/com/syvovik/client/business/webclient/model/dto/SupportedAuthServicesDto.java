/*
 * Lists the authentication services a server reports as supported, each with an id, display name,
 * icon and token flag. Fields are public and assigned directly, and both toString methods print
 * every field for logging.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.util.List;

public class SupportedAuthServicesDto {
    public String status;
    public String authType;
    public List<AuthServiceDto> services;

    @Override
    public String toString() {
        // The services list prints through List.toString, which calls each
        // AuthServiceDto.toString; a null list prints as null.
        return "SupportedAuthServicesDto{" +
                "status='" + status + '\'' +
                ", authType='" + authType + '\'' +
                ", services=" + services +
                '}';
    }

    /**
     * Static nested, so instances exist without an enclosing SupportedAuthServicesDto.
     */
    public static class AuthServiceDto {
        public String authServiceId;
        public String displayName;
        public String icon;
        public boolean hasToken;

        @Override
        public String toString() {
            return "AuthServiceDto{" +
                    "authServiceId='" + authServiceId + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", icon='" + icon + '\'' +
                    ", hasToken=" + hasToken +
                    '}';
        }
    }

}
