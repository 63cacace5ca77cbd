/*
 * Loads bitmaps by URL for ImageViews, answering from an in-memory LRU cache when it can and
 * otherwise downloading on a thread pool. Requests for a URL already being fetched join that URL's
 * single task as listeners, while a separate view-to-callback map marks the latest request for
 * each view so only that one is answered. Map changes and callback delivery run on the main thread
 * through a handler on the main looper. A finished task caches a decoded bitmap, calls onSuccess
 * or onFailure on current listeners, and removes itself from the task map.
 */
package com.syvovik.client.business.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.syvovik.client.logging.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageService {
    private static final Logger LOGGER = Logger.getInstance(ImageService.class);

    /**
     * Holds one in-flight task per URL; later requests for the same URL join its listeners instead
     * of starting another download. It is read and changed on the main thread, in retrieveImage
     * and in the posted completion runnable.
     */
    private Map<String, ImageDownloaderTask> imageDownloadTasks = new HashMap<String, ImageDownloaderTask>();
    
    /**
     * Latest callback requested for each view; completion delivers only to a listener that is
     * still this entry, so a view reused for another image ignores older downloads. Weak keys let
     * discarded views be collected.
     */
    private WeakHashMap<ImageView, ImageRequestRunnable> imageViewCallbacks 
            = new WeakHashMap<ImageView, ImageRequestRunnable>();
    
    /**
     * Downloads run on a fixed pool with one thread per available processor.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime()
            .availableProcessors());
    
    private ImageCache imageCache;
    private Handler uiHandler;
    
    public ImageService() {
        // Uses an eighth of the maximum heap, in kilobytes: with a 256 MB limit, 262144 KB / 8
        // gives a 32768 KB cache.
        int cacheSizeInKb = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        this.imageCache = new ImageCache(cacheSizeInKb);
        this.uiHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Running downloads are not cancelled; their listener maps are emptied so they finish without
     * calling back, and with the task map cleared the next request for any URL starts a new
     * download.
     */
    public void clear() {
        LOGGER.d("clear()");
        
        for (ImageDownloaderTask imageDTask : imageDownloadTasks.values()) {
            imageDTask.clear();
        }
        
        imageDownloadTasks.clear();
        imageViewCallbacks.clear();
        imageCache.clear();
    }
    
    public void getImage(final String url, final ImageView imageView, final ImageRequestRunnable callback) {
        final Bitmap cachedBitmap = imageCache.get(url);
        // Even a cache hit is delivered through the main-thread handler, and the view's pending
        // callback is dropped so an earlier download for that view no longer reaches it.
        if (cachedBitmap != null) {
            try {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imageViewCallbacks.remove(imageView);
                        callback.onSuccess(url, cachedBitmap);
                    }
                });
            }
            catch (Exception e) {
                LOGGER.w("Unable to execute the request callback on the UI thread.", e);
            }
        } else {
            retrieveImage(url, imageView, callback);
        }
    }
    
    private void retrieveImage(final String url, final ImageView imageView, final ImageRequestRunnable callback) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Recorded before registering so this callback becomes the current one for the
                // view, superseding any earlier request.
                imageViewCallbacks.put(imageView, callback);
                imageView.setImageDrawable(null);
                
                ImageDownloaderTask downloader = null;
                boolean newTask = false;
                
                downloader = imageDownloadTasks.get(url);
                if (downloader == null) {
                    downloader = new ImageDownloaderTask(url);
                    imageDownloadTasks.put(url, downloader);                    
                    newTask = true;
                }
                try {
                    // If the task refuses the listener, the exception is only logged and this
                    // callback is not attached to any download.
                    downloader.registerListener(imageView, callback);
                }
                catch (IllegalStateException e) {
                    LOGGER.d("Download task already completed, using a new one");
                }
                
                // Only the request that created the task starts it, so a URL is downloaded once
                // while its task stays in the map.
                if (newTask) {
                    LOGGER.d("Executing image download task for URL " + url);
                    downloader.executeOnExecutor(executor);
                }
            }
        });
    }
    
    private class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String imageUri;
        /**
         * Set by doInBackground on failure and read later for the failure message.
         */
        private Exception exception;
        /**
         * Views waiting on this URL with their callbacks; weak keys let a collected view simply
         * drop out.
         */
        private Map<ImageView, ImageRequestRunnable> downloadListenersForUrl = 
                new WeakHashMap<ImageView, ImageRequestRunnable>();
        private Lock downloadListenerLock = new ReentrantLock(false);
        
        public ImageDownloaderTask(String imageUrl) {
            this.imageUri = imageUrl;
        }
        
        public void clear() {
            LOGGER.d("clearing image downloader task.");
            downloadListenersForUrl.clear();
        }
        
        public void registerListener(ImageView imageView, ImageRequestRunnable runnable) {
            // The registration is attempted without blocking; if the lock is not
            // available or there is no listener map, registration fails.
            if (downloadListenerLock.tryLock()) {
                try {
                    if (downloadListenersForUrl != null) {
                        downloadListenersForUrl.put(imageView, runnable);
                        return;
                    }
                }
                finally {
                    downloadListenerLock.unlock();
                }
            }
            throw new IllegalStateException("Unable to register the listener for the download task.");
        }
        
        @Override
        protected Bitmap doInBackground(String... strings) {
            Bitmap result = null;
            java.net.HttpURLConnection connection = null;
            try {
                LOGGER.v("Downloading image " + imageUri);
                // Spaces in the URL are encoded as %20; other characters are passed as given.
                URL url = new URL(imageUri.replace(" ", "%20"));
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestProperty("User-agent", "Mozilla/4.0");
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream yields null for data it cannot decode; a null result is then
                // treated as a failure in onPostExecute.
                result = BitmapFactory.decodeStream(input);
                input.close();
                if (result == null) {
                    LOGGER.w("The BitmapFactory failed to decode the stream and returned null.");
                }
            }
            catch (Exception e) {
                LOGGER.w("Caught exception while retrieving image.", e);
                // Caught here so the task still completes; a null bitmap plus this exception drive
                // the failure callbacks.
                exception = e;
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // While held, a registerListener call on another thread fails its tryLock
                    // instead of changing the map during the walk.
                    downloadListenerLock.lock();
                    
                    if (bitmap != null) {
                        LOGGER.v("Image downloaded successfully: " + imageUri);
                    } else {
                        LOGGER.w("Image download failed [bitmap is null]. calling failure callbacks.");
                    }

                    Set<Map.Entry<ImageView, ImageRequestRunnable>> downloadCallbacks = downloadListenersForUrl.entrySet();
                    
                    try {
                        for (Map.Entry<ImageView, ImageRequestRunnable> entry : downloadCallbacks) {
                            ImageRequestRunnable imgRequestRunnable = entry.getValue();
                            ImageView key = entry.getKey();
                            
                            if (imgRequestRunnable != null && key != null) {                               
                                // Identity check: a view re-requested since registration now maps
                                // to a newer callback, or to none after a cache hit, so this older
                                // one is skipped.
                                if (imgRequestRunnable == imageViewCallbacks.get(key)) {                                        
                                    ImageRequestRunnable downloadListener = entry.getValue();
                                    
                                    if (downloadListener != null) {
                                        if (bitmap != null) { 
                                            // Caching happens inside the loop, so the bitmap
                                            // enters the cache only when at least one current
                                            // listener exists; repeated puts replace the same key.
                                            imageCache.put(imageUri, bitmap);
                                            downloadListener.onSuccess(imageUri, bitmap);
                                        }
                                        else {
                                            downloadListener.onFailure(imageUri, (exception != null ? exception.getMessage() : ' ' +
                                                    "No exception message available."));
                                        }
                                    }
                                }
                                else {
                                    LOGGER.d("Skipping runnable because there is a newer one registered for the same image view.");
                                }
                            } else {
                                LOGGER.v("Skipping runnable because it is empty or the key is empty. " +
                                        "key=" + key + " value=" + imgRequestRunnable);
                            }
                        }
                    }
                    finally {
                        downloadListenerLock.unlock();
                        // Removed on success and failure alike, so the next request for this URL
                        // creates a fresh task and download.
                        imageDownloadTasks.remove(imageUri);
                    }
                }
            });
        }
    }
}
