/*
 * Sends a GET request to BASE_URL carrying the MD5 hex digest of the configured device id, and
 * runs it through the shared WebClient on the BackgroundTask worker thread. The Boolean[] that
 * WebClient parses from the response becomes the payload, which BackgroundTask passes to the
 * response handler's handleSuccess. A hashing failure is logged and swallowed, so the handler
 * still gets a success call but with no payload set. Network, parsing and server errors propagate
 * to BackgroundTask, which turns them into error results.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.crypto.MD5Algoritm;
import com.syvovik.client.business.crypto.SecureStorageException;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.WebClient;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.SyvoVikApplication;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends an MD5 hash of the client device id to AdMob.
 *
 */
public class AdMobTask extends
        BackgroundTask<Boolean[], Void, GenericResponseHandler<Boolean[]>> {

    private static final String BASE_URL = "http://a.admob.com/f0";

    private static final Logger LOGGER = Logger.getInstance(AdMobTask.class);

    @Override
    protected com.syvovik.client.business.task.Result<Boolean[]> handleExecution()
        throws InvalidResponseException, RemoteBusinessException,
        IOException, VabException, SyvoVikException, InterruptedException,
        PackageManager.NameNotFoundException {

        Result<Boolean[]> result = new Result<Boolean[]>();

        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String deviceId = SyvoVikApplication.getInstance()
                .getConfiguration().getDeviceId();
            // The id is encoded as UTF-8 before hashing, so the digest depends only on its
            // characters. This overload of getBytes declares UnsupportedEncodingException, an
            // IOException, which BackgroundTask would report as the no-network error.
            byte[] digest = new MD5Algoritm().encrypt(deviceId.getBytes("UTF-8"));
            // Signum 1 makes the digest read as positive. The hex output is zero-padded to 32
            // characters, so a digest starting with byte 0x0a keeps its leading zero.
            String md5 = String.format("%032x", new BigInteger(1, digest));
            // The isu parameter carries the 32-character hex digest built above. The md5 and
            // app_id parameters are sent as the fixed strings shown.
            params.add(new BasicNameValuePair("isu", md5));
            params.add(new BasicNameValuePair("md5", String.valueOf(1)));
            params.add(new BasicNameValuePair("app_id", "YOUR_ADMOB_APP_ID"));

            Boolean[] httpResult = WebClient.getInstance().performHttp(BASE_URL,
                    "", WebClient.HttpType.HTTP_GET, params, Boolean[].class);

            result.setPayload(httpResult);

        } catch (SecureStorageException e) {
            // No exception is set on the result here, so BackgroundTask treats this outcome as a
            // success.
            LOGGER.e("MD5 algoritm failed.", e);
        }

        return result;
    }
}
