/*
 * Fetches the client configuration for one section through the user requests of SyvoVikLogic and
 * wraps the returned ClientConfigDto as the task's payload.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.ClientConfigDto;

import java.io.IOException;

public class ClientConfigTask extends BackgroundTask<ClientConfigDto, Void, GenericResponseHandler<ClientConfigDto>> {

	/**
	 * Set once in the constructor and passed unchanged to getClientConfig.
	 */
	private String section;

	public ClientConfigTask(String section) {
		this.section = section;
	}

	@Override
	protected Result<ClientConfigDto> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {

		// Fetched before the Result is created, so a thrown exception means no result is built at
		// all.
		ClientConfigDto configDto = SyvoVikLogic.getInstance().getUserRequests().getClientConfig(section);

		Result<ClientConfigDto> result = new Result<ClientConfigDto>();
		result.setPayload(configDto);

		return result;
	}

}
