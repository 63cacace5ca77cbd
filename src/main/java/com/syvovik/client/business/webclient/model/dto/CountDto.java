package com.syvovik.client.business.webclient.model.dto;

/**
 * The count arrives as a JSON string, not a number.
 */
public class CountDto {
    /**
     * the count of something, e.g. resources
     */
    private String count;

    /**
     * Parsed on every call. A missing or non-numeric count throws NumberFormatException.
     */
    public int getCount() {
        return Integer.valueOf(count);
    }
}
