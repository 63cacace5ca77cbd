package com.syvovik.client.business.callback;

import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.presentation.BaseActivity;

/**
 * Generic handler which passes the status of a successfully completed
 * operation on to the UI.
 *
 */
public abstract class FileOperationHandler<X extends StatusDto> extends
		GenericResponseHandler<X> {

	public FileOperationHandler(BaseActivity context) {
		super(context);
	}

	/**
	 * Final so subclasses react only through updateUiOnSuccess.
	 * GenericResponseHandler.handleSuccess has already checked that the activity is alive and in
	 * the foreground before this runs.
	 */
	@Override
	public final void onSuccess(X result) {
		updateUiOnSuccess(result);
	}

	/**
	 * This method will be called when an operation is completed normally to
	 * update the UI accordingly.
	 * 
	 * @param result
	 *            the status response from the server.
	 * 
	 */
	public abstract void updateUiOnSuccess(X result);

}
