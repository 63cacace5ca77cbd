/*
 * Callback for one image request: subclasses must handle a loaded bitmap, while a failure is
 * logged with its URL and message unless overridden.
 */
package com.syvovik.client.business.images;

import android.graphics.Bitmap;

import com.syvovik.client.logging.Logger;

/**
 * A base class for image retrieval callbacks.
 * 
 */
public abstract class ImageRequestRunnable {
    
    private static final Logger LOGGER = Logger.getInstance(ImageRequestRunnable.class);
    
    public abstract void onSuccess(String imageUrl, Bitmap image);
    
    public void onFailure(String imageUrl, String message) {
        LOGGER.e("Error loading image from " + imageUrl + ", message = '" + message + "'.");
    }
}
