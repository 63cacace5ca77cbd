/*
 * Callback interface through which a finished file load hands over an AppViewFactory.
 */
package com.syvovik.client.presentation.appview;

import com.syvovik.appview.AppViewFactory;

public interface FileViewCallback {
    void onFileLoaded(AppViewFactory factory);
}
