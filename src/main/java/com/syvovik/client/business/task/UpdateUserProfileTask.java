package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.logging.Logger;

import java.io.IOException;

/**
 * {@link BackgroundTask} implementation which updates the user profile.
 *
 */
public class UpdateUserProfileTask extends
        BackgroundTask<Void, Void, GenericResponseHandler<Void>> {

    private final static Logger LOGGER = Logger
            .getInstance(UpdateUserProfileTask.class);

    private UserProfileDto.ProfileDto profile;

    public UpdateUserProfileTask(UserProfileDto.ProfileDto profile) {
        this.profile = profile;
    }

    @Override
    protected Result<Void> handleExecution()
            throws InvalidResponseException, IOException,
            VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
        
        // The remote update comes first, so the local session only changes after the back-end call
        // returns without throwing.
        SyvoVikLogic.getInstance().getUserRequests().updateUserProfile(profile);
        
        //update the current session's profile only in case it is present
        try {
			// Only a SyvoVikException is caught here, so a missing session does not fail the task
			// once the remote update has succeeded.
			UserSession.getCurrentSession().setProfile(profile);
		} catch (SyvoVikException e) {
			LOGGER.w("Cannot update user profile. User session is not available.");
		}
        
        // The payload stays null, as the task has no output beyond success.
        Result<Void> result = new Result<Void>();

        return result;

    }

}
