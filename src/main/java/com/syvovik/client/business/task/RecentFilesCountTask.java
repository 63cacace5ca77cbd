/*
 * Asks the file-system requests of the shared logic for the recent files count and returns that
 * CountDto as the payload. The task needs no input.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.CountDto;

import java.io.IOException;

public class RecentFilesCountTask extends
		BackgroundTask<CountDto, Void, GenericResponseHandler<CountDto>>
{
	@Override
	protected Result<CountDto> handleExecution()
			throws InvalidResponseException, IOException, VabException,
			SyvoVikException, InterruptedException
	{
		Result<CountDto> result = new Result<CountDto>();
        
        SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
        // Nothing is cached here, so each execution calls getRecentFilesCount again. Its
        // exceptions propagate unchanged.
        final CountDto recent = syvoVikLogic.getFileSystemTasks().getRecentFilesCount();
        result.setPayload(recent);
        
        return result;
	}
}
