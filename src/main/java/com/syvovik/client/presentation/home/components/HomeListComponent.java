/*
 * Drives the home list: a pull-to-refresh ListView whose two header rows show recent and shared
 * file counts and whose body is a HomeListAdapter over the current directory's cached content.
 * buildLayout must run first, since it wires the view, headers, adapter and swipe handling. The
 * refresh methods then update both counts, redraw from the cache at once and ask FileSystemManager
 * for fresh contents, redrawing again on success. Swipes detected on the list are passed on to the
 * HomeItemsListListener.
 */
package com.syvovik.client.presentation.home.components;

import android.app.Activity;
import android.view.GestureDetector;
import android.widget.ListView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.service.filesystem.FileSystemManager;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.filebrowser.components.NavigationGestureDetector;
import com.syvovik.client.presentation.filebrowser.components.NavigationGestureDetectorListener;
import com.syvovik.client.presentation.filebrowser.components.list.HomeItemsListListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class HomeListComponent implements NavigationGestureDetectorListener {

    private static final Logger LOGGER = Logger.getInstance(HomeListComponent.class);

    private Directory crtDir;

    private final RecentFilesHomeComponent recentFilesComponent;

    private final SharedFilesHomeComponent   sharedFilesComponent;

    private PullToRefreshListView     refreshListView;

    private HomeListAdapter           listAdapter;

    private HomeItemsListListener listener;

    public HomeListComponent(Activity act, Directory crtDir, HomeItemsListListener listener) {
        this.crtDir = crtDir;
        // The adapter starts from the directory's cache as it is now; refreshAdapter later
        // replaces that snapshot.
        this.listAdapter = new HomeListAdapter(act, R.layout.providers_list_row, crtDir,listener);
        this.listener = listener;
        this.recentFilesComponent = new RecentFilesHomeComponent();
        this.sharedFilesComponent = new SharedFilesHomeComponent();
    }

    public void buildLayout(final BaseActivity act) {

        LOGGER.d("buildLayout()");
        // initialize the list components
        recentFilesComponent.buildLayout(act);
        sharedFilesComponent.buildLayout(act);
        refreshListView = (PullToRefreshListView) act.findViewById(R.id.providersList);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull always asks the server, unlike refreshDataWithCachedList.
                refreshDataWithServer(act);
            }
        });
        ListView container = refreshListView.getRefreshableView();
        // Headers are added before setAdapter, which older ListView versions require; they sit
        // above the adapter rows, recent files first.
        container.addHeaderView(recentFilesComponent.getBaseView());
        container.addHeaderView(sharedFilesComponent.getBaseView());
        container.setAdapter(listAdapter);
        NavigationGestureDetector ngd = new NavigationGestureDetector(this);
        GestureDetector gd = new GestureDetector(act, ngd);
        // The detector gets this component as its listener, so swipes recognised from the list's
        // touch events come back through onSwipeNext and onSwipeBack.
        container.setOnTouchListener(ngd.new NavigationGestureTouchListener(gd));
    }


    public void refreshDataWithCachedList(final BaseActivity crtActivity) {

        LOGGER.d("refreshDataWithCachedList()");
        // retrieve data async
        recentFilesComponent.updateFilesCount();
        sharedFilesComponent.updateFilesCount();
        // Redraws from whatever the directory has cached now, before the fetch finishes.
        refreshAdapter();

        // Same flow as refreshDataWithServer except for the CACHE_IF_VALID origin passed here.
        FileSystemManager.get().getContents(crtDir, FileSystemManager.ContentOrigin.CACHE_IF_VALID,crtActivity,
                new GenericResponseHandler<ContentHolder>(crtActivity) {

                    @Override public void onSuccess(ContentHolder result) {
                        refreshListView.onRefreshComplete();
                        // The result is not read; the list is rebuilt from crtDir's cache, so it
                        // shows whatever the fetch left there.
                        refreshAdapter();
                    }

                    @Override public void onError(SyvoVikException errorCause) {
                        super.onError(errorCause);
                        // Error display is left to the parent handler; the pull indicator is
                        // stopped on both paths so it does not stay spinning.
                        refreshListView.onRefreshComplete();
                    }
                });

    }

    public void refreshDataWithServer(final BaseActivity crtActivity) {

        LOGGER.d("refreshDataWithServer()");
        // retrieve data async
        recentFilesComponent.updateFilesCount();
        sharedFilesComponent.updateFilesCount();
        refreshAdapter();

        FileSystemManager.get().getContents(crtDir, FileSystemManager.ContentOrigin.SERVER,crtActivity,
                new GenericResponseHandler<ContentHolder>(crtActivity) {

                    @Override public void onSuccess(ContentHolder result) {
                        refreshListView.onRefreshComplete();
                        refreshAdapter();
                    }

                    @Override public void onError(SyvoVikException errorCause) {
                        super.onError(errorCause);
                        refreshListView.onRefreshComplete();
                    }
                });

    }

    private void refreshAdapter() {
        LOGGER.d("refreshAdapter()");
        // Keeps ArrayAdapter's own list in step too, but rows are counted and fetched from the
        // adapter's snapshot, so notifyCacheChanged must come before the final
        // notifyDataSetChanged.
        this.listAdapter.clear();
        this.listAdapter.addAll(crtDir.getCachedContent());
        this.listAdapter.notifyCacheChanged(crtDir.getCachedContent());
        this.listAdapter.notifyDataSetChanged();
    }

    @Override public void onSwipeNext() {
        LOGGER.d("onSwipeNext()");
        listener.onSwipeNext();
    }

    @Override public void onSwipeBack() {
        LOGGER.d("onSwipeBack()");
        listener.onSwipeBack();
    }

    public void onPageChanged() {

        LOGGER.d("onPageChaged()");

        // Only stops a running pull-to-refresh indicator; no data is reloaded.
        this.refreshListView.onRefreshComplete();

    }

}
