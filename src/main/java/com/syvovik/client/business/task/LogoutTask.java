package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.dto.LoginDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;

/**
 * 
 * This task executes logout operation, but it also uses LoginDto to retrieve sessionId.
 * 
 */
public class LogoutTask extends
        BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {
	
	private static final Logger LOGGER = Logger.getInstance(LogoutTask.class);

    /**
     * Read in onPreExecute before the local user data is cleared. It stays null if reading the
     * login data fails, and null is then passed to logOut.
     */
    private String sessionId;
    
    @Override
    protected Result<StatusDto> handleExecution() throws InvalidResponseException,
            RemoteBusinessException, IOException, VabException,
            SyvoVikException, InterruptedException {
        Result<StatusDto> result = new Result<StatusDto>();
        
        StatusDto logoutResult = SyvoVikLogic.getInstance().getUserRequests()
                    .logOut(sessionId);
        result.setPayload(logoutResult);

        // Reached only after logOut returns. If the request throws, onAccountUnavailable is not
        // called.
        SyvoVikLogic.getInstance().onAccountUnavailable();
        
        return result;
    }

    /**
     * Local cleanup runs before the background logout request and stays done even if that request
     * fails. A failure to read the login data leaves sessionId null and does not skip the cleanup.
     * Any other exception skips the remaining steps but is only logged, so the task still runs.
     */
    @Override
    protected void onPreExecute() {
    	
    	super.onPreExecute();
    	
        try {
            LoginDto loginDto = SyvoVikApplication.getInstance()
                    .getConfiguration().retrieveLoginDTO();
            sessionId = loginDto.getSessionId();
        } catch (Exception e) {
            LOGGER.e("Caught exception while reading login data in logout task.", e);
        }
        try {
            final Credentials creds = 
                    SyvoVikApplication.getInstance().getConfiguration().getCredentials();
            
            SyvoVikLogic.getInstance().getUserRequests().clearUserData();
            SyvoVikLogic.getInstance().clearUserNavigationCache();
            // Only the password is blanked before persisting. The username is kept.
            creds.setPassword("");
            SyvoVikApplication.getInstance().getConfiguration().persistCredentials(creds);
            
            // stop listening for notification and remove them
            EventController.getInstance().invalidateAllNotifications();
        } catch (Exception e) {
            LOGGER.e("Caught exception while performing logout task.", e);
        }
    }


}
