/*
 * Deletes the user's account through the user requests of SyvoVikLogic, then tells SyvoVikLogic
 * the account is unavailable, and returns the StatusDto from the delete call as the payload.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

public class DeleteAccountTask extends BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {

	@Override
	protected Result<StatusDto> handleExecution() throws InvalidResponseException, RemoteBusinessException, IOException, VabException, SyvoVikException, InterruptedException {
		Result<StatusDto> result = new Result<StatusDto>();
		// If deleteAccount throws, the next call is never reached, so onAccountUnavailable runs
		// only after the delete call returns normally.
		result.setPayload(SyvoVikLogic.getInstance().getUserRequests().deleteAccount());

        // The deleted account is about to become unavailable.
        SyvoVikLogic.getInstance().onAccountUnavailable();

		return result;
	}

}
