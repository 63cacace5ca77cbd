/*
 * Shows a file browsing page: it builds a breadcrumbs bar, a sort bar and an item list over the
 * page's navigation history. It moves through that history when the user taps an item or a crumb,
 * swipes or goes back. Each move changes the history first and then calls
 * refreshUiForCurrentDirectory, which sets the title, applies the shared sort option to the new
 * current directory and refreshes the list, breadcrumbs and sort bar. buildLayout must run before
 * any refresh, because the listener and lifecycle methods use the components it creates. Selecting
 * a file starts streaming, and selecting an unregistered storage provider opens an authentication
 * screen.
 */
package com.syvovik.client.presentation.filebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.service.filesystem.FileSystemManager;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.SortOption;
import com.syvovik.client.business.service.filesystem.model.StorageProvider;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.ContentChangedListener;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.filebrowser.components.BreadcrumbsComponent;
import com.syvovik.client.presentation.filebrowser.components.BreadcrumbsComponentListener;
import com.syvovik.client.presentation.filebrowser.components.SortComponent;
import com.syvovik.client.presentation.filebrowser.components.SortComponentListener;
import com.syvovik.client.presentation.filebrowser.components.list.FileBrowserAddPopup;
import com.syvovik.client.presentation.filebrowser.components.list.FileBrowserList;
import com.syvovik.client.presentation.filebrowser.components.list.ItemsListListener;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingMenu;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.storageprovider.StorageProviderAuthenticationActivity;
import com.syvovik.client.presentation.widget.ProgressHud;

public class FileBrowser extends SlidingBasePage implements BreadcrumbsComponentListener, ItemsListListener {

    private final Logger LOGGER = Logger.getInstance(FileBrowser.class);

    private BreadcrumbsComponent breadcrumbsComponent;
    private SortComponent sortComponent;
    private FileBrowserList listComponent;
    /**
     * Sort option chosen last on the sort bar. refreshUiForCurrentDirectory copies it onto every
     * directory it shows, so one choice carries across navigation; it starts as a default
     * SortOption.
     */
    private SortOption globalSortOption = new SortOption();

