package com.syvovik.client.business.exception;

/**
 * Checked business exception carrying a user-facing message, a numeric error code and a
 * developer message. getMessage() returns the developer message.
 */
public class SyvoVikException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String userMessage;

    private int errorCode;

    /**
     * @param userMessage      detail user message
     * @param errorCode        detail error code
     * @param errorMessage     detail error message (developer message)
     * @param cause            cause
     */
    public SyvoVikException(String userMessage, int errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.userMessage = userMessage;
        this.errorCode = errorCode;
    }

    /**
     * @param userMessage      detail user message
     * @param errorCode        detail error code
     * @param errorMessage     detail error message (developer message)
     */
    public SyvoVikException(String userMessage, int errorCode, String errorMessage) {
        super(errorMessage);
        this.userMessage = userMessage;
        this.errorCode = errorCode;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
