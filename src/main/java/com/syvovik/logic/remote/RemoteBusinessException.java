/*
 * Exception for an error that the server reports in its response body. It carries the message,
 * numeric code and details passed to the parent exception, plus an optional list of field
 * validation errors set after construction.
 */
package com.syvovik.logic.remote;

import com.syvovik.logic.exception.SyvoVikException;
import com.syvovik.logic.remote.json.dto.ErrorDto.ValidErrorDto;

import java.util.List;

public class RemoteBusinessException extends SyvoVikException {
    private static final long serialVersionUID = 1L;
    
    private List<ValidErrorDto> validationErrors;
    
    public List<ValidErrorDto> getValidationErrors() {
        return validationErrors;
    }
    
    /**
     * @return the first validation error if any, otherwise null.
     */
    public ValidErrorDto getFirstValidationErr() {
        // Checks null before size, so an exception built without setValidationErrors, or given an
        // empty list, yields null rather than failing.
        return (validationErrors != null && validationErrors.size() > 0) ? validationErrors.get(0) : null;
    }
    
    public void setValidationErrors(List<ValidErrorDto> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public RemoteBusinessException(String message, int errorCode, String details, Throwable cause) {
        super(message, errorCode, details, cause);

    }
    
    public RemoteBusinessException(String message, int errorCode, String details) {
        super(message, errorCode, details);
    }
}
