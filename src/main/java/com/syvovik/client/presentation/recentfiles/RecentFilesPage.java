package com.syvovik.client.presentation.recentfiles;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.model.RecentFile;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.CloseFileTask;
import com.syvovik.client.business.task.RecentFilesTask;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Page for representing the Recent Files topmost category.
 */
public class RecentFilesPage extends SlidingBasePage {

    /**
     * The view used to show an illustration when the list is empty.
     */
    protected View emptyListView;
    /**
     * The list adapter.
     */
    private RecentFilesListAdapter adapter;
    /**
     * The list view.
     */
    protected ListView filesListView;
    /**
     * List of recent files.
     */
    private List<RecentFile> recentFiles;
    /**
     * Empty text.
     */
    protected TextView emptyText;
    /**
     * Empty image.
     */
    protected ImageView emptyImg;
    /**
     * Handler for refreshing the files list.
     */
    private Handler refreshHandler = new Handler();
    /**
     * Runnable for refreshing the files list.
     */
    private Runnable refreshRunnable = new Runnable() {
        // The runnable reschedules itself, so one post starts a reload every
        // RELOAD_FILES_THRESHOLD until its callbacks are removed.
        @Override
        public void run() {
            loadFiles();
            refreshHandler.postDelayed(this, RELOAD_FILES_THRESHOLD);
        }
    };

    /**
     * Interval in milliseconds for which to execute the refresh.
     */
    protected static final long RELOAD_FILES_THRESHOLD = TimeUnit.MINUTES.toMillis(3);

    @Override
    public int getLayoutResId() {
        return R.layout.recent_files_layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emptyListView = findViewById(R.id.empty_container);
        ImageView imageView = (ImageView) emptyListView.findViewById(R.id.iconContainer);
        imageView.setImageResource(R.drawable.norecent_files);
        initListView();
        initEmptyLayout();
        initListAdapter();
    }

    @Override
    public void onStart() {
        // The notification context is set before super.onStart runs.
        EventController.getInstance().setNotificationContext(NotificationContext.FILE_BROWSER);
        super.onStart();
    }

    @Override
    public String getTitleEdit() {
        return PhoneApplication.getInstance().getString(R.string.recent_files_screen_title);
    }

    /**
     * Method that initializes the list view .
     */
    protected void initListView() {
        filesListView = (ListView) findViewById(R.id.files_list_view);
    }

    /**
     * Method that initializes the layout visible when the list is empty.
     */
    protected void initEmptyLayout() {
        emptyText = (TextView) emptyListView.findViewById(R.id.emptyText);
        emptyImg = (ImageView) emptyListView.findViewById(R.id.iconContainer);
        emptyText.setText(activity.getString(R.string.recent_files_no_items));
        emptyImg.setImageDrawable(activity.getResources().getDrawable(getEmptyWatermarkDrw()));
    }

    /**
     * @return Returns the drawable used on the watermark for files list.
     */
    protected int getEmptyWatermarkDrw() {
        return R.drawable.recent_folder_blank;
    }

    /**
     * Method used to init the list adapter.
     */
    protected void initListAdapter() {
        adapter = new RecentFilesListAdapter(activity, R.layout.recent_file_cell_layout, new RecentFilesCellListener() {

            @Override
            public void onRecentRemoveRecentFile(int position) {
                deleteRecentFileAtIndex(position);
            }
        }, new FilespaceSelectListener() {

            @Override
            public void onItemSelected(ViewableItem item) {
                // The right icon opens the item with true as the last argument, while a row tap in
                // the adapter passes false.
                FileViewActivity.startFileStreaming(getActivity(), item, true);
            }
        });
        filesListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume posts the runnable with no delay, so the list reloads immediately and then
        // every three minutes.
        setupRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the reload loop while paused. Otherwise a reload would keep firing and showing the
        // progress HUD off screen.
        refreshHandler.removeCallbacks(refreshRunnable);
        ProgressHud.instance().hideProgressHud(activity);
    }

    /**
     * Method for setting up the timer which periodically reloads the files list.
     */
    private void setupRefreshTimer() {
        refreshHandler.post(refreshRunnable);
    }

    /**
     * Method for loading the files into the list.
     */
    protected void loadFiles() {
        RecentFilesTask recentFilesTask = new RecentFilesTask();
        recentFilesTask.setResponseHandler(new GenericResponseHandler<List<RecentFile>>(activity) {
            @Override
            public void onSuccess(List<RecentFile> result) {
                ProgressHud.instance().hideProgressHud(activity);
                // The result replaces the page's list. The adapter copies it in refreshAdapter,
                // and later deletions index into this same list.
                recentFiles = result;
                refreshAdapter();
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                // The base handler runs first, then the HUD is hidden on both the success and the
                // error path.
                super.onError(errorCause);
                ProgressHud.instance().hideProgressHud(activity);
            }
        });
        // The HUD is shown before the task is queued; both response handlers hide it.
        ProgressHud.instance().showProgressHud(R.string.task_files_loading, activity);
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(recentFilesTask, activity);
    }

    /**
     * Method that closes the file and removes it from the recent files list.
     * 
     * @param index
     *            The index of the item to be removed from the recent files list.
     */
    private void deleteRecentFileAtIndex(final int index) {
        // index is the adapter position from the delete button's tag. It is valid here only while
        // recentFiles holds the rows in the order last passed to the adapter.
        RecentFile fileToRemove = recentFiles.get(index);
        CloseFileTask closeFileTask = new CloseFileTask(fileToRemove.getVabId(), fileToRemove.getUri(), true);
        closeFileTask.setResponseHandler(new GenericResponseHandler<StatusDto>(activity) {
            @Override
            public void onSuccess(StatusDto result) {
                ProgressHud.instance().hideProgressHud(activity);
                // The file is removed locally after the server confirms the close, so no full
                // reload is needed.
                recentFiles.remove(index);
                refreshAdapter();
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                ProgressHud.instance().hideProgressHud(activity);
            }
        });
        ProgressHud.instance().showProgressHud(R.string.task_files_loading, activity);
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(closeFileTask, activity);
    }

    /**
     * Method for refreshing the list layout based on the number of items in the adapter.
     */
    protected void refreshAdapter() {
        // When the list is empty, only the views are swapped. The adapter keeps its previous
        // contents behind the hidden list.
        if (recentFiles.size() > 0) {
            filesListView.setVisibility(View.VISIBLE);
            emptyListView.setVisibility(View.GONE);
            adapter.updateList(recentFiles);
        } else {
            filesListView.setVisibility(View.GONE);
            emptyListView.setVisibility(View.VISIBLE);
        }
    }

}
