package com.syvovik.client.business.service.filesystem;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.syvovik.appview.AppView;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.analytics.Tracker.Answer;
import com.syvovik.client.business.analytics.Tracker.SharedFrom;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.GenericItem.ItemType;
import com.syvovik.client.business.service.filesystem.model.RecentFile;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.business.webclient.WebClient.HttpType;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.ConvertToDto;
import com.syvovik.client.business.webclient.model.dto.CountDto;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.FileOperationStatusDto;
import com.syvovik.client.business.webclient.model.dto.FilesListDto;
import com.syvovik.client.business.webclient.model.dto.NewFolderDto;
import com.syvovik.client.business.webclient.model.dto.NotesListDto;
import com.syvovik.client.business.webclient.model.dto.PermissionsDto;
import com.syvovik.client.business.webclient.model.dto.RecentFileDto;
import com.syvovik.client.business.webclient.model.dto.RecentFileDto.FileReqDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.business.webclient.model.dto.ViewFileDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.util.DisplayUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class encompasses all the filesystem operation requests that the
 * end-point webservice provides.
 */
public class FileSystemRequests {
	/**
	 * Directory object that represents the 'Shared' virtual folder.
	 */
	public final static Directory SHARED_DIRECTORY = new Directory();
	static {
		// This name is a default; listShared replaces it with the name the server returns.
		SHARED_DIRECTORY.setName("Shared");
		SHARED_DIRECTORY.setType(ItemType.VIRTUAL);
	}

	private final static Logger LOGGER = Logger.getInstance(FileSystemRequests.class);

	/**
	 * Enumerates the different origins of a viewed file.
	 */
	public static enum ViewFileOrigin {
		/**
		 * The constant names are what valueOf expects when reading recent files; originName is the
		 * value sent to the web service.
		 */
		STORAGE("storage"), EXTERNAL("external"), NEW("new"), WEB("web"), SHAREFILE("shareFile");

		ViewFileOrigin(String originName) {
			this.originName = originName;
		}

		/**
		 * The string representation of this file source that needs to be used
		 * when communicating with the webservice.
		 */
		final String originName;
	}

	/**
	 * Object through which to communicate to the web service.
	 */
	private WebClient mWebClient;

	/**
	 * All requests made through mWebClient go through the shared WebClient instance.
	 */
	public FileSystemRequests() {
		mWebClient = WebClient.getInstance();
	}

	/**
	 * Returns the file system root.
	 */
	public Directory getRoot() {
		return SyvoVikLogic.getInstance().getNavigationHistory().getRoot();
	}

	/**
	 * Returns true if the user has the BOX provider already registered.
	 */
	public boolean isBoxProviderRegistered() {
		return getBoxProvider() != null;
	}

