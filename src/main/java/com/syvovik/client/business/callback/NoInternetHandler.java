package com.syvovik.client.business.callback;

import android.app.Activity;
import android.content.Intent;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.presentation.ActivityStateAware;
import com.syvovik.client.presentation.BaseActivity;

/**
 * Handles loss of Internet. It basically displays an Alert and then redirects to
 * the login screen when the user clicks OK.
 *
 */
public class NoInternetHandler extends GenericErrorHandler {

	public NoInternetHandler(BaseActivity context) {
		super(context);
		
	}

	/**
	 * Matches only SyvoVikLogic.ERROR__INTERNET_ERRROR. The cause must not be null.
	 */
	@Override
	public boolean canHandleError(SyvoVikException errorCause) {
		return errorCause.getErrorCode() == SyvoVikLogic.ERROR__INTERNET_ERRROR;
	}
	
	@Override
	public void onError(SyvoVikException theCause) {
		/*
		 * Flow basically looks something like this: - Show Alert Dialog saying
		 * "You have not internet" - When the user hits the OK button, then
		 * redirect the user to the Login activity. Also, we clear the activity
		 * stack to prevent the user from pressing back and reaching activities
		 * that require an active internet connection - We also clear the used
		 * List cache IDs
		 */
		LOGGER.w("No Internet available.");	
		
		final Activity context = weakReferenceActivity.get();
		// If the activity has been collected, nothing is shown and no redirect happens. The
		// activity must implement ActivityStateAware, or the cast throws ClassCastException.
		if (context != null) 
		{
			((ActivityStateAware) context).showErrorDialog(theCause, new Runnable() {
				@Override
				public void run() {
					// clear the stored list IDs
					SyvoVikLogic.getInstance().clearUserNavigationCache();
					
					Intent loginIntent = new Intent("com.syvovik.client.presentation.LOGIN");
					// CLEAR_TASK only takes effect together with NEW_TASK. Together they discard
					// the activity stack, so Back cannot reach screens that need a connection.
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(loginIntent);
				}			
			});
		}

	}

}
