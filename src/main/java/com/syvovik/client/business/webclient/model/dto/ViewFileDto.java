/*
 * Describes how to reach a remote file view: an address and port for each of TCP, UDP, HTTP and
 * HTTPS, plus keys, a file handle, minutes left, the real filename, extra params and a read-only
 * flag. The private fields have getters but no setters, so their values come from deserialization;
 * vabId and fileResource are public fields instead.
 */
package com.syvovik.client.business.webclient.model.dto;

import com.google.gson.annotations.SerializedName;

public class ViewFileDto {
    /**
     * Maps the JSON key vabServerIP onto this differently cased field.
     */
    @SerializedName("vabServerIP")
    private String vabServerIp;
    private String httpsIp;
    private String httpIp;
    private String udpIp;
    private String tcpIp;
    private String fileHandle;
    private String vabKey;
    private int minutesLeft;
    /**
     * Ports are ints, so a port absent from the JSON stays 0; treat 0 as not supplied.
     */
    private int httpPort;
    private String clientKey;
    private String actualFilename;
    private int httpsPort;
    private int udpPort;
    private int tcpPort;
    private String params;
    private boolean readOnly;

    public String getFileHandle() {
        return fileHandle;
    }

    public String getTcpIp() {
        return tcpIp;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public String getUdpIp() {
        return udpIp;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public String getHttpIp() {
        return httpIp;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public String getHttpsIp() {
        return httpsIp;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public String getVabServerIp() {
        return vabServerIp;
    }

    public String getVabId() {
        return vabId;
    }

    /**
     * Public, so it can be written directly as well as read through getVabId.
     */
    public String vabId;

    public String getVabKey() {
        return vabKey;
    }


    public String getClientKey() {
        return clientKey;
    }

    public int getMinutesLeft() {
        return minutesLeft;
    }

    public String getActualFilename() {
        return actualFilename;
    }

    public String getParams() {
        return params;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Public with no getter; it carries the file's own description alongside the connection data.
     */
    public FileItemDto fileResource;
}
