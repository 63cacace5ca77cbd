/*
 * Holds the minutes left value as a string, unlike LoginDto, which stores minutesLeft as an int.
 */
package com.syvovik.client.business.webclient.model.dto;

public class ResetUsageDto {
    private String minutesLeft;

    public String getMinutesLeft() {
        return minutesLeft;
    }

    public void setMinutesLeft(String minutesLeft) {
        this.minutesLeft = minutesLeft;
    }

}
