/*
 * Maps a server error body, whose presence is signalled by its "error" member, and normalises it:
 * the code and the message each come from one of two alternative fields, with fallbacks when both
 * are empty.
 */
package com.syvovik.logic.remote.json.dto;

import com.google.gson.annotations.SerializedName;

import android.text.TextUtils;

import java.util.List;

public class ErrorDto {
    @SerializedName("error")
    private String errorCode;

    @SuppressWarnings("unused")
    private String status;

    private String code;

    private String msg;

    private String message;

    private List<ValidErrorDto> validationErrors;

    public final int getErrorCode() {
        if (TextUtils.isEmpty(errorCode)) {
            // Falls back to the code field when error is empty, and to -1 when both are empty;
            // "42" gives 42, while non-numeric text throws NumberFormatException.
            return TextUtils.isEmpty(code) ? -1 : Integer.valueOf(code);
        } else {
            return Integer.valueOf(errorCode);
        }
    }

    public final String getErrorMessage() {
        if (TextUtils.isEmpty(msg)) {
            // Prefers msg, then message, and returns an empty string rather than null when neither
            // is set.
            return TextUtils.isEmpty(message) ? "" : message;
        } else {
            return msg;
        }
    }

    public final List<ValidErrorDto> getValidationErrors() {
        return validationErrors;
    }

    @Override
    public String toString() {
        return "ErrorDto [errorCode=" + errorCode + ", msg=" + msg + ", validationErrors=" + validationErrors + "]";
    }

    public static class ValidErrorDto {
        private String field;
        
        private String message;

        public final String getMessage(){
            return message;
        }

        @Override
        public String toString() {
            return "ValidErrorDto [field=" + field + ", message=" + message + "]";
        }
    }

}
