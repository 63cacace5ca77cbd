/*
 * Runs an operation on an AsyncTask worker thread and turns it into a Result that is delivered to
 * a response handler on the main thread. Subclasses supply only handleExecution. doInBackground
 * catches every exception it throws and maps each category to a Result holding a SyvoVikException
 * with a localized message and an error code. An expired or destroyed session triggers a re-login
 * followed by one retry of handleExecution. onPostExecute posts to the main looper, where it marks
 * the task completed, notifies the finish listener and then calls handleSuccess or handleError.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikExceptionHandler;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.callback.SessionReconstructionFailureHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Background tasks used to perform various operations using asynchronous
 * execution.
 *
 * @param <T>
 *            type of the final result
 * @param <P>
 *            type of progress to be published
 * @param <C>
 *            type of callback to be used
 */
public abstract class BackgroundTask<T, P, C extends GenericResponseHandler<T>> extends
        AsyncTask<Void, P, Result<T>> {

    /**
     * Notified when a task has finished executing.
     *
     */
    public interface TaskFinishedListener {
        /**
         * Called on the main thread before the response handler is invoked, with the tag given to
         * setTaskFinishedListenerData.
         */
        void onTaskFinished(BackgroundTask<?, ?, ?> task, String contextTag);
    }

    private static final Logger LOGGER = Logger
            .getInstance(BackgroundTask.class);

    /**
     * Error code used when an unknown error occurs.
     */
    public static final int UNKNOWN_ERROR_CODE = -1;

    /**
     * Error code used with the SSL is not correct.
     */
    private static final int SERVER_SSL_ERROR_CODE = -2;

    /**
     * Error code used when the call to the server has timed out.
     */
    public static final int SERVER_TIMEOUT_ERROR_CODE = -3;

    /**
     * Error code used when the host cannot be reached.
     */
    private static final int CONNECTION_REFUSED_ERROR = -4;

    /**
     * Volatile because it is written from two threads and read through isCompleted() from others.
     * doInBackground sets it to false on the worker thread, and the runnable posted by
     * onPostExecute sets it to true on the main thread.
     */
    private volatile boolean isCompleted;

    /**
     * Custom UncaughtExceptionHandler.
     */
    private SyvoVikExceptionHandler exceptionHandler = new SyvoVikExceptionHandler(
            null);

    /**
     * Custom callback for the operation's response handling.
     */
    protected C responseHandler;

    /**
     * Flag which indicates whether the task can be canceled or not.
     */
    private boolean isForceCancellable = true;

    /**
     * Provides support to execute tasks on UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Batch context tag.
     */
    private String contextName;

    /**
     * Stays null unless setTaskFinishedListenerData is called. onPostExecute checks it for null
     * before use.
     */
    private TaskFinishedListener taskFinishedListener;

    /**
     * Returns false until the runnable posted by onPostExecute has run. The flag is set only
     * there, so a cancelled task, which AsyncTask never passes to onPostExecute, keeps reporting
     * false.
     */
    public boolean isCompleted() {
        return isCompleted;
    }

    /**
     * Read on the main thread when the result is dispatched, so a handler set at any point before
     * then still receives the outcome.
     */
    public C getResponseHandler() {
        return responseHandler;
    }

    /**
     * Passing null means a finished result is only logged and never delivered.
     */
    public void setResponseHandler(C routingHandler) {
        this.responseHandler = routingHandler;
    }

    /**
     * Final, so every subclass goes through the same exception mapping and session recovery.
     */
    @Override
    protected final Result<T> doInBackground(Void... args) {
        // Setting the handler on the current thread means it stays on that pooled worker thread,
        // where later tasks also run.
        Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);

        isCompleted = false;
        LOGGER.d("Executing task: " + this.getClass().getSimpleName() + ".");

        Result<T> result = null;

        // startTime is taken before handleExecution so that the elapsed time set at the end covers
        // only the operation and its error mapping.
        long startTime = System.currentTimeMillis();
        // The four specific catches must come before IOException because each of these exception
        // types is an IOException subclass; Java rejects a catch placed after one for its
        // supertype.
        try {
            result = handleExecution();
        } catch (ConnectTimeoutException e) {
            result = handleTimeoutException(e);
        } catch (SocketTimeoutException e) {
            result = handleTimeoutException(e);
        } catch (SSLPeerUnverifiedException ssle) {
            result = handleSSLPeerUnverifiedException(ssle);
        } catch (HttpHostConnectException hhce) {
            result = handleHostException(hhce);
        } catch (IOException ioe) {
            result = handleNoInternetError(ioe);
        } catch (InvalidResponseException ire) {
            result = handleInvalidResponseException(ire);
        } catch (SyvoVikException bizEx) {
            // The expired-session path re-logs in and retries the operation. Returning directly
            // skips setting the elapsed time on this path.
            if (bizEx.getErrorCode() == SyvoVikLogic.ERROR__PALTFORM__SESSION_EXPIRED) {
                result = handleSessionExpired(bizEx, startTime);
                return result;
            } else if (bizEx.getErrorCode() == SyvoVikLogic.ERROR__PALTFORM__SESSION_DESTROYED) {
                // The destroyed-session path also returns directly, with no elapsed time set.
                return handleSessionDestroyedByAndroid(bizEx);
            } else {
                result = handleSyvoVikException(bizEx);
            }
        } catch (Exception ex) {
            // Catches anything not matched above, including runtime exceptions and
            // InterruptedException from a cancelled task.
            result = handleException(ex);
        }

        long endTime = System.currentTimeMillis();
        // Relies on handleExecution returning a non-null Result. Every catch branch above assigns
        // a new Result.
        result.setElapsedTimeInMs(endTime - startTime);
        return result;

    }

    /**
     * AsyncTask calls this only for tasks that were not cancelled. The work is deferred through
     * uiHandler, which is bound to the main looper.
     */
    @Override
    protected final void onPostExecute(final Result<T> result) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                isCompleted = true;

                if (taskFinishedListener != null) {
                    taskFinishedListener.onTaskFinished(
                            BackgroundTask.this, contextName);
                }

                // A null result still counts as completed and still notifies the listener, but it
                // reaches no handler.
                if (result == null) {
                    LOGGER.w("Asynchronous task executed but no result was set.");
                } else if (result.isCancelNotification()) {
                    LOGGER.w("Operation was canceled.");
                } else {
                    LOGGER.d("Finished executing task: "
                            + BackgroundTask.this.getClass().getSimpleName() + " in "
                            + result.getElapsedTimeInMs() + " ms.");
                    if (responseHandler == null) {
                        LOGGER.i("Asynchronous task executed but no response handler "
                                + "was set.");
                    } else {
                        // Success or failure depends only on whether an exception is set on the
                        // result. A success call can therefore carry a null payload.
                        if (result.getSyvoVikException() == null) {
                            LOGGER.d(BackgroundTask.this.getClass().getSimpleName()
                                    + " handleSuccess()");
                            LOGGER.v("payload=%s", result.getPayload());
                            responseHandler.handleSuccess(result.getPayload());
                        } else {
                            LOGGER.d(BackgroundTask.this.getClass().getSimpleName()
                                    + " handleError()");
                            LOGGER.v("errorCause=%s", result.getSyvoVikException());
                            responseHandler.handleError(result.getSyvoVikException());
                        }
                    }
                }
            }
        });
    }

    /**
     * Recovers from a session the platform reported as destroyed. It notifies the user requests
     * first, then either fails at once when no credentials are stored, or restores the session and
     * refreshes applications and storage providers. A null result after the try means recovery
     * succeeded, because only failure paths assign it, and the original operation then runs once
     * more. If the credentials object itself is null, the call at the check throws inside the try
     * and ends as a reconstruction failure through handleException.
     */
    private Result<T> handleSessionDestroyedByAndroid(SyvoVikException e) {
        LOGGER.w("User session destroyed by Android due to: user force closing the app "
                + "or ClientLib crash. Restoring it...");
        Result<T> result = null;
        Credentials credentials = SyvoVikApplication.getInstance()
                .getConfiguration().getCredentials();

        try {
            SyvoVikLogic.getInstance().getUserRequests()
                    .notifyUserSessionWasDestroyed();

            // An empty username or an empty password returns the failure-code result here, which
            // skips the retry and the log further down.
            if (TextUtils.isEmpty(credentials.getUsername())
                    || TextUtils.isEmpty(credentials.getPassword())) {
                result = new Result<T>();
                result.setSyvoVikException(new SyvoVikException(
                        "Your session has expired. Please re-login.",
                        SessionReconstructionFailureHandler.SESSION_RECONSTRUCTION_FAILURE_CODE,
                        "user-session was lost but no credentials are available.")); // dev
                                                                                     // message
                LOGGER.w("Failed to reconstruct the user session because no credentials are available"
                        + " => Redirecting the user to login screen.");
                return result;
            } else {
                SyvoVikLogic
                        .getInstance()
                        .getUserRequests()
                        .restoreOrCreateUserSession(credentials.getUsername(),
                                credentials.getPassword());

                // call getApplication and storage providers after recovering
                // the session
                SyvoVikLogic.getInstance().getApplicationsManager()
                        .getApplications();
                SyvoVikLogic.getInstance().getProviderManager()
                        .getSupportedStorageProviders();
            }
        } catch (IOException ioe) {
            // handleNoInternetError sets ERROR__INTERNET_ERRROR. Overwriting it with the
            // reconstruction-failure code lets the handler tell a lost session apart from a plain
            // network error.
            result = handleNoInternetError(ioe);
            // errorCode must be set AFTER calling handleNoInternetError()
            result.getSyvoVikException().setErrorCode(SessionReconstructionFailureHandler.SESSION_RECONSTRUCTION_FAILURE_CODE);
        } catch (Exception ex) {
            result = handleException(ex);
            // errorCode must be set AFTER calling handleException()
            result.getSyvoVikException().setErrorCode(SessionReconstructionFailureHandler.SESSION_RECONSTRUCTION_FAILURE_CODE);
        }

        // A null result means the try block completed without any failure path assigning it.
        if (result != null) {
            LOGGER.w("Failed to reconstruct the user session"
                    + " => Redirecting the user to login screen.");
        } else {
            LOGGER.i("User session re-construction succeeded. Performing initial request.");
            // execute current operation again if user session was recovered
            result = executeInitialRequest();
        }
        return result;
    }

    /**
     * Returns the business exception unchanged, so its own message and code reach handleError. It
     * is also reported and logged to the current session. When getCurrentSession throws, for
     * example because no session exists, only that session log is skipped.
     */
    private Result<T> handleSyvoVikException(SyvoVikException bizEx) {
        LOGGER.e("Exception caught while executing "
                + "task " + this.getClass().getSimpleName());
        SyvoVikExceptionHandler.caughtException(bizEx,
                "CAUGHT_BUSINESS_EXCEPTION");
        // log error
        try {
            UserSession userSession = UserSession.getCurrentSession();
            userSession.logMsg(bizEx.getUserMessage(),
                    bizEx.getErrorCode(), "error");
        } catch (SyvoVikException e) {
            // cannot log this message
        }

        Result<T> result = new Result<T>();
        result.setSyvoVikException(bizEx);
        return result;
    }

    /**
     * The original exception goes only to the reporting handler. The result carries a generic
     * localized message with UNKNOWN_ERROR_CODE, so callers never see its details.
     */
    private Result<T> handleException(Exception ex) {
        LOGGER.e("Exception caught while executing "
                + "task " + this.getClass().getSimpleName());

        SyvoVikExceptionHandler.caughtException(ex,
                "CAUGHT_UNEXPECTED_EXCEPTION");
        Result<T> result = new Result<T>();
        SyvoVikException exception;
        exception = new SyvoVikException(SyvoVikApplication.getInstance()
                .getString(
                        R.string.unexpected_error),
                UNKNOWN_ERROR_CODE, null
        );
        result.setSyvoVikException(exception);
        return result;
    }

    /**
     * Handle HostException.
     *
     * parameter Exception Any Exception.
     *
     * @return see {@link #Result<T>}
     */
    private Result<T> handleHostException(Exception hhce) {

        // Refused host connections map to the problem_with_server_error message and
        // CONNECTION_REFUSED_ERROR (-4).
        LOGGER.e("Exception caught while executing "
                + "task " + this.getClass().getSimpleName());

        SyvoVikExceptionHandler.caughtException(hhce,
                "E_CONN_REFUSED");

        Result<T> result = new Result<T>();
        SyvoVikException exception;
        exception = new SyvoVikException(SyvoVikApplication.getInstance()
                .getString(
                        R.string.problem_with_server_error),
                CONNECTION_REFUSED_ERROR,
                null
        );
        result.setSyvoVikException(exception);
        return result;
    }

    /**
     * Handle SSLPeerUnverifiedException.
     *
     * parameter Exception SSLPeerUnverifiedException.
     *
     * @return see {@link #Result<T>}
     */
    private Result<T> handleSSLPeerUnverifiedException(
            SSLPeerUnverifiedException ssle) {

        // A failed peer verification maps to the server_ssl_error message and
        // SERVER_SSL_ERROR_CODE (-2).
        LOGGER.e("Exception caught while executing "
                + "task " + this.getClass().getSimpleName());
        SyvoVikExceptionHandler.caughtException(ssle,
                "SSL_PEER_UNVERIFIED");

        Result<T> result = new Result<T>();
        SyvoVikException exception;
        exception = new SyvoVikException(SyvoVikApplication.getInstance()
                .getString(
                        R.string.server_ssl_error),
                SERVER_SSL_ERROR_CODE,
                null
        );
        result.setSyvoVikException(exception);
        return result;
    }

    /**
     * Handle TimeoutException.
     *
     * parameter Exception TimeoutException.
     *
     * @return see {@link #Result<T>}
     */
    private Result<T> handleTimeoutException(Exception ste) {

        // Both connect and socket timeouts end here, with the server_timeout_error message and
        // SERVER_TIMEOUT_ERROR_CODE (-3).
        LOGGER.e("Exception caught while executing "
                + "task " + this.getClass().getSimpleName());

        SyvoVikExceptionHandler.caughtException(ste,
                "TIMEOUT_EXCEPTION");
        Result<T> result = new Result<T>();
        SyvoVikException exception;
        exception = new SyvoVikException(SyvoVikApplication.getInstance()
                .getString(
                        R.string.server_timeout_error),
                SERVER_TIMEOUT_ERROR_CODE,
                null
        );
        result.setSyvoVikException(exception);
        return result;
    }

    /**
     * Handle InvalidResponseException.
     *
     * @param ire
     *            - InvalidResponseException.
     * @return see {@link #Result<T>}
     */
    private Result<T> handleInvalidResponseException(InvalidResponseException ire) {

        LOGGER.e("Exception caught while executing "
                + "task " + this.getClass().getSimpleName());

        SyvoVikExceptionHandler.caughtException(ire,
                "CAUGHT_INVALID_SERVER_RESPONSE");
        String errorMsg = null;

        // The status code only selects the message text; both branches use UNKNOWN_ERROR_CODE. For
        // example, a status of -2 gives internal_server_error, while 500 gives unexpected_error.
        if (ire.getStatusCode() == SERVER_SSL_ERROR_CODE) {

            errorMsg = SyvoVikApplication.getInstance().getString(
                    R.string.internal_server_error);

        } else {

            errorMsg = SyvoVikApplication.getInstance().getString(
                    R.string.unexpected_error);

        }

        Result<T> result = new Result<T>();
        SyvoVikException exception = new SyvoVikException(errorMsg, UNKNOWN_ERROR_CODE,
                null);
        result.setSyvoVikException(exception);
        return result;
    }

    /**
     * Handle the case when there is no internet connection.
     *
     * @param ioe
     *            - IOException (optional).
     * @return see {@link #Result<T>}
     */
    private Result<T> handleNoInternetError(IOException ioe) {

        // A null argument skips logging and reporting but still produces the no-network result.
        if (ioe != null) {
            LOGGER.e("Exception caught while executing "
                    + "task " + this.getClass().getSimpleName());

            SyvoVikExceptionHandler.caughtException(ioe,
                    "NO_INTERNET_ERROR");
        }

        Result<T> result = new Result<T>();
        SyvoVikException exception = new SyvoVikException(
                SyvoVikApplication.getInstance()
                        .getString(
                                R.string.error_no_network),
                SyvoVikLogic.ERROR__INTERNET_ERRROR, null
        );
        result.setSyvoVikException(exception);
        return result;
    }

    /**
     * Re-authenticates with the username and password held by the current session. Those values
     * are read before destroyUserSession is called, and the login then uses them. Any failure ends
     * with the reconstruction-failure code. When no failure occurs, result stays null and the
     * original operation is retried once through executeInitialRequest.
     */
    private Result<T> handleSessionExpired(SyvoVikException bizEx, long startTime) {
        Result<T> result = null;

        try {
            LOGGER.i("User session has expired. Re-authenticating...");
            UserSession userSession = UserSession.getCurrentSession();
            String userName = userSession.getUsername();
            String password = userSession.getPassword();

            SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();

            SyvoVikLogic.getInstance().getUserRequests()
                    .performLoginRequest(userName, password);

        } catch (IOException e) {
            result = handleNoInternetError(e);
            // errorCode must be set AFTER calling handleNoInternetError()
            result.getSyvoVikException().setErrorCode(SessionReconstructionFailureHandler.SESSION_RECONSTRUCTION_FAILURE_CODE);
        } catch (Exception ex) {
            result = handleException(ex);
            // Overrides the UNKNOWN_ERROR_CODE set by handleException so that the handler sees a
            // reconstruction failure.
            result.getSyvoVikException().setErrorCode(SessionReconstructionFailureHandler.SESSION_RECONSTRUCTION_FAILURE_CODE);
        }

        // A null result means neither catch ran, so the re-login succeeded.
        if (result != null) {
            LOGGER.w("Failed to reconstruct the user session"
                    + " => Redirecting the user to login screen.");
        } else {
            LOGGER.i("User session re-construction succeeded. Performing initial request.");
            // execute current operation again if user session was recovered
            result = executeInitialRequest();
        }
        return result;
    }

    /**
     * Runs handleExecution a second time, so subclasses must tolerate being executed twice. A
     * second session expiry here goes through handleSyvoVikException, so recovery happens at most
     * once per task. ConnectTimeoutException and HttpHostConnectException are not caught
     * separately and end as the no-network error.
     */
    private Result<T> executeInitialRequest() {

        Result<T> result = null;

        try {
            result = handleExecution();
        } catch (SocketTimeoutException ste) {
            result = handleTimeoutException(ste);
        } catch (SSLPeerUnverifiedException ssle) {
            result = handleSSLPeerUnverifiedException(ssle);
        } catch (IOException ioe) {
            result = handleNoInternetError(ioe);
        } catch (InvalidResponseException ire) {
            result = handleInvalidResponseException(ire);
        } catch (SyvoVikException bizEx) {
            result = handleSyvoVikException(bizEx);
        } catch (Exception ex) {
            result = handleException(ex);
        }

        return result;
    }

    /**
     * Performs the core operation logic.
     *
     * @return the operation result payload
     * @throws InvalidResponseException
     *             if any error code is present within the response
     * @throws IOException
     *             if an IO error occurs
     * @throws VabException
     *             if there is a problem while retrieving content from the VAB
     * @throws SyvoVikException
     * @throws InterruptedException
     * @throws PackageManager.NameNotFoundException
     */
    protected abstract Result<T> handleExecution()
        throws InvalidResponseException, IOException,
            VabException, SyvoVikException,
            InterruptedException, PackageManager.NameNotFoundException;

    /**
     * onCancel is called before cancel, so the handler learns of the cancellation even though
     * AsyncTask will then skip onPostExecute. With isForceCancellable true, the running worker
     * thread is also interrupted.
     */
    public void cancelNotification() {
        LOGGER.d("Canceling notification for task: "
                + this.getClass().getSimpleName());
        if (responseHandler != null) {
            responseHandler.onCancel();
        }
        super.cancel(isForceCancellable());
    }

    /**
     * Defaults to true and is read only when cancelNotification runs.
     */
    public boolean isForceCancellable() {
        return isForceCancellable;
    }

    public void setForceCancellable(boolean isForceCancellable) {
        this.isForceCancellable = isForceCancellable;
    }

    /**
     * Custom implementation.
     */
    protected void reset() {
    }

    /**
     * Package-private, so only classes in this package can attach a listener and context tag. The
     * call must happen before the task finishes, or no notification is sent.
     */
    void setTaskFinishedListenerData(TaskFinishedListener listener,
            String contextName) {
        this.taskFinishedListener = listener;
        this.contextName = contextName;
    }
}
