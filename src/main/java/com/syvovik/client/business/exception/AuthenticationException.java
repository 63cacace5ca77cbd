package com.syvovik.client.business.exception;

/**
 * An authentication failure carrying a user-facing message, a numeric error code and an error
 * message, all passed unchanged to SyvoVikException.
 */
public class AuthenticationException extends SyvoVikException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new authentication exception with the specified 
     * detail user message and detail error code.
     * 
     * @param userMessage      detail user message
     * @param errorMessage     detail error message
     * @param cause            cause
     */
    public AuthenticationException(String userMessage, int errorCode, String errorMessage, Throwable cause) {
        super(userMessage, errorCode, errorMessage, cause);
    }
    
    /**
     * Constructs a new authentication exception with the specified 
     * detail user message and detail error code.
     * 
     * @param userMessage      detail user message
     * @param errorMessage     detail error message
     */
    public AuthenticationException(String userMessage, int errorCode, String errorMessage) {
        // Same as above, with no cause attached.
        super(userMessage, errorCode, errorMessage);
    }
}
