/*
 * Records a uri as dirty along with the time it was marked; FileSystemManager keeps these in a set
 * and removes them once they age out or once a cached directory listing contains the uri.
 */
package com.syvovik.client.business.service.filesystem;

public class DirtyUri {

    private final String uri;
    private final long markTimestamp;

    DirtyUri(String uri, long markTimestamp) {
        this.uri = uri;
        this.markTimestamp = markTimestamp;
    }

    public synchronized long getMarkTimestamp() {
        return markTimestamp;
    }

    public synchronized String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DirtyUri dirtyUri = (DirtyUri) o;

        // The timestamp is ignored here, so marking a uri again while it is still in a set keeps
        // the first timestamp.
        return uri.equals(dirtyUri.uri);
    }

    @Override
    public int hashCode() {
        // equality depends on the uri only
        return uri.hashCode();
    }
}
