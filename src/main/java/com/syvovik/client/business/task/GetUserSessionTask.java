/*
 * Reads the current user session and returns it as the payload of a background task result. It
 * takes no input and makes no platform request of its own.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.service.user.UserSession;

import java.io.IOException;

/**
 * Background task to read current user session.
 * 
 */
public class GetUserSessionTask extends
		BackgroundTask<UserSession, Void, GenericResponseHandler<UserSession>>
{

	@Override
	protected Result<UserSession> handleExecution()
			throws InvalidResponseException, RemoteBusinessException,
			IOException, VabException, SyvoVikException, InterruptedException,
			PackageManager.NameNotFoundException
	{
		// The session is read when the task runs, not when it is created, so the payload reflects
		// the session at execution time. No null check is made before it becomes the payload.
		UserSession session = UserSession.getCurrentSession();
		Result<UserSession> result = new Result<UserSession>();
		result.setPayload(session);
		return result;
	}
}
