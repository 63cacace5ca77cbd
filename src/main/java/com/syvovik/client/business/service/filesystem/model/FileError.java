package com.syvovik.client.business.service.filesystem.model;

import java.io.Serializable;

/**
 * An error the server reports for a file (e.g. a broken share). It travels inside a
 * ViewableItem, so it must stay Serializable.
 */
public class FileError implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String message;

    public FileError() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
