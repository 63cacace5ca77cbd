/*
 * Completes an OAuth sign-in by passing the auth type, service id, payload and redirect link to
 * the user requests of SyvoVikLogic.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;

import java.io.IOException;

public class FinalizeOAuthProcessTask extends BackgroundTask<Void, Void, GenericResponseHandler<Void>> {

	private String authType;
	private String serviceId;
	private String payload;
	private String redirectLink;

	public FinalizeOAuthProcessTask(String authType, String serviceId, String payload, String redirectLink) {
		this.authType = authType;
		this.serviceId = serviceId;
		this.payload = payload;
		this.redirectLink = redirectLink;
	}

	@Override
	protected Result<Void> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
		// The call returns nothing to keep, so the result carries no payload; success is signalled
		// by returning, and failure by one of the declared exceptions.
		SyvoVikLogic.getInstance().getUserRequests().finalizeOAuthProcess(authType, serviceId, payload, redirectLink);

		Result<Void> result = new Result<Void>();
		return result;
	}

}
