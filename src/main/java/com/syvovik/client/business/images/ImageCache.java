/*
 * Wraps an Android LruCache of bitmaps keyed by URL, sized in kilobytes, so the least recently
 * used images are evicted once the total passes the limit.
 */
package com.syvovik.client.business.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.syvovik.client.logging.Logger;

/**
 * An LRU cache to hold downloaded images.
 * 
 */
public class ImageCache {
    private static final Logger LOGGER = Logger.getInstance(ImageCache.class);
    
    private LruCache<String, Bitmap> lruCache;
    
    public ImageCache(int cacheSizeInKb) {
        LOGGER.d("Creating image cache.");
        lruCache = new LruCache<String, Bitmap>(cacheSizeInKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weighs each entry in whole kilobytes to match the capacity unit; a 40,000-byte
                // bitmap counts as 39.
                return (value.getByteCount() / 1024);
            }
        };
    }
    
    public Bitmap get(String url) {
        return lruCache.get(url);
    }
    
    public void put(String url, Bitmap drawable) {
        lruCache.put(url, drawable);
    }
    
    public void clear() {
        LOGGER.d("clear()");
        
        if (lruCache != null) {
            lruCache.evictAll();
        }
    }
}
