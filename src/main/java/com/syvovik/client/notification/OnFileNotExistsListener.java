/*
 * Single no-argument callback for the case that a file does not exist.
 */
package com.syvovik.client.notification;

public interface OnFileNotExistsListener {

    void onFileNotExists();
}
