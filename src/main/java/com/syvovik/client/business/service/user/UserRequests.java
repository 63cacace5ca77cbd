/*
 * Sends the account-related requests of the client (login, registration, password reset, logout,
 * account deletion, profile, OAuth and client configuration) through the shared WebClient, and
 * keeps the process-wide UserSession in step with the results. Login first reuses an in-memory
 * session that is still active, then tries the persisted LoginDto, and only then asks the server.
 * Each successful login or registration persists the response, installs the static session, and
 * then notifies both listeners and the analytics tracker. Most other calls read the session id
 * from UserSession.getCurrentSession(), so they must run off the main thread after a session
 * exists.
 */
package com.syvovik.client.business.service.user;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.pubnub.PubnubDataListener;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.ClientConfigDto;
import com.syvovik.client.business.webclient.model.dto.LoginDto;
import com.syvovik.client.business.webclient.model.dto.StartOAuthProcessDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.business.webclient.model.dto.SupportedAuthServicesDto;
import com.syvovik.client.business.webclient.model.dto.UserDetailsDto;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.configuration.SyvoVikConfiguration;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.util.DisplayUtil;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Utility class encapsulating all requests related to user session (login, registration, logout..etc).
 *
 */
public class UserRequests {

    /**
     * Built once from Build when the class loads, and sent unchanged with both login and
     * registration requests.
     */
    private static final String CLIENT_OS_VERSION = Build.VERSION.SDK;
    private static final String CLIENT_OS = "Android";
    private static final String CLIENT_DEVICE = Build.MANUFACTURER + "-" + Build.MODEL;

    private static final Logger LOGGER = Logger.getInstance(UserRequests.class);

    /**
     * Told when a session is created or destroyed; it is called with no null check, so the
     * constructor argument must not be null.
     */
    private UserSessionListener userSessionListener;
    /**
     * Receives the pubnub data and the unicast and broadcast channel ids from each login or
     * registration response, and from a restored active session.
     */
    private PubnubDataListener pubnubDataListener;

    private WebClient webClient;

    /**
     * Holds the last result of getClientConfig. It is null until that call first succeeds, and
     * each later call overwrites it whatever section was asked for.
     */
    private ClientConfigDto clientConfigCache;

	/**
	 * Formats profile birthdates as year-month-day for updateUserProfile; for example, 5 March
	 * 1990 becomes "1990-03-05".
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public UserRequests(UserSessionListener userSessionListener, PubnubDataListener pubnubDataListener) {
        this.userSessionListener = userSessionListener;
        this.pubnubDataListener = pubnubDataListener;
        this.webClient =  WebClient.getInstance();
    }




	/**
	 * Returns a usable session by one of three paths. An in-memory session still inside its expiry
	 * window is returned unchanged. An expired one is destroyed and replaced by a fresh server
	 * login. With none in memory, the persisted login data is tried first. Because it calls
	 * getCurrentSession, it must run off the main thread.
	 */
	public UserSession login(String username, String password) throws SyvoVikException, IOException,
			PackageManager.NameNotFoundException {
		LOGGER.i("login()");

		UserSession userSession = null;

		final boolean sessionAvailable = UserSession.isSessionAvailable();
		if (sessionAvailable) {
			userSession = UserSession.getCurrentSession();
			if (userSession.isActive()) {
				LOGGER.i("using old active session.");
			} else {
				handleInactiveSession(username, password);
				// handleInactiveSession installed a new static session through buildUserSession,
				// so it is read again instead of returning the expired instance held above.
				userSession = UserSession.getCurrentSession();
			}
		} else {
			restoreOrCreateUserSession(username, password);
			userSession = UserSession.getCurrentSession();
		}
		return userSession;
	}

