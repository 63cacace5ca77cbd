package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.StartOAuthProcessDto;

import java.io.IOException;

/**
 * Background task which starts an OAuth process.
 *
 * PLEASE NOTE: it uses the user requests in order to send a request to
 * the remote back-end server and retrieves the corresponding
 * {@link StartOAuthProcessDto}.
 *
 */
public class StartAuthProcessTask extends
        BackgroundTask<StartOAuthProcessDto, Void, GenericResponseHandler<StartOAuthProcessDto>> {

    /**
     * Not final, but assigned only in the constructor.
     */
    private String authType;
    private String serviceId;

    public StartAuthProcessTask(String authType, String serviceId) {
        this.authType = authType;
        this.serviceId = serviceId;
    }

    @Override
    protected Result<StartOAuthProcessDto> handleExecution() throws InvalidResponseException, IOException, VabException,
            SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {

        // The remote call comes before the Result is created, so a failure throws here and no
        // Result is returned.
        StartOAuthProcessDto processDto = SyvoVikLogic.getInstance().getUserRequests()
                .startOAuthProcess(authType, serviceId);

        Result<StartOAuthProcessDto> result = new Result<StartOAuthProcessDto>();

        // The payload is the DTO exactly as returned by startOAuthProcess.
        result.setPayload(processDto);

        return result;

    }
}
