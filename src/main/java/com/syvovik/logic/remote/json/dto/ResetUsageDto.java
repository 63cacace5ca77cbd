/*
 * Holds a minutesLeft value as a string, with no getter.
 */
package com.syvovik.logic.remote.json.dto;

public class ResetUsageDto {
    @SuppressWarnings("unused")
    private String minutesLeft;
}
