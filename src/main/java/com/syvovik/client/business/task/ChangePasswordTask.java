/*
 * Sends a password change with the current and new password through the user requests of
 * SyvoVikLogic on a background task, and delivers the returned UserDetailsDto as the result
 * payload.
 */
package com.syvovik.client.business.task;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.dto.UserDetailsDto;

import java.io.IOException;

public class ChangePasswordTask extends BackgroundTask<UserDetailsDto, Void, GenericResponseHandler<UserDetailsDto>> {

    private final String currentPwd;
    private final String newPwd;

    public ChangePasswordTask(String currentPwd, String newPwd) {
        this.currentPwd = currentPwd;
        this.newPwd = newPwd;
    }

    @Override
    protected Result<UserDetailsDto> handleExecution() throws InvalidResponseException, RemoteBusinessException, IOException, VabException, SyvoVikException, InterruptedException {
        Result<UserDetailsDto> result = new Result<UserDetailsDto>();
        // An exception from changePassword leaves the method before a result exists, so on failure
        // the task gets one of the declared exceptions instead of a payload.
        result.setPayload(SyvoVikLogic.getInstance().getUserRequests().changePassword(currentPwd, newPwd));
        return result;
    }
}
