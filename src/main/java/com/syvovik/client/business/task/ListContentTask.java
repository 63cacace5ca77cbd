/*
 * Lists the content of one directory on a background task. The directory fixed at construction is
 * passed to the file-system requests of the shared logic, and the returned holder becomes the
 * result payload.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.Directory;

import java.io.IOException;

/**
 * Lists the content of the given directory.
 */
public class ListContentTask extends
		BackgroundTask<ContentHolder, Void, GenericResponseHandler<ContentHolder>>
{
	/**
	 * Final and set once, so a task instance always lists the same directory. No null check is
	 * made on it.
	 */
	private final Directory currentDir;
	
	public ListContentTask(Directory currentDirectory)
	{
		this.currentDir = currentDirectory;
	}
	
	@Override
	protected Result<ContentHolder> handleExecution()
			throws InvalidResponseException, IOException, SyvoVikException
	{
		Result<ContentHolder> result = new Result<ContentHolder>();
		
		SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
		FileSystemRequests fileSystemTasks = syvoVikLogic
				.getFileSystemTasks();
		
		// Any InvalidResponseException, IOException or SyvoVikException from the listing
		// propagates out instead of producing a result.
		ContentHolder holder = fileSystemTasks.listFiles(currentDir);
		result.setPayload(holder);
		return result;
	}
}
