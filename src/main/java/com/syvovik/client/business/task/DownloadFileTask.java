/*
 * Fetches a web resource through the WebFileDownloader singleton under a given file name and
 * returns the String that getWebFile gives back as the payload. The nested ConvertExtension enum
 * maps a format name to its MIME type; the download itself does not read it.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.persist.WebFileDownloader;

import java.io.IOException;

public class DownloadFileTask extends BackgroundTask<String, Void, GenericResponseHandler<String>> {

    private final String webResourceLocation;
    private final String fileName;

    public DownloadFileTask(String webResourceLocation, String fileName) {
        this.webResourceLocation = webResourceLocation;
        this.fileName = fileName;
    }

    @Override
    protected Result<String> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
        Result<String> result = new Result<String>();
        // Both fields are passed straight through with no checks here, so null or empty values
        // reach getWebFile as given.
        result.setPayload(WebFileDownloader.get().getWebFile(webResourceLocation, fileName));
        return result;
    }

    public static enum ConvertExtension {
        PDF("application/pdf");

        public final String contentType;

        ConvertExtension(String contentType) {
            this.contentType = contentType;
        }
    }
}
