/*
 * Pairs a directory with a list of its shared files.
 */
package com.syvovik.client.business.service.filesystem;

import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SharedFilesHolder {

    private Directory dir;

    /**
     * Created up front so getSharedFiles never returns null; a List keeps both order and
     * duplicates.
     */
    private List<File> sharedFiles = new ArrayList<>();

    public SharedFilesHolder() {
    }

    public Directory getDir() {
        return dir;
    }

    public void setDir(Directory dir) {
        this.dir = dir;
    }

    public List<File> getSharedFiles() {
        return sharedFiles;
    }

    /**
     * Clears and refills the same list, so references obtained earlier see the new contents.
     */
    public void setSharedFiles(Collection<File> sharedFiles) {
        this.sharedFiles.clear();
        this.sharedFiles.addAll(sharedFiles);
    }
}
