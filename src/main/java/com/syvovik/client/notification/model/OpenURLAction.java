package com.syvovik.client.notification.model;

/**
 * Opens a URL, in a browser or, when openInApp is set, in the app's web view.
 */
public class OpenURLAction extends Action {

    private static final long serialVersionUID = 1L;

    private String url;
    private boolean openInApp;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isOpenInApp() {
        return openInApp;
    }

    public void setOpenInApp(boolean openInApp) {
        this.openInApp = openInApp;
    }

    @Override
    public String toString() {
        return "OpenURLAction{url=" + url + ", openInApp=" + openInApp + '}';
    }
}
