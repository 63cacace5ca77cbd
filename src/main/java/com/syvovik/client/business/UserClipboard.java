package com.syvovik.client.business;

import com.syvovik.client.clientlib.CLibConst;

public class UserClipboard {

    /**
     * eClipboardType_Empty is the initial and reset value. SyvoVikLogic writes both fields directly.
     */
    int type = CLibConst.eClipboardType_Empty;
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
        type = CLibConst.eClipboardType_Empty;
        data = null;
    }
}
