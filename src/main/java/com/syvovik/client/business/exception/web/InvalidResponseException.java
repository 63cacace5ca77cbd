package com.syvovik.client.business.exception.web;

/**
 * Thrown when the server answers with an unexpected HTTP status or an empty body. It is
 * unchecked so it passes through methods that declare only IOException.
 */
public class InvalidResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int statusCode;

    public InvalidResponseException(String detailMessage) {
        super(detailMessage);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
