/*
 * Holds three strings returned when an OAuth process is started: the URL, a stop domain and a
 * payload. toString prints all three.
 */
package com.syvovik.client.business.webclient.model.dto;

public class StartOAuthProcessDto {

    public String oauthURL;
    public String stopDomain;
    public String payload;

    @Override
    public String toString() {
        return "StartOAuthProcessDto{" +
                "oauthURL='" + oauthURL + '\'' +
                ", stopDomain='" + stopDomain + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
