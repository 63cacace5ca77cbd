/*
 * Registers a new user account with the given username and password through the user requests of
 * the shared logic. The Void result carries no payload, and success is signalled only by the
 * absence of an exception.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;

import java.io.IOException;

public class RegisterUserTask extends
		BackgroundTask<Void, Void, GenericResponseHandler<Void>>
{
	private final String username;
	/**
	 * Stored as given for the life of the task, with no validation here.
	 */
	private final String password;
	
	public RegisterUserTask(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	@Override
	protected Result<Void> handleExecution() throws InvalidResponseException,
			RemoteBusinessException, IOException, VabException,
			SyvoVikException, InterruptedException, PackageManager.NameNotFoundException
	{
		final Result<Void> result = new Result<Void>();
		SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
		// Nothing from registerUser is kept, and the result is returned with no payload set.
		syvoVikLogic.getUserRequests().registerUser(username, password);
		return result;
	}
	
}
