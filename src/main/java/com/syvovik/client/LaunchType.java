/*
 * Describes one file type: an id, a display name, whether it can be launched, and its accepted
 * file extensions.
 */
package com.syvovik.client;

import java.util.ArrayList;
import java.util.List;

class LaunchType {
    public static final String UnsupportedName = "Unsupported";
    public static final String UnsupportedId = "Unsupported";

    String name;
    String id;
    boolean launch;
    List<String> ext = new ArrayList<String>();

    public LaunchType(String id, String name, boolean launch, List<String> ext) {
        super();
        this.name = name;
        this.id = id;
        this.launch = launch;
        this.ext = ext;
    }

    public boolean isLaunch() {
        return launch;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The first list entry is the default, so an empty list throws IndexOutOfBoundsException.
     */
    public String getDefaultExtension() {
        return ext.get(0);
    }

    /**
     * Only the argument is lowercased, so stored entries must be lowercase to match:
     * applicable("PDF") finds a stored "pdf" but never a stored "PDF".
     */
    public boolean applicable(String extension) {
        return ext.contains(extension.toLowerCase());
    }
}
