package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

/**
 * Asynchronous task for adding a note to a file.
 */
public class AddNoteTask extends
        BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {

    /**
     * {@link android.net.Uri} of the file to add the note to.
     */
    private final String fileUri;

    /**
     * Note of the file.
     */
    private final String note;

    /**
     * <b>true</b> if the note is to be private; <b>false</b> otherwise.
     */
    private final boolean isPrivate;

    /**
     * Constructor of {@link AddNoteTask} class.
     *
     * @param fileUri
     *            {@link android.net.Uri} of the file to add the note to
     * @param note
     *            Note of the file
     * @param isPrivate
     *            <b>true</b> if the note is to be private; <b>false</b>
     *            otherwise
     */
    public AddNoteTask(String fileUri, String note, boolean isPrivate) {
        // The values are fixed at construction and read later by handleExecution on the background
        // thread.
        this.fileUri = fileUri;
        this.note = note;
        this.isPrivate = isPrivate;
    }

    /**
     * This runs on the AsyncTask worker thread, never on the main thread.
     */
    @Override
    protected Result<StatusDto> handleExecution()
        throws InvalidResponseException, IOException, VabException, SyvoVikException,
            InterruptedException, PackageManager.NameNotFoundException {

        // Exceptions from addFileNote are not caught here; BackgroundTask maps them to an error
        // result. The returned StatusDto becomes the payload as is.
        Result<StatusDto> result = new Result<>();
        StatusDto httpResult = SyvoVikLogic.getInstance().getFileSystemTasks()
            .addFileNote(fileUri, note, isPrivate);
        result.setPayload(httpResult);
        return result;
    }
}
