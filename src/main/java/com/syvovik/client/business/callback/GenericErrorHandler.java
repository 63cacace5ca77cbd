package com.syvovik.client.business.callback;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * Base for error handlers. A handler claims an error in canHandleError and reacts to it in
 * onError.
 */
public abstract class GenericErrorHandler {

	protected final Logger LOGGER = Logger.getInstance(getClass());
	/**
	 * Held weakly so a pending request does not keep a closed activity alive. Every use must allow
	 * get() to return null.
	 */
	protected WeakReference<BaseActivity> weakReferenceActivity;

	public GenericErrorHandler(BaseActivity activity) {
		weakReferenceActivity = new WeakReference<BaseActivity>(activity);
	}

	/**
	 * By default this returns true, but subclasses should override to determine
	 * if they can handle the error.
	 * 
	 * @param theCause
	 * 
	 * @return true if this error handler can handle the error, false otherwise.
	 */
	public boolean canHandleError(SyvoVikException theCause) {
		return true;
	}

	/**
	 * This handler just shows the error dialog to the user.
	 */
	public void onError(final SyvoVikException errorCause) {
		LOGGER.v("onError(errorCause=%s)", errorCause);
	
		BaseActivity activity = weakReferenceActivity.get();
		// A collected or finishing activity can no longer show a dialog, so the error is only
		// logged.
		if (activity != null && !activity.isFinishing()) {
			activity.showErrorDialog(errorCause);
		} else {
			LOGGER.e("Not showing error dialog becuase activity is null or is finishing.",
					errorCause);
		}

	}

}
