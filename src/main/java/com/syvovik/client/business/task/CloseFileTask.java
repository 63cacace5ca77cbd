/*
 * Closes a remote file through the file-system requests of SyvoVikLogic, optionally dropping it
 * from the recent list, and returns the StatusDto from closeFile as the payload.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

public class CloseFileTask extends BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {

    private final String uri;
    private final String vabId;
    private final boolean removeFromRecentList;

	/**
	 * The constructor takes vabId before uri, matching the order closeFile receives them in; keep
	 * both orders in step when editing.
	 */
	public CloseFileTask(String vabId, String uri, boolean removeFromRecentList) {
		this.uri = uri;
		this.vabId = vabId;
		this.removeFromRecentList = removeFromRecentList;
	}

	@Override
	protected Result<StatusDto> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException {
		Result<StatusDto> result = new Result<StatusDto>();
		result.setPayload(SyvoVikLogic.getInstance().getFileSystemTasks().closeFile(vabId, uri, removeFromRecentList));

		return result;
	}
}