	/**
	 * Rebuilds the session from the LoginDto stored by an earlier login, pairing it with the given
	 * name and password. If nothing is stored, it logs in with the server. If the rebuilt session
	 * is older than its window, it is destroyed and a new login is made. restoreUserSession
	 * installs the session as current even when it is expired, so the destroy in
	 * handleInactiveSession is what removes it.
	 */
	public void restoreOrCreateUserSession(String userName, String password) throws RemoteBusinessException, IOException {
		LOGGER.i("restoreOrCreateUserSession()");
		LoginDto loginDto = SyvoVikApplication.getInstance().getConfiguration().retrieveLoginDTO();

		// at this point a new session cannot be created, just restoring old user session (or do nothing)
		UserSession userSession = UserSession.restoreUserSession(userName, password, loginDto);
		if (userSession == null) {
			LOGGER.i("no old user session available.");
			performLoginRequest(userName, password);
		} else {
			if (userSession.isActive()) {
				LOGGER.i("persisted user session is active. Notifying listeners");
				// No network call is made here, but the notifications are replayed so the pubnub
				// subscription and analytics ids match the restored data.
				notifyListeners(loginDto);
			} else {
				LOGGER.i("old session from persisted data was inactive. Opening a new one.");
				handleInactiveSession(userName, password);
			}
		}
	}

	/**
	 * Destroying first clears the persisted LoginDto and tells the session listener, before the
	 * new login installs its replacement.
	 */
	private void handleInactiveSession(String userName, String password) throws RemoteBusinessException, IOException {
		LOGGER.i("handleInactiveSession()");
		destroyUserSession();
		performLoginRequest(userName, password);
	}

