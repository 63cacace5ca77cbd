/*
 * Runs background tasks one at a time on one shared worker thread, and tracks which tasks were
 * started from which activity so they can be cancelled together. Callers get the singleton and
 * submit a task, with or without an activity. With an activity, the task is first registered under
 * that activity's simple class name and given this executor as its finish listener, so
 * onTaskFinished later removes it from the list. clearRunningTasks cancels and forgets the tasks
 * listed for an activity class, and clear shuts the pool down and drops the singleton.
 */
package com.syvovik.client.business.task;

import android.app.Activity;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundTaskExecutor implements BackgroundTask.TaskFinishedListener {

    private static final Logger LOGGER = Logger.getInstance(BackgroundTaskExecutor.class);
    /**
     * Created lazily by getInstance and set back to null by clear, so the first getInstance after
     * clear builds a fresh executor with a new pool.
     */
    private static BackgroundTaskExecutor INSTANCE = null;

    /**
     * One core thread, one maximum thread and an unbounded queue: submitted tasks run one after
     * another in submission order, and extra submissions wait in the queue instead of being
     * rejected.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keyed by the activity's simple class name, so two instances of the same activity class share
     * one list; read and written only inside synchronized methods.
     */
    private Map<String, List<BackgroundTask<?, ?, ?>>> registeredTasks = new HashMap<String, List<BackgroundTask<?, ?, ?>>>();

    private BackgroundTaskExecutor() {

    }

    public static BackgroundTaskExecutor getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BackgroundTaskExecutor();
        }

        return INSTANCE;
    }

    /**
     * Registration comes first so the task already has this executor as its finish listener when
     * it starts running.
     */
    public <T, P, C extends GenericResponseHandler<T>> void executeBackgroundTask(BackgroundTask<T, P, C> backgroundTask, Activity fromActivity) {
        registerBackgroundTask(backgroundTask, fromActivity);
        executeBackgroundTask(backgroundTask);
    }

    /**
     * A task submitted this way is not registered, so clearRunningTasks can never cancel it.
     */
    public <T, P, C extends GenericResponseHandler<T>> void executeBackgroundTask(BackgroundTask<T, P, C> backgroundTask) {
        LOGGER.d("Executing task %s through executor.", backgroundTask.getClass().getSimpleName());

        // This does not spawn a new thread it reuses from a pool.
        // The params are passed as an explicit empty array.
        backgroundTask.executeOnExecutor(executor, new Void[0]);
    }

    public void clear() {
        executor.shutdown();
        INSTANCE = null;
    }

    /**
     * Tasks already completed or cancelled are skipped by cancelTask, and the list is emptied
     * either way, so later finish callbacks find nothing to remove.
     */
    public synchronized void clearRunningTasks(Activity context) {
        LOGGER.d("clearRunningTasks from %s.", context.getClass().getSimpleName());

        List<BackgroundTask<?, ?, ?>> tasksList = registeredTasks.get(context.getClass().getSimpleName());
        if ((tasksList != null) && (!tasksList.isEmpty())) {
            for (BackgroundTask<?, ?, ?> backgroundTask : tasksList) {
                cancelTask(backgroundTask);
            }

            tasksList.clear();
        }
    }

    private synchronized void registerBackgroundTask(BackgroundTask<?, ?, ?> backgroundTask, Activity context) {
        LOGGER.d("Registering task %s. ", backgroundTask.getClass().getSimpleName());

        String contextName = context.getClass().getSimpleName();
        List<BackgroundTask<?, ?, ?>> tasksList = registeredTasks.get(contextName);
        if (tasksList == null) {
            tasksList = new ArrayList<BackgroundTask<?, ?, ?>>();
            registeredTasks.put(context.getClass().getSimpleName(), tasksList);
        }

        LOGGER.d("Pending number of tasks already in pool = %d. ", executor.getPoolSize());

        tasksList.add(backgroundTask);
        // Stores contextName on the task, so onTaskFinished gets the same key back without needing
        // the activity.
        backgroundTask.setTaskFinishedListenerData(this, contextName);
    }

    private void cancelTask(BackgroundTask<?, ?, ?> backgroundTask) {

        // Only a non-null task that is neither completed nor already cancelled gets
        // cancelNotification.
        if (backgroundTask != null && !backgroundTask.isCompleted()) {
            if (!backgroundTask.isCancelled()) {
                backgroundTask.cancelNotification();
            }
        }
    }

    @Override
    public synchronized void onTaskFinished(BackgroundTask<?, ?, ?> backgroundTask, String contextName) {
        LOGGER.d("onTaskFinished contextName = %s  backgroundTask = %s", contextName, backgroundTask.getClass().getSimpleName());

        // A task that was never registered, or whose list was already cleared, is not found and
        // nothing changes.
        List<BackgroundTask<?, ?, ?>> tasksList = registeredTasks.get(contextName);
        if ((tasksList != null) && (!tasksList.isEmpty())) {
            tasksList.remove(backgroundTask);
        }
    }

}
