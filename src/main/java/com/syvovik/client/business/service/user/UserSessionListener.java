package com.syvovik.client.business.service.user;

/**
 * A facade for listening to user session related events.
 * 
 */
public interface UserSessionListener {

	/**
	 * Called after the session is cleared from memory and storage.
	 */
	void onUserSessionDestroyed();
	
    /**
     * Called once a new or restored session is installed.
     */
    void onUserSessionCreated();
}
