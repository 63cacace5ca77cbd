/*
 * Runs start-up work on a background task. The inherited step first loads storage providers and
 * the file system, then applications are loaded, then the profile held in the user session is
 * refreshed. A listing of active products is started separately just before execution. A failure
 * in the profile refresh is only logged. A failure in any earlier step destroys the user session
 * and is rethrown, except that a platform error carrying the expired-session code leaves the
 * session in place. Exceptions outside the listed types are wrapped in a RuntimeException.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.billing.ProductsRequests;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Initialization task. Tasks performed: load providers and file system, load
 * applications, update the user profile in the user session. On failure the
 * user session is destroyed.
 * 
 */
public class InitOperationsTask extends LoadProvidersTask
{
	private static final Logger LOGGER = Logger
			.getInstance(InitOperationsTask.class);
	
	@Override
	protected Result<ContentHolder> handleExecution()
			throws InvalidResponseException, IOException, PackageManager.NameNotFoundException,
			VabException, SyvoVikException, InterruptedException
	{
		try
		{

			// The inherited provider and file-system load must succeed first. Its result, holding
			// the loaded content, is what this task finally returns.
			Result<ContentHolder> result = super.handleExecution();

			SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
			// Applications load only after the file system has loaded. An exception here skips the
			// profile refresh and reaches the outer handlers, which destroy the session.
			syvoVikLogic.getApplicationsManager().loadApps();

			// Update user profile in User session
			try
			{
				// This block has its own catch-all, so a profile or credentials failure does not
				// fail initialisation; that includes a null payload dereferenced on the next line.
				// If the failure happens before setProfile, the session keeps the profile it
				// already had.
				UserProfileDto payload = SyvoVikLogic.getInstance()
						.getUserRequests().getUserProfile();
				UserSession.getCurrentSession().setProfile(payload.profile);
				final String userEmail = SyvoVikApplication.getInstance()
						.getConfiguration().getCredentials().getUsername();
				// Tags crash reports with the stored username so they can be matched to an
				// account.
				Crashlytics.setUserEmail(userEmail);
			}
			catch (Exception e)
			{
				LOGGER.e("Cannot update user profile in user session.", e);
			}

			// Called with no values, so it only triggers the task's progress path, and it does so
			// before the result is returned.
			publishProgress();
			return result;
		}
		catch (ConnectTimeoutException e)
		{
			// This catch and the three network-specific catches after it do the same as the
			// IOException catch below. Each destroys the session and rethrows the original
			// exception unchanged, so callers still see the precise type.
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw e;
		}
		catch (SSLPeerUnverifiedException e)
		{
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw e;
		}
		catch (HttpHostConnectException e)
		{
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw e;
		}
		catch (IOException ex)
		{
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw ex;
		}
		catch (InvalidResponseException e)
		{
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw e;
		}
		catch (SyvoVikException syvovikEx)
		{
			// Keep the session when it has already expired
			if (syvovikEx.getErrorCode() != SyvoVikLogic.ERROR__PALTFORM__SESSION_EXPIRED)
			{
				SyvoVikLogic.getInstance().getUserRequests()
						.destroyUserSession();
			}
			// Rethrown in both cases. An expired-session error therefore reaches the caller with
			// the session still intact, while any other error code arrives after the session is
			// destroyed.
			throw syvovikEx;
		}
		catch (Exception e)
		{
			// Reached by any exception not matched above. The session is destroyed and the cause
			// is wrapped in an unchecked RuntimeException, so callers receive it under that type
			// rather than its own.
			SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
			throw new RuntimeException(e);
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Product listing runs as a separate task queued from onPreExecute, and this task does not
		// wait for its outcome. When it finishes with the ACTIVE filter, it may store the first
		// tier as the application's active tier.
		ListProductsTask listProductTask = new ListProductsTask(
				ProductsRequests.FilterType.ACTIVE, true);
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(
				listProductTask);
	}
}
