/*
 * Holds a server reply's status text and remaining minutes; isOk compares the status
 * case-insensitively with a fixed value, so callers can test success without string comparisons of
 * their own.
 */
package com.syvovik.client.business.webclient.model.dto;

import java.io.Serializable;

public class StatusDto implements Serializable {
    private static final String OK_STATUS = "ok";

    protected String status;
    private int minutesLeft;

    public String getStatus() {
        return status;
    }

    public boolean isOk() {
        // A null status gives false instead of throwing, and "OK" or "Ok" both count as success.
        return status != null && status.equalsIgnoreCase(OK_STATUS);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getMinutesLeft() {
        return minutesLeft;
    }

    public void setMinutesLeft(int minutesLeft) {
        this.minutesLeft = minutesLeft;
    }
}
