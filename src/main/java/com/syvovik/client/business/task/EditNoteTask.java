/*
 * Updates a file note's text and privacy flag through the file-system requests of SyvoVikLogic and
 * returns the resulting StatusDto as the payload.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

public class EditNoteTask extends BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {

    private final String noteId;
    private final String note;
    /**
     * Sent to editFileNote together with noteId and note; all three are final and set only in the
     * constructor.
     */
    private final boolean isPrivate;

	public EditNoteTask(String noteId, String note, boolean isPrivate) {
		this.noteId = noteId;
		this.note = note;
		this.isPrivate = isPrivate;
	}

	@Override
	protected Result<StatusDto> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
		Result<StatusDto> result = new Result<StatusDto>();
		result.setPayload(SyvoVikLogic.getInstance().getFileSystemTasks().editFileNote(noteId, note, isPrivate));

		return result;
	}
}
