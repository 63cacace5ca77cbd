package com.syvovik.client.business.exception;

import java.io.IOException;

/**
 * Encloses detailed message for a file already exists exception. It is used 
 * for already existing files or folders in server storage.
 * 
 */
public class FileAlreadyExistsException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Because it extends IOException, any handler of IOException also catches it.
     */
    public FileAlreadyExistsException(String detailMessage) {
        super(detailMessage);
    }

}
