package com.syvovik.client.business.task;

import com.syvovik.client.business.exception.SyvoVikException;

/**
 * This class represents the {@link Result} of a background task. Used to hold
 * the result/output of a specific task.
 *
 */
public class Result<T> {

    /* the payload of a background task */
    private T payload;

    /* signals whether the user has been already notified when cancelling */
    private boolean cancelNotification;

    /* indicates the total time elapsed to handle the task */
    private long elapsedTimeInMs;

    /* the reference to an Exception in case of failure */
    private SyvoVikException exception;

    /**
     * Defaults: null payload, null exception, zero elapsed time and cancelNotification false until
     * set.
     */
    public Result() {
    }

    public boolean isCancelNotification() {
        return cancelNotification;
    }

    public void setCancelNotification(boolean cancelNotification) {
        this.cancelNotification = cancelNotification;
    }

    public long getElapsedTimeInMs() {
        return elapsedTimeInMs;
    }

    public void setElapsedTimeInMs(long elapsedTimeInMs) {
        this.elapsedTimeInMs = elapsedTimeInMs;
    }

    /**
     * Holds the failure of a task; a successful Result keeps this null.
     */
    public void setSyvoVikException(SyvoVikException t) {
        this.exception = t;
    }

    public SyvoVikException getSyvoVikException() {
        return exception;
    }

    public void setPayload(T payload) {
        this.payload = payload;
    }

    public T getPayload() {
        return payload;
    }

    /**
     * Uses the toString of the payload and exception, so its output is only as detailed as theirs.
     */
    @Override
    public String toString() {
        return "Result{" +
                "exception=" + exception +
                ", payload=" + payload +
                ", elapsedTimeInMs=" + elapsedTimeInMs +
                ", cancelNotification=" + cancelNotification +
                '}';
    }
}
