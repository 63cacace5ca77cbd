/*
 * Loads the storage providers and then the file system, returning the loaded content holder as the
 * payload. Subclasses can run this as their first step by calling the superclass method, as the
 * initialisation task does before its own work.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;

import java.io.IOException;

public class LoadProvidersTask extends
		BackgroundTask<ContentHolder, Void, GenericResponseHandler<ContentHolder>>
{
	
	@Override
	protected Result<ContentHolder> handleExecution()
			throws InvalidResponseException, RemoteBusinessException,
			IOException, VabException, SyvoVikException, InterruptedException,
			PackageManager.NameNotFoundException
	{
		Result<ContentHolder> res = new Result<ContentHolder>();
		
		SyvoVikLogic logic = SyvoVikLogic.getInstance();
		// 1. load storage providers
		logic.getProviderManager().loadStorageProviders();
		
		// Providers are loaded before the file system is requested. If provider loading throws,
		// loadFileSystem is never called and no result is returned.
		FileSystemRequests requests = logic.getFileSystemTasks();
		
		// 2. load file system
		res.setPayload(requests.loadFileSystem());
		
		return res;
	}
}
