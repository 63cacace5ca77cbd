/*
 * Retrieves the shared files listing on a background task with no input. The file-system requests
 * of the shared logic produce a holder that becomes the payload unchanged.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.SharedFilesHolder;

import java.io.IOException;

/**
 * Lists the shared files.
 */
public class ListSharedFolderTask
		extends
		BackgroundTask<SharedFilesHolder, Void, GenericResponseHandler<SharedFilesHolder>>
{
	
	@Override
	protected Result<SharedFilesHolder> handleExecution()
			throws InvalidResponseException, IOException, SyvoVikException
	{
		Result<SharedFilesHolder> result = new Result<SharedFilesHolder>();
		
		SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
		FileSystemRequests fileSystemTasks = syvoVikLogic
				.getFileSystemTasks();

		// Exceptions from listShared propagate out of handleExecution rather than being stored in
		// the result.
		SharedFilesHolder holder = fileSystemTasks.listShared();
		result.setPayload(holder);
		return result;
	}
}
