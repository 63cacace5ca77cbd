/*
 * Models a folder that keeps a thread-safe, ordered cache of its child items, along with a
 * last-update timestamp and a hash. The cache is a synchronized TreeSet, so children are ordered
 * and de-duplicated by GenericItem.compareTo, which looks at date, then name, URI and permissions.
 * Methods that change the cache lock the Directory itself. recreateCache also holds the set's own
 * lock, so its clear and refill happen as one step for code iterating the set. A new Directory is
 * non-shareable and starts with name-ascending sorting.
 */
package com.syvovik.client.business.service.filesystem.model;

import com.syvovik.client.R;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class Directory extends GenericItem {

    private static final long serialVersionUID = 6303214307731315028L;

    private static final Logger LOGGER = Logger.getInstance(Directory.class);

    private static final String DIRECTORY_TYPE_STR = "Folder";

    protected final Set<GenericItem> cachedContent;

    private boolean isRoot = false;

    protected long lastUpdatedTimestamp;

    private String hash;

    /**
     * Turns off sharing on the very DTO object passed in, since GenericItem stores that reference
     * rather than its own copy.
     */
    protected Directory(PermissionsDto permissions) {
        super(permissions);
        type = ItemType.DIRECTORY;
        permissions.setShareable(false);
        cachedContent = Collections.synchronizedSet(new TreeSet<GenericItem>());
        sortOption = new SortOption();
    }

    public Directory() {
        this(new PermissionsDto());
    }

    @Override
    public String getIconName() {
        // A folder named uploads, in any letter case, gets a device-specific icon: "uploads" when
        // the app reports a tablet, otherwise "uploads_phone". Virtual folders get "shared", and
        // all others get the icon named in resources.
        if ("uploads".equalsIgnoreCase(getName())) {
            return SyvoVikApplication.getInstance().getDeviceType()
                    .equalsIgnoreCase("tablet") ? "uploads" : "uploads_phone";
        }
        if (type == ItemType.VIRTUAL) {
            return "shared";
        }
        return SyvoVikApplication.getInstance().getResources()
                .getString(R.string.folder_icon_name);
    }

    /**
     * Resets the timestamp to 0 and empties the cache, so nothing from the previous listing
     * remains.
     */
    public synchronized void invalidateCache() {
        setLastUpdatedTimestamp(0);
        cachedContent.clear();
    }

    /**
     * Returns the live synchronized set, not a snapshot. The lock on this Directory is released on
     * return, so code iterating the set must hold the set's own lock, as
     * Collections.synchronizedSet requires.
     */
    public synchronized Collection<GenericItem> getCachedContent() {
        return cachedContent;
    }

    public synchronized void recreateCache(List<GenericItem> cache) {
        // Holding the set's own lock makes clear and addAll a single step for anyone iterating
        // under that lock, so they never see the half-emptied set.
        synchronized (cachedContent) {
            cachedContent.clear();
            cachedContent.addAll(cache);
        }
    }

    public synchronized void addItemToCache(GenericItem item) {
        // Null is ignored because a naturally ordered TreeSet rejects it. An item that compares
        // equal to one already present is not added again.
        if (item != null) {
            cachedContent.add(item);
        }
    }

    public synchronized boolean removeItemFromCache(GenericItem item) {
        return item != null ? cachedContent.remove(item) : false;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public synchronized ContentHolder listContentCacheOnly() {
        ContentHolder holder = new ContentHolder();
        if (cachedContent == null) {
            holder = null;
        } else {
            holder.setDir(this);
            holder.setDirContent(cachedContent);
        }
        return holder;
    }

    @Override
    public String getTypeName() {
        return DIRECTORY_TYPE_STR;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Directory");
        sb.append("{lastUpdate=").append(lastUpdatedTimestamp);
        sb.append(", cachedContent=").append(cachedContent);
        sb.append(", hash='").append(hash).append('\'');
        sb.append(", isRoot=").append(isRoot);
        sb.append('}');
        return sb.toString();
    }

    public long getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public void setLastUpdatedTimestamp(long lastUpdatedTimestamp) {
        this.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }
}
