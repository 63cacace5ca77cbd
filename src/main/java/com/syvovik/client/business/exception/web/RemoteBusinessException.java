/*
 * Carries a remote business error as a SyvoVikException, passing the message, code and error text
 * unchanged to the base class, plus an optional list of field validation errors set after
 * construction.
 */
package com.syvovik.client.business.exception.web;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.webclient.model.dto.ErrorDto;

import java.util.List;

/**
 * Web client definition for concrete business exceptions 
 * 
 */
public class RemoteBusinessException extends SyvoVikException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Null until setValidationErrors is called; neither constructor sets it.
     */
    private List<ErrorDto.ValidErrorDto> validationErrors;
    
    public List<ErrorDto.ValidErrorDto> getValidationErrors() {
        return validationErrors;
    }
    
    /**
     * Returns the first validation error, or null when the list was never set or is empty.
     */
    public ErrorDto.ValidErrorDto getFirstValidationErr() {
        ErrorDto.ValidErrorDto ret = null;
        if(validationErrors != null && validationErrors.size() > 0) {
            ret = validationErrors.get(0);
        }
        return ret;
    }

    public void setValidationErrors(List<ErrorDto.ValidErrorDto> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public RemoteBusinessException(String detailMessage, int errorCode, String errorMessage, Throwable cause) {
        super(detailMessage, errorCode, errorMessage, cause);
    }

    public RemoteBusinessException(String detailMessage, int errorCode, String errorMessage) {
        super(detailMessage, errorCode, errorMessage);
    }

    
}
