/*
 * Close and scan-intent requests raised by the print web view; every implementation must be
 * serializable.
 */
package com.syvovik.client.presentation.print;

import android.content.Intent;

import java.io.Serializable;

public interface PrintWebViewCallbacks extends Serializable {
    void onFinishRequested();

    void onTriggerIntentRequested(Intent intent);
}
