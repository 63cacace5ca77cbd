/*
 * Retrieves the count of shared files from the file system tasks of SyvoVikLogic and returns the
 * CountDto as the payload of a Result.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.CountDto;

import java.io.IOException;

/**
 * Has no fields or constructor, so every instance issues the same request.
 */
public class SharedFilesCountTask extends
        BackgroundTask<CountDto, Void, GenericResponseHandler<CountDto>> {

    @Override
    protected Result<CountDto> handleExecution() throws InvalidResponseException,
            IOException, VabException, SyvoVikException,
            InterruptedException {

        Result<CountDto> result = new Result<CountDto>();
        result.setPayload(SyvoVikLogic.getInstance().getFileSystemTasks()
                .getSharedFilesCount());

        return result;

    }

}
