/*
 * Reports exceptions in two ways: uncaught ones through a Thread.UncaughtExceptionHandler that
 * wraps a previous handler, and handled ones through the static caughtException. Both paths log
 * the full stack trace as text. Both then pass Tracker a behavior label, that trace and the
 * exception's simple class name.
 */
package com.syvovik.client.business;

import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.logging.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SyvoVikExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Behavior labels for Tracker reports. uncaughtException always uses UNCAUGHT_EXCEPTION, while
     * caughtException takes its label from the caller.
     */
    public static final String TIMEOUT_EXCEPTION = "TIMEOUT_EXCEPTION";

    public static final String NO_INTERNET_ERROR = "NO_INTERNET_ERROR";

    public static final String INVALID_SERVER_RESPONSE = "CAUGHT_INVALID_SERVER_RESPONSE";

    public static final String BUSINESS_EXCEPTION = "CAUGHT_BUSINESS_EXCEPTION";

    public static final String SESSION_EXPIRED_EXCEPTION = "SESSION_EXPIRED_EXCEPTION";

    private static final Logger LOGGER = Logger.getInstance(SyvoVikExceptionHandler.class);

    public static final String UNCAUGHT_EXCEPTION = "UNCAUGHT_EXCEPTION";

    public static final String SSL_PEER_UNVERIFIED = "SSL_PEER_UNVERIFIED";

    public static final String UNEXPECTED_CAUGHT_EXCEPTION = "CAUGHT_UNEXPECTED_EXCEPTION";

    public static final String CONNECTION_REFUSED_EXCEPTION = "E_CONN_REFUSED";

    /**
     * The handler that was in place before; null means the exception ends here after reporting.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

    public SyvoVikExceptionHandler(Thread.UncaughtExceptionHandler defHandler) {
        defaultUncaughtExceptionHandler = defHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        String behavior = UNCAUGHT_EXCEPTION;
        final String stackTrace = convertStackToString(ex);
        LOGGER.e("Uncaught exception: " + stackTrace);

        // Report the exception
        Tracker.get().onErrorInternal(behavior, stackTrace, ex.getClass().getSimpleName());

        // Delegating last keeps the previous handler's behavior, which may end the process, until
        // after the report has been made.
        if (defaultUncaughtExceptionHandler != null) {
            defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Report a caught exception
     */
    public static void caughtException(Throwable e, String behavoir) {
        final String stackTrace = convertStackToString(e);
        LOGGER.e("Caught exception: " + stackTrace);

        // Report the exception
        Tracker.get().onErrorInternal(behavoir, stackTrace, e.getClass().getSimpleName());
    }

    /**
     * printStackTrace writes the trace, including any cause chain, into the StringWriter, whose
     * whole buffer is returned; throwable must be non-null.
     */
    public static String convertStackToString(Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        return sw.toString();
    }

}
