/*
 * Base status result with a readable and settable status string, and a minutesLeft count that has
 * no getter.
 */
package com.syvovik.logic.remote.json.dto;

public class StatusDto implements IFileOpsStatus {
    
    private static final String OK_STATUS = "ok";

    /**
     * Status OK if everything is ok.
     */
    protected String status;
    
    private int minutesLeft;

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }
}
