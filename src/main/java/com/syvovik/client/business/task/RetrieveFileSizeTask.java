/*
 * Looks up the size of one web resource through the WebFileDownloader singleton and returns it as
 * the Long payload of a Result.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.persist.WebFileDownloader;

import java.io.IOException;

/**
 * Background task which retrieves the file size of a specific file
 *
 */
public class RetrieveFileSizeTask extends
        BackgroundTask<Long, Void, GenericResponseHandler<Long>> {

    /**
     * Passed as is to getWebFileSize, with no checking of its value in this class.
     */
    private final String webResourceLocation;

    public RetrieveFileSizeTask(String webResourceLocation) {
        this.webResourceLocation = webResourceLocation;
    }

    @Override
    protected Result<Long> handleExecution() throws InvalidResponseException,
            IOException, VabException, SyvoVikException,
            InterruptedException, PackageManager.NameNotFoundException {

        Result<Long> result = new Result<Long>();
        // If getWebFileSize throws, handleExecution exits before any Result is returned.
        result.setPayload(WebFileDownloader.get().getWebFileSize(
                webResourceLocation));

        return result;

    }

}
