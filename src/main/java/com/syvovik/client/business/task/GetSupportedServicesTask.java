/*
 * Asks the user requests of SyvoVikLogic which authentication services are supported and returns
 * the SupportedAuthServicesDto as the payload; the task takes no input.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.SupportedAuthServicesDto;

import java.io.IOException;

public class GetSupportedServicesTask extends BackgroundTask<SupportedAuthServicesDto, Void, GenericResponseHandler<SupportedAuthServicesDto>> {

	@Override
	protected Result<SupportedAuthServicesDto> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {

		// Fetched before the Result is built, so a failing request throws one of the declared
		// exceptions instead of returning a Result without a payload.
		SupportedAuthServicesDto supportedServices = SyvoVikLogic.getInstance().getUserRequests().getSupportedAuthServices();		

		Result<SupportedAuthServicesDto> result = new Result<SupportedAuthServicesDto>();
		result.setPayload(supportedServices);

		return result;
	}

}
