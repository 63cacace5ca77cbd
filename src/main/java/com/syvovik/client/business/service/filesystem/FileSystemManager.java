/*
 * Single shared instance that serves directory content and tracks recently changed uris. Content
 * comes either from the server through a ListContentTask on the background executor, or from the
 * directory's cache if the directory was updated in the last 5 minutes; otherwise it falls back to
 * the server. addDirtyUri stores a timestamped uri and starts a periodic sweep that drops entries
 * older than 5 minutes. Before each cache check, checkForDirtyUris removes any dirty uri that
 * matches a cached item and zeroes the directory's timestamp, which forces a server reload.
 */
package com.syvovik.client.business.service.filesystem;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ListContentTask;
import com.syvovik.client.logging.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FileSystemManager {

    public enum ContentOrigin {
        SERVER, CACHE_IF_VALID
    }

    public static final FileSystemManager INSTANCE = new FileSystemManager();

    /**
     * Age limit for dirty entries, which is also the sweep interval. An entry added after a sweep
     * is scheduled is still younger than the limit at that run and waits for the next one, so it
     * can last almost 10 minutes.
     */
    private static final long CLEAR_DIRTY_URIS_TIMESTAMP = TimeUnit.MINUTES.toMillis(5);

    private static final Logger LOGGER = Logger.getInstance(FileSystemManager.class);
    private static final long LIST_FILES_REFRESH_THRESHOLD = TimeUnit.MINUTES.toMillis(5);

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private Set<DirtyUri> dirtyUris = Collections.synchronizedSet(new HashSet<DirtyUri>());

    /**
     * Created by addDirtyUri when the sweep starts. new Handler() binds to the looper of the
     * calling thread, and fails on a thread without one.
     */
    private Handler dirtyUriHandler;
    private Runnable clearDirtyUrisRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTimestamp = System.currentTimeMillis();
            // Removes through the iterator so that entries can be deleted while the set is being
            // walked.
            for (Iterator<DirtyUri> iterator = dirtyUris.iterator(); iterator.hasNext(); ) {
                DirtyUri dirtyUri = iterator.next();
                if (currentTimestamp - dirtyUri.getMarkTimestamp() > CLEAR_DIRTY_URIS_TIMESTAMP) {
                    LOGGER.d("Removing dirty uri from dirty cache");
                    iterator.remove();
                }
            }

            // With nothing left, the sweep stops and the handler is dropped, so the next
            // addDirtyUri creates a new handler and restarts the sweep.
            if (dirtyUris.size() == 0) {
                dirtyUriHandler.removeCallbacks(this);
                dirtyUriHandler = null;
            } else {
                dirtyUriHandler.postDelayed(this, CLEAR_DIRTY_URIS_TIMESTAMP);
            }

        }
    };

    public static FileSystemManager get() {
        return INSTANCE;
    }

    /**
     * Retrieves the contents for given <code>directory</code>.
     *
     * @param directory    the Directory
     * @param contentType  origin for the requested content
     * @param responseHandler response handler used to retrieve status from the async task.
     */
    public void getContents(final Directory directory, final ContentOrigin contentType, final Activity activity,
                            final GenericResponseHandler<ContentHolder> responseHandler) {
        final ContentHolder contentHolder = new ContentHolder();
        switch (contentType) {
            case SERVER:
                LOGGER.d("Retrieving contents from server.");
                final ListContentTask listContentTask = new ListContentTask(directory);
                listContentTask.setResponseHandler(responseHandler);

                BackgroundTaskExecutor.getInstance().executeBackgroundTask(listContentTask, activity);
                break;
            case CACHE_IF_VALID:
                // Posted to the main looper, so even a cached result reaches the handler later, on
                // the UI thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Must run before the freshness test, because it can zero the timestamp
                        // and so make the cache stale.
                        checkForDirtyUris(directory);
                        // Example: at now = 1,000,000 ms the cache is used only if it was updated
                        // after 700,000 ms; a timestamp of 0 always fails this test.
                        if (System.currentTimeMillis() - LIST_FILES_REFRESH_THRESHOLD < directory.getLastUpdatedTimestamp()) {
                            LOGGER.d("Using cachedItemList. ");
                            contentHolder.setDir(directory);
                            contentHolder.setDirContent(directory.getCachedContent());
                            responseHandler.onSuccess(contentHolder);
                        } else {
                            // Re-enters with SERVER, so a stale cache is loaded as a background
                            // task.
                            getContents(directory, ContentOrigin.SERVER, activity,
                                    responseHandler);
                        }
                    }
                });
                break;
            default:
        }
    }

    private void checkForDirtyUris(Directory directory) {
        // check if directory content contains a dirty uri
        Collection<GenericItem> items = directory.getCachedContent();
        // A local name for the same shared set as the field.
        Set<DirtyUri> dirtyUris = getDirtyUris();
        for(Iterator<DirtyUri> dirtyUriIterator = dirtyUris.iterator(); dirtyUriIterator.hasNext();) {
            final DirtyUri dirtyUri = dirtyUriIterator.next();
            for(GenericItem item : items) {
                // Items with an empty uri never match.
                if(!TextUtils.isEmpty(item.getUri()) && item.getUri().equals(dirtyUri.getUri())) {
                    LOGGER.d("Removing dirty uri from dirty cache.");
                    dirtyUriIterator.remove();
                    directory.setLastUpdatedTimestamp(0L);
                }
            }
        }
    }

    public Set<DirtyUri> getDirtyUris() {
        return dirtyUris;
    }

    public void addDirtyUri(String dirtyUriStr) {
        LOGGER.d("Adding dirty uri");

        // A null handler means no sweep is pending, so one is scheduled for 5 minutes from now.
        if (dirtyUriHandler == null) {
            dirtyUriHandler = new Handler();
            dirtyUriHandler.postDelayed(clearDirtyUrisRunnable, CLEAR_DIRTY_URIS_TIMESTAMP);
        }

        // This mark time is what the sweep compares against the age limit.
        DirtyUri dirtyUri = new DirtyUri(dirtyUriStr, System.currentTimeMillis());

        // when item is already present in set, this is a no-op
        dirtyUris.add(dirtyUri);
    }

}
