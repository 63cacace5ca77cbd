/*
 * Reuses the recent-files row for shared files. The parent's final buildLayout calls these
 * overridden hooks in the same order, so the shared row gets its own layout, count label and tap
 * target, which opens SharedFilesPage.
 */
package com.syvovik.client.presentation.home.components;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.SharedFilesCountTask;
import com.syvovik.client.business.webclient.model.dto.CountDto;
import com.syvovik.client.presentation.sharedfiles.SharedFilesPage;

public class SharedFilesHomeComponent extends RecentFilesHomeComponent{
    
    /**
     * Same flow as the parent's count update but with SharedFilesCountTask; buildLayout must have
     * run first.
     */
    @Override
    public void updateFilesCount() {
        
        // retrieve files count async
        SharedFilesCountTask sharedFilesCountTask = new SharedFilesCountTask();
        
        // use GenericResponseHandler as parent class will do the error handling
        sharedFilesCountTask.setResponseHandler(new GenericResponseHandler<CountDto>(activity) {
            
            @Override public void onSuccess(CountDto result) {
                // Example: 2 gives "2 files", 1 gives "1 file", and 0 or below gives the
                // no_shared_files string.
                if (result.getCount() > 1) {
                    filesNr.setText(String.valueOf(result.getCount()) + " files");
                } else if(result.getCount()==1){
                    filesNr.setText(String.valueOf(result.getCount()) + " file");
                } else {
                    filesNr.setText(activity.getString(R.string.no_shared_files));
                }
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(sharedFilesCountTask, activity);
    }
    
    @Override
    protected void initClickListener(){
        // Looks up R.id.sharedFiles, so the parent's recentFiles listener is not attached here.
        container.findViewById(R.id.sharedFiles).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                activity.switchContent(SharedFilesPage.class);
                
            }
        });
    }
    
    @Override
    protected void initChildViews(){
        // filesNr must point at sharedFilesNr, since the inherited fields are what
        // updateFilesCount writes to.
        container = (ViewGroup) View.inflate(activity, R.layout.shared_files_home_row, null);
        filesNr = (TextView) container.findViewById(R.id.sharedFilesNr);
    }

}
