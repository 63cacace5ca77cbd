/*
 * Runs a folder listing made of two pull-to-refresh pages in a ViewFlipper, plus the file
 * operations started from a row's long-press context menu. buildLayout must run after
 * construction, since it binds the views, the empty-folder screen and the swipe detector. Until
 * then listView is null, and refreshContent only clears selection, running tasks and, if asked,
 * the cache timestamp. refreshContent flips to the other page with a slide when the directory
 * changes, shows the cached listing at once, then asks FileSystemManager for the contents and
 * re-sorts when the reply arrives. Cut, copy, paste, rename, delete, duplicate and new-folder
 * actions run FileOperationTasks in the background and reload the current directory when they
 * report back; the clipboard item lives in GlobalContext and the cut-or-copy choice in shouldCut.
 */
package com.syvovik.client.presentation.filebrowser.components.list;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.ContentHolder;
import com.syvovik.client.business.service.filesystem.FileSystemManager;
import com.syvovik.client.business.service.filesystem.model.Directory;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.NavigationHistory;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.FileOperationTask;
import com.syvovik.client.business.webclient.model.dto.FileOperationStatusDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.ContentChangedListener;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.contextualmenu.AnchorContextualMenu;
import com.syvovik.client.presentation.contextualmenu.ContextMenuCreator;
import com.syvovik.client.presentation.contextualmenu.ContextMenuItemsFactory;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuListener;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.filebrowser.components.NavigationGestureDetector;
import com.syvovik.client.presentation.filebrowser.components.NavigationGestureDetectorListener;
import com.syvovik.client.presentation.widget.ProgressHud;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Listens both to context-menu events (item chosen, menu shown, model updated) and to left and
 * right swipes, which it passes on to the ItemsListListener.
 */
public class FileBrowserList implements ContextualMenuListener<GenericItem>, NavigationGestureDetectorListener {

    private static final Logger LOGGER = Logger.getInstance(FileBrowserList.class);
    /**
     * Always the refreshable view of pullToRefreshListView, the page in front; it is reassigned on
     * each page swap so scrolling and onMenuShown act on the visible list.
     */
    private ListView listView;
    /**
     * The two children of the flipper; their references are swapped on every folder change, so
     * this field always names the front page and the Aux field the hidden one.
     */
    private PullToRefreshListView pullToRefreshListView;
    private PullToRefreshListView pullToRefreshListViewAux;
    private ItemsListAdapter listAdapter;
    private ViewGroup emptyContainer;
    private ViewFlipper viewFlipper;
    /**
     * Directory whose cached content the adapter shows; refreshContent compares against it to
     * decide whether to animate, and the task handlers reload it.
     */
    private Directory currentDirectory;
    private BaseActivity activity;
    /**
     * Null until the first long press; each long press replaces it with a new menu for the pressed
     * row.
     */
    private AnchorContextualMenu contextMenu;
    private final ContentChangedListener contentListener;
    private final ItemsListListener itemListener;
    /**
     * Set by the last CUT (true) or COPY (false) choice and read when a paste starts, deciding
     * between a cut task and a copy task.
     */
    private boolean shouldCut;
    /**
     * Navigation stack position recorded at the last page swap, starting at 0; the next swap
     * compares against it to pick the slide direction.
     */
    private int lastStackIndex;
    /**
     * Most recent paste, delete, create-folder or rename task; duplicate uses its own local task
     * instead.
     */
    private FileOperationTask<?, FileOperationStatusDto> fileTask;
    private DialogProvider dialogProvider;

