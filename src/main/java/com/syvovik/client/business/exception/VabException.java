package com.syvovik.client.business.exception;

/**
 * Checked exception for failures of the remote app viewer session. Declared by the tasks.
 */
public class VabException extends Exception {

    private static final long serialVersionUID = 1L;
}