	/**
	 * Posts the credentials with a device and screen description to /login, then in this order:
	 * stamps the receipt time, persists the response for later restores, installs the static
	 * session, notifies listeners and stores the credentials. The password is kept only when
	 * remember-me is checked; otherwise the email is stored with an empty password. A failed
	 * request throws before any local state changes.
	 */
	public void performLoginRequest(String userEmail, String password) throws RemoteBusinessException, IOException {
		LOGGER.i("performLoginRequest()");
		DisplayMetrics dm = DisplayUtil.getVABDisplayMetrics();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
		nameValuePairs.add(new BasicNameValuePair("user", userEmail));
		nameValuePairs.add(new BasicNameValuePair("pass", password));
		nameValuePairs.add(new BasicNameValuePair("screenWidth", String.valueOf(dm.widthPixels)));
		nameValuePairs.add(new BasicNameValuePair("screenHeight", String.valueOf(dm.heightPixels)));
		nameValuePairs.add(new BasicNameValuePair("deviceID", SyvoVikApplication.getInstance().getDeviceIdResolver()
				.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		nameValuePairs.add(new BasicNameValuePair("clientDevice", CLIENT_DEVICE));
		nameValuePairs.add(new BasicNameValuePair("clientOS", CLIENT_OS));
		nameValuePairs.add(new BasicNameValuePair("clientOSVersion", CLIENT_OS_VERSION));
		nameValuePairs.add(new BasicNameValuePair("deviceType", SyvoVikApplication.getInstance().getDeviceType()));
		final float dimension = SyvoVikApplication.getInstance().getResources().getDimension(R.dimen.toolbar_height);
		// Converts the toolbar height from pixels to dp, and the cast drops any fraction; for
		// example, 168 px at density 3.0 gives 56.
		int dpCaptionHeight = (int) (dimension / DisplayUtil.getDisplayMetrics().density);
		nameValuePairs.add(new BasicNameValuePair("captionHeight", String.valueOf(dpCaptionHeight)));
		LoginDto loginDto = webClient.performApiHttp("/login", WebClient.HttpType.HTTP_POST, nameValuePairs,
				DtoTypes.LOGIN);
		// The local clock at receipt, not a server time, becomes the session's creation time, so
		// isActive measures age from when this response arrived.
		loginDto.setCreationTime(System.currentTimeMillis());

		SyvoVikApplication.getInstance().getConfiguration().persistLoginDto(loginDto);
		buildUserSession(userEmail, password, loginDto);
		notifyListeners(loginDto);
		if (SyvoVikApplication.getInstance().getConfiguration().isCheckedRememberMe()) {
			SyvoVikApplication.getInstance().getConfiguration()
					.persistCredentials(new Credentials(userEmail, password));
		} else {
			SyvoVikApplication.getInstance().getConfiguration().persistCredentials(new Credentials(userEmail, ""));
		}
	}

	/**
	 * Works like performLoginRequest but posts to /registerUser without captionHeight. Before
	 * installing the new session it wipes the previous user's session, stored credentials,
	 * auto-login flag and navigation cache. Credentials are saved only when remember-me is
	 * checked; otherwise they stay null after clearUserData. It then logs an acquisition event,
	 * typed NewInstall on first run and Retry otherwise.
	 */
	public UserSession registerUser(String userEmail, String password) throws IOException,
			SyvoVikException, PackageManager.NameNotFoundException {

		LOGGER.i("registerUser()");

		DisplayMetrics dm = DisplayUtil.getVABDisplayMetrics();

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("user", userEmail));
		nameValuePairs.add(new BasicNameValuePair("pass", password));
		nameValuePairs.add(new BasicNameValuePair("screenWidth", String.valueOf(dm.widthPixels)));
		nameValuePairs.add(new BasicNameValuePair("screenHeight", String.valueOf(dm.heightPixels)));
		nameValuePairs.add(new BasicNameValuePair("deviceID", SyvoVikApplication.getInstance().getDeviceIdResolver()
				.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		nameValuePairs.add(new BasicNameValuePair("clientDevice", CLIENT_DEVICE));
		nameValuePairs.add(new BasicNameValuePair("clientOS", CLIENT_OS));
		nameValuePairs.add(new BasicNameValuePair("clientOSVersion", CLIENT_OS_VERSION));
		nameValuePairs.add(new BasicNameValuePair("deviceType", SyvoVikApplication.getInstance().getDeviceType()));
		LoginDto registerDto = webClient.performApiHttp("/registerUser", WebClient.HttpType.HTTP_POST, nameValuePairs,
				DtoTypes.LOGIN);
		registerDto.setCreationTime(System.currentTimeMillis());

		// clearUserData fires onUserSessionDestroyed here, so listeners see the destroy before the
		// created notification below.
		clearUserData();
		SyvoVikLogic.getInstance().clearUserNavigationCache();
		SyvoVikApplication.getInstance().getConfiguration().persistLoginDto(registerDto);
		buildUserSession(userEmail, password, registerDto);
		notifyListeners(registerDto);
		if (SyvoVikApplication.getInstance().getConfiguration().isCheckedRememberMe()) {
			SyvoVikApplication.getInstance().getConfiguration()
					.persistCredentials(new Credentials(userEmail, password));
		}
		if (SyvoVikApplication.getInstance().getConfiguration().isFirstRun()) {
			Tracker.get().add("Type", Tracker.Type.NewInstall.toString())
					.logEventWithParams("Acquisition By Registration");
		} else {
			Tracker.get().add("Type", Tracker.Type.Retry.toString()).logEventWithParams("Acquisition By Registration");
		}
		return UserSession.getCurrentSession();
	}

	/**
	 * Returns this app's versionName. If the package lookup fails it returns an empty string, so
	 * the login or registration request is still sent.
	 */
	private String getClientVersion() {
		final SyvoVikApplication application = SyvoVikApplication.getInstance();
		String version;
		try {
			final PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOGGER.e("Unable to retrieve package version name.", e);
			version = "";
		}
		return version;
	}

	/**
	 * Destroys the session, then erases the persisted credentials and turns off auto-login, so the
	 * next start cannot sign in on its own.
	 */
	public void clearUserData() {
		LOGGER.i("clearUserData()");
		destroyUserSession();
		SyvoVikConfiguration configuration = SyvoVikApplication.getInstance().getConfiguration();
		configuration.persistCredentials(null);
		configuration.setAutoLogin(false);
	}

	/**
	 * The static session and the persisted LoginDto are both cleared before the listener is told.
	 */
	public void destroyUserSession() {
		LOGGER.i("destroyUserSession()");
		UserSession.destroySession();
		notifyUserSessionWasDestroyed();
	}

	public void notifyUserSessionWasDestroyed() {
		userSessionListener.onUserSessionDestroyed();
	}

	/**
	 * Calls the session listener first, then hands the pubnub data and channel ids on, then
	 * updates the analytics ids from the same response.
	 */
	private void notifyListeners(LoginDto loginDto) {
		userSessionListener.onUserSessionCreated();
		pubnubDataListener.onPubnubDataReceived(loginDto.getPubnub(), loginDto.getUnicastChannelId(),
				loginDto.getBroadcastChannelId());

		updateAnalyticsWithLoginData(loginDto);
	}

	/**
	 * Copies the tracking session id, login session id and user id into Tracker, and sets the user
	 * id as the Crashlytics identifier. logOut passes a fresh LoginDto, so these are overwritten
	 * with that object's default values.
	 */
	private void updateAnalyticsWithLoginData(LoginDto loginDto) {
		Tracker.get().setUserTrackingSessionId(loginDto.trackingSessionId);
		Tracker.get().setLoginUserSessionId(loginDto.getSessionId());
		Tracker.get().setUserId(loginDto.getUserId());
        Crashlytics.setUserIdentifier(String.valueOf(loginDto.getUserId()));
    }

	/**
	 * Replaces the static current session with one built from the response, using its minutes left
	 * as the expiry window and its stamped creation time.
	 */
	private void buildUserSession(String userName, String password, LoginDto loginDto) {
		LOGGER.i("buildUserSession()");
		final String sessionId = loginDto.getSessionId();
		final String sessionSecret = loginDto.getSessionSecret();

		UserSession.createSession(sessionId, sessionSecret, userName, password, loginDto.getMinutesLeft(),
				loginDto.getCreationTime());
	}

	/**
	 * Sends only the user name and reads no session, so it can be called before login.
	 */
	public StatusDto resetPassword(String userName) throws RemoteBusinessException, IOException {
		LOGGER.i("resetPassword()");
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("user", userName));
		return webClient.performApiHttp("/forgotPassword", WebClient.HttpType.HTTP_POST, nameValuePairs,
				DtoTypes.STATUS);
	}

	/**
	 * Tells the server and resets the analytics ids only. The in-memory session and persisted
	 * login data are left as they are; destroyUserSession or clearUserData removes them.
	 */
	public StatusDto logOut(String sessionId) throws IOException, SyvoVikException {
		LOGGER.i("logOut()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", sessionId));
		final StatusDto status = webClient.performApiHttp("/logout", WebClient.HttpType.HTTP_POST,
				params, DtoTypes.STATUS);
		updateAnalyticsWithLoginData(new LoginDto());
		return status;
	}

	/**
	 * Local data is cleared only after the server call returns. If performApiHttp throws, the
	 * session and credentials stay in place.
	 */
	public StatusDto deleteAccount() throws IOException, SyvoVikException {
		LOGGER.i("deleteAccount()");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		StatusDto statusDto = webClient.performApiHttp("/deleteUser", WebClient.HttpType.HTTP_POST, params,
				DtoTypes.STATUS);

		clearUserData();
		SyvoVikLogic.getInstance().clearUserNavigationCache();
		return statusDto;
	}

	/**
	 * The old password goes as "pass" and the new one as "newPassword". The in-memory session
	 * password changes only after the call succeeds, and the persisted credentials are not updated
	 * here.
	 */
	public UserDetailsDto changePassword(String oldPassword, String newPassword)
			throws SyvoVikException, IOException {
		LOGGER.i("changePassword()");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("newPassword", newPassword));
		params.add(new BasicNameValuePair("pass", oldPassword));

		UserDetailsDto userDto = webClient.performApiHttp("/setUserDetails", WebClient.HttpType.HTTP_POST, params,
				DtoTypes.USER_DETAILS);
		UserSession.getCurrentSession().setPassword(newPassword);
		return userDto;
	}