    /**
     * Only stores the listeners and builds the adapter and dialog provider; the activity field
     * stays null until buildLayout, and the long-press handler below passes that field to the
     * menu.
     */
    public FileBrowserList(final Activity act,
            Directory crtDir, ContentChangedListener contentListener,
            final ItemsListListener itemListListener,
            FilespaceSelectListener filespaceListener) {
        this.contentListener = contentListener;
        this.itemListener = itemListListener;
        this.currentDirectory = crtDir;

        ListClickListener clickListener = new ListClickListener() {
            @Override
            public void onItemClick(int position, View selectedView) {
                // A tap while a menu is open only closes it, so the same tap does not also open
                // the tapped item.
                if (contextMenu != null && contextMenu.isVisible()) {
                    hideContextualMenu();
                } else if (position != -1 && position < listAdapter.getCount()) {
                    itemListener.onItemSelected(listAdapter.getItem(position));
                }
            }
        };

        ListLongClickListener longClickListener = new ListLongClickListener() {
            @Override
            public void onLongItemClick(final int position, View view) {
                // Any menu already open is hidden first, so at most one menu is visible.
                hideContextualMenu();
                if (position != -1 && position < listAdapter.getCount()) {
                    // Menu entries come from the factory for this item, and choices come back to
                    // this object through onMenuItemSelected.
                    contextMenu = ContextMenuCreator.get().createContextMenu(
                            ContextMenuItemsFactory.createFileActions(
                                    listAdapter.getItem(position)),
                            listAdapter.getItem(position), activity,
                            FileBrowserList.this);
                    // The menu is anchored to the pressed row, which must be a ViewGroup, at its
                    // separator view.
                    contextMenu.showAnchorMenu(
                            (ViewGroup) view,
                            view.findViewById(R.id.separator),
                            activity);
                }
            }
        };

        this.listAdapter = new ItemsListAdapter(act,
                R.layout.file_browser_row, crtDir, filespaceListener,
                clickListener, longClickListener);

        this.dialogProvider = new DialogProvider(act);
    }

    /**
     * Hides the context menu.
     */
    public void hideContextualMenu() {
        if (contextMenu != null && contextMenu.isVisible()) {
            contextMenu.hide();
        }
    }

    /**
     * Build the required layout for displaying files.
     *
     * @param activity the activity hosting the file list
     */
    public void buildLayout(BaseActivity activity) {
        // Order matters: setupNavigationGestureListener reads emptyContainer and viewFlipper, so
        // the lists and the empty screen must be set up first.
        LOGGER.d("buildLayout()");
        this.activity = activity;
        setupNavigationLists();
        setupNavigationEmptyScreen();
        setupNavigationGestureListener();
    }

