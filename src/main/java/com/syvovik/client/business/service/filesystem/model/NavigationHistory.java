/*
 * Tracks folder navigation like browser back and forward, using a list of directories and a
 * position pointer. Index 0 holds a synthetic root with an empty URI and index 1 the home
 * directory. Entries past the pointer stay available for forward moves until a new directory is
 * appended. appendDirectory either jumps to an existing entry with the same URI or drops the
 * forward entries and pushes. clearHistory and the provider checks cut the list back to the root.
 */
package com.syvovik.client.business.service.filesystem.model;

import android.text.TextUtils;

import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavigationHistory implements Serializable {
    private static final Logger LOGGER = Logger.getInstance(NavigationHistory.class);

    /**
     * Position of the home directory, one above the root.
     */
    public static final int HOME_INDEX = 1;
    
    private List<Directory> directoryStack;
    private int directoryStackPosition;
    
    public NavigationHistory() {
        Directory root = new Directory();
        root.setRoot(true);
        root.setUri("");
        // A synchronized list, so single get, add and remove calls from different threads do not
        // corrupt it.
        directoryStack = Collections.synchronizedList(new ArrayList<Directory>());
        directoryStack.add(root);
        directoryStackPosition = 0;
    }
    
    public Directory getRoot() {
        return directoryStack.get(0);
    }

    public Directory getHomeDirectory() {
        return directoryStack.size() > HOME_INDEX ? directoryStack.get(HOME_INDEX) : null;
    }

    public boolean isHome() {
        return directoryStackPosition == HOME_INDEX;
    }

    public Directory getCurrentDirectory() {
        if (directoryStack.get(directoryStackPosition) == null) {
                LOGGER.w("Dir@" + directoryStackPosition + " is NULL");
          }   
        return directoryStack.get(directoryStackPosition);
    }

    public int getDirectoryHistoryIndex(Directory histDir) {
        // Linear search by URI equality that returns the first match's index, or -1. The root's
        // empty URI matches any directory whose URI is also empty.
        int i = -1;
        for (i = 0; i < directoryStack.size(); i++) {
                Directory dir = directoryStack.get(i);
                if(dir.getUri().equals(histDir.getUri())) {
                    return i;
                }    
            }
        return -1;
    }

    public void clearHistory() {
        // Runs only when the pointer is away from the root: it drops every entry above the root
        // and moves back to it. At position 0, any forward entries are kept.
        if (directoryStackPosition > 0) {
            directoryStack.subList(HOME_INDEX, directoryStack.size()).clear();
            directoryStackPosition = 0;
        }
    }
        
    public void appendDirectory(Directory dirToAppend) {
        // Example: with stack [root, home, A] at position 1, appending B (whose URI is not listed)
        // moves to 2, removes A and adds B, giving [root, home, B] at 2. Appending a directory
        // with A's URI would instead only move the pointer to A's index and leave the list
        // untouched.
        int dirIndex = getDirectoryHistoryIndex(dirToAppend);

        if(-1 == dirIndex) {
            directoryStackPosition++;
            // The size check keeps subList in range; when the pointer equals the size the cleared
            // range is empty.
            if (directoryStack.size() >= directoryStackPosition) {
                directoryStack.subList(directoryStackPosition, directoryStack.size()).clear();
            }
            directoryStack.add(dirToAppend);

        } else {
            directoryStackPosition = dirIndex;
        }
    }
    
    public boolean canDirectoryRight() {
        // Moving forward is allowed only if the next entry's URI is still among the current
        // directory's cached children. Otherwise that next entry is removed, so this check also
        // prunes history.
        if (directoryStackPosition + 1 < directoryStack.size()) {
            for (GenericItem item : getCurrentDirectory().getCachedContent()) {
                String itemURI = item.getUri();
                String directoryStackURI = directoryStack.get(directoryStackPosition + 1).getUri();
                if (itemURI != null && directoryStackURI != null && itemURI.equals(directoryStackURI)) {
                    return true;
                }
            }
            directoryStack.remove(directoryStackPosition + 1);
            return false;
        }
        return false;
    }
    
    public boolean canDirectoryLeft() {
        return directoryStackPosition > 0;
    }

    public boolean isRoot() {
        return directoryStackPosition == 0;
    }
    
    public void setDirectoryRoot() {
        directoryStackPosition = 0;
    }
    
    public void decDirectoryStack() {
        if (canDirectoryLeft()) {
            LOGGER.d("decrementing directory stack from " + directoryStackPosition);
            directoryStackPosition--;
        }
    }
    
    public void incDirectoryStack() {
        if (canDirectoryRight()) {
            LOGGER.d("incrementing directory stack from " + directoryStackPosition);
            directoryStackPosition++;
        }
    }

    public void setDirectoryStack(int i) {
        if (i >= 0 && i < directoryStack.size()) {
            directoryStackPosition = i;
        }
    }
    
    public List<Directory> getBreadcrumbs() {
        List<Directory> dirs = new ArrayList<Directory>();
        // Path from home to the current entry inclusive, leaving out the root. It is empty at the
        // root and holds only home when at home.
        for(int i = HOME_INDEX; i <= directoryStackPosition; i++) {
            dirs.add(directoryStack.get(i));
        }
        return dirs;
    }

    public List<Directory> getDirectoryStack() {
        // Returns the live list, so callers' changes alter this history.
        return directoryStack;
    }

    public int getStackPosition() {
        return directoryStackPosition;
    }

    public void onProviderChanged(StorageProvider provider) {
        Directory oldProvider = getHomeDirectory();
        // Clears history when home is a storage provider with the same name as the given one. A
        // different or missing home leaves history alone.
        if (oldProvider != null && oldProvider.getItemType() == GenericItem.ItemType.STORAGE_PROVIDER
                && TextUtils.equals(oldProvider.getName(), provider.getName())) {
            clearHistory();
        }
    }

    public void clearHistoryIfNewDirectory(Directory sp) {
        // Clears history only when a home exists and its URI differs from the given directory's
        // URI.
        if (getHomeDirectory() != null) {
            if (!getHomeDirectory().getUri().equals(sp.getUri())) {
                clearHistory();
            }
        }
    }

    @Deprecated
    public boolean isSharedFolder() {
        return FileSystemRequests.SHARED_DIRECTORY.equals(getHomeDirectory());
    }

}
