package com.syvovik.client.business.exception.web;

/**
 * Thrown when a server response cannot be parsed as the expected JSON. It is unchecked, so a
 * task reports it as an unexpected error rather than showing this message to the user.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
}
