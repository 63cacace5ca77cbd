/*
 * Fetches the user profile tied to one authentication service id on a background task and returns
 * it as the result payload. The id is fixed at construction and passed unchanged to the user
 * requests of the shared logic singleton.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;

import java.io.IOException;

/**
 * 
 * This task retrieves the user profile for the given authentication service.
 * 
 */
public class GetUserProfileTask extends
		BackgroundTask<UserProfileDto, Void, GenericResponseHandler<UserProfileDto>>
{
	/**
	 * Held exactly as given. No null or empty check is made here, so whatever the caller passes
	 * reaches getUserProfile.
	 */
	private String authServiceId;
	
	/**
	 * @param authServiceId
	 *                service id for authentication.
	 */
	public GetUserProfileTask(String authServiceId)
	{
		this.authServiceId = authServiceId;
	}
	
	@Override
	protected Result<UserProfileDto> handleExecution()
			throws InvalidResponseException, IOException, VabException,
			SyvoVikException, InterruptedException, PackageManager.NameNotFoundException
	{
		Result<UserProfileDto> result = new Result<UserProfileDto>();
		// The profile becomes the payload without inspection. Any exception from the request
		// propagates out of handleExecution instead of yielding a result.
		UserProfileDto payload = SyvoVikLogic.getInstance().getUserRequests()
				.getUserProfile(authServiceId);
		result.setPayload(payload);
		return result;
	}
}
