/*
 * Asks the back end, through the user requests of SyvoVikLogic, to reset the password of one
 * username, then destroys the local user session. The StatusDto from the reset call is returned as
 * the payload of a Result.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

/**
 * Background task to reset a user password
 */
public class ResetPasswordTask extends BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {

    private final String username;

    public ResetPasswordTask(String username) {
        this.username = username;
    }

    @Override
    protected Result<StatusDto> handleExecution() throws InvalidResponseException, RemoteBusinessException,
            IOException, VabException, SyvoVikException, InterruptedException,
            PackageManager.NameNotFoundException {

        Result<StatusDto> result = new Result<StatusDto>();
        // The session is destroyed only after this call returns, so if resetPassword throws, the
        // method exits here and the session is left intact.
        result.setPayload(SyvoVikLogic.getInstance().getUserRequests().resetPassword(username));

        // force log out an user upon successful password reset request
        SyvoVikLogic.getInstance().getUserRequests().destroyUserSession();
        // The payload carries only the status from resetPassword and says nothing about the
        // outcome of destroyUserSession.
        return result;
    }

}
