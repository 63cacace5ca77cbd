/*
 * Wraps another background task so that its work runs inside this one. Each execution resets the
 * wrapped task and calls its doInBackground directly, returning that task's result as this task's
 * result. Only doInBackground of the wrapped task is called here, not its other hooks.
 */
package com.syvovik.client.business.task;

import android.content.pm.PackageManager;

import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;

import java.io.IOException;

public class ProxyBackgroundTask<T, P, C extends GenericResponseHandler<T>> extends
        BackgroundTask<T, P, C> {

    private final BackgroundTask<T, P, C> task;

    public ProxyBackgroundTask(BackgroundTask<T, P, C> task) {
        this.task = task;
    }

    @Override
    protected Result<T> handleExecution() throws InvalidResponseException,
            RemoteBusinessException, IOException, VabException,
            SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
    	
    	// reset is called before every run, so the same wrapped task can be proxied repeatedly.
    	// What reset clears is defined in BackgroundTask.
    	task.reset();
        return task.doInBackground();
    }

}
