/*
 * Fetches an authorization link for one storage provider through the provider manager of the
 * SyvoVikLogic singleton and returns it as the payload of a Result. The constructor stores the
 * provider and a boolean flag. handleExecution passes the flag and the provider's id onward, and
 * any exception from the lookup propagates out of the method unchanged.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.webclient.model.dto.StorageProvAuthLinkDto;

import java.io.IOException;

/**
 * {@link BackgroundTask} implementation which retrieves an authorization link
 * of a specific {@link StorageProvider}.
 *
 */
public class RequestAuthLinkTask extends
        BackgroundTask<StorageProvAuthLinkDto, Void, GenericResponseHandler<StorageProvAuthLinkDto>> {

    /**
     * Only its id is used, and only when handleExecution runs, so a null provider fails there with
     * a NullPointerException rather than in the constructor.
     */
    private final StorageProvider sp;
    /**
     * Forwarded unchanged as the first argument of getStorageProviderAuthLink.
     */
    private final boolean retrieveLinkForCreateAccount;

    public RequestAuthLinkTask(
            final StorageProvider sp, final boolean retrieveLinkForCreateAccount) {
        this.sp = sp;
        this.retrieveLinkForCreateAccount = retrieveLinkForCreateAccount;
    }

    @Override
    protected Result<StorageProvAuthLinkDto> handleExecution() throws InvalidResponseException,
            RemoteBusinessException, IOException, VabException, SyvoVikException,
            InterruptedException, PackageManager.NameNotFoundException {

        // Only the payload is set, so the other fields of the Result keep their defaults: false, 0
        // and null.
        Result<StorageProvAuthLinkDto> result = new Result<StorageProvAuthLinkDto>();

        // set the link in the payload of the result
        result.setPayload(SyvoVikLogic.getInstance().getProviderManager()
                .getStorageProviderAuthLink(retrieveLinkForCreateAccount,
                        sp.getId()));

        return result;

    }

}