    /**
     * Setup the two {@link ListView} that hold the content of a folder.
     */
    private void setupNavigationLists() {
        // The flipper's children 0 and 1 must both be PullToRefreshListViews; child 0 starts as
        // the front page.
        viewFlipper = (ViewFlipper) this.activity
                .findViewById(R.id.containerList);
        pullToRefreshListView = (PullToRefreshListView) viewFlipper
                .getChildAt(0);
        pullToRefreshListViewAux = (PullToRefreshListView) viewFlipper
                .getChildAt(1);
        listView = pullToRefreshListView.getRefreshableView();

        // Each page gets its own footer row, since one inflated view cannot be a child of two
        // lists.
        listView.addFooterView(this.activity.getLayoutInflater().inflate(
                R.layout.list_footer, null));
        pullToRefreshListViewAux.getRefreshableView().addFooterView(
                this.activity.getLayoutInflater().inflate(R.layout.list_footer,
                        null));

        // One listener serves both pages; it reloads the directory held by the navigation history,
        // not the currentDirectory field, and always discards the cache.
        PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do refreshing action
                Directory refreshDir = SyvoVikLogic.getInstance()
                        .getNavigationHistory().getCurrentDirectory();
                refreshContent(refreshDir, true);
            }
        };
        pullToRefreshListView.setOnRefreshListener(refreshListener);
        pullToRefreshListViewAux.setOnRefreshListener(refreshListener);

        listView.setLongClickable(true);
        pullToRefreshListViewAux.getRefreshableView().setLongClickable(true);

        // On the front page, a touch scroll clears the selected row and closes the menu, because
        // the menu is anchored to a row that is about to move.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Drop the selection and the context menu once the user starts scrolling
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    listAdapter.setItemDeselected();
                    hideContextualMenu();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

        });

        // The same behavior is added to the hidden page, which becomes the front page after the
        // next swap.
        pullToRefreshListViewAux.getRefreshableView().setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                            int scrollState) {
                        // Drop the selection and the context menu once the
                        // user starts scrolling
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                            listAdapter.setItemDeselected();
                            hideContextualMenu();
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view,
                            int firstVisibleItem, int visibleItemCount,
                            int totalItemCount) {
                    }

                });

        // Only the front list gets the adapter here; switchFolderAnimated moves it to the other
        // list on each swap.
        listView.setAdapter(listAdapter);
    }

    /**
     * Register and apply the swipe gesture detector for navigating back and forward.
     */
    private void setupNavigationGestureListener() {
        // One touch listener is shared by both pages, the empty-folder screen and the flipper, so
        // swipes work whether or not the folder has items.
        NavigationGestureDetector ngd = new NavigationGestureDetector(this);
        GestureDetector gd = new GestureDetector(activity, ngd);
        NavigationGestureDetector.NavigationGestureTouchListener ngtl = ngd.new NavigationGestureTouchListener(gd);
        pullToRefreshListView.getRefreshableView().setOnTouchListener(ngtl);
        pullToRefreshListViewAux.getRefreshableView().setOnTouchListener(ngtl);
        emptyContainer.setOnTouchListener(ngtl);
        viewFlipper.setOnTouchListener(ngtl);
    }

    /**
     * Setup the layout for an empty folder with no content.
     */
    private void setupNavigationEmptyScreen() {
        emptyContainer = (ViewGroup) this.activity
                .findViewById(R.id.empty_container);
        // Making the empty screen clickable lets it take touches, so the shared touch listener
        // sees swipes on it.
        emptyContainer.setClickable(true);
        ImageView iconContainer = (ImageView) emptyContainer
                .findViewById(R.id.iconContainer);
        TextView emptyText = (TextView) emptyContainer
                .findViewById(R.id.emptyText);
        iconContainer.setImageDrawable(this.activity.getResources()
                .getDrawable(R.drawable.blank_folder));
        emptyText.setText(this.activity.getString(R.string.empty_folder_hint));
    }

    /**
     * Loads the screen animations and switches the lists.
     */
    private void switchFolderAnimated() {
        // Both branches swap the page references, hand the adapter to the new front list and call
        // showNext; only the animations differ. Example: stack position 3 after lastStackIndex 2
        // (or equal) slides left, while position 1 after 2 slides right.
        final NavigationHistory navigationHistory =
                SyvoVikLogic.getInstance().getNavigationHistory();
        // The incoming page is made visible before the flip.
        pullToRefreshListViewAux.getRefreshableView().setVisibility(View.VISIBLE);
        if (navigationHistory.getStackPosition() >= lastStackIndex) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                    activity, R.anim.tutorial_left_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                    activity, R.anim.tutorial_left_out));

            PullToRefreshListView outgoingList = pullToRefreshListView;
            pullToRefreshListView = pullToRefreshListViewAux;
            pullToRefreshListViewAux = outgoingList;

            listView = pullToRefreshListView.getRefreshableView();
            listView.setAdapter(listAdapter);
            viewFlipper.showNext();
        } else {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
                    activity, R.anim.tutorial_right_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
                    activity, R.anim.tutorial_right_out));

            PullToRefreshListView outgoingList = pullToRefreshListView;
            pullToRefreshListView = pullToRefreshListViewAux;
            pullToRefreshListViewAux = outgoingList;

            listView = pullToRefreshListView.getRefreshableView();
            listView.setAdapter(listAdapter);
            viewFlipper.showNext();
        }

        // Recording the position lets the next call tell forward from backward navigation.
        lastStackIndex = navigationHistory.getStackPosition();
    }

    /**
     * Asks the file system for the contents of the current directory, get them
     * and updates the folder view.
     *
     * @param crtDir the directory to display
     * @param clearCache whether the cached content of the directory is discarded
     */
    public void refreshContent(final Directory crtDir, boolean clearCache) {
        LOGGER.d("refreshContent(clearCache=%b)", clearCache);
        LOGGER.v("crtDir=%s", crtDir);
        // clearCache works by zeroing the directory's last-updated timestamp before the contents
        // request below.
        if (clearCache) {
            crtDir.setLastUpdatedTimestamp(0);
        }

        listAdapter.setItemDeselected();
        // Background tasks still running for this activity are cleared before a new load starts.
        BackgroundTaskExecutor.getInstance().clearRunningTasks(activity);

        // listView is null before buildLayout, and then nothing is shown or requested.
        if (listView != null) {
            // Animate switch if the folder has changed
            if (!currentDirectory.equals(crtDir)) {
                switchFolderAnimated();
            }

            // The empty screen stays hidden until a reply shows the folder has no items.
            emptyContainer.setVisibility(View.GONE);
            currentDirectory = crtDir;
            // Shows whatever is already cached for the new directory while the request runs.
            refreshAdapter();

            FileSystemManager.get().getContents(crtDir,
                    FileSystemManager.ContentOrigin.CACHE_IF_VALID,
                    activity, new GenericResponseHandler<ContentHolder>(activity) {

                        @Override
                        public void onSuccess(ContentHolder result) {
                            // The empty screen appears only for a non-null result with zero items;
                            // a null result just re-sorts the cache.
                            if (result != null) {
                                if (result.getDirContent()
                                        .size() == 0) {
                                    emptyContainer
                                            .setVisibility(View.VISIBLE);
                                }
                            }

                            refreshAdapter();
                            ProgressHud.instance().hideProgressHud(activity);
                            // Both pages' refresh indicators are stopped, since the pull may have
                            // started on either one.
                            pullToRefreshListView.onRefreshComplete();
                            pullToRefreshListViewAux.onRefreshComplete();
                        }

                        @Override
                        public void onError(SyvoVikException errorCause) {
                            //Set dir as invalid
                            currentDirectory.invalidateCache();
                            refreshAdapter();
                            contentListener
                                    .onFileBrowserContentChangedFailed(currentDirectory);
                            super.onError(errorCause);
                            ProgressHud.instance().hideProgressHud(activity);
                            pullToRefreshListView.onRefreshComplete();
                            pullToRefreshListViewAux.onRefreshComplete();
                        }
                    });

        }
    }

    /**
     * Sort the current content and update the adapter.
     */
    private void refreshAdapter() {
        LOGGER.d("refreshAdapter()");

        // Sort content
        ArrayList<GenericItem> newCache = new ArrayList<GenericItem>(
                currentDirectory.getCachedContent());
        Collections.sort(newCache, currentDirectory.getSortOption()
                .createComparator());

        // Update list
        listAdapter.updateList(newCache);
        // Fires on every re-sort, including those from onModelUpdated and refreshOrder, not only
        // after a load.
        contentListener.onFileBrowserContentChanged(currentDirectory);
    }

    /**
     * Perform necessary cleanup operations.
     */
    public void onActivityPaused() {
        // Hides the progress overlay and lets an existing menu release its resources while the
        // activity is paused.
        LOGGER.d("onActivityPaused()");
        ProgressHud.instance().hideProgressHud(activity);
        if (contextMenu != null) {
            contextMenu.doCleanup();
        }
    }

    /**
     * Perform the suitable action when user selects an option from the context menu.
     */
    @Override
    public void onMenuItemSelected(ContextualMenuItemsListener.ContextualMenuItem selected,
            GenericItem selectedModel) {
        LOGGER.v("onMenuItemSelected(selected=%s, selectedModel=%s)", selected, selectedModel);
        // CUT and COPY only fill the clipboard and set shouldCut; the move or copy itself happens
        // at PASTE. SHARE only records the share source for analytics.
        switch (selected) {
            case CUT:
                shouldCut = true;
                GlobalContext.getInstance()
                        .setClipboardItem(selectedModel);
                Tracker.get().logEventWithParams("Cut- tap&hold in Dir view");
                break;
            case COPY:
                shouldCut = false;
                GlobalContext.getInstance()
                        .setClipboardItem(selectedModel);
                Tracker.get().logEventWithParams("Copy- tap&hold in Dir view");
                break;
            case EDIT:
                handleRenameItem(selectedModel);
                Tracker.get().logEventWithParams("Rename- tap&hold in Dir view");
                break;
            case DELETE:
                handleDeleteItem(selectedModel);
                Tracker.get().logEventWithParams("Delete- tap&hold in Dir view");
                break;
            case ADD_DIR:
                // These casts throw ClassCastException if the selected item is not a Directory, or
                // for DUPLICATE not a File.
                handleAddFolder((Directory) selectedModel);
                Tracker.get().logEventWithParams("Add a Folder- tap&hold in Dir view");
                break;
            case DUPLICATE:
                handleDuplicateItem((File) selectedModel);
                Tracker.get().logEventWithParams("Duplicate- tap&hold in Dir view");
                break;
            case PASTE:
                handlePasteItem((Directory) selectedModel);
                Tracker.get().logEventWithParams("Paste tap&hold in Dir view");
                break;
            case SHARE:
                Tracker.get().getContext().sharedFrom = Tracker.SharedFrom.Workspace;
                break;
            default:
                break;
        }
        // The row selection is cleared after every choice, including unhandled ones.
        listAdapter.setItemDeselected();
    }

    /**
     * Duplicate the selected file and refresh the content on success.
     *
     * @param file the file to duplicate
     */
    private void handleDuplicateItem(File file) {
        LOGGER.d("handleDuplicateItem()");
        ProgressHud.instance().showProgressHud(
                R.string.loading, activity);
        // A local task, so the fileTask field used by other operations is not replaced.
        FileOperationTask<File, StatusDto> fileTask = FileOperationTask.newDuplicateTask(file);
        fileTask.setResponseHandler(new FileOperationHandler<StatusDto>(
                activity) {

            @Override
            public void updateUiOnSuccess(StatusDto result) {
                // The folder is reloaded with the cache cleared on both success and error.
                refreshContent(currentDirectory, true);
                ProgressHud.instance().hideProgressHud(activity);
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                ProgressHud.instance().hideProgressHud(activity);
                //Refresh the contents in order to prevent inconsistency due to the action executed.
                refreshContent(currentDirectory, true);
            }
        });

        BackgroundTaskExecutor.getInstance().executeBackgroundTask(fileTask, activity);
    }

    /**
     * Paste the selected file in the destination and refresh the folder on success.
     *
     * @param destinationDirectory the directory the clipboard item is pasted into
     */
    private void handlePasteItem(Directory destinationDirectory) {
        LOGGER.d("handlePasteItem()");
        ProgressHud.instance().showProgressHud(
                R.string.loading, activity);

        // The cut flag and clipboard item are captured when the paste starts, so the reply acts on
        // them even if the user picks again meanwhile. Example: cut A, paste, then cut C before
        // the reply; the clipboard now holds C, the identity checks fail, and C stays on the
        // clipboard as a pending cut.
        final boolean cutTask = shouldCut;
        final GenericItem pastedItem = GlobalContext.getInstance().getClipboardItem();
        if (cutTask) {
            fileTask = FileOperationTask.newCutTask(pastedItem, destinationDirectory);
        } else {
            // Any non-cut paste, including one after a failed cut reset the flag, runs as a copy.
            fileTask = FileOperationTask.newCopyTask(pastedItem, destinationDirectory);
        }
        fileTask.setResponseHandler(new FileOperationHandler<FileOperationStatusDto>(activity) {
            @Override
            public void updateUiOnSuccess(FileOperationStatusDto result) {
                // After a cut, the item leaves the current folder's cache and, if the clipboard
                // still holds it, the clipboard is emptied so it cannot be pasted twice. After a
                // copy, the clipboard keeps the item for further pastes.
                if (cutTask) {
                    currentDirectory.removeItemFromCache(pastedItem);
                    if (GlobalContext.getInstance().getClipboardItem() == pastedItem) {
                        shouldCut = false;
                        GlobalContext.getInstance()
                                .setClipboardItem(null);
                    }
                    // Re-sorting right after the removal shows the moved item gone before the
                    // reload below completes.
                    refreshAdapter();
                }
                refreshContent(currentDirectory, true);
                ProgressHud.instance().hideProgressHud(activity);
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                ProgressHud.instance().hideProgressHud(activity);
                // Only a failed cut resets the flag, if the clipboard still holds its item, and
                // reloads; a later paste of that item is a copy. A failed copy changes nothing.
                if (cutTask) {
                    if (GlobalContext.getInstance().getClipboardItem() == pastedItem) {
                        shouldCut = false;
                    }
                    refreshContent(currentDirectory, true);
                }
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(fileTask, activity);
    }

    /**
     * Delete the selected file or folder from the file system and refresh the content on success.
     *
     * @param crtItem the item to delete
     */
    private void handleDeleteItem(final GenericItem crtItem) {
        LOGGER.d("handleDeleteItem()");

        // The dialog title reads "file" for any item type other than DIRECTORY.
        final String itemName = crtItem.getName();
        String fileType = "file";
        if (crtItem.getItemType() == GenericItem.ItemType.DIRECTORY) {
            fileType = "folder";
        }

        String deleteString = activity.getResources().getString(
                R.string.delete);
        dialogProvider.showMessageDialog(
                deleteString + " " + fileType,
                itemName, deleteString, false,
                new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(ButtonDialog dialog) {
                        super.onPositiveClick(dialog);
                        // The delete task is created only after the user confirms; any other
                        // dismissal of the dialog deletes nothing.
                        fileTask = FileOperationTask.newDeleteTask(crtItem);
                        FileOperationHandler<FileOperationStatusDto> deleteFileOperationHandler =
                                new FileOperationHandler<FileOperationStatusDto>(activity) {

                                    @Override
                                    public void updateUiOnSuccess(
                                            FileOperationStatusDto result) {
                                        // Success reloads the folder with the cache cleared; an
                                        // error only hides the progress overlay and leaves the
                                        // listing as it was.
                                        refreshContent(currentDirectory, true);
                                        ProgressHud.instance().hideProgressHud(activity);
                                    }

                                    @Override
                                    public void onError(
                                            SyvoVikException errorCause) {
                                        super.onError(errorCause);
                                        ProgressHud.instance().hideProgressHud(activity);
                                    }
                                };

                        fileTask.setResponseHandler(deleteFileOperationHandler);
                        BackgroundTaskExecutor.getInstance().executeBackgroundTask(
                                fileTask, activity);
                        ProgressHud.instance().showProgressHud(
                                R.string.loading, activity);
                        // Ends the analytics timed event named for this menu action.
                        Tracker.get().endTimedEvent(
                                "Delete- tap&hold in Dir view");
                    }
                });
    }

    /**
     * Display a dialog where the user can input the name for the folder to create. After
     * the name is provided the folder is created in the file system and the content is
     * refreshed on success.
     */
    private void handleAddFolder(final Directory crtItem) {
        LOGGER.d("handleAddFolder()");
        // The prompt names the parent folder, and the new name is limited to the current
        // provider's maximum filename size.
        final String msgPlaceholder = activity.getString(
                R.string.new_folder_saved_in_placeholder, crtItem.getName());
        dialogProvider.showInputDialog(
                activity.getString(R.string.create_folder),
                msgPlaceholder,
                null,
                activity.getString(R.string.ok),
                SyvoVikLogic.getInstance().getProviderManager().getCurrentMaxFilenameSize(),
                new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(final ButtonDialog dialog, String text) {
                        // The entered text is passed to the task unchanged.
                        fileTask =
                                FileOperationTask.newCreateDirTask(crtItem, text);
                        fileTask.setResponseHandler(new FileOperationHandler<FileOperationStatusDto>(
                                activity) {

                            @Override
                            public void updateUiOnSuccess(FileOperationStatusDto result) {
                                dialog.dismiss();
                                // The reload and hiding of the overlay happen only if the user is
                                // still viewing the parent folder, matching the condition that
                                // showed the overlay below.
                                if (currentDirectory.equals(crtItem)) {
                                    refreshContent(crtItem, true);
                                    ProgressHud.instance().hideProgressHud(activity);
                                }
                            }

                            @Override
                            public void onError(SyvoVikException errorCause) {
                                // On error the dialog stays open and shows the error text, so the
                                // user can try another name.
                                ProgressHud.instance().hideProgressHud(activity);
                                ((InputDialog) dialog).showError(errorCause.getUserMessage());
                            }
                        });
                        BackgroundTaskExecutor.getInstance().executeBackgroundTask(
                                fileTask, activity);
                        Tracker.get().endTimedEvent(
                                "Add a Folder- tap&hold in Dir view");
                        if (currentDirectory.equals(crtItem)) {
                            ProgressHud.instance().showProgressHud(
                                    R.string.loading, activity);
                        }
                    }
                });
    }

    /**
     * Display a dialog where the user can input the new name for the item to rename. After
     * the name is provided the item is renamed in the file system and the content is
     * refreshed on success.
     */
    private void handleRenameItem(final GenericItem crtItem) {
        LOGGER.d("handleRenameItem()");
        String itemName = crtItem.getName();
        // The title ends in " Folder" for directories and " File" for everything else.
        String fileType = " File";
        if (crtItem.getItemType() == GenericItem.ItemType.FILE) {
            // Files are renamed by base name only. Example: for "report.pdf" the field shows
            // "report"; typing "final" yields "final.pdf".
            itemName = ((File) crtItem).getNameWithoutExtension();
        }

        if (crtItem.getItemType() == GenericItem.ItemType.DIRECTORY) {
            fileType = " Folder";
        }

        dialogProvider.showInputDialog(
                activity.getString(R.string.rename) + fileType,
                "",
                itemName,
                activity.getString(R.string.rename),
                SyvoVikLogic.getInstance().getProviderManager().getCurrentMaxFilenameSize(),
                new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(final ButtonDialog dialog, String text) {
                        String finalName = text;
                        if (crtItem.getItemType() == GenericItem.ItemType.FILE) {
                            String extension = ((File) crtItem).getExtension();
                            // A null or empty extension leaves the typed name as it is.
                            if (extension != null && extension.length() > 0) {
                                finalName += "." + extension;
                            }
                        }

                        fileTask =
                                FileOperationTask.newRenameTask(crtItem, finalName);
                        fileTask.setResponseHandler(new FileOperationHandler<FileOperationStatusDto>(
                                activity) {

                            @Override
                            public void updateUiOnSuccess(
                                    FileOperationStatusDto result) {
                                dialog.dismiss();
                                refreshContent(currentDirectory, true);
                                // Zeroes the renamed directory's timestamp, the same mark
                                // refreshContent uses for clearCache.
                                if (crtItem.getItemType() == GenericItem.ItemType.DIRECTORY)  {
                                    ((Directory) crtItem).setLastUpdatedTimestamp(0);
                                }
                                ProgressHud.instance().hideProgressHud(activity);
                            }

                            @Override
                            public void onError(SyvoVikException errorCause) {
                                // Like folder creation, a failed rename keeps the dialog open with
                                // the error text.
                                ProgressHud.instance().hideProgressHud(activity);
                                ((InputDialog) dialog).showError(errorCause.getUserMessage());
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling the operation closes the dialog.
                                dialog.dismiss();
                            }
                        });
                        BackgroundTaskExecutor.getInstance().executeBackgroundTask(
                                fileTask, activity);
                        ProgressHud.instance().showProgressHud(
                                R.string.loading, activity);
                    }

                });
    }

    /**
     * Nothing needs to happen when the menu closes.
     */
    @Override
    public void onMenuHidden() {

    }

    @Override
    public void onMenuShown() {
        // Scrolls so the row just below the selected one comes into view when the selection is at
        // or near the bottom edge. Example: selected 10, one header, last visible 11; 10 is at
        // least 11 - 1 - 1 = 9, so it scrolls to 10 + 1 + 1 = 12.
        int lastLongPressedPos = listAdapter.getSelectedPos();
        if (lastLongPressedPos >= 0
                && lastLongPressedPos >= listView
                .getLastVisiblePosition() - 1
                - listView.getHeaderViewsCount()) {
            listView.smoothScrollToPosition(lastLongPressedPos + 1
                    + listView.getHeaderViewsCount());
        }
    }

    @Override
    public void onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem performedAction, GenericItem updatedModel) {
        LOGGER.v("onModelUpdated(performedAction=%s, updatedModel=%s)", performedAction, updatedModel);
        // Re-sorts the cached content after a menu action changes an item, without asking the file
        // system.
        refreshAdapter();
    }

    /**
     * Re-sorts the current cache with the directory's sort option without fetching anything.
     */
    public void refreshOrder() {
        refreshAdapter();
    }

    // ======================
    //  NavigationGestureDetectorListener implementation
    // ======================

    /** {@inheritDoc}. */
    @Override
    public void onSwipeNext() {
        LOGGER.d("onSwipeNext()");
        // Swipes are passed straight to the item listener, which decides the navigation.
        itemListener.onSwipeNext();
    }

    /** {@inheritDoc}. */
    @Override
    public void onSwipeBack() {
        // Same for backward swipes.
        LOGGER.d("onSwipeBack()");
        itemListener.onSwipeBack();
    }
}
