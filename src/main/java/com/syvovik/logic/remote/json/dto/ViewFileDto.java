/*
 * Connection details for viewing a file: TCP, HTTP, HTTPS and UDP endpoints, ids, keys,
 * parameters, file name and handle. Only the TCP and UDP endpoints, vabId, the two keys and params
 * have getters.
 */
package com.syvovik.logic.remote.json.dto;

import com.google.gson.annotations.SerializedName;

public class ViewFileDto {
    
    private String tcpIp;
    
    private int tcpPort;
    
    /**
     * Read from the JSON key vabServerIP, with capital IP, whose casing differs from the field
     * name.
     */
    @SerializedName("vabServerIP")
    private String vabServerIp;
    
    private String httpIp;
    
    private int httpPort;
    
    private String httpsIp;
    
    private int httpsPort;
    
    private String udpIp;
    
    private int udpPort;
    
    private String vabId;
    
    private String vabKey;
    
    private String clientKey;
    
    private String params;
    
    private String actualFilename;
    
    private String fileHandle;
    
    private int minutesLeft;
    
    public final String getTcpIp() {
        return tcpIp;
    }
    
    public final int getTcpPort() {
        return tcpPort;
    }

    public final String getUdpIp() {
        return udpIp;
    }

    public final int getUdpPort() {
        return udpPort;
    }
    
    public final String getVabId() {
        return vabId;
    }

    public final String getVabKey() {
        return vabKey;
    }

    public final String getClientKey() {
        return clientKey;
    }

    public final String getParams() {
        return params;
    }
}
