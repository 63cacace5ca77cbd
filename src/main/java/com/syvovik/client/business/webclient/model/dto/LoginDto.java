/*
 * Session data returned by login. It holds the session id and secret, minutes left, a log
 * severity, channel ids, PubNub settings, a list of STUN servers and the user id. It implements
 * Serializable, so it can be written with Java serialization.
 */
package com.syvovik.client.business.webclient.model.dto;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LoginDto implements Serializable {
    /**
     * Java serialization checks this fixed id on read. Changing it makes stored or sent copies
     * unreadable.
     */
    private static final long serialVersionUID = -5159255543106591350L;

    private long creationTime;
    private String sessionId;
    private String sessionSecret;
    private int minutesLeft;
    private String clientLibLogSeverity;
    private String unicastChannelId;
    private String broadcastChannelId;
    private PubnubDto pubnub;
    private List<StunDto> stun;
    private int userId;

    /**
     * The JSON key "userSessionId" fills this public field. It is kept apart from sessionId, which
     * is read by name.
     */
    @SerializedName("userSessionId")
    public String trackingSessionId;

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionSecret() {
        return sessionSecret;
    }

    public void setSessionSecret(String sessionSecret) {
        this.sessionSecret = sessionSecret;
    }

    public int getMinutesLeft() {
        return minutesLeft;
    }

    public void setMinutesLeft(int minutesLeft) {
        this.minutesLeft = minutesLeft;
    }

    public String getClientLibLogSeverity() {
        return clientLibLogSeverity;
    }

    public void setClientLibLogSeverity(String clientLibLogSeverity) {
        this.clientLibLogSeverity = clientLibLogSeverity;
    }

    public String getUnicastChannelId() {
        return unicastChannelId;
    }

    public void setUnicastChannelId(String unicastChannelId) {
        this.unicastChannelId = unicastChannelId;
    }

    public String getBroadcastChannelId() {
        return broadcastChannelId;
    }

    public void setBroadcastChannelId(String broadcastChannelId) {
        this.broadcastChannelId = broadcastChannelId;
    }

    public PubnubDto getPubnub() {
        return pubnub;
    }

    public void setPubnub(PubnubDto pubnub) {
        this.pubnub = pubnub;
    }

    public List<StunDto> getStun() {
        return stun;
    }

    public void setStun(List<StunDto> stun) {
        this.stun = stun;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * One STUN server address. The port is kept as a string, both when parsed from JSON and when
     * built by hand.
     */
    public static class StunDto implements Serializable {

        private static final long serialVersionUID = 1508932237548754756L;
        private String ip;
        private String port;

        /**
         * Takes the port as an int and stores it as its decimal string. For example, 3478 is
         * stored as "3478".
         */
        public StunDto(String ip, int port) {
            this.ip = ip;
            this.port = String.valueOf(port);
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        /**
         * Parses the stored string on every call. This throws NumberFormatException if the value
         * is null or not a number.
         */
        public int getPort() {
            return Integer.valueOf(port);
        }

        /**
         * Takes a string, unlike the int constructor, so a non-numeric value is only caught later,
         * when getPort parses it.
         */
        public void setPort(String port) {
            this.port = port;
        }

    }
}
