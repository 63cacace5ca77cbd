/*
 * Error body from the server. It takes the code and message from whichever of two JSON fields is
 * present and adds a list of field validation errors.
 */
package com.syvovik.client.business.webclient.model.dto;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorDto {
    private String status;
    private String code;

    /**
     * The JSON key "error" fills this field. It is read before code in getErrorCode.
     */
    @SerializedName("error")
    private String errorCode;

    private String message;
    private String msg;

    private List<ValidErrorDto> validationErrors;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Picks the first non-empty of errorCode and code and parses it as an int, or returns -1 if
     * both are null or empty. Example: error absent and code "404" gives 404; error "7" and code
     * "404" gives 7. A non-numeric value makes Integer.valueOf throw NumberFormatException.
     */
    public int getErrorCode() {
        return TextUtils.isEmpty(errorCode) ? TextUtils.isEmpty(code) ? -1 : Integer.valueOf(code) : Integer
                .valueOf(errorCode);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns msg if non-empty, otherwise message, otherwise "". It never returns null, so callers
     * can show the result directly.
     */
    public String getMsg() {
        return TextUtils.isEmpty(msg) ? TextUtils.isEmpty(message) ? "" : message : msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<ValidErrorDto> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(List<ValidErrorDto> validationErrors) {
        this.validationErrors = validationErrors;
    }

    @Override
    public String toString() {
        return "ErrorDto [errorCode=" + errorCode + ", msg=" + msg + ", validationErrors=" + validationErrors + "]";
    }

    /**
     * One validation failure: the name of the field it concerns and a message for it.
     */
    public static class ValidErrorDto {
        private String field;
        private String message;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ValidErrorDto [field=" + field + ", message=" + message + "]";
        }
    }
}
