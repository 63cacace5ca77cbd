/*
 * Performs one file-system operation per task instance, chosen by an OperationType set in a
 * factory method: move, copy, delete, rename, link or file sharing, unsharing, subdirectory
 * creation or duplication. Each factory fills the fields its operation reads. handleExecution
 * switches on the type, calls the matching FileSystemRequests method and puts the response, cast
 * to R, in the result. Delete also clears the global clipboard when it held the deleted item, and
 * link sharing records an analytics event.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.FileOperationStatusDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.presentation.cache.GlobalContext;

import java.io.IOException;
import java.util.List;

public class FileOperationTask<T extends GenericItem, R extends StatusDto> extends BackgroundTask<R, Void, FileOperationHandler<R>> {

	/**
	 * Fixed at construction; it decides which fields handleExecution reads and which request it
	 * sends.
	 */
	private final OperationType actionType;
	/**
	 * Taken from SyvoVikLogic in the constructor, so SyvoVikLogic must be usable before any task
	 * is built.
	 */
	private final FileSystemRequests fileSystemRequests;

	/**
	 * The item operated on; for CREATE_DIR it is the parent directory and is cast to Directory,
	 * and for share and unshare it is cast to ViewableItem.
	 */
	private T file;
	private Directory destinationDirectory;
	private String newName;
	private String dirName;

	// Sharing submit request
	private List<String> recipients;
	private String comment;
	private boolean notifyMe;

	/**
	 * Private, so tasks are built only through the factories, which set the operation type and its
	 * fields together.
	 */
	private FileOperationTask(OperationType actionType, T file) {
		this(actionType);
		this.file = file;
	}

	private FileOperationTask(OperationType actionType) {
		this.actionType = actionType;
		fileSystemRequests = SyvoVikLogic.getInstance().getFileSystemTasks();
	}

	/**
	 * The moved item keeps its current name, because handleExecution passes file.getName() as the
	 * target name; copy does the same.
	 */
	public static <T extends GenericItem> FileOperationTask<T, FileOperationStatusDto> newCutTask(T file, Directory destination) {
		FileOperationTask<T, FileOperationStatusDto> cutTask = new FileOperationTask<T, FileOperationStatusDto>(OperationType.CUT, file);
		cutTask.destinationDirectory = destination;
		return cutTask;
	}

	public static <T extends GenericItem> FileOperationTask<T, FileOperationStatusDto> newCopyTask(T file, Directory destination) {
		FileOperationTask<T, FileOperationStatusDto> copyTask = new FileOperationTask<T, FileOperationStatusDto>(OperationType.COPY, file);
		copyTask.destinationDirectory = destination;
		return copyTask;
	}

	public static <T extends GenericItem> FileOperationTask<T, FileOperationStatusDto> newDeleteTask(T file) {
		FileOperationTask<T, FileOperationStatusDto> deleteTask = new FileOperationTask<T, FileOperationStatusDto>(OperationType.DELETE, file);
		return deleteTask;
	}

	public static <T extends GenericItem> FileOperationTask<T, FileOperationStatusDto> newRenameTask(T file, String newName) {
		FileOperationTask<T, FileOperationStatusDto> renameTask = new FileOperationTask<T, FileOperationStatusDto>(OperationType.RENAME, file);
		renameTask.newName = newName;
		return renameTask;
	}

	public static FileOperationTask<ViewableItem, FileOperationStatusDto> newShareLinkTask(ViewableItem file, List<String> toEmail, String comment, boolean notifyMe) {
		FileOperationTask<ViewableItem, FileOperationStatusDto> shareLinkTask = new FileOperationTask<ViewableItem, FileOperationStatusDto>(OperationType.SHARE_LINK, file);
		shareLinkTask.recipients = toEmail;
		shareLinkTask.recipients = toEmail;
		shareLinkTask.comment = comment;
		shareLinkTask.notifyMe = notifyMe;

		return shareLinkTask;
	}

	public static FileOperationTask<ViewableItem, FileItemDto> newShareFileTask(ViewableItem file, List<String> toEmail, String comment, boolean notifyMe) {
		FileOperationTask<ViewableItem, FileItemDto> shareFileTask = new FileOperationTask<ViewableItem, FileItemDto>(OperationType.SHARE_FILE, file);
		shareFileTask.recipients = toEmail;
		shareFileTask.recipients = toEmail;
		shareFileTask.comment = comment;
		shareFileTask.notifyMe = notifyMe;

		return shareFileTask;
	}

	public static FileOperationTask<ViewableItem, FileItemDto> newUnshareTask(ViewableItem file, List<String> sharedIds) {
		FileOperationTask<ViewableItem, FileItemDto> unshareTask = new FileOperationTask<ViewableItem, FileItemDto>(OperationType.UNSHARE_FILE, file);
		unshareTask.recipients = sharedIds;

		return unshareTask;
	}

	/**
	 * R is chosen by the caller and is only cast, not checked, when the createSubDir response is
	 * assigned.
	 */
	public static <R extends FileOperationStatusDto> FileOperationTask<Directory, R> newCreateDirTask(Directory currentDir, String dirName) {
		FileOperationTask<Directory, R> createDirTask = new FileOperationTask<Directory, R>(OperationType.CREATE_DIR, currentDir);
		createDirTask.dirName = dirName;

		return createDirTask;
	}

    public static FileOperationTask<File, StatusDto> newDuplicateTask(File file) {
        FileOperationTask<File, StatusDto> duplicateTask = new FileOperationTask<File, StatusDto>(OperationType.DUPLICATE, file);
        duplicateTask.file = file;

        return duplicateTask;
    }

	@Override
	protected Result<R> handleExecution() throws IOException, SyvoVikException {
		Result<R> result = null;

		R status;

		switch (actionType) {
			case CUT:
				// Unchecked cast: the R declared by the factory has to match the type the request
				// really returns, or a ClassCastException appears where the caller reads the
				// payload.
				status = (R) fileSystemRequests.moveFile(file, destinationDirectory, file.getName());
				break;

			case COPY:
				status = (R) fileSystemRequests.copyFile(file, destinationDirectory, file.getName());
				break;

			case DELETE:
				status = (R) fileSystemRequests.deleteFile(file);

				// Runs only after deleteFile returned without throwing; when the clipboard holds
				// an item with the same URI it is set to null, so the clipboard no longer refers
				// to the deleted item.
				GenericItem clipboardItem = GlobalContext.getInstance().getClipboardItem();
				if (clipboardItem != null && clipboardItem.getUri().equals(file.getUri())) {
					GlobalContext.getInstance().setClipboardItem(null);
				}
				break;

			case RENAME:
				status = (R) fileSystemRequests.renameFile(file, newName);
				break;

			case CREATE_DIR:
				status = (R) fileSystemRequests.createSubDir(dirName, (Directory) file);
				break;

			case SHARE_LINK:
				status = (R) fileSystemRequests.shareLink((ViewableItem) file, recipients, comment, notifyMe);

				// Logged only after shareLink returns normally; a failed share records no event.
				Tracker.get().logEventWithParams("Send Link via Email");

				break;

			case SHARE_FILE:
				status = (R) fileSystemRequests.shareFile((ViewableItem) file, recipients, comment, notifyMe);
				break;

			case UNSHARE_FILE:
				status = (R) fileSystemRequests.unshareFile((ViewableItem) file, recipients);
				break;

            case DUPLICATE:
                status = (R) fileSystemRequests.duplicateFile((File) file);
                break;

			// Without this branch status would not be definitely assigned below; it returns a
			// Result with no payload.
			default:
				result = new Result<R>();
				return result;
		}

		result = new Result<R>();
		result.setPayload(status);

		return result;
	}

	private enum OperationType {
		CUT, COPY, DELETE, RENAME, SHARE_LINK, SHARE_FILE, UNSHARE_FILE, CREATE_DIR, DUPLICATE;
	}
}
