/*
 * Retrieves the list of recent files through the file-system requests of the shared logic and
 * returns that list as the payload. The task takes no parameters.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.service.filesystem.model.RecentFile;

import java.io.IOException;
import java.util.List;

public class RecentFilesTask extends
		BackgroundTask<List<RecentFile>, Void, GenericResponseHandler<List<RecentFile>>>
{
	@Override
	protected Result<List<RecentFile>> handleExecution()
			throws InvalidResponseException, RemoteBusinessException,
			IOException, VabException, SyvoVikException, InterruptedException
	{
        Result<List<RecentFile>> result = new Result<List<RecentFile>>();
        
        SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
        // The list is used exactly as returned, with no filtering, sorting or null check, so an
        // empty list becomes an empty payload.
        final List<RecentFile> recent = syvoVikLogic.getFileSystemTasks().getRecentFiles();
        result.setPayload(recent);
        
        return result;
	}
}
