/*
 * Holds a logged-in user's session credentials and account details, and sends that user's requests
 * to the remote service through the WebClient singleton. startHeartBeatTimer starts a background
 * timer that runs a HeartBeatTask every five minutes until destroySession cancels it. isActive
 * compares the whole minutes elapsed since creationTime with the expiry duration.
 */
package com.syvovik.logic.user;

import com.syvovik.logic.remote.WebClient;
import com.syvovik.logic.remote.WebClient.HttpType;
import com.syvovik.logic.remote.json.dto.UserDetailsDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import requests.RequestType;

public class UserSession implements Serializable {

	private static final long serialVersionUID = 2080780729660454093L;
	static final Logger log = Logger.getLogger(UserSession.class);
	private String mSessionId;
	private String mSessionSecret;
	private String mUserDisplayName;
	private String mUserName;
	private String mPassword;
	/**
	 * Transient, so a deserialized session comes back with a null timer and needs another
	 * startHeartBeatTimer call to resume heartbeats.
	 */
	transient Timer keepAliveTimer = null;
	private int expiryDurationInMin;
	private long creationTime;
	private static final long heartBeatPeriod = TimeUnit.MINUTES.toMillis(5);
		
	UserSession(String sessionId, String sessionSecret, String username, String password, int expiryDurationInMin, long creationTime) {
		log.debug("Creating user session");
		mSessionId = sessionId;
		mSessionSecret = sessionSecret;
		mUserName = username;
		mPassword = password;
		this.expiryDurationInMin = expiryDurationInMin;
		this.creationTime = creationTime;
	}
		

	public void startHeartBeatTimer(){
		// The null check makes repeated calls do nothing, so each session has at most one timer
		// until destroySession clears it.
		if(keepAliveTimer == null){
			log.info("Creating new HeartBeatTimer");
	        // schedule session timer 
			keepAliveTimer = new Timer("Heartbeat Timer");
			// The first run comes one full period (five minutes) after this call, not immediately.
			keepAliveTimer.scheduleAtFixedRate(new HeartBeatTask(this), heartBeatPeriod, heartBeatPeriod);
		}
	}

	public void loadAndSetUsername() {
		// Assigned before the request so the display name is never left unset when the server
		// returns no name.
		mUserDisplayName = mUserName;
		// load the user's display name, falling back to the user name
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", getSessionId()));
    	params.add(new BasicNameValuePair("sessionSecret", getSessionSecret()));
        UserDetailsDto ur = (UserDetailsDto)WebClient.getInstance().requestWithBaseUrl("/getUserDetails", HttpType.HTTP_GET, params, RequestType.USER_DETAILS); 
        if(ur.getName() != null)
        	mUserDisplayName = ur.getName();
    }


	public void destroySession() {
		log.info("UserSession Destroy");
		if(keepAliveTimer != null){
			
			// A cancelled Timer cannot be rescheduled, so the field is also nulled to let
			// startHeartBeatTimer build a fresh one later.
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}
	
    public UserDetailsDto changePassword(String oldPassword, String newPassword) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sessionId", getSessionId()));
        params.add(new BasicNameValuePair("newPassword", newPassword));
        params.add(new BasicNameValuePair("pass", oldPassword));
        UserDetailsDto ur = (UserDetailsDto)WebClient.getInstance().requestWithBaseUrl("/setUserDetails", HttpType.HTTP_POST, params, RequestType.USER_DETAILS); 
        // The stored password is replaced once the request returns, whatever the returned details
        // contain.
        mPassword = newPassword;
        return ur;
	}	

	
	public void logMsg(String message, int errorCode, String severity) {
		WebClient.getInstance().sendLogMessage(getSessionId(), message, errorCode, severity);
	}

	public boolean isActive(){
        long currentTime = System.currentTimeMillis();
        // toMinutes truncates, so with a 30-minute expiry a session is still active at 30 min 59 s
        // (30 ≤ 30) and inactive at 31 minutes.
        long duration = TimeUnit.MILLISECONDS.toMinutes(currentTime - creationTime);
        return duration <= expiryDurationInMin;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public String getSessionSecret() {
		return mSessionSecret;
	}

	public String getUserDisplayName() {
		return mUserDisplayName;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getPassword() {
		return mPassword;
	}

}
