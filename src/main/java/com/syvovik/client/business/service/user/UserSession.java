/*
 * Holds the single process-wide user session in a static field, with its id, secret, credentials
 * and an expiry window counted from a creation timestamp. Creating, restoring and destroying are
 * package-private, so only code in this package can change the current session. Other code reads
 * it synchronously off the main thread, or asynchronously through a background task when none is
 * in memory. Destroying also erases the persisted login data, so a later restore finds nothing.
 */
package com.syvovik.client.business.service.user;

import android.os.Looper;
import android.text.TextUtils;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.GetUserSessionTask;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.business.webclient.model.dto.LoginDto;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 *  Represents a user session.
 * 
 */
public class UserSession implements Serializable {
    
	private static final Logger LOGGER = Logger.getInstance(UserSession.class);
	/**
	 * Null until createSession runs, and null again after destroySession.
	 */
	private static UserSession currentSession; 
	
	private String sessionId;
	private String sessionSecret;
	
	private String username;
	private String password;
	
	private long creationTime;
	
	private int expiryDurationInMin;
	
	private UserProfileDto.ProfileDto profile;
	
	private UserSession(String sessionId, String sessionSecret, String username, String password, int expiryDurationInMin, long creationTime) {
		LOGGER.i("Creating user session");
		this.sessionId = sessionId;
		this.sessionSecret = sessionSecret;
		this.username = username;
		this.password = password;
        this.expiryDurationInMin = expiryDurationInMin;
        this.creationTime = creationTime;
	}
	
    public static boolean isSessionAvailable() {
        return currentSession != null;
    }

	/**
	 * Throws a RuntimeException on the main thread. Throws SyvoVikException when no session is
	 * installed; it never returns null.
	 */
	public static UserSession getCurrentSession() throws SyvoVikException {
		// The current thread's looper is compared with the main looper, so any call from the UI
		// thread fails before the null check.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("This method should not be called from UI thread.");
		}
		if (currentSession == null) {
			throw new SyvoVikException("User session was destroyed due to application destroy. Need to restore or re-create the user session.", 
			    SyvoVikLogic.ERROR__PALTFORM__SESSION_DESTROYED, "User Session was destroyed. Need to restore it.");
		}
		return currentSession;
	}
	
	/**
	 * Returns the current session asynchronously, if exists and not null.
	 * Otherwise, restores the latest session from the persistent storage.
	 * 
	 * @param onSessionAvailableListener
	 *            The listener to be invoked with the restored session when it
	 *            is available.
	 */
	public static void getCurrentSession(BaseActivity activity, final OnSessionAvailableListener onSessionAvailableListener) {
		// If a session is in memory, the listener is called at once on the caller's thread.
		// Otherwise GetUserSessionTask runs in the background and its result is passed on. A null
		// result is only logged and still delivered, so listeners must handle null.
		if (currentSession != null) {
			onSessionAvailableListener.onSessionAvailable(currentSession);
		} else {
			final GetUserSessionTask getUserSessionTask = new GetUserSessionTask();
			getUserSessionTask.setResponseHandler(new GenericResponseHandler<UserSession>(activity) {

				@Override
				public void onSuccess(UserSession result) {
					if (result == null) {
						LOGGER.e("User session was not recreated properly.");
					}
					onSessionAvailableListener.onSessionAvailable(result);
				}
			});
			BackgroundTaskExecutor.getInstance().executeBackgroundTask(getUserSessionTask);
		}
	}

	/**
	 * Overwrites any existing session without checking it.
	 */
	static UserSession createSession(String sessionId, String sessionSecret, String username, String password, int expiryDurationInMin, long creationTime) {
		currentSession = new UserSession(sessionId, sessionSecret, username, password, expiryDurationInMin, creationTime);
		return currentSession;
	}
	
	/**
	 * Returns null when no LoginDto was persisted. Otherwise it installs the rebuilt session as
	 * current even if it has expired, so callers must check isActive.
	 */
	static UserSession restoreUserSession(String username, String password, LoginDto loginDto) {
        LOGGER.d("restoreUserSession()");
        UserSession session = null;
        if (loginDto != null) {
        	LOGGER.i("using persisted data for restoring user session.");
	        final String sessionId = loginDto.getSessionId();
	        final String sessionSecret = loginDto.getSessionSecret();
	        session = createSession(sessionId, sessionSecret, username, password, loginDto.getMinutesLeft(), loginDto.getCreationTime());
        }
		return session;
	}
	
	static void destroySession() {
		LOGGER.d("destroySession()");
		SyvoVikApplication.getInstance().getConfiguration().persistLoginDto(null);
		currentSession = null;
	}
	
	public void logMsg(String errMsg, int errCode, String severity) {
        final String sessionId = getSessionId();
        WebClient.getInstance().logMsg(sessionId, errMsg, errCode, severity);
	}
	
	
	/**
	 * Whole minutes since creation, truncated, are compared inclusively with the window. With a
	 * 30-minute window, a session 30 min 59 s old gives a delta of 30 and is still active; at 31
	 * min it is inactive. A clock set back gives a negative delta, which counts as active.
	 */
	public boolean isActive() {
		final long currentTime = System.currentTimeMillis();
		final long delta = TimeUnit.MILLISECONDS.toMinutes(currentTime - creationTime);
		return delta <= expiryDurationInMin;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public String getSessionSecret() {
		return sessionSecret;
	}
	
	/**
	 * Joins the first and last name with a space; with only a last name the result starts with a
	 * space, as in " Smith". It falls back to the username when there is no profile or both names
	 * are empty.
	 */
	public String getUserDisplayName() {
		if (profile != null) {
			String displayName = "";
			if (!TextUtils.isEmpty(profile.firstName)) {
				displayName += profile.firstName;
			}
			if (!TextUtils.isEmpty(profile.lastName)) {
				displayName += " " + profile.lastName;
			}
			if (!TextUtils.isEmpty(displayName)) {
				return displayName;
			}
		}
		return username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Null when no profile has been set.
	 */
	public String getCountry() {
		return profile != null ? profile.country : null;
	}

	public void setProfile(UserProfileDto.ProfileDto profile) {
		this.profile = profile;
	}
}
