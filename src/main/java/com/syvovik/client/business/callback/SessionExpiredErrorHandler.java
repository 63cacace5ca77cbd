/*
 * Recognizes a session-expired error only by its code 1002. It does not override onError, so a
 * matched error shows the activity's error dialog unless a subclass overrides it.
 */
package com.syvovik.client.business.callback;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.presentation.BaseActivity;

/**
 * An error handler that handles a session expired scenario.
 * 
 */
public abstract class SessionExpiredErrorHandler extends
		GenericErrorHandler {

	private static final int SESSION_EXPIRED_CODE = 1002;
	
	public SessionExpiredErrorHandler(BaseActivity activity) {
		super(activity);
	}

	@Override
	public boolean canHandleError(SyvoVikException errorCause) {
		return errorCause.getErrorCode() == SESSION_EXPIRED_CODE;
	}
}
