package com.syvovik.client.business.service.filesystem;

import android.text.TextUtils;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.FileAlreadyExistsException;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.FileError;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.RecentFile;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.service.vab.VabApplication;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;
import com.syvovik.client.logging.Logger;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory for {@link File}
 */
public class FileFactory {

    private static final Logger LOGGER = Logger.getInstance(FileFactory.class);

    /**
     * One Gson instance is shared by all static methods of this factory.
     */
    private static Gson gson = new Gson();

    /**
     * Creates a new instance of {@link File} with default parameters
     *
     * @param vabApp
     *            the {@link VabApplication} to be stored by the created
     *            instance.
     * @param title
     *            the name to be stored by the created instance.
     * @param crtDir
     *            the parent {@link Directory} to be stored by the created
     *            instance.
     * @return a newly created model of type {@link File}.
     */
    public static ViewableItem createNewFile(final VabApplication vabApp, String title, final Directory crtDir)
            throws FileAlreadyExistsException {
        LOGGER.i("createNewFile()");
        // A new file has an empty uri and NEW origin, and is not shared.
        return createFile(vabApp, title, crtDir, "", FileSystemRequests.ViewFileOrigin.NEW, null);
    }

    /**
     * Creates a new instance of {@link File} with given parameters.
     *
     * @param vabApp
     *            the {@link VabApplication} to be stored by the created
     *            instance.
     * @param title
     *            the name to be stored by the created instance.
     * @param crtDir
     *            the parent {@link Directory} to be stored by the created
     *            instance.
     * @param uri
     *            the uri of {@link File} to be stored by the created instance
     * @param origin
     *            the {@link FileSystemRequests.ViewFileOrigin} of {@link File}
     * @param shareInfo
     *            the share info of the newly created file, null when it is not shared.
     * @return newly created model of type {@link File}.
     */
    private static ViewableItem createFile(final VabApplication vabApp, String title, final Directory crtDir,
                                           String uri, FileSystemRequests.ViewFileOrigin origin, ShareInfoDto shareInfo) throws FileAlreadyExistsException {

        // The default extension is appended unless the title already ends in an extension the app
        // supports. With default "docx", "report" and "report.txt" (txt unsupported) become
        // "report.docx" and "report.txt.docx", while "report.docx" stays as is.
        boolean fAddDefExtension = true;
        String fileNameToUse = title;

        int nExtetnesionLocation = title.lastIndexOf(".");

        if (nExtetnesionLocation != -1) {
            String extension = title.substring(nExtetnesionLocation + 1);

            if (vabApp.supportsExtension(extension)) {
                fAddDefExtension = false;
            }
        }

        if (fAddDefExtension) {
            fileNameToUse += "." + vabApp.getDefaultExtension();
        }
        // Duplicates are checked only against the parent's cached content, by exact,
        // case-sensitive name. A clash throws before any file is built.
        for (GenericItem file : crtDir.getCachedContent()) {
            if (file.getName().equals(fileNameToUse)) {
                throw new FileAlreadyExistsException(fileNameToUse);
            }
        }

        File file = new File(new PermissionsDto());
        file.setName(fileNameToUse);
        file.setRegisteredApp(vabApp);
        file.setFileOrigin(origin);
        file.setUri(uri);
        file.setParent(crtDir);
        file.setShareInfo(shareInfo);
        return file;
    }

    /**
     * Helper method used to instantiate a new recent item.
     *
     * @param file
     *            instance
     * @return the created instance or <code>null</code>
     */
    public static ViewableItem createFromRecentFile(RecentFile file) {
        ViewableItem result = null;
        try {
            LOGGER.i("createFromRecentFile()");
            // A name clash with the parent's cached content makes this method return null instead
            // of throwing.
            result = createFile(file.getApplication(), file.getName(), file.getParent(), file.getUri(),
                    file.getFileOrigin(), file.getShareInfo());
        } catch (FileAlreadyExistsException e) {}

        return result;
    }

