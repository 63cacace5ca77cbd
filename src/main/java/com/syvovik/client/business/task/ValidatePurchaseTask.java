/*
 * Sends a store purchase to the back end for validation. handleExecution wraps the package name
 * and the purchase token in a JSON object. It passes that object, with the store product id and
 * the SyvoVik product id, to the products requests of SyvoVikLogic, and the returned StatusDto
 * becomes the payload. A JSONException while building the object is printed and swallowed, so the
 * task then returns a Result whose payload is null.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.webclient.model.dto.StatusDto;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BackgroundTask} implementation which validates a store purchase
 * against the back-end.
 *
 */

public class ValidatePurchaseTask extends
        BackgroundTask<StatusDto, Void, GenericResponseHandler<StatusDto>> {

    private final String token;
    private final String packageName;
    private final String syvovikProductId;
    private final String storeProductId;

    /**
     * The parameter order is packageName, storeProductId, syvovikProductId, token, which differs
     * from the field order. Swapping two String arguments still compiles but sends the wrong
     * values.
     */
    public ValidatePurchaseTask(
    		String packageName, String storeProductId, String syvovikProductId, String token) {
        this.storeProductId = storeProductId;
        this.token = token;
        this.packageName = packageName;
        this.syvovikProductId = syvovikProductId;

    }

    @Override
    protected Result<StatusDto> handleExecution()
            throws InvalidResponseException, IOException, VabException,
            SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {

        Result<StatusDto> result = new Result<StatusDto>();
        try {
            // Holds two keys, packageName and token. A JSONObject.put with a null value removes
            // the key instead of storing it, so a null token is simply absent from the object.
            JSONObject playPurchase = new JSONObject();
            playPurchase.put("packageName", this.packageName);
            playPurchase.put("token", this.token);

            result.setPayload(SyvoVikLogic.getInstance().getProductsRequests()
                    .validatePurchase(storeProductId, playPurchase, syvovikProductId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached on both paths; after a JSONException the payload is still null, so a caller
        // reading it gets no status.
        return result;

    }

}
