package com.syvovik.client.business.callback;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.presentation.BaseActivity;

/**
 * An error handler for a client version the server no longer supports. It shows the server's
 * message in the inherited error dialog.
 */
public class WrongVersionErrorHandler extends GenericErrorHandler {

	public WrongVersionErrorHandler(BaseActivity activity) {
		super(activity);
	}

	/**
	 * Claims only error code 1007 (SyvoVikLogic.VERSION_NOT_SUPPORTED).
	 */
	@Override
	public boolean canHandleError(SyvoVikException errorCause) {
		return errorCause.getErrorCode() == SyvoVikLogic.VERSION_NOT_SUPPORTED;
	}
}
