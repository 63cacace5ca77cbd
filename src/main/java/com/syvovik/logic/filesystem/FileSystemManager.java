/*
 * Keeps a client-side tree of remote files and folders in step with a web service. Each public
 * call sends the session id and secret along with its own parameters to a WebClient endpoint, and
 * turns the returned DTOs into Directory, File or StorageProvider items. listDirectory uses a
 * CacheOption to choose between a request and a directory's cached content; a server answer
 * rebuilds that cache and stores the returned hash and the update time. Copy, move, rename, delete
 * and createFolder patch the affected caches directly. The FileOpsStatusDto they return carries a
 * reloadNeeded flag that tells the caller whether the cache still matches the server.
 */
package com.syvovik.logic.filesystem;

import android.text.TextUtils;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.R;
import com.syvovik.logic.filesystem.model.ContainerItem;
import com.syvovik.logic.filesystem.model.Directory;
import com.syvovik.logic.filesystem.model.File;
import com.syvovik.logic.filesystem.model.GenericItem;
import com.syvovik.logic.filesystem.model.RecentFile;
import com.syvovik.logic.filesystem.model.StorageProvider;
import com.syvovik.logic.remote.WebClient;
import com.syvovik.logic.remote.json.dto.FileOpsStatusDto;
import com.syvovik.logic.remote.json.dto.FilesListDto;
import com.syvovik.logic.remote.json.dto.FilesListDto.FileItemDto;
import com.syvovik.logic.remote.json.dto.MetadataDto;
import com.syvovik.logic.remote.json.dto.NewFolderDto;
import com.syvovik.logic.remote.json.dto.NotificationDto;
import com.syvovik.logic.remote.json.dto.PermissionsDto;
import com.syvovik.logic.remote.json.dto.RecentFileDto;
import com.syvovik.logic.remote.json.dto.RecentFileDto.FileReqDto;
import com.syvovik.logic.user.UserSession;
import logging.Logger;
import core.AppContext;
import api.RequestType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FileSystemManager {
    private static final Logger log = Logger.getLogger(FileSystemManager.class);

    private WebClient webClient;
    /**
     * Root of the tree, with an empty URI. listDirectory compares against it with ==, so storage
     * providers are only added to listings of this exact instance.
     */
    private Directory rootDirectory;

    /**
     * The root's URI is the empty string, so a root listing sends uri with an empty value and no
     * hash until the first answer arrives.
     */
    public FileSystemManager() {
        webClient = WebClient.getInstance();
        rootDirectory = new Directory();
        rootDirectory.setRoot(true);
        rootDirectory.setUri("");
    }

    public final Directory getRootDirectory() {
        return rootDirectory;
    }

    /**
     * Returns the directory together with either freshly converted entries or the directory's
     * cached content. Only the request branch changes the directory's cache, hash and timestamp.
     */
    public final ContentListing listDirectory(Directory dir, CacheOption option) {
        ContentListing listing = new ContentListing();
        // UseCacheOnly always lists the cache. With UseCacheIfValid cached content is reused only
        // when the cache is non-empty and younger than DIRECTORIES_CACHE_MAXTIME; an empty cache
        // triggers a request, even if it was loaded recently.
        if (option != CacheOption.UseCacheOnly && (option != CacheOption.UseCacheIfValid || dir.getCachedContent().isEmpty() || System.currentTimeMillis() - dir.getLastUpdate() >= ContainerItem.DIRECTORIES_CACHE_MAXTIME)) {
            listing = new ContentListing();
            UserSession session = AppContext.getInstance().getUserSession();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
            params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
            params.add(new BasicNameValuePair("uri", dir.getUri()));

            // The hash from the previous answer for this directory is sent back once one is
            // stored; the first request for a directory sends none.
            if (dir.getHash() != null) {
                params.add(new BasicNameValuePair("hash", dir.getHash()));
            }

            FilesListDto fl = (FilesListDto) webClient.requestWithBaseUrl("/listFiles", WebClient.HttpType.HTTP_GET, params, RequestType.FILES_LIST);
            List<FileItemDto> files = fl.getFiles();

            // A null files list keeps the current cache but still refreshes the timestamp. With
            // UseCacheIfValid, a non-empty cache then counts as valid for another
            // DIRECTORIES_CACHE_MAXTIME.
            if (files != null) {
                List<GenericItem> entries = new ArrayList<GenericItem>();

                for (FileItemDto fd : files) {
                    // toGenericItem returns null for a storage provider the manager doesn't know,
                    // and such entries are dropped here.
                    GenericItem entry = toGenericItem(fd, dir);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }

                // This loop runs after the conversion loop, which marks every provider named by
                // the server as registered. Those providers are therefore skipped here and not
                // added twice.
                if (rootDirectory == dir) {
                    // unregistered storage providers are listed in the root directory
                    for (StorageProvider sp : AppContext.getInstance().getStorageProviderManager().getStorageProviders()) {
                        if (!sp.isRegistered()) {
                            sp.setParent(dir);
                            entries.add(sp);
                        }
                    }
                }

                // Timestamp and hash come from this answer and are stored next to the rebuilt
                // cache, so a later UseCacheIfValid call measures its age from this moment.
                dir.setLastUpdate(System.currentTimeMillis());
                dir.setHash(fl.getHash());

                dir.recreateCache(entries);

                listing.setDirectory(dir);
                listing.setContent(entries);
            } else {
                dir.setLastUpdate(System.currentTimeMillis());
                listing.setDirectory(dir);
                listing.setContent(dir.getCachedContent());
            }
        } else {
            listing.setDirectory(dir);
            listing.setContent(dir.getCachedContent());
        }

        return listing;
    }

    /**
     * Always uses AvoidCache, so every call for the root goes to the server.
     */
    public final ContentListing listRootDirectory() {
        return listDirectory(rootDirectory, CacheOption.AvoidCache);
    }

    /**
     * Builds one RecentFile per returned DTO. The parent of each entry is a new Directory holding
     * only the parent URI; it isn't linked to rootDirectory or to any cached directory.
     */
    public final List<RecentFile> getRecentFiles() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        UserSession session = AppContext.getInstance().getUserSession();
        params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
        List<RecentFileDto> recentFilesDtos = (List<RecentFileDto>) webClient.requestWithBaseUrl("/getRecentFiles", WebClient.HttpType.HTTP_GET, params, RequestType.RECENT_FILES);
        List<RecentFile> result = new ArrayList<RecentFile>();
        for (RecentFileDto rdto : recentFilesDtos) {
            RecentFile entry = new RecentFile();
            FileReqDto fr = rdto.getFileReq();

            entry.setUri(fr.getUri());
            entry.setOrigin(fr.getOrigin());
            entry.setScreenWidth(fr.getScreenWidth());
            entry.setScreenHeight(fr.getScreenHeight());

            Directory dir = new Directory();
            dir.setUri(fr.getParentUri());
            entry.setParent(dir);

            entry.setVabId(fr.getVabId());
            entry.setVabState(rdto.getVabState());
            entry.setName(fr.getName());

            // When getApplication returns non-null, the icon name is the text after the last dot:
            // for "report.pdf", lastIndexOf gives the index of the dot, substring yields ".pdf",
            // and substring(1) yields "pdf". Only the unsupported branch sets a type here.
            entry.setRegisteredApp(AppContext.getInstance().getAppRegistry().findAppForFile(entry.getName()));
            if (entry.getApplication() != null) {
                entry.setIconName(entry.getName().substring(entry.getName().lastIndexOf(".")).substring(1));
            } else {
                entry.setIconName("unsupported");
                entry.setType("Unsupported file");
            }
            result.add(entry);
        }

        return result;
    }

    /**
     * Chooses the item kind from the DTO type: "directory", "storageProvider", and anything else
     * becomes a File. URI, name and parent are set on every kind at the end. Null is returned only
     * for an unknown provider.
     */
    private GenericItem toGenericItem(FileItemDto fd, Directory parent) {
        GenericItem item;
        String fdType = fd.getType();
        String fdName = fd.getName();

        if (fdType.equals("directory")) {
            item = new Directory();
            item.setType("Folder");
            // A special type of "uploads" gives the folder its own icon; a missing or other
            // special type gets the plain folder icon.
            if (fd.getSpecialType() != null && fd.getSpecialType().equals("uploads")) {
                item.setIconName("uploads");
            } else {
                item.setIconName("folder");
            }
            log.debug("FileDto: " + fd);
        } else if (fdType.equals("storageProvider")) {
            StorageProvider provider = null;
            for (StorageProvider sp : AppContext.getInstance().getStorageProviderManager().getStorageProviders()) {
                // Providers are matched by exact name. A provider the storage provider manager
                // doesn't know yields no item.
                if (sp.getName().equals(fdName)) {
                    provider = sp;
                    break;
                }
            }
            if (provider == null) {
                return null;
            }
            // The provider is the shared instance held by the storage provider manager and is
            // changed in place. Its permissions, account name and registered flag therefore also
            // hold for later lookups through that manager.
            provider.setPermissions(fd.getPermissions());
            provider.setAccountName(fd.getAccountName());
            provider.setRegistered(true);
            provider.setIconName(provider.getId());
            // This parent is replaced at the end by the parent argument, which listDirectory
            // passes as the listed directory.
            provider.setParent(rootDirectory);
            item = provider;
        } else {
            // Files carry permissions from construction. The icon comes from the file's own
            // extension, worked out as in getRecentFiles, and the type from the registered app's
            // name.
            File file = new File(fd.getPermissions());

            file.setRegisteredApp(AppContext.getInstance().getAppRegistry().findAppForFile(fdName));
            if (file.getRegisteredApp() != null) {
                file.setIconName(fdName.substring(fdName.lastIndexOf(".")).substring(1));
                file.setType(file.getRegisteredApp().getName());
            } else {
                file.setIconName("unsupported");
                file.setType("Unsupported file");
            }

            file.setDate(fd.getDate());
            file.setSize(fd.getSize());
            item = file;
        }

        item.setUri(fd.getUri());
        item.setName(fdName);
        item.setParent(parent);

        return item;
    }

    /**
     * Copies metadata into an existing File, but only when the metadata has permissions; without
     * them the file is left untouched. Date and size overwrite only when present, while name and
     * URI are always overwritten.
     */
    public static void fillFileFromMetadata(MetadataDto md, File file) {
        PermissionsDto permsDto = md.getPermissions();
        if (permsDto != null) {
            file.setPermissions(permsDto);

            String date = md.getDate();
            if (date != null) {
                file.setDate(date);
            }

            long size = md.getSize();
            // -1 marks a missing size. Any other value is stored as its decimal string, so 2048
            // becomes "2048".
            if (size != -1) {
                file.setSize(String.valueOf(size));
            }

            file.setName(md.getName());
            file.setUri(md.getUri());

            // A file without a parent gets an empty Directory, so the parent URI can be filled
            // from the metadata on the next step.
            if (file.getParent() == null) {
                file.setParent(new Directory());
            }

            // An existing non-empty parent URI is kept; the metadata's parent URI is used only to
            // fill an empty one.
            if (TextUtils.isEmpty(file.getParent().getUri()) && !TextUtils.isEmpty(md.getParentUri())) {
                file.getParent().setUri(md.getParentUri());
            }

            // Unlike listings, the icon here is the app's default extension, not the extension in
            // the name. An app already set on the file is kept, and a lookup by name happens only
            // when none is set.
            if (file.getRegisteredApp() != null) {
                file.setIconName(file.getRegisteredApp().getDefaultExtension());
                file.setType(file.getRegisteredApp().getName());
            } else {
                file.setRegisteredApp(AppContext.getInstance().getAppRegistry().findAppForFile(file.getName()));
                if (file.getRegisteredApp() != null) {
                    file.setIconName(file.getRegisteredApp().getDefaultExtension());
                    file.setType(file.getRegisteredApp().getName());
                } else {
                    file.setType("Unsupported file");
                    file.setIconName("unsupported");
                }
            }
        }
    }

    /**
     * Returns the raw DTO without touching any cache; fillFileFromMetadata can apply it to a File.
     */
    public final MetadataDto getMetadata(String componentUri) {
        UserSession session = AppContext.getInstance().getUserSession();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
        params.add(new BasicNameValuePair("uri", componentUri));
        return (MetadataDto) webClient.requestWithBaseUrl("/metadata", WebClient.HttpType.HTTP_GET, params, RequestType.METADATA);
    }

    /**
     * Creates the folder on the server, then adds a matching Directory to the parent's cache using
     * the URI the server returned. The parent's timestamp and hash are not changed, so a cached
     * listing includes the new folder without another request.
     */
    public final NewFolderDto createFolder(String folderName, Directory currentDirectory) {
        UserSession session = AppContext.getInstance().getUserSession();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
        params.add(new BasicNameValuePair("parentUri", currentDirectory.getUri()));
        params.add(new BasicNameValuePair("name", folderName));

        NewFolderDto newFolderDto = (NewFolderDto) webClient.requestWithBaseUrl("/fileops/createFolder", WebClient.HttpType.HTTP_GET, params, RequestType.NEW_FOLDER);
        String uri = newFolderDto.getUri();

        // create new entry and add to cache
        Directory newDir = new Directory();
        newDir.setName(folderName);
        newDir.setParent(currentDirectory);
        newDir.setUri(uri);
        newDir.setIconName("folder");
        newDir.setType("Folder");

        currentDirectory.addItemToCache(newDir);

        return newFolderDto;
    }

    public final FileOpsStatusDto copyItem(GenericItem itemToCopy, Directory dest, String name) {
        UserSession session = AppContext.getInstance().getUserSession();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
        params.add(new BasicNameValuePair("uri", itemToCopy.getUri()));

        params.add(new BasicNameValuePair("dstName", name));
        params.add(new BasicNameValuePair("dstParentUri", dest.getUri()));

        FileOpsStatusDto status = (FileOpsStatusDto) webClient.requestWithBaseUrl("/fileops/copy", WebClient.HttpType.HTTP_GET, params, RequestType.FILE_OPS_STATUS);

        NotificationDto not = new NotificationDto();
        not.setIconName(itemToCopy.getIconName());
        not.setSticky(false);
        not.setLine1(SyvoVikApplication.getInstance().getResources().getString(R.string.notification_item_copied, itemToCopy.getName(), dest.getName()));

        // Only the destination cache changes, which suits a copy since the source stays in place.
        // If the server returns the new item, it is converted with dest as its parent and cached,
        // and no reload is needed; otherwise the caller is told to reload.
        if (status.getNewItem() != null) {
            GenericItem newItem = toGenericItem(status.getNewItem(), dest);
            dest.addItemToCache(newItem);

            status.setReloadNeeded(false);
        } else {
            // new entry not available
            status.setReloadNeeded(true);
        }

        return status;
    }

    /**
     * A null dst means the item stays in its parent under a new name, and no destination or source
     * parent parameters are sent. With a non-null dst the item must have a parent, because its URI
     * is sent as srcParentUri.
     */
    public final FileOpsStatusDto moveItem(GenericItem itemToMove, Directory dst, String name) {
        UserSession session = AppContext.getInstance().getUserSession();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
        params.add(new BasicNameValuePair("uri", itemToMove.getUri()));
        params.add(new BasicNameValuePair("dstName", name));

        if (dst != null) {
            params.add(new BasicNameValuePair("dstParentUri", dst.getUri()));
            params.add(new BasicNameValuePair("srcParentUri", itemToMove.getParent().getUri()));
            params.add(new BasicNameValuePair("dstParentName", dst.getName()));
        }

        FileOpsStatusDto status = (FileOpsStatusDto) webClient.requestWithBaseUrl("/fileops/move", WebClient.HttpType.HTTP_GET, params, RequestType.FILE_OPS_STATUS);

        if (dst != null) {
            // build notification for the target directory
            NotificationDto not = new NotificationDto();
            not.setIconName(itemToMove.getIconName());
            not.setSticky(false);
            not.setLine1(SyvoVikApplication.getInstance().getResources().getString(R.string.notification_item_moved, itemToMove.getName(), dst.getName()));
        }

        // The item is first removed from its source parent's cache. If it wasn't cached there, the
        // new item is never added, even when the server returned one.
        if (!itemToMove.getParent().removeItemFromCache(itemToMove)) {
            // item is not present in cached items
            // reset last directory update time to enforce reading again from server
            itemToMove.getParent().setLastUpdate(0);
            status.setReloadNeeded(true);
        } else {
            // create GenericItem and add it into cache
            if (status.getNewItem() != null) {
                // The new item goes into dst's cache, or back into the original parent's cache for
                // a rename. Without a returned item the caller is asked to reload.
                GenericItem newItem = toGenericItem(status.getNewItem(), dst != null ? dst : (Directory) itemToMove.getParent());
                if (dst != null) {
                    dst.addItemToCache(newItem);
                } else {
                    itemToMove.getParent().addItemToCache(newItem);
                }
                status.setReloadNeeded(false);
            } else {
                status.setReloadNeeded(true);
            }
        }

        return status;
    }

    /**
     * Relies on moveItem's null destination branch, so the item must have a parent whose cache is
     * updated.
     */
    public final FileOpsStatusDto renameItem(GenericItem item, String newName) {
        // renaming is a move within the same parent
        return moveItem(item, null, newName);
    }

    /**
     * The parent is optional. Its URI is sent only when it exists, and without it the caller is
     * always asked to reload.
     */
    public final FileOpsStatusDto deleteItem(GenericItem itemToDelete) {
        UserSession session = AppContext.getInstance().getUserSession();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", session.getSessionId()));
        params.add(new BasicNameValuePair("sessionSecret", session.getSessionSecret()));
        params.add(new BasicNameValuePair("uri", itemToDelete.getUri()));
        if (itemToDelete.getParent() != null) {
            params.add(new BasicNameValuePair("parentUri", itemToDelete.getParent().getUri()));
        }
        params.add(new BasicNameValuePair("name", itemToDelete.getName()));

        FileOpsStatusDto status = (FileOpsStatusDto) webClient.requestWithBaseUrl("/fileops/delete", WebClient.HttpType.HTTP_GET, params, RequestType.FILE_OPS_STATUS);

        // build notification
        NotificationDto not = new NotificationDto();
        not.setIconName(itemToDelete.getIconName());
        not.setSticky(false);
        not.setLine1(SyvoVikApplication.getInstance().getResources().getString(R.string.notification_item_deleted, itemToDelete.getName()));

        // reloadNeeded is false only when the parent's cache actually held the item and removed
        // it. Unlike moveItem, the parent's timestamp is left as it is.
        if (itemToDelete.getParent() != null) {
            // remove deleted item from cache
            if (itemToDelete.getParent().removeItemFromCache(itemToDelete)) {
                status.setReloadNeeded(false);
            } else {
                status.setReloadNeeded(true);
            }
        } else {
            status.setReloadNeeded(true);
        }

        return status;
    }

    /**
     * listDirectory reads these values: AvoidCache always sends a request, UseCacheOnly never
     * does, and UseCacheIfValid requests only for an empty or expired cache.
     */
    public enum CacheOption {
        /**
         * use cache if it is not too old
         *
         * @see com.syvovik.logic.filesystem.model.ContainerItem#DIRECTORIES_CACHE_MAXTIME
         */
        UseCacheIfValid,

        /**
         * use cached value only
         */
        UseCacheOnly,

        /**
         * Find the value on server
         */
        AvoidCache
    }

}
