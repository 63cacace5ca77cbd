/*
 * Runs the product dialog data request of SyvoVikLogic on a background task, with a tier name that
 * is fixed at construction and passed unchanged to getDialogData.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.SyvoVikProDto;

import java.io.IOException;

/**
 * Loads the products dialog data for tierName; the payload is the returned SyvoVikProDto.
 */
public class GetProductsDialogDataTask extends BackgroundTask<SyvoVikProDto, Void, GenericResponseHandler<SyvoVikProDto>> {
	
	private final String tierName;

	public GetProductsDialogDataTask(String tierName) {
		this.tierName = tierName;
	}

	@Override
	protected Result<SyvoVikProDto> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
		Result<SyvoVikProDto> result = new Result<SyvoVikProDto>();							
		// The request runs before setPayload, so if getDialogData throws, the exception takes the
		// place of the result and no empty Result is returned.
		result.setPayload(SyvoVikLogic.getInstance().getProductsRequests().getDialogData(tierName));	
		
		return result;
	}

}