    /**
     * Created once and reused for every tap on the action bar add button; it is dismissed in
     * onPause.
     */
    private FileBrowserAddPopup fileBrowserAddPopup = new FileBrowserAddPopup();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // notification context
        final EventController controller = EventController.getInstance();
        // Set here and again in onStart, so the notification context is the file browser both on
        // first creation and each time the page starts again.
        controller.setNotificationContext(NotificationContext.FILE_BROWSER);
        // swipe on content or slide over content opening sidebar?
        setTouchMode(SyvoVikSlidingMenu.TOUCHMODE_MARGIN);
        // Creates the three components that the lifecycle and listener methods below use without
        // null checks, except onDataChanged.
        buildLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the list's contextual menu so it does not stay open while the page is stopped.
        listComponent.hideContextualMenu();
    }

    @Override
    public void onStart() {
        EventController.getInstance().setNotificationContext(NotificationContext.FILE_BROWSER);
        super.onStart();
    }

    /**
     * Take the base template loaded by SlidingBasePage layout and adds all the specific UI part
     */
    public void buildLayout() {
        LOGGER.d("buildLayout()");
        // breadcrumbs
        setupBreadcrumbsComponent();
        // The sort bar and list setups read the current directory from navigationHistory, so it
        // must already be set when buildLayout runs.
        setupSortbarComponent();
        setupListComponent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the file system manager still holds dirty URIs, a progress overlay is shown over
        // the activity.
        if (!FileSystemManager.get().getDirtyUris().isEmpty()) {
            ProgressHud.instance().showProgressHud(2131624000, activity);
        }
        // FIXME migrate refresh for each component on observer pattern
        breadcrumbsComponent.refresh(navigationHistory);
        // Unlike refreshUiForCurrentDirectory, resuming does not apply globalSortOption to the
        // directory, and it passes false straight to refreshContent.
        listComponent.refreshContent(navigationHistory.getCurrentDirectory(),false);
        // The title is the files title only at the root; deeper directories get an empty title.
        activity.setPageTitle(navigationHistory.isRoot() ? activity.getResources().getString(R.string.files_title):"");
    }

    @Override
    protected void onDataChanged(Bundle updateData) {
        super.onDataChanged(updateData);
        // FIXME need a better way to determine that a page is not yet initialized (check if the listComponent is null)
        if (listComponent != null) {
            // Passes false, so refreshContent receives true, the opposite of what navigation moves
            // give it.
            refreshUiForCurrentDirectory(false);
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.file_browser_layout;
    }

    @Override
    public String getTitleEdit() {
        return "";
    }

    /**
     * Go back to precedent directory in navigation history.
     * If there is no precedent directory, go to the home page.
     */
    @Override
    public void goBack() {
        LOGGER.d("goBack()");
        // Steps back one level in the history and refreshes; with no entry to the left, it leaves
        // the browser for the home page instead.
        if (navigationHistory.canDirectoryLeft()) {
            // go to parent directory
            navigationHistory.decDirectoryStack();
            listComponent.hideContextualMenu();
            refreshUiForCurrentDirectory(true);
        } else {
            // go to the home page
            activity.goHome();
        }
    }

    /**
     * Setup breadcrumbs component
     */
    private void setupBreadcrumbsComponent() {
        breadcrumbsComponent = new BreadcrumbsComponent(this, activity);
    }

    private void setupSortbarComponent() {
        sortComponent = new SortComponent(activity, new SortComponentListener() {
            @Override
            public void onSortChanged(SortOption sortOption) {
                // Runs on each sort bar tap: the option becomes the shared one and is set on the
                // current directory, then the bar label and the list order are redrawn.
                globalSortOption = sortOption;
                navigationHistory.getCurrentDirectory().setSortOption(sortOption);
                sortComponent.refresh(navigationHistory.getCurrentDirectory().getSortOption());
                listComponent.refreshOrder();
            }
        });
        ViewGroup sortBarContainer = (ViewGroup) findViewById(R.id.sortBar);
        // Layout and first refresh happen only when the sort bar container exists in the page
        // layout, and SortComponent needs buildLayout before refresh.
        if (sortBarContainer != null) {
            sortComponent.buildLayout(sortBarContainer);
            sortComponent.refresh(navigationHistory.getCurrentDirectory().getSortOption());
        }
    }

    private void setupListComponent() {
        // The list starts on the current directory. Both content-change callbacks close its
        // contextual menu, whether loading succeeded or failed. Items picked through the filespace
        // listener stream with true as the last argument, while a tapped file uses false.
        listComponent = new FileBrowserList(getActivity(), navigationHistory.getCurrentDirectory(), new ContentChangedListener() {
            @Override
            public void onFileBrowserContentChanged(Directory directory) {
                listComponent.hideContextualMenu();
            }

            @Override
            public void onFileBrowserContentChangedFailed(Directory directory) {
                listComponent.hideContextualMenu();
            }
        }, this, new FilespaceSelectListener() {
            @Override
            public void onItemSelected(ViewableItem item) {
                FileViewActivity.startFileStreaming(getActivity(), item, true);
            }
        });
        ViewGroup browserContainer = (ViewGroup) findViewById(R.id.browserList);
        // The list builds its views only when the browserList container is in the page layout.
        if (browserContainer != null) {
            listComponent.buildLayout(activity);
        }
    }

    /**
     * Refresh the content of the page to show the current directory of the navigation history
     */
    private void refreshUiForCurrentDirectory(boolean askReloadContentComponents) {
        // askReloadContentComponents is inverted before it reaches refreshContent: navigation
        // moves pass true, so the list gets false.
        LOGGER.d("refreshUiForCurrentDirectory(useCache=%b)", askReloadContentComponents);
        activity.setPageTitle(navigationHistory.isRoot() ? activity.getResources().getString(R.string.files_title):"");
        // Applying the shared option here makes every directory reached by navigation use the last
        // sort choice.
        navigationHistory.getCurrentDirectory().setSortOption(globalSortOption);
        listComponent.refreshContent(navigationHistory.getCurrentDirectory(), (!askReloadContentComponents));
        breadcrumbsComponent.refresh(navigationHistory);
        sortComponent.refresh(navigationHistory.getCurrentDirectory().getSortOption());
    }

    @Override
    public void onSelectBreadcrumbsItemAtIndex(int index) {
        LOGGER.d("onSelectBreadcrumbsItemAtIndex(index=%d)", index);
        listComponent.hideContextualMenu();
        // Index i is the i-th entry of getBreadcrumbs, and index + 1 goes to setDirectoryStack;
        // for example, tapping the second crumb (index 1) passes 2. Tapping the crumb that equals
        // the current directory changes nothing.
        Directory selectedDir = navigationHistory.getBreadcrumbs().get(index);
        if (!selectedDir.equals(navigationHistory.getCurrentDirectory())) {
            navigationHistory.setDirectoryStack(index + 1);
            refreshUiForCurrentDirectory(true);
        }
    }

    @Override
    public void onSelectedHome() {
        LOGGER.d("onSelectedHome()");
        listComponent.hideContextualMenu();
        // Passes 0, one below the 1 that tapping the first crumb (index 0) would pass.
        navigationHistory.setDirectoryStack(0);
        refreshUiForCurrentDirectory(true);
    }

    @Override
    public void onItemSelected(GenericItem selectedItem) {
        LOGGER.d("onItemSelected()");
        LOGGER.v("item=" + selectedItem);
        switch (selectedItem.getItemType()) {
            case DIRECTORY:
                // The activity's running background tasks are cleared before the new directory is
                // entered.
                BackgroundTaskExecutor.getInstance().clearRunningTasks(getActivity());
                LOGGER.d("trying to browse directory after user tap");
                navigationHistory.appendDirectory((Directory) selectedItem);
                refreshUiForCurrentDirectory(true);
                return;
            case FILE:
                LOGGER.d("trying to open file after user tap");
                FileViewActivity.startFileStreaming(activity, (File) selectedItem, false);
                return;
            case STORAGE_PROVIDER:
                LOGGER.d("trying to browse provider after user tap");
                StorageProvider provider = (StorageProvider) selectedItem;
                // A registered provider is browsed like a directory, after the history has gone
                // through clearHistoryIfNewDirectory with that provider.
                if (provider.isRegistered()) {
                    // the provider is already registered, it can be opened
                    navigationHistory.clearHistoryIfNewDirectory(provider);
                    navigationHistory.appendDirectory((Directory) selectedItem);
                    refreshUiForCurrentDirectory(true);
                    return;
                }
                LOGGER.d("trying to register provider after user tap");
                // it's a not-registered provider, start authentication
                final Intent registerProvider = new Intent(activity, StorageProviderAuthenticationActivity.class);
                // The provider goes to the authentication screen as an extra under
                // storageProviderKey.
                registerProvider.putExtra("storageProviderKey", provider);
                startActivityForResult(registerProvider, 101);
                return;
            default:
                // Any item type other than directory, file or storage provider shows the
                // unsupported-file error dialog.
                new DialogProvider(activity).showErrorDialog(activity.getString(R.string.unsupported_file_error), null);
                break;
        }
    }

    /**
     * Manage Back gesture (Swipe from Left border to Right)
     */
    @Override
    public void onSwipeBack() {
        LOGGER.d("onSwipeBack()");
        // A back swipe behaves exactly like goBack, including leaving for the home page when there
        // is no earlier directory.
        goBack();
    }

    /**
     * Manage Next gesture: go forward in the navigation history if possible
     */
    @Override
    public void onSwipeNext() {
        LOGGER.d("onSwipeNext()");
        // A forward swipe moves only when the history has an entry to the right; otherwise it does
        // nothing.
        if (navigationHistory.canDirectoryRight()) {
            navigationHistory.incDirectoryStack();
            listComponent.hideContextualMenu();
            refreshUiForCurrentDirectory(true);
        }
    }

    @Override
    protected SyvoVikSlidingActivity.ActionBarType getActionBarType() {
        return SyvoVikSlidingActivity.ActionBarType.MENU_AND_ADD;
    }

    /**
     * Get an instance {@link android.view.View.OnClickListener} for the ActionBar Add Button. Shows the add popup.
     * @return an instance {@link android.view.View.OnClickListener}
     */
    @Override
    protected View.OnClickListener getRightClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOGGER.d("FileBrowser onRightClick()");
                // The popup gets the application list, a flag for whether the GlobalContext
                // clipboard holds an item, and a listener that forwards both menu callbacks to the
                // list component, so the list handles actions chosen in the popup.
                fileBrowserAddPopup.show(
                        getActivity(),
                        v,
                        SyvoVikLogic.getInstance().getApplicationsManager().getApplications(),
                        // check if we have something copiable in the GlobalContext
                        GlobalContext.getInstance().getClipboardItem() != null,
                        new ContextualMenuItemsListener<GenericItem>() {
                            @Override
                            public void onMenuItemSelected(
                                    ContextualMenuItemsListener.ContextualMenuItem selected,
                                    GenericItem selectedModel) {
                                listComponent.onMenuItemSelected(selected, selectedModel);
                            }

                            @Override
                            public void onModelUpdated(
                                    ContextualMenuItemsListener.ContextualMenuItem performedAction,
                                    GenericItem updatedModel) {
                                listComponent.onModelUpdated(performedAction, updatedModel);
                            }
                        }
                );
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the page pauses, tasks are cancelled (not while it is switched away: the next page
        // has resumed by then and its tasks are running), the menu is hidden, the list is told and
        // the popup is dismissed. Nothing stays attached to the paused activity.
        if (!isRemoving()) {
            BackgroundTaskExecutor.getInstance().clearRunningTasks(getActivity());
        }
        listComponent.hideContextualMenu();
        listComponent.onActivityPaused();
        fileBrowserAddPopup.dismiss();
    }

    @Override
    public void onBreadcrumbsLongTap(Directory selectedDir) {
        // nothing to do
    }
}