    /**
     * A simple method that is used to update a file model with received data
     * when a create/fetch data call is completed.
     *
     * @param file
     *            the model to be updated.
     * @param fileItemDto
     *            the data received from the server.
     */
    public static void updateWithMetaAndSharedInfo(ViewableItem file, final FileItemDto fileItemDto) {
        LOGGER.i("updateWithMetaAndSharedInfo()");
        file.setShareInfo(fileItemDto.shareInfo);
        file.setUri(fileItemDto.uri);
        file.setPermissions(fileItemDto.permissions);

        // dates arrive in seconds, convert to ms
        file.setDate(fileItemDto.lastModified * 1000L);
        file.setSize(fileItemDto.numBytes);
        file.setName(file.getName());
        file.setIconName(file.getIconName());

        // A placeholder parent is created so the parent uri can be stored, and later getParent()
        // calls get a directory.
        if (file.getParent() == null) {
            file.setParent(new Directory());
        }

        if (fileItemDto.parentUri != null) {
            file.getParent().setUri(fileItemDto.parentUri);
        }

        // With a known app, the icon and type are only filled in when missing. Without one, the
        // app is looked up by file name; only when none is found is the type UNSUPPORTED with the
        // "unsupported" icon.
        if (file.getRegisteredApp() != null) {
            if (file.getIconName() == null) {
                file.setIconName(file.getRegisteredApp().getDefaultExtension());
            }
            if (file.getTypeName() == null) {
                file.setType(GenericItem.ItemType.FILE);
            }
        } else {
            file.setRegisteredApp(SyvoVikLogic.getInstance().getApplicationsManager().getApplicationByFileName(file.getName()));
            if (file.getRegisteredApp() != null) {
                file.setType(GenericItem.ItemType.FILE);
                if (file.getIconName() == null) {
                    file.setIconName(file.getRegisteredApp().getDefaultExtension());
                }
            } else {
                file.setType(GenericItem.ItemType.UNSUPPORTED);
                file.setIconName("unsupported");
            }
        }

    }

    /**
     * Helper method used to instantiate a new generic {@link File} from it's DTO.
     *
     * @param fileItemDto
     *            source model.
     *
     * @return newly created {@link File}
     */
    public static File createFromDto(FileItemDto fileItemDto) {
        // These empty permissions are replaced by the DTO's when the DTO is not null.
        File result = new File(new PermissionsDto());
        updateFromFileResource(result, fileItemDto);
        return result;
    }

    /**
     * Helper method used to update the file metadata with the data transfer object
     *
     * @param file
     *          the current instance of the file
     * @param fileItemDto
     *          the new dto from which the file model will be updated.
     */
    public static void updateFromFileResource(ViewableItem file, FileItemDto fileItemDto) {
        // A null DTO leaves the file untouched.
        if (fileItemDto != null) {
            PermissionsDto permissions = fileItemDto.permissions;
            String itemName = fileItemDto.name;

            file.setShareInfo(fileItemDto.shareInfo);
            file.setPermissions(permissions);

            // The icon name is the text after the last dot: "a.b.pdf" gives "pdf". A name without
            // a dot or ending in a dot leaves the icon name as it was.
            if ((itemName != null) && itemName.contains(".")) {
                String extension = itemName.substring(itemName.lastIndexOf("."));

                if (extension.length() > 1) {
                    extension = extension.substring(1);
                    file.setIconName(extension);
                }
            }

            // The app is replaced on every update and may become null. The type is only changed
            // when no app is found.
            file.setRegisteredApp(SyvoVikLogic.getInstance().getApplicationsManager().getApplicationByFileName(itemName));

            if (file.getRegisteredApp() == null) {
                file.setType(GenericItem.ItemType.UNSUPPORTED);
            }

            // dates arrive in seconds, convert to ms
            file.setDate(fileItemDto.lastModified * 1000L);

            file.setSize(fileItemDto.numBytes);
            file.setUri(fileItemDto.uri);
            file.setName(itemName);

            // keep the existing parent instance, create one only if missing
            Directory parent = file.getParent();

            if (parent == null) {
                parent = new Directory();
                file.setParent(parent);
            }

            if (fileItemDto.parentUri != null) {
                parent.setUri(fileItemDto.parentUri);
            }

            // Every file updated here counts as coming from storage. An error is only set when the
            // DTO carries one, so an earlier error is kept otherwise.
            file.setFileOrigin(FileSystemRequests.ViewFileOrigin.STORAGE);
            if(fileItemDto.fileError != null){
                FileError fileError = new FileError();
                fileError.setId(fileItemDto.fileError.getId());
                fileError.setMessage(fileItemDto.fileError.getMessage());
                file.setFileError(fileError);
            }

        }
    }

