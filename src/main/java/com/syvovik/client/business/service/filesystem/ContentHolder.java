/*
 * Pairs a directory with a sorted set of its items, which is what FileSystemManager hands to
 * response handlers when directory content is served.
 */
package com.syvovik.client.business.service.filesystem;

import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class ContentHolder {

    private Directory dir;

    /**
     * A TreeSet, so items are kept in their natural order and items that compare as equal are
     * stored once.
     */
    private Set<GenericItem> dirContent;

    public ContentHolder() {
        dirContent = new TreeSet<GenericItem>();
    }

    public Directory getDir() {
        return dir;
    }

    public void setDir(Directory dir) {
        this.dir = dir;
    }

    public Set<GenericItem> getDirContent() {
        return dirContent;
    }

    /**
     * Refills the same set rather than replacing it, so a set obtained earlier from getDirContent
     * sees the new items.
     */
    public void setDirContent(Collection<GenericItem> dirContent) {
        this.dirContent.clear();
        this.dirContent.addAll(dirContent);
    }
}