	/**
	 * Sends every profile field on each call, with a null value when there is no birthdate. The
	 * server's status response is not returned.
	 */
	public void updateUserProfile(UserProfileDto.ProfileDto profile) throws SyvoVikException, IOException {
		LOGGER.i("updateUserProfile()");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("firstName", profile.firstName));
		params.add(new BasicNameValuePair("lastName", profile.lastName));
		String birthDateStr = null;
		if (profile.birthdate != null) {
			birthDateStr = dateFormat.format(profile.birthdate.getTime());
		}
		params.add(new BasicNameValuePair("birthdate", birthDateStr));
		params.add(new BasicNameValuePair("company", profile.company));
		params.add(new BasicNameValuePair("title", profile.title));
		params.add(new BasicNameValuePair("country", profile.country));
		params.add(new BasicNameValuePair("imageUrl", profile.imageUrl));

		webClient.performApiHttp("/updateUserProfile", WebClient.HttpType.HTTP_POST, params, DtoTypes.STATUS);
	}

	/**
	 * Same request as getUserProfile(null), carrying only the session id.
	 */
	public UserProfileDto getUserProfile() throws SyvoVikException, IOException {
		return getUserProfile(null);
	}

	/**
	 * When authServiceId is given, the session secret is sent with it; otherwise only the session
	 * id goes out.
	 */
	public UserProfileDto getUserProfile(String authServiceId) throws SyvoVikException, IOException {
		LOGGER.i("getUserProfile()");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		if (authServiceId != null) {
			params.add(new BasicNameValuePair("authServiceId", authServiceId));
			params.add(new BasicNameValuePair("sessionSecret", UserSession.getCurrentSession().getSessionSecret()));
		}

		return webClient.performApiHttp("/getUserProfile", WebClient.HttpType.HTTP_GET, params,
				DtoTypes.USER_PROFILE);
	}

	public SupportedAuthServicesDto getSupportedAuthServices() throws SyvoVikException, IOException {
		LOGGER.i("getSupportedAuthServices()");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));

		return webClient.performApiHttp("/supportedAuthServices", WebClient.HttpType.HTTP_GET, params,
				DtoTypes.SUPPORTED_AUTH_SERVICES);
	}

	/**
	 * Returns the server's response for starting the flow; finalizeOAuthProcess completes it with
	 * the payload and redirect link, and adds the session secret.
	 */
	public StartOAuthProcessDto startOAuthProcess(String authType, String serviceId) throws SyvoVikException, IOException {
		LOGGER.i("startOAuthProcess()");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("authType", authType));
		params.add(new BasicNameValuePair("serviceId", serviceId));

		return webClient.performApiHttp("/startOAuthProcess", WebClient.HttpType.HTTP_POST, params,
				DtoTypes.START_OAUTH_PROCESS);
	}

	/**
	 * The server's status response is not returned; failures surface only as thrown exceptions.
	 */
	public void finalizeOAuthProcess(String authType, String serviceId, String payload, String redirectLink) throws IOException, SyvoVikException {
		LOGGER.i("finalizeOAuthProcess()");
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sessionId", UserSession.getCurrentSession().getSessionId()));
		params.add(new BasicNameValuePair("authType", authType));
		params.add(new BasicNameValuePair("serviceId", serviceId));
		params.add(new BasicNameValuePair("sessionSecret", UserSession.getCurrentSession().getSessionSecret()));
		params.add(new BasicNameValuePair("payload", payload));
		params.add(new BasicNameValuePair("redirectLink", redirectLink));

		webClient.performApiHttp("/finalizeOAuthProcess", WebClient.HttpType.HTTP_POST, params, DtoTypes.STATUS);
	}

	/**
	 * The assignment both caches and returns the response. If the request throws, the cache keeps
	 * its previous value.
	 */
	public ClientConfigDto getClientConfig(String section) throws IOException, RemoteBusinessException {
		LOGGER.i("getClientConfig()");
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("section", section));
        return clientConfigCache  = webClient.performApiHttp("/clientConfig", WebClient.HttpType.HTTP_GET, params,
                DtoTypes.CLIENT_CONFIG);
    }

    /**
     * The cache is not keyed by section, so this returns whichever section was fetched last, or
     * null if none has been fetched.
     */
    public ClientConfigDto getCachedClientConfig() {
        return clientConfigCache;
	}
}