	/**
	 * Returns {@link StorageProvider} if the user has the BOX provider
	 * registered, or null otherwise.
	 */
	public StorageProvider getBoxProvider() {
		Directory rootDir = SyvoVikLogic.getInstance().getNavigationHistory().getRoot();
		// A null root means nothing has been loaded yet, which counts as no provider.
		if (rootDir != null) {
			Collection<GenericItem> rootItems = rootDir.getCachedContent();
			for (GenericItem item : rootItems) {
				if (!(item instanceof StorageProvider)) {
					continue;
				}
				StorageProvider provider = (StorageProvider) item;
				// Skips a provider named "box" that is not yet registered, so null is returned
				// unless a registered one is found.
				if (provider.getName().equalsIgnoreCase("box")) {
					if (provider.isRegistered()) {
						return provider;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the user has at least one registered storage provider.
	 */
	public boolean userHasRegisteredStorageProviders() {
		boolean registered = false;
		Directory rootDir = SyvoVikLogic.getInstance().getNavigationHistory().getRoot();
		if (rootDir != null) {
			Collection<GenericItem> rootItems = rootDir.getCachedContent();
			for (GenericItem item : rootItems) {
				// Only items typed as storage providers are checked; other root items are ignored.
				if (item.getItemType() == ItemType.STORAGE_PROVIDER) {
					StorageProvider provider = (StorageProvider) item;
					if (provider.isRegistered()) {
						registered = true;
						break;
					}
				}
			}
		}
		return registered;
	}

	/**
	 * Loads the file system info from the web service.
	 */
	public ContentHolder loadFileSystem() throws IOException, SyvoVikException {
		return listFiles(getRoot());
	}

	/**
	 * Loads all the files and directories of the given directory and returns
	 * them in a {@link ContentHolder}.
	 * 
	 */
	public ContentHolder listFiles(Directory d) throws IOException, SyvoVikException {
		LOGGER.i("listFiles()");
		ContentHolder holder = new ContentHolder();

		UserSession userSession = UserSession.getCurrentSession();

		// prepare the request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", d.getUri()));

		FilesListDto listFiles = mWebClient.performApiHttp(
				"/listFiles", HttpType.HTTP_GET, params, DtoTypes.LIST_FILES);
		List<FileItemDto> files = listFiles.items;

		Directory dir = d;

		if (files != null) {
			List<GenericItem> newContent = new ArrayList<GenericItem>(
					files.size());
			for (FileItemDto file : files) {
				GenericItem item = itemFromDtoObject(file, dir);
				// add item to directory content list; unsupported storage providers are skipped
				if (item != null) {
					newContent.add(item);
				}
			}
			
			// Add supported storage providers that user has not registered.
			if (dir.isRoot()) {
				List<StorageProvider> lSp = SyvoVikLogic.getInstance().getProviderManager().getSupportedStorageProviders();
				for (StorageProvider sp : lSp) {
					if (!sp.isRegistered()) {
						sp.setParent(dir);
						newContent.add(sp);
					}
				}
			}
			
			// remove cached items that are no longer part of the new content.
			Iterator<GenericItem> itemIterator = dir.getCachedContent()
					.iterator();
			while (itemIterator.hasNext()) {
				// Pruning relies on GenericItem equality. Cached items the server no longer
				// returns are dropped, and matching ones are kept before the fresh items are
				// added.
				if (!newContent.contains(itemIterator.next())) {
					itemIterator.remove();
				}
			}

			// go through list of items that were found for this dir.
			for (GenericItem item : newContent) {
				// add item to directory content
				dir.addItemToCache(item);
			}

			dir.setLastUpdatedTimestamp(System.currentTimeMillis());
			// The hash is stored only when the server returned an item list.
			dir.setHash(listFiles.hash);
			holder.setDir(dir);
			holder.setDirContent(dir.getCachedContent());
		} else {
			// A null item list leaves the cached content and hash untouched; only the timestamp is
			// refreshed and the old cache is returned.
			dir.setLastUpdatedTimestamp(System.currentTimeMillis());
			holder.setDir(dir);
			holder.setDirContent(dir.getCachedContent());
		}
		return holder;
	}

	/**
	 * Returns a file system item from a dto object
	 */
	public GenericItem itemFromDtoObject(FileItemDto fileDto, Directory dir) {
		GenericItem currItem = null;
		String type = fileDto.type;
		String itemName = fileDto.name;

		PermissionsDto permissions = fileDto.permissions;

		if ("directory".equals(type)) {
			currItem = new Directory();
			currItem.setPermissions(permissions);

			if (fileDto.specialIcon != null) {
				currItem.setIconName(fileDto.specialIcon);
			}

		} else if ("storageProvider".equals(type)) {

			List<StorageProvider> storageProviders = SyvoVikLogic
					.getInstance().getProviderManager()
					.getSupportedStorageProviders();

			for (StorageProvider regSp : storageProviders) {
				// Matching here is case-sensitive, unlike the name check in getBoxProvider.
				if (regSp.getName().equals(itemName)) {
					regSp.setPermissions(permissions);
					regSp.setAccountName(fileDto.accountId);
					// The shared supported-provider instance itself is mutated and returned, not a
					// copy. Because listFiles converts the server items first, a provider the
					// server returned is already marked registered when the root loop skips
					// registered providers.
					regSp.setRegistered(true);
					// make sure parent directory is set properly
					regSp.setParent(SyvoVikLogic.getInstance()
							.getNavigationHistory().getRoot());
					currItem = regSp;
					break;
				}
			}
			// A storage provider that matches no supported provider yields no item.
			if (currItem == null) {
				return null;
			}

		} else {
			currItem = FileFactory.createFromDto(fileDto);
		}

		currItem.setUri(fileDto.uri);
		currItem.setName(itemName);
		currItem.setParent(dir);
		// The parent's timestamp is reset to 0 for every converted item. listFiles overwrites it
		// with the current time afterwards, so the reset only lasts for callers such as copyFile
		// and listShared.
		dir.setLastUpdatedTimestamp(0);
		if ("storageProvider".equals(type)) {
			SyvoVikLogic.getInstance().getProviderManager()
					.updateProviderData((StorageProvider) currItem);
		}
		return currItem;
	}

	/**
	 * Retrieves the list of recently viewed files for the current user from the
	 * webservice, maps them to an object that this application can read and
	 * finally returns them as a {@link List} of {@link RecentFile} objects.
	 */
	public List<RecentFile> getRecentFiles() throws IOException, SyvoVikException {
		LOGGER.i("getRecentFiles()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		UserSession currentSession = UserSession.getCurrentSession();
		params.add(new BasicNameValuePair("sessionId", currentSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", currentSession
				.getSessionSecret()));

		List<RecentFileDto> rFiles = mWebClient
				.performApiHttp("/getRecentFiles", HttpType.HTTP_GET, params,
						DtoTypes.RECENT_FILES);
		List<RecentFile> openFiles = new ArrayList<RecentFile>();
		for (RecentFileDto file : rFiles) {
			RecentFile oFile = new RecentFile();
			FileReqDto frd = file.viewFileRequest;
			oFile.setUri(frd.getUri());
			// valueOf matches the enum constant name, such as "STORAGE", not the lower-case
			// originName; any other value, including "storage", throws IllegalArgumentException
			// and aborts the whole list.
			oFile.setFileOrigin(ViewFileOrigin.valueOf(frd.getOrigin()));
			oFile.setScreenWidth(frd.getScreenWidth());
			oFile.setScreenHeight(frd.getScreenHeight());
			Directory parent = new Directory();
			parent.setUri(frd.getParentUri());
			oFile.setParent(parent);
			oFile.setVabId(frd.getVabId());
			oFile.setVabState(file.getVabState());
			oFile.setName(frd.getTitle());
			// Use the file extension as the icon name.
			oFile.setIconName(oFile.getExtension());
			// Resolve the application that handles this file type.
			oFile.setRegisteredApp(SyvoVikLogic.getInstance()
					.getApplicationsManager()
					.getApplicationByFileName(oFile.getName()));
			// If the requested file does not match any known formats, mark it
			// as unsupported.
			if (oFile.getApplication() == null) {
				oFile.setType(ItemType.UNSUPPORTED);
			}
			openFiles.add(oFile);
		}
		return openFiles;
	}

	/**
	 * Sends a requests to the remote web service to return a countDto of the
	 * number of recent files of the current user.
	 */
	public CountDto getRecentFilesCount() throws IOException, SyvoVikException {
		LOGGER.i("getRecentFilesCount()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		UserSession currentSession = UserSession.getCurrentSession();
		params.add(new BasicNameValuePair("sessionId", currentSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", currentSession
				.getSessionSecret()));
		// by adding a 'count' parameter to the URI we tell the end-point to
		// return the count of recent files.
		params.add(new BasicNameValuePair("count", String.valueOf(true)));

		// Same endpoint as getRecentFiles; the count flag makes it return a CountDto instead of
		// the list.
		return mWebClient.performApiHttp("/getRecentFiles",
				HttpType.HTTP_GET, params, DtoTypes.COUNT);
	}

	/**
	 * Sends a requests to the remote web service to return a countDto of the
	 * number of shared files of the current user.
	 */
	public CountDto getSharedFilesCount() throws IOException, SyvoVikException {
		LOGGER.i("getSharedFilesCount()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		UserSession currentSession = UserSession.getCurrentSession();
		params.add(new BasicNameValuePair("sessionId", currentSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", currentSession
				.getSessionSecret()));
		// by adding a 'count' parameter to the URI we tell the end-point to
		// return the count of shared files.
		params.add(new BasicNameValuePair("count", String.valueOf(true)));

		// Same endpoint as listShared, returning only the count.
		return mWebClient.performApiHttp("/listShared",
				HttpType.HTTP_GET, params, DtoTypes.COUNT);
	}

	/**
	 * Sends a request to the remote webservice to get the metadata for a
	 * specified file. This is done through the web service by calling the
	 * "metadata" API call.
	 */
	public FileItemDto metadata(String fileUri, boolean onlyShareInfo)
			throws IOException, SyvoVikException {
		LOGGER.i("metadata()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare the request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", fileUri));

		// if we need to get the share info only
		if (onlyShareInfo) {
			// Without this flag, the full metadata is requested.
			params.add(new BasicNameValuePair("type", "onlyShareInfo"));
		}

		return mWebClient.performApiHttp("/metadata",
				HttpType.HTTP_GET, params, DtoTypes.FILE_ITEM);
	}

	/**
	 * Loads the list of files that the current user has access to, yet not
	 * necessarily owns.
	 */
	public SharedFilesHolder listShared() throws IOException, SyvoVikException {
		LOGGER.i("listShared()");
		SharedFilesHolder holder = new SharedFilesHolder();
		UserSession userSession = UserSession.getCurrentSession();

		// prepare the request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));

		FilesListDto listFiles = mWebClient.performApiHttp(
				"/listShared", HttpType.HTTP_GET, params, DtoTypes.LIST_FILES);
		List<FileItemDto> files = listFiles.items;
		// SHARED_DIRECTORY is static, so this state is shared by every instance. The server name
		// replaces the "Shared" default set in the static initializer.
		SHARED_DIRECTORY.setPermissions(listFiles.permissions);
		SHARED_DIRECTORY.setUri(listFiles.uri);
		SHARED_DIRECTORY.setName(listFiles.name);

		if (files != null) {
			List<File> newContent = new ArrayList<File>(files.size());
			for (FileItemDto file : files) {
				// Every shared item must convert to a File; a directory or storage provider entry
				// throws ClassCastException here.
				File item = (File) itemFromDtoObject(file, SHARED_DIRECTORY);
				// add item to directory content list
				newContent.add(item);
			}

			holder.setDir(SHARED_DIRECTORY);
			holder.setSharedFiles(newContent);
			// Unlike listFiles, the shared cache is cleared and rebuilt wholesale. When the item
			// list is null, nothing is set on the holder and the cache is left as it was.
			SHARED_DIRECTORY.invalidateCache();
			for (File sharedFile : newContent) {
				SHARED_DIRECTORY.addItemToCache(sharedFile);
			}
		}
		return holder;
	}

	/**
	 * Creates a new subfolder under the given Directory 'inDir' using the given
	 * name 'subDirname'.
	 */
	public NewFolderDto createSubDir(String subDirname, Directory inDir)
			throws IOException, SyvoVikException {
		LOGGER.i("createSubDir()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare the request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("parentUri", inDir.getUri()));
		params.add(new BasicNameValuePair("name", subDirname));

		NewFolderDto folderDto = mWebClient.performApiHttp(
				"/fileops/createFolder", HttpType.HTTP_POST, params,
				DtoTypes.NEW_FOLDER);
		// The new folder is cached locally from the returned uri without listing the parent again.
		String newDirURI = folderDto.getUri();
		Directory subDir = new Directory();
		subDir.setName(subDirname);
		subDir.setParent(inDir);
		subDir.setUri(newDirURI);
		subDir.setType(ItemType.DIRECTORY);
		inDir.addItemToCache(subDir);
		return folderDto;
	}

	/**
	 * Copies a given {@link GenericItem} to a given destination
	 * {@link Directory} with the given name 'fileNewName'.
	 */
	public FileOperationStatusDto copyFile(GenericItem itemToCopy,
			Directory dirDest, String fileNewName) throws IOException, SyvoVikException {
		LOGGER.i("copyFile()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", itemToCopy.getUri()));
		params.add(new BasicNameValuePair("dstName", fileNewName));
		params.add(new BasicNameValuePair("dstParentUri", dirDest.getUri()));

		FileOperationStatusDto status = mWebClient
				.performApiHttp("/fileops/copy", HttpType.HTTP_POST, params,
						DtoTypes.FILE_OPS);
		// The destination cache is updated only when the server returned the copied resource.
		if (status.getResource() != null) {
			GenericItem item = itemFromDtoObject(status.getResource(), dirDest);
			dirDest.addItemToCache(item);
		}
		return status;
	}

	/**
	 * Renames a given {@link GenericItem} to the given new name.
	 */
	public FileOperationStatusDto renameFile(GenericItem fileToRename,
			String fileNewNfame) throws IOException, SyvoVikException {
		LOGGER.i("renameFile()");
		// A null destination is what makes moveFile treat the call as a rename.
		return moveFile(fileToRename, null, fileNewNfame);
	}

	/**
	 * Moves the given file to a new destination {@link Directory} using the
	 * given name 'fileNewName'.
	 */
	public FileOperationStatusDto moveFile(GenericItem fileToMove,
			Directory dirDest, String fileNewName) throws IOException, SyvoVikException {
		LOGGER.i("moveFile()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", fileToMove.getUri()));
		// in case of a rename
		params.add(new BasicNameValuePair("dstName", fileNewName));

		if (dirDest != null) {
			params.add(new BasicNameValuePair("dstParentUri", dirDest.getUri()));
			params.add(new BasicNameValuePair("srcParentUri", fileToMove
					.getParent().getUri()));
			params.add(new BasicNameValuePair("dstParentName", dirDest.getName()));
		}
		FileOperationStatusDto statusDto = mWebClient
				.performApiHttp("/fileops/move", HttpType.HTTP_POST, params,
						DtoTypes.FILE_OPS);

		if (dirDest != null) {
			// A move only removes the item from the source cache, and the destination cache is not
			// touched. When the item is not found in the source cache, the source timestamp is
			// zeroed instead.
			if (!fileToMove.getParent().removeItemFromCache(fileToMove)) {
				fileToMove.getParent().setLastUpdatedTimestamp(0);
			}
		} else {
			// in case of a rename, if the move was a success we need to update
			// the new
			// properties of this item, out of its parent's sorted cache while they change
			boolean cached = fileToMove.getParent() != null && fileToMove.getParent().removeItemFromCache(fileToMove);
			fileToMove.setName(statusDto.newName);
			fileToMove.setUri(statusDto.newUri);
			if (cached) {
				fileToMove.getParent().addItemToCache(fileToMove);
			}
		}
		return statusDto;
	}

	/**
	 * Deletes the given file from the file system.
	 */
	public FileOperationStatusDto deleteFile(GenericItem itemToDelete)
			throws IOException, SyvoVikException {
		LOGGER.i("deleteFile()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", itemToDelete.getUri()));
		if (itemToDelete.getParent() != null) {
			params.add(new BasicNameValuePair("parentUri", itemToDelete.getParent()
					.getUri()));
		}
		params.add(new BasicNameValuePair("name", itemToDelete.getName()));

		FileOperationStatusDto statusDto = mWebClient
				.performApiHttp("/fileops/delete", HttpType.HTTP_POST, params,
						DtoTypes.FILE_OPS);

		// Only removes the item from the cache after the server call has returned.
		if (itemToDelete.getParent() != null) {
			itemToDelete.getParent().removeItemFromCache(itemToDelete);
		}
		return statusDto;
	}

	/**
	 * Shares the given file with the recipient(s) requested with the given
	 * comment. The 'notifyMe' flag is used to alert the user himself (or not)
	 * when the file is viewed by the recipient(s).
	 */
	public FileItemDto shareFile(ViewableItem fileToShare, List<String> toEmail, String comment,
			boolean notifyMe) throws IOException, SyvoVikException {
		LOGGER.i("shareFile()");
		
		performAnalytics(fileToShare);
		
		UserSession userSession = UserSession.getCurrentSession();

		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("displayName", UserSession
				.getCurrentSession().getUserDisplayName()));
		params.add(new BasicNameValuePair("fileName", fileToShare.getName()));
		// Each non-null recipient becomes a repeated "to" parameter; an empty list sends no
		// recipients.
		for (String recipient : toEmail) {
			if (recipient != null) {
				params.add(new BasicNameValuePair("to", recipient));
			}
		}
		params.add(new BasicNameValuePair("comment", comment));
		params.add(new BasicNameValuePair("notifyMe", String.valueOf(notifyMe)));
		params.add(new BasicNameValuePair("uri", fileToShare.getUri()));

		FileItemDto shareStatusDto = mWebClient.performApiHttp(
				"/shareFile", HttpType.HTTP_POST, params, DtoTypes.FILE_ITEM);
		// The local item is refreshed only when the response carries share info.
		if (shareStatusDto.shareInfo != null) {
			FileFactory.updateFromFileResource(fileToShare, shareStatusDto);
		}
		return shareStatusDto;
	}
	
	/**
	 * Records the "File.Share" analytics event and consumes the pending shared-from context.
	 */
	private void performAnalytics(ViewableItem fileToShare) {
		// A null share info counts as owned.
		if (fileToShare.getShareInfo() == null || fileToShare.getShareInfo().owned) {
			Tracker.get().add("Is owner", Answer.Yes.name()); 
		} else {
			Tracker.get().add("Is owner", Answer.No.name());
		}
		
		SharedFrom sharedFrom = Tracker.get().getContext().sharedFrom;
		if (sharedFrom != null) {
			Tracker.get().add(SharedFrom.class.getSimpleName(), sharedFrom.name());
			// The shared-from value is consumed once and cleared, so a later share does not report
			// it again.
			Tracker.get().getContext().sharedFrom = null;
		}
		
		Tracker.get().logEventWithParams("File.Share");
	}

	/**
	 * Shares a link to the file with the given recipients. Null recipients are skipped, and the
	 * local item is not updated.
	 */
	public FileOperationStatusDto shareLink(ViewableItem fileToShare, List<String> toEmail,
			String comment, boolean notifyMe) throws IOException, SyvoVikException {
		LOGGER.i("shareLink()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		for(final String recipient : toEmail) {
			if (recipient != null) params.add(new BasicNameValuePair("to", recipient));
		}
		
		params.add(new BasicNameValuePair("uri", fileToShare.getUri()));
		params.add(new BasicNameValuePair("fileName", fileToShare.getName()));
		params.add(new BasicNameValuePair("displayName", UserSession
				.getCurrentSession().getUserDisplayName()));
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("comment", comment));
		params.add(new BasicNameValuePair("notifyMe", Boolean.toString(notifyMe)));

		FileOperationStatusDto statusDto = WebClient
				.getInstance().performApiHttp("/shareLink", HttpType.HTTP_POST,
						params, DtoTypes.FILE_OPS);
		return statusDto;

	}

	/**
	 * Unshares a previously shared file with the given shared ids that identify
	 * the recipients of the file.
	 */
	public FileItemDto unshareFile(ViewableItem fileToUnshare,
			List<String> sharedIds) throws IOException, SyvoVikException {
		LOGGER.i("unshareFile()");
		UserSession userSession = UserSession.getCurrentSession();

		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		for (String recipient : sharedIds) {
			if (recipient != null) {
				params.add(new BasicNameValuePair("shareId", recipient));
			}
		}
		FileItemDto shareStatusDto = mWebClient.performApiHttp(
				"/unshareFile", HttpType.HTTP_POST, params, DtoTypes.FILE_ITEM);
		/* if this is a self unshare, update ShareInfo */
		if (fileToUnshare.getShareInfo().owned) {
			fileToUnshare.setShareInfo(null);
			FileFactory.updateFromFileResource(fileToUnshare, shareStatusDto);
		}
		return shareStatusDto;
	}

	/**
	 * Closes a previously reported as open file on the current device.
	 */
	public StatusDto closeFile(String vabId, String fileUri,
			boolean shouldRemove) throws InvalidResponseException, IOException,
			SyvoVikException {
		LOGGER.i("closeFile()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// If we have a VAB id then add it in.
		if (!TextUtils.isEmpty(vabId)) {
			params.add(new BasicNameValuePair("vabId", vabId));
		}
		UserSession userSession = UserSession.getCurrentSession();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", fileUri));
		// The remove flag is sent as "true" or "false".
		params.add(new BasicNameValuePair("remove", String
				.valueOf(shouldRemove)));

		StatusDto status = WebClient.getInstance()
				.performApiHttp("/closeFile", HttpType.HTTP_POST, params,
						DtoTypes.STATUS);

		return status;
	}

	/**
	 * Adds a note to the file through a GET request.
	 */
	public StatusDto addFileNote(String fileUri, String note,
			boolean isPrivate) throws InvalidResponseException, IOException, SyvoVikException {
		LOGGER.i("addFileNote()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession
				.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("fileUri", fileUri));
		params.add(new BasicNameValuePair("text", note));
		// Privacy is sent as 1 or 0 here, whereas editNote takes "true" or "false"; private is "1"
		// for addNote and "true" for editNote.
		params.add(new BasicNameValuePair("privacyLevel", String
				.valueOf(isPrivate ? 1 : 0)));

		StatusDto status = WebClient.getInstance()
				.performApiHttp("/addNote", HttpType.HTTP_GET, params,
						DtoTypes.STATUS);

		return status;
	}

	/**
	 * Edits an existing note, identified by its event id.
	 */
	public StatusDto editFileNote(String noteId, String note, boolean isPrivate)
			throws InvalidResponseException, IOException, SyvoVikException {
		LOGGER.i("editFileNote()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession
				.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("eventId", noteId));
		params.add(new BasicNameValuePair("text", note));
		params.add(new BasicNameValuePair("privateEvent", String
				.valueOf(isPrivate)));

		StatusDto status = WebClient.getInstance()
				.performApiHttp("/editNote", HttpType.HTTP_GET, params,
						DtoTypes.STATUS);

		return status;
	}

	/**
	 * Removes the note with the given event id.
	 */
	public StatusDto removeFileNote(String noteId)
			throws InvalidResponseException, IOException, SyvoVikException {
		LOGGER.i("removeFileNote(noteId=%s)", noteId);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession
				.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("eventId", noteId));

		StatusDto status = WebClient.getInstance()
				.performApiHttp("/removeNote", HttpType.HTTP_GET, params,
						DtoTypes.STATUS);

		return status;
	}

	/**
	 * Fetches one page of the file's events. An empty start id and a null filter are both sent as
	 * "0".
	 */
	public NotesListDto getFileNotes(String fileUri, int pageNumber,
			int pageSize, String startFromEventId, Integer filterByEventType)
			throws InvalidResponseException, IOException, SyvoVikException {
		LOGGER.i("getFileNotes()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("fileUri", fileUri));
		params.add(new BasicNameValuePair("sessionId", UserSession
				.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));
		params.add(new BasicNameValuePair("pageNumber", String
				.valueOf(pageNumber)));
		params.add(new BasicNameValuePair("startFromEventId",
				TextUtils.isEmpty(startFromEventId) ? "0" : startFromEventId));
		params.add(new BasicNameValuePair("filterByEventType",
				filterByEventType == null ? "0" : String
						.valueOf(filterByEventType.intValue())));

		NotesListDto notesListDto = WebClient.getInstance()
				.performApiHttp("/listEvents", HttpType.HTTP_GET, params,
						DtoTypes.NOTES_LIST);

		return notesListDto;
	}

	/**
	 * Requests the view info of the given document from the web service and
	 * updates the document with the received data.
	 */
	public ViewFileDto getViewFileInfo(ViewableItem doc) throws InvalidResponseException, IOException, VabException, SyvoVikException {
		LOGGER.d("getViewFileInfo()");

		// Prepare call request parameter list.
		DisplayMetrics displayMetrics = DisplayUtil.getVABDisplayMetrics();
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		UserSession userSession = UserSession.getCurrentSession();
		// An empty or null name is sent as the title "x", so the parameter is never empty.
		params.add(new BasicNameValuePair("title", TextUtils
				.isEmpty(doc.getName()) ? "x" : doc.getName()));
		params.add(new BasicNameValuePair("screenWidth", String
				.valueOf(screenWidth)));
		params.add(new BasicNameValuePair("screenHeight", String
				.valueOf(screenHeight)));
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("productId", SyvoVikApplication
				.getInstance().getActiveProductId()));

		if (doc.getApplication() != null) {
			params.add(new BasicNameValuePair("openWith", doc.getApplication()
					.getId()));
		}

		if (doc instanceof RecentFile) {
			RecentFile recentFile = (RecentFile) doc;
			// if this doc has a vabId, then this is an already open file. Add
			// its VabId in the call.
			if (!TextUtils.isEmpty(recentFile.getVabId())) {
				params.add(new BasicNameValuePair("vabId", recentFile.getVabId()));
			}
		}
		
		// The device capabilities get fixed flags appended with ';' separators, for example "X"
		// becomes "X;NOANNOTATION;FILE_SHARING;MONETIZATION;PRINT".
		String capabilities = AppView._GetCapabilities() + ";NOANNOTATION;FILE_SHARING;MONETIZATION;PRINT";
		LOGGER.d("performing view file operation with capabilities: %s.", capabilities);
		params.add(new BasicNameValuePair("capabilities", capabilities));
		// The lower-case wire name is sent here, not the enum constant name.
		params.add(new BasicNameValuePair("origin", doc.getFileOrigin().originName));

		// Each origin sends its uri under a different parameter: a device path for EXTERNAL, a
		// share link id for WEB, a share file id for SHAREFILE, and file plus parent uri for
		// STORAGE and NEW.
		if (doc.getFileOrigin() == ViewFileOrigin.EXTERNAL) {
			params.add(new BasicNameValuePair("devicePath", doc.getUri()));
		} else if (doc.getFileOrigin() == ViewFileOrigin.WEB) {
            params.add(new BasicNameValuePair("shareLinkId", doc.getUri()));
        } else {
			if (doc.getFileOrigin() == ViewFileOrigin.STORAGE
					|| doc.getFileOrigin() == ViewFileOrigin.NEW) {
				params.add(new BasicNameValuePair("parentUri", doc.getParent()
						.getUri()));
				params.add(new BasicNameValuePair("fileUri", doc.getUri()));
			}
			if (doc.getFileOrigin() == ViewFileOrigin.SHAREFILE) {
				params.add(new BasicNameValuePair("shareFileId", doc.getUri()));
				params.add(new BasicNameValuePair("returnFileResource", String
						.valueOf(true)));
				doc.setUri(null);
			}
		}

		// Perform call.
		ViewFileDto viewFileDto = WebClient.getInstance()
				.performApiHttp("/viewFile", HttpType.HTTP_GET, params,
						DtoTypes.VIEW_FILE);

		// Update doc with received info.
		if (doc.getFileOrigin() != ViewFileOrigin.SHAREFILE && doc.getFileOrigin() != ViewFileOrigin.WEB) {
			doc.setName(viewFileDto.getActualFilename());
		} else {
			FileFactory.updateFromFileResource(doc, viewFileDto.fileResource);
		}

		return viewFileDto;
	}

	/**
	 * Duplicates the received file on the current storage provider. It's
	 * basically a copy operation.
	 */
	public FileOperationStatusDto duplicateFile(File file) throws IOException, SyvoVikException {
		LOGGER.d("duplicateFile()");
		UserSession userSession = UserSession.getCurrentSession();
		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", file.getUri()));
		// No destination name or parent uri is sent, so the copy is requested within the file's
		// current parent.
		params.add(new BasicNameValuePair("dstParentName", file.getParent().getName()));
		params.add(new BasicNameValuePair("srcParentUri", file.getParent().getUri()));
		
		return mWebClient.performApiHttp(
				"/fileops/copy", HttpType.HTTP_POST, params,
				DtoTypes.FILE_OPS);
	}

	/**
	 * Converts the given file to the desired format.
	 */
	public ConvertToDto convertFile(ViewableItem file, String desiredExtension) throws IOException, SyvoVikException {
		LOGGER.d("convertFile()");
		UserSession userSession = UserSession.getCurrentSession();
		// prepare request params
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", userSession
				.getSessionId()));
		params.add(new BasicNameValuePair("sessionSecret", userSession
				.getSessionSecret()));
		params.add(new BasicNameValuePair("uri", file.getUri()));
		params.add(new BasicNameValuePair("filename", file.getName()));
		params.add(new BasicNameValuePair("extension", desiredExtension));

		return mWebClient.performApiHttp(
				"/convertTo", HttpType.HTTP_POST, params, DtoTypes.CONVERT_FILE);
	}
}
