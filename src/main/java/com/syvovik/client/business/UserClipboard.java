package com.syvovik.client.business;

public class UserClipboard {

    /**
     * Type 1 is the initial and reset value. SyvoVikLogic writes both fields directly.
     */
    int type = 1;
    byte[] data;
    
    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Resets clipboard
     */
    void reset() {
        type = 1;
        data = null;
    }
}
