/*
 * Fetches one page of notes attached to a file. The file uri, paging values, optional start note
 * id and note-type filter are captured at construction and forwarded in a single getFileNotes
 * call, whose response becomes the payload.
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
import com.syvovik.client.business.webclient.model.dto.NotesListDto;

import java.io.IOException;

/**
 * This task comunicates with platform to get list of notes for given file.
 */
public class ListNotesTask
		extends
		BackgroundTask<NotesListDto, Void, GenericResponseHandler<NotesListDto>>
{
	/**
	 * pageNumber and pageSize are passed through without range checks. Their meaning, such as
	 * whether counting starts at zero, is decided by getFileNotes.
	 */
	private final int pageNumber;
	private final int pageSize;
	private final String startFromNoteId;
	/**
	 * A boxed Integer, so callers may pass null; it is forwarded to getFileNotes as is.
	 */
	private final Integer filterByNoteType;
	private final String fileUri;
	
	/**
	 * The constructor takes its arguments as uri, page number, page size, start id, filter, which
	 * is the order of the getFileNotes call. Keep the two aligned when changing either, because
	 * three of the values are ints or Strings and a swap would still compile.
	 */
	public ListNotesTask(String fileUri, int pageNumber, int pageSize,
			String startFromNoteId, Integer filterByNoteType)
	{
		this.pageNumber = pageNumber;
		this.startFromNoteId = startFromNoteId;
		this.filterByNoteType = filterByNoteType;
		this.fileUri = fileUri;
		this.pageSize = pageSize;
	}
	
	@Override
	protected Result<NotesListDto> handleExecution()
			throws InvalidResponseException, RemoteBusinessException,
			IOException, VabException, SyvoVikException, InterruptedException,
			PackageManager.NameNotFoundException
	{
		Result<NotesListDto> result = new Result<NotesListDto>();
		
		FileSystemRequests fileSystemRequests = SyvoVikLogic.getInstance()
				.getFileSystemTasks();
		// Exceptions from the request propagate, and the payload is set only when the call returns
		// normally.
		NotesListDto payload = fileSystemRequests.getFileNotes(fileUri,
				pageNumber, pageSize, startFromNoteId, filterByNoteType);
		result.setPayload(payload);
		
		return result;
	}
}
