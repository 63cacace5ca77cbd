/*
 * Carries an authorization link and a payload string for a storage provider, plus an optional
 * warning whose fields Gson fills from JSON keys named differently from the fields.
 */
package com.syvovik.client.business.webclient.model.dto;

import com.google.gson.annotations.SerializedName;

public class StorageProvAuthLinkDto {
    private String authLink;
    private String payload;
    public Warning warning;

    public String getAuthLink() {
        return authLink;
    }

    public void setAuthLink(String authLink) {
        this.authLink = authLink;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public class Warning {

        /**
         * Gson reads this flag from the JSON key allowCancel, not from the field name.
         */
        @SerializedName("allowCancel")
        public boolean isCancelable;

        /**
         * Filled from the JSON key msg.
         */
        @SerializedName("msg")
        public String message;

    }

}
