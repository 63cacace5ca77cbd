/*
 * Builds a stand-alone row, used as a list header by HomeListComponent, that shows how many recent
 * files there are and opens RecentFilesPage when tapped. buildLayout fixes the call order through
 * two overridable hooks, initChildViews and initClickListener, which SharedFilesHomeComponent
 * replaces. updateFilesCount and getBaseView depend on buildLayout having run.
 */
package com.syvovik.client.presentation.home.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.RecentFilesCountTask;
import com.syvovik.client.business.webclient.model.dto.CountDto;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.recentfiles.RecentFilesPage;

public class RecentFilesHomeComponent {

    /** current activity */
    protected SyvoVikSlidingActivity activity;
    
    /** Main container **/
    protected ViewGroup container;

    /** Files number **/
    protected TextView filesNr;
    
    /**
     * The order is fixed: activity must be set before initChildViews inflates with it, and
     * container must exist before initClickListener. The activity must be a
     * SyvoVikSlidingActivity, or the cast fails.
     */
    public final void buildLayout(Activity currentActivity) {
        this.activity = (SyvoVikSlidingActivity) currentActivity;
        initChildViews();
        initClickListener();
    }
    
    protected void initChildViews(){
        // Inflated with no parent, so the caller must attach getBaseView() itself.
        container = (ViewGroup) View.inflate(activity, R.layout.recent_files_home_row, null);
        filesNr = (TextView) container.findViewById(R.id.recentFilesNr);
    }

    /**
     * Needs buildLayout first, because the handler and the executor use activity and filesNr.
     */
    public void updateFilesCount() {

        // retrieve files count async
        RecentFilesCountTask recentTask = new RecentFilesCountTask();

        // use GenericResponseHandler as parent class will do the error handling
        recentTask.setResponseHandler(new GenericResponseHandler<CountDto>(activity) {

            // Only onSuccess is overridden, so errors go to the parent handler and leave the label
            // as it was.
            @Override public void onSuccess(CountDto result) {
                // Example: a count of 3 gives "3 files", 1 gives "1 file", and 0 or any negative
                // count gives the no_recent_files string.
                if (result.getCount() > 1) {
                    filesNr.setText(String.valueOf(result.getCount()) + " files");
                } else if (result.getCount() == 1) {
                    filesNr.setText(String.valueOf(result.getCount()) + " file");
                } else {
                    filesNr.setText(activity.getString(R.string.no_recent_files));
                }
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(recentTask, activity);
    }
    
    protected void initClickListener(){
        container.findViewById(R.id.recentFiles).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // switchContent is why buildLayout casts the activity to SyvoVikSlidingActivity.
                activity.switchContent(RecentFilesPage.class);
                
            }
        });
    }
    
    public View getBaseView(){
        // Null until buildLayout has run.
        return container;
    }

}
