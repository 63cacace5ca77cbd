/*
 * Claims errors whose code equals SESSION_RECONSTRUCTION_FAILURE_CODE. It shows the error dialog,
 * and the dialog's confirm action clears the navigation cache and opens the login screen.
 * GenericResponseHandler adds it last in its own constructor, so any earlier handler that matches
 * wins.
 */
package com.syvovik.client.business.callback;

import android.app.Activity;
import android.content.Intent;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.presentation.ActivityStateAware;
import com.syvovik.client.presentation.BaseActivity;

/**
 * A generic handler that shows the error and then redirects the user to the
 * login screen when the session could not be reconstructed.
 * 
 */
public class SessionReconstructionFailureHandler extends GenericErrorHandler {

	public static final int SESSION_RECONSTRUCTION_FAILURE_CODE = 54321;
	
	public SessionReconstructionFailureHandler(BaseActivity context) {
		super(context);
		
	}

	@Override
	public boolean canHandleError(SyvoVikException errorCause) {
		return errorCause.getErrorCode() == SESSION_RECONSTRUCTION_FAILURE_CODE;
	}
	
	@Override
	public void onError(SyvoVikException theCause) {
		LOGGER.w("Session reconstruction failure. Showing error message and redirecting user to login screen.");	

		// If the activity has been garbage collected, no dialog or redirect happens and only the
		// warning above is logged.
		final Activity context = weakReferenceActivity.get();
		if (context != null)
		{
			((ActivityStateAware) context).showErrorDialog(theCause, new Runnable() {
				@Override
				public void run() {
					// clear the stored list IDs
					SyvoVikLogic.getInstance().clearUserNavigationCache();
					
					Intent loginIntent = new Intent("com.syvovik.client.presentation.LOGIN");
					// NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to
					// screens of the failed session.
					loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(loginIntent);
				}
			});
		}
	}

}
