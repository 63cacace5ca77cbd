package com.syvovik.client.business.callback;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericResponseHandler<T> extends GenericErrorHandler {

	private static final Logger LOGGER = Logger.getInstance(GenericResponseHandler.class);

	private List<GenericErrorHandler> registeredErrorHandlers = new ArrayList<GenericErrorHandler>();

	/**
	 * Instantiates a new GenericReponseHandler instance. It will pre-register the appropriate error handlers
	 * based on the current Activity's configuration.
	 * 
	 * @param activity
	 */
	public GenericResponseHandler(BaseActivity activity) {
		super(activity);
		// With a null activity no default handlers are registered. The weak reference then yields
		// null, so handleSuccess and handleError drop every callback.
		if (activity != null)
		{
			LOGGER.d("GenericResponseHandler: %s, context: %s"
					, this.getClass().getSimpleName()
					, activity.getClass().getSimpleName());

			// first pre-register the error handler that checks for the internet being unavailable in
			// a special way
			if (activity.redirectToLoginIfNoInternet()) {
				// Index 0 puts this handler at the front, so a lost connection is recognised
				// before any other handler.
				registeredErrorHandlers.add(0, new NoInternetHandler(activity));
			}

			// add SessionReconstructionFailureHandler as the last item in the list of error handlers
			// as a last fall back
			registeredErrorHandlers.add(registeredErrorHandlers.size(),
					new SessionReconstructionFailureHandler(activity));
		}
	}

	/**
	 * Handles when a request completed successfully.
	 * 
	 * @param result
	 *            the entity representing the result from the remote server.
	 */
	public final void handleSuccess(T result) {
		LOGGER.d(getClass().getSimpleName() + " handleSuccess()");

		BaseActivity activity = weakReferenceActivity.get();
		// Results arriving while the activity is gone, finishing or in the background are dropped,
		// not queued, so onSuccess never sees them.
		if (activity == null || activity.isFinishing() || activity.isInBackground()) {
			LOGGER.w("Not calling the onSuccess(" + result + ") callback because the activity is finishing.");
		} else {
			onSuccess(result);
		}
	}

	/**
	 * Registers an error handler that will be used to handle an error accordingly.
	 * Error handlers are passed the error to figure out whether or not they can handle
	 * the take. If they can, their "onError" method is called. Otherwise, the error handler
	 * is skipped. Note that error handlers are invokved in the order in which they are registered
	 * which means that if one handler can handle an error, no other error handlers will be invoked.
	 * 
	 * Note also that the NoInternetHandler (depending on the activity) and the
	 * SessionReconstructionFailureHandler are added in the constructor of this class.
	 * 
	 * @param errorHandler
	 */
	public void registerErrorHandler(GenericErrorHandler errorHandler) {
		registeredErrorHandlers.add(errorHandler);
	}

	/**
	 * Handles when a request finished erroneously.
	 * 
	 * @param errorCause
	 *            the exception that caused this error.
	 */
	public final void handleError(SyvoVikException errorCause) {
		LOGGER.d(getClass().getSimpleName() + " handleError(errorCause=%s)", errorCause);
		BaseActivity activity = weakReferenceActivity.get();
		if (activity == null || activity.isFinishing() || activity.isInBackground()) {
			LOGGER.w("Not calling the onError() callbacks because the activity is finishing.");
		} else {
			// Registration order is priority. The first handler whose canHandleError returns true
			// handles the error and the search stops, and only when none claims it does this
			// class's own onError run.
			for (GenericErrorHandler genericErrorHandler : registeredErrorHandlers) {
				if (genericErrorHandler.canHandleError(errorCause)) {
					genericErrorHandler.onError(errorCause);
					return;
				}
			}

			// if no error handlers can handle the error, then handle it now
			onError(errorCause);
		}
	}

	/**
	 * Handles the scenario that the task was cancelled in some way either by the
	 * user or some other way.
	 */
	public void onCancel() {
		LOGGER.d(getClass().getSimpleName() + " onCancel()");
	}

	/**
	 * This method will be called when an operation is completed normally.
	 * 
	 * @param result
	 *            the result from the call.
	 */
	public abstract void onSuccess(T result);
}