    /**
     * Overlays fields from a serialized DTO onto an existing file. Absent or empty fields keep the
     * file's current values, and unparsable JSON leaves the file unchanged.
     */
    public static void recreateFileFromAutosavingDto(String serializedDto, ViewableItem file) {
        LOGGER.d("recreateFileFromAutosavingDto()");
        try {
            JSONObject json = new JSONObject(serializedDto);

            // Every value is read as its string form, so nested objects come back as JSON text for
            // Gson, and numbers as decimal text.
            String uri = getJSONField(json, "uri");
            String name = getJSONField(json, "name");
            String parentUri = getJSONField(json, "parentUri");
            String permissionsDto = getJSONField(json, "permissions");
            String lastModified = getJSONField(json, "lastModified");
            String numBytes = getJSONField(json, "numBytes");
            String sharedInfo = getJSONField(json, "sharedInfo");
            
            if (!TextUtils.isEmpty(uri)) {
                file.setUri(uri);
            }
            if (!TextUtils.isEmpty(name)) {
                file.setName(name);
            }
            // The file must already have a parent here, because none is created.
            if (!TextUtils.isEmpty(parentUri)) {
                // only the parent uri is updated
                file.getParent().setUri(parentUri);
            }
            if (!TextUtils.isEmpty(permissionsDto)) {
                file.setPermissions(gson.fromJson(permissionsDto, PermissionsDto.class));
            }

            if (!TextUtils.isEmpty(lastModified)) {
                // The stored time is in seconds, as in the DTO: "1500" becomes 1500000 ms.
                file.setDate(Long.valueOf(lastModified) * 1000L);
            }

            if (!TextUtils.isEmpty(numBytes)) {
                file.setSize(numBytes);
            }

            if (!TextUtils.isEmpty(sharedInfo)) {
                file.setShareInfo(gson.fromJson(sharedInfo, ShareInfoDto.class));
            }

            file.setFileOrigin(FileSystemRequests.ViewFileOrigin.STORAGE);
        } catch (JSONException e) {
            // do not recreate the file
        }
    }

    /**
     * Returns null when the field is absent, and any value otherwise, as a string.
     */
    private static String getJSONField(JSONObject jsonObject, String fieldName) {
        String result = null;
        try {
            if (jsonObject.has(fieldName)) {
                result = jsonObject.get(fieldName).toString();
            }
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * Creates a file from SDCard as if it was a new file.
     *
     * @param vabApp   the {@link VabApplication} registered for the file
     * @param localUri the Uri used to create the file model.
     * @param title    the name of the resource
     * @return the newly create file.
     */
    public static ViewableItem createFileFromSDCard(final VabApplication vabApp, final String localUri, String title) {
        // Files from the SD card get an empty parent uri and EXTERNAL origin, with no duplicate
        // check.
        LOGGER.i("createFileFromSDCard()");
        File file = new File(new PermissionsDto());
        file.setName(title);

        file.setRegisteredApp(vabApp);
        file.setParent(new Directory());
        file.getParent().setUri("");

        file.setUri(localUri);

        file.setFileOrigin(FileSystemRequests.ViewFileOrigin.EXTERNAL);

        return file;
    }

    /**
     * Creates a file from a share link.
     * The file has an empty name and no further information (type, iconName, etc.) until its data is fetched.
     *
     * @param shareFileUri the received shareFileUri needed to identify the target resource.
     * @param shareLinkType the kind of share link, deciding the file origin.
     * @return the newly created file.
     */
    public static ViewableItem createFileFromShareLink(final String shareFileUri, final ShareLinkType shareLinkType) {
        LOGGER.i("createFileFromShareLink()");
        File file = new File(new PermissionsDto());
        file.setName("");

        file.setParent(new Directory());
        file.getParent().setUri("");

        file.setUri(shareFileUri);

        // Only SHARED_FILE maps to SHAREFILE. Any other value, null included, gives WEB.
        file.setFileOrigin(shareLinkType == ShareLinkType.SHARED_FILE ? FileSystemRequests.ViewFileOrigin.SHAREFILE :
             FileSystemRequests.ViewFileOrigin.WEB);

        return file;
    }

    /**
     * The Box ids are prefixed: fileId "42" gives uri "box:file:42", parent "box:folder:" plus the
     * folder id. The path is "Box" directly followed by parentFolderName, with no separator added.
     * No file origin is set.
     */
    public static ViewableItem createFileFromBox(VabApplication vabApp, String parentFolderName, String parentFolderId, String fileId, String title) {
        LOGGER.i("createFileFromBox()");

        File file = new File(new PermissionsDto());
        file.setName(title);

        Directory parentFolder = new Directory();
        parentFolder.setUri("box:folder:" + parentFolderId);
        file.setParent(parentFolder);
        file.setRegisteredApp(vabApp);

        file.setUri("box:file:" + fileId);

        file.setPathString("Box" + parentFolderName);

        return file;
    }

    public enum ShareLinkType {
        SHARED_LINK,
        SHARED_FILE
    }
}
