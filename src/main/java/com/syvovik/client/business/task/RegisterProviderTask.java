/*
 * Registers a storage provider with the platform, passing its name and id together with the
 * redirect URL and auth payload from the authentication step, and then updates the local provider
 * object. The status from registration is returned as the payload. The local changes happen only
 * when the request returns without throwing.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

/**
 * Register user storage provider task
 */
public class RegisterProviderTask extends
        BackgroundTask<StatusDto, Void, FileOperationHandler<StatusDto>> {

    
    private final String redirectUrl;
    private final String authPayload;
    /**
     * Must have a non-null parent, because handleExecution dereferences getParent after
     * registering.
     */
    private final StorageProvider sp;
    
    /**
     * Constructor  
     * @param sp storage provider to register.
     * @param redirectUrl - redirected URL from the authentication service.
     * @param authPayload - auth credentials.
     */
    public RegisterProviderTask(StorageProvider sp, String redirectUrl, String authPayload)
    {
    	this.redirectUrl = redirectUrl;
    	this.authPayload = authPayload;
    	this.sp = sp;
    }
    
    @Override
    protected Result<StatusDto> handleExecution()
            throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
    	final Result<StatusDto> result = new Result<StatusDto>();
        SyvoVikLogic syvoVikLogic = SyvoVikLogic.getInstance();
        // If this call throws, sp stays unregistered locally and its parent's timestamp is
        // untouched, because those updates come after it.
        final StatusDto statusDto = syvoVikLogic.getProviderManager().registerStorageProvider(
        		sp.getName(),
        		sp.getId(),
        		redirectUrl,
        		authPayload);
        // The returned status is not inspected, so the provider is marked registered whatever the
        // DTO reports.
        result.setPayload(statusDto);
        
        /* mark the provider as registered and reset its parent's update timestamp */
        sp.setRegistered(true);
        sp.getParent().setLastUpdatedTimestamp(0);
        
        return result;
    }
}
