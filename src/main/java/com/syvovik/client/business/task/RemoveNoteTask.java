/*
 * Removes one note by id on the platform and returns the status reported by the file-system
 * requests. The note id is fixed at construction.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

/**
 * Removes the note with the given id on the platform.
 */
public class RemoveNoteTask extends
		BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>>
{
	private final String noteId;
	
	public RemoveNoteTask(String noteId)
	{
		this.noteId = noteId;
	}
	
	@Override
	protected Result<StatusDto> handleExecution()
			throws InvalidResponseException, RemoteBusinessException,
			IOException, VabException, SyvoVikException, InterruptedException,
			PackageManager.NameNotFoundException
	{
		Result<StatusDto> result = new Result<StatusDto>();

		FileSystemRequests fileSystemRequests = SyvoVikLogic.getInstance()
				.getFileSystemTasks();
		
		// The status is stored without checking it, so a status that reports failure still arrives
		// as a normal result. At this level only thrown exceptions signal errors.
		StatusDto status = fileSystemRequests.removeFileNote(noteId);
		result.setPayload(status);
		return result;
	}
}
