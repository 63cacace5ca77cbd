/*
 * Queries the platform for the metadata of one file uri and returns the resulting DTO as the
 * payload. The onlyShareInfo flag chosen at construction is passed to the metadata request
 * together with the uri.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;

import java.io.IOException;

/**
 * This task queries for metadata in platform for given uri.
 */
public class MetadataTask extends
        BackgroundTask<FileItemDto, Void, GenericResponseHandler<FileItemDto>> {
    private final String fileUri;
    /**
     * Not final, unlike fileUri, but nothing in the class reassigns it after construction.
     */
    private boolean onlyShareInfo;

    public MetadataTask(String fileUri, boolean onlyShareInfo) {
        this.fileUri = fileUri;
        this.onlyShareInfo = onlyShareInfo;
    }

    @Override
    protected Result<FileItemDto> handleExecution()
            throws InvalidResponseException, RemoteBusinessException, IOException,
            VabException, SyvoVikException, InterruptedException,
            PackageManager.NameNotFoundException {

        Result<FileItemDto> result = new Result<FileItemDto>();
        SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
        // Both fields go straight to metadata without checks. Any exception propagates, and a
        // result is built only when the call completes.
        FileItemDto metadataDto = syvoVikLogic.getFileSystemTasks().metadata(
        		fileUri, onlyShareInfo);
        result.setPayload(metadataDto);
        return result;
    }
}
