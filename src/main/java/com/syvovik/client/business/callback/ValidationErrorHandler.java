package com.syvovik.client.business.callback;

import android.text.TextUtils;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.dto.ErrorDto;
import com.syvovik.client.presentation.BaseActivity;

/**
 * An error handler handles a validation error scenario. This gets the first
 * error that got returned by the webservice call and passes its message to
 * onValidationError, falling back to the default error dialog when the
 * message is empty.
 * 
 */
public abstract class ValidationErrorHandler extends GenericErrorHandler {

	private static final int VALIDATION_ERROR_CODE = 1005;
	
	public ValidationErrorHandler(BaseActivity activity) {
		super(activity);
	}

	@Override
	public boolean canHandleError(SyvoVikException errorCause) {
		// Claims only error code 1005.
		return errorCause.getErrorCode() == VALIDATION_ERROR_CODE;
	}
	
	@Override
	public final void onError(SyvoVikException cause) {
		// An error with code 1005 must be a RemoteBusinessException. Any other type throws
		// ClassCastException here.
		RemoteBusinessException rbe = (RemoteBusinessException) cause;
		ErrorDto.ValidErrorDto firstValidationErr = rbe.getFirstValidationErr();
		String validationErrMsgString = firstValidationErr == null ? null : firstValidationErr.getMessage();
		// An empty validation list, or a null or empty first message, falls back to the generic
		// error dialog instead of onValidationError.
		if (!TextUtils.isEmpty(validationErrMsgString)) {
			onValidationError(validationErrMsgString);
		} else {
			super.onError(cause);
		}
	}
	
	public abstract void onValidationError(String errorMessage);
}
