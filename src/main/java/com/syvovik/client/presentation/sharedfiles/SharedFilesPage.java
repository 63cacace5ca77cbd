/*
 * Shows the shared files in a pull-to-refresh list, opens an item on tap and offers a contextual
 * menu on long press, reloading the list whenever its data may have changed. loadFiles() is the
 * one reload path. It runs a ListSharedFolderTask in the background, replaces sharedFiles with the
 * result, sorts it through refreshOrder(), and lets refreshAdapter() switch between the list and
 * the empty layout. Reloads come from onResume, pull-to-refresh, the two notification listeners
 * (live between onStart and onStop), and successful delete, rename or menu updates.
 * onActivityCreated must build the views and the adapter first, because loadFiles uses adapter and
 * pullToRefreshListView without null checks.
 */
package com.syvovik.client.presentation.sharedfiles;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.FileSystemManager;
import com.syvovik.client.business.service.filesystem.SharedFilesHolder;
import com.syvovik.client.business.service.filesystem.model.File;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.SortOption;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.FileOperationTask;
import com.syvovik.client.business.task.ListSharedFolderTask;
import com.syvovik.client.business.webclient.model.dto.FileOperationStatusDto;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventActionEngine;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.notification.OnFileNotExistsListener;
import com.syvovik.client.notification.OnShareInfoChangedListener;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.FilespaceSelectListener;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.contextualmenu.AnchorContextualMenu;
import com.syvovik.client.presentation.contextualmenu.ContextMenuCreator;
import com.syvovik.client.presentation.contextualmenu.ContextMenuItemsFactory;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuListener;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.filebrowser.components.SortComponent;
import com.syvovik.client.presentation.filebrowser.components.SortComponentListener;
import com.syvovik.client.presentation.filebrowser.components.list.ListClickListener;
import com.syvovik.client.presentation.filebrowser.components.list.ListLongClickListener;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.util.NetworkUtil;
import com.syvovik.client.presentation.widget.ProgressHud;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharedFilesPage extends SlidingBasePage {

    private static final Logger LOGGER = Logger.getInstance(SharedFilesPage.class);

    /**
     * Starts empty; each successful load replaces this reference with the result list, which
     * refreshOrder() then sorts in place.
     */
    private List<File> sharedFiles = new ArrayList<File>();
    private SharedFilesListAdapter adapter;
    private ListView filesListView;
    private View emptyListView;
    private SortComponent sortComponent;
    private View sortView;
    /**
     * The comparator source for refreshOrder(); setupSortbarComponent also hands this same
     * instance to the sort bar's first refresh.
     */
    private SortOption sortOption = new SortOption();
    private PullToRefreshListView pullToRefreshListView;
    private DialogProvider dialogProvider;
    /**
     * The most recent delete or rename task; it is kept so that starting another one first calls
     * cancelNotification() on it.
     */
    private FileOperationTask<GenericItem, FileOperationStatusDto> fileTask;
    /**
     * Stays null until the first long press on a non-broken row and is replaced on every such
     * press, so each use checks for null first.
     */
    private AnchorContextualMenu contextMenuComponent;

    // listener for changes happened to shared files
    private OnFileNotExistsListener onFileNotExistsListener = new OnFileNotExistsListener() {
        @Override
        public void onFileNotExists() {
            LOGGER.d("Refreshing shared files list due to fileNotExists notification.");
            // Fires only while registered, from onStart to onStop, under
            // NotificationContext.SHARED_FOLDER.
            loadFiles();
        }
    };

    private OnShareInfoChangedListener onShareInfoChangedListener = new OnShareInfoChangedListener() {
        @Override
        public void onShareInfoChanged(ViewableItem fileResource) {
            LOGGER.d("Refreshing shared files list due to sharedFileChanged notification.");
            loadFiles();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: initEmptyLayout sets emptyListView and sortView, which refreshAdapter
        // needs, and initListView sets filesListView before initListAdapter attaches the adapter
        // to it.
        super.onActivityCreated(savedInstanceState);
        initEmptyLayout();
        initListView();
        initListAdapter();
        setupSortbarComponent();
        // Used by the delete and rename dialogs; the tap and long-press handlers create their own
        // DialogProvider instances for error dialogs.
        dialogProvider = new DialogProvider(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A reload on every resume is needed because onPause empties the adapter.
        loadFiles();
    }

    @Override
    public void onStart() {
        EventController.getInstance().setNotificationContext(NotificationContext.SHARED_FOLDER);
        // Both listeners are keyed by NotificationContext.SHARED_FOLDER, the same key onStop uses
        // to unregister them.
        EventActionEngine.getInstance().registerFileNotExistsListener(onFileNotExistsListener, NotificationContext.SHARED_FOLDER);
        EventActionEngine.getInstance().registerSharedInfoChangedListener(onShareInfoChangedListener, NotificationContext.SHARED_FOLDER);
        super.onStart();
    }

    private void loadFiles() {
        // The selection and the menu are cleared first because the rows they point to may not
        // survive the reload.
        adapter.setItemDeselected();
        hideContextualMenu();
        // A pull-to-refresh already shows its own indicator, so the HUD appears only for other
        // triggers; both the success and error paths hide the HUD and complete the refresh.
        if (!pullToRefreshListView.isRefreshing()) {
            ProgressHud.instance().showProgressHud(2131624000, getActivity());
        }
        ListSharedFolderTask listSharedFolderTask = new ListSharedFolderTask();
        listSharedFolderTask.setResponseHandler(new GenericResponseHandler<SharedFilesHolder>(activity) {
            @Override
            public void onSuccess(SharedFilesHolder result) {
                // The list is replaced, not merged, and put in the sort bar's order.
                sharedFiles = result.getSharedFiles();

                refreshOrder();

                pullToRefreshListView.onRefreshComplete();
                ProgressHud.instance().hideProgressHud(activity);
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                // The base handler deals with the error; sharedFiles keeps its previous contents.
                super.onError(errorCause);
                ProgressHud.instance().hideProgressHud(activity);
                pullToRefreshListView.onRefreshComplete();
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(listSharedFolderTask, activity);
    }

    /**
     * With zero files, the list and the sort bar are hidden and the empty container is shown; the
     * adapter is not updated in that branch, so it keeps any earlier rows, hidden.
     */
    private void refreshAdapter() {
        if (sharedFiles.size() > 0) {
            filesListView.setVisibility(View.VISIBLE);
            emptyListView.setVisibility(View.GONE);
            adapter.updateList(sharedFiles);
            sortView.setVisibility(View.VISIBLE);
        } else {
            filesListView.setVisibility(View.GONE);
            emptyListView.setVisibility(View.VISIBLE);
            sortView.setVisibility(View.GONE);
        }
    }

    private void hideContextualMenu() {
        // The menu is hidden only when it exists and is visible, so the call is harmless before
        // the first long press.
        if (contextMenuComponent != null && contextMenuComponent.isVisible()) {
            contextMenuComponent.hide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the HUD here means a spinner started by a load or a file task does not stay on
        // screen after the page is paused.
        ProgressHud.instance().hideProgressHud(getActivity());

        // Running tasks for this activity are dropped, so no response handler touches the page
        // after it is paused; not while the page is being switched away, when the next page has
        // already resumed and started its own. The adapter is emptied, and onResume() fills it again.
        if (!isRemoving()) {
            BackgroundTaskExecutor.getInstance().clearRunningTasks(getActivity());
        }
        adapter.clear();
    }

    @Override
    public void onStop() {
        // Unregistering is done by context only, mirroring the registration in onStart.
        EventActionEngine.getInstance().unregisterFileNotExistsListener(NotificationContext.SHARED_FOLDER);
        EventActionEngine.getInstance().unregisterSharedInfoChangedListener(NotificationContext.SHARED_FOLDER);

        if (contextMenuComponent != null) {
            // The field is not reset to null; the next long press replaces the component.
            contextMenuComponent.doCleanup();
        }

        super.onStop();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.shared_files_layout;
    }

    @Override
    public String getTitleEdit() {
        return SyvoVikApplication.getInstance().getString(R.string.shared_files_screen_title);
    }

    @Override
    protected SyvoVikSlidingActivity.ActionBarType getActionBarType() {
        return SyvoVikSlidingActivity.ActionBarType.ONLY_BACK;
    }

    protected void initEmptyLayout() {
        // The sortBar view is the same container that setupSortbarComponent fills with the sort
        // controls.
        emptyListView = findViewById(R.id.empty_container);
        sortView = findViewById(R.id.sortBar);

        TextView emptyText = (TextView) emptyListView.findViewById(R.id.emptyText);
        ImageView emptyImg = (ImageView) emptyListView.findViewById(R.id.iconContainer);

        emptyText.setText(activity.getString(R.string.shared_files_by_me_no_items));
        emptyImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.shared_folder_blank));
    }


    /**
     * COPY puts the item on the global clipboard, EDIT and DELETE open dialogs, and SHARE only
     * records where the share came from. Any other menu item has no case here. Timed events are
     * started here; of these, only delete's is ended in this class, on its positive click.
     */
    private void handleContextItemSelected(ContextualMenuItemsListener.ContextualMenuItem selected, GenericItem crtItem) {
        switch (selected) {
            case COPY:
                GlobalContext.getInstance().setClipboardItem(crtItem);
                Tracker.get().logTimedEventWithParams("Copy- tap&hold in Dir view");
                break;
            case EDIT:
                handleRenameItem(crtItem);
                Tracker.get().logTimedEventWithParams("Rename- tap&hold in Dir view");
                break;
            case DELETE:
                handleDeleteItem(crtItem);
                Tracker.get().logTimedEventWithParams("Delete- tap&hold in Dir view");
                break;
            case SHARE:
                Tracker.get().getContext().sharedFrom = Tracker.SharedFrom.SharedFolder;
                break;
        }
    }

    private void handleDeleteItem(final GenericItem crtItem) {
        String itemName = crtItem.getName();
        String fileType = "file";
        // DIRECTORY gives the word "folder" for the dialog title; every other item type gives
        // "file".
        if (crtItem.getItemType() == GenericItem.ItemType.DIRECTORY) {
            fileType = "folder";
        }
        String deleteString = activity.getResources().getString(2131623951);
        dialogProvider.showMessageDialog(deleteString + " " + fileType, itemName, deleteString, false, new ButtonDialog.DialogListener() {
            @Override
            public void onPositiveClick(ButtonDialog dialog) {
                super.onPositiveClick(dialog);
                // Before fileTask is replaced, the previous task's notification is cancelled.
                if (fileTask != null) {
                    fileTask.cancelNotification();
                }

                fileTask = FileOperationTask.newDeleteTask(crtItem);
                fileTask.setResponseHandler(new FileOperationHandler<FileOperationStatusDto>(activity) {
                    @Override
                    public void updateUiOnSuccess(FileOperationStatusDto result) {
                        loadFiles();
                        ProgressHud.instance().hideProgressHud(activity);
                    }

                    @Override
                    public void onError(SyvoVikException errorCause) {
                        super.onError(errorCause);
                        ProgressHud.instance().hideProgressHud(activity);
                    }
                });
                // The task is queued before the HUD is shown, and each handler hides the HUD when
                // the task finishes.
                BackgroundTaskExecutor.getInstance().executeBackgroundTask(fileTask, activity);
                ProgressHud.instance().showProgressHud(2131624000, SharedFilesPage.this.activity);
                Tracker.get().endTimedEvent("Delete- tap&hold in Dir view");
            }
        });
    }

    /**
     * Files are renamed without their extension, which is added back when the task is built. For
     * example, if getExtension() is "pdf" and the user types "summary", the new name is
     * "summary.pdf"; with an empty extension, or for a folder, the typed text is used as is.
     */
    private void handleRenameItem(final GenericItem crtItem) {
        String itemName = crtItem.getName();
        String fileType = " File";
        if (crtItem.getItemType() == GenericItem.ItemType.DIRECTORY) {
            fileType = " Folder";
        }
        if (crtItem.getItemType() == GenericItem.ItemType.FILE) {
            itemName = ((File) crtItem).getNameWithoutExtension();
        }

        // The input length limit given to the dialog is the provider manager's
        // getCurrentMaxFilenameSize().
        dialogProvider.showInputDialog(activity.getString(2131623950) + fileType, "", itemName, activity.getString(2131623950),
                SyvoVikLogic.getInstance().getProviderManager().getCurrentMaxFilenameSize(), new ButtonDialog.DialogListener() {
                    @Override
                    public void onPositiveClick(final ButtonDialog dialog, String text) {
                        if (fileTask != null) {
                            fileTask.cancelNotification();
                        }

                        String fileName = (crtItem.getItemType() == GenericItem.ItemType.FILE && ((File) crtItem).getExtension().length() > 0) ? text + "." + ((File) crtItem).getExtension() : text;
                        fileTask = FileOperationTask.newRenameTask(crtItem, fileName);

                        fileTask.setResponseHandler(new FileOperationHandler<FileOperationStatusDto>(activity) {
                            @Override
                            public void updateUiOnSuccess(FileOperationStatusDto result) {
                                // The dialog closes only on success or cancel; on error it stays
                                // open to show the message.
                                dialog.dismiss();
                                loadFiles();
                                ProgressHud.instance().hideProgressHud(activity);
                            }

                            @Override
                            public void onError(SyvoVikException errorCause) {
                                // Unlike the delete handler, this one does not call super.onError;
                                // the user message appears inside the input dialog, so the user
                                // can correct the name and retry.
                                ProgressHud.instance().hideProgressHud(activity);
                                ((InputDialog) dialog).showError(errorCause.getUserMessage());
                            }

                            @Override
                            public void onCancel() {
                                dialog.dismiss();
                            }

                        });

                        BackgroundTaskExecutor.getInstance().executeBackgroundTask(fileTask, activity);
                        ProgressHud.instance().showProgressHud(2131624000, activity);
                    }
                });
    }

    private void initListView() {
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.files_list_view);
        // A pull gesture triggers the same loadFiles() path, and that path completes the refresh
        // in both of its handlers.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFiles();
            }
        });

        // filesListView is the ListView inside the pull-to-refresh wrapper; the adapter and the
        // scroll listener attach to it.
        filesListView = pullToRefreshListView.getRefreshableView();
        filesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The menu is hidden as soon as a touch-driven scroll starts; fling and idle
                // states leave it alone.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideContextualMenu();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }


    private void setupSortbarComponent() {
        sortComponent = new SortComponent(activity, new SortComponentListener() {
            @Override
            public void onSortChanged(SortOption sortOption) {
                // A sort change re-sorts the files already loaded, in place, without asking the
                // server again.
                sortComponent.refresh(sortOption);
                refreshOrder();
            }
        });

        ViewGroup sortBarContainer = (ViewGroup) findViewById(R.id.sortBar);
        // sortComponent is created even when there is no sortBar container; its layout is built
        // only when the container exists.
        if (sortBarContainer != null) {
            sortComponent.buildLayout(sortBarContainer);
            sortComponent.refresh(sortOption);
        }
    }

    private void refreshOrder() {
        Collections.sort(sharedFiles, sortOption.createComparator());
        refreshAdapter();
    }

    private void initListAdapter() {
        ListClickListener clickListener = new ListClickListener() {
            @Override
            public void onItemClick(final int position, View selectedView) {
                // A tap while the menu is open only closes the menu and does not open the tapped
                // file.
                if (contextMenuComponent != null && contextMenuComponent.isVisible()) {
                    hideContextualMenu();
                } else if ((position == ListView.INVALID_POSITION || position >= adapter.getCount())) {
                    return;
                } else {
                    File sharedFile = adapter.getItem(position);

                    // A broken file shows its own error message; other files open only when the
                    // network is available, and otherwise a network error dialog appears.
                    if (sharedFile.isBroken()) {
                        new DialogProvider(activity).showErrorDialog(sharedFile.getFileError().getMessage(), null);
                    } else {
                        if (NetworkUtil.isNetworkAvailable()) {
                            LOGGER.d("trying to open file after user tap");
                            // The third argument is false here and true when the same call comes
                            // from filespaceSelectListener.
                            FileViewActivity.startFileStreaming(activity, sharedFile, false);

                        } else {
                            new DialogProvider(activity).showErrorDialog(activity.getResources().getString(2131623970), null);
                        }
                    }
                }
            }
        };

        ListLongClickListener longClickListener = new ListLongClickListener() {
            @Override
            public void onLongItemClick(int position, View view) {
                // A long press outside the valid rows just closes any open menu.
                if ((position == ListView.INVALID_POSITION) || (position >= adapter.getCount())) {
                    hideContextualMenu();
                } else {
                    if (contextMenuComponent != null && contextMenuComponent.isVisible()) {
                        contextMenuComponent.hide();
                    }

                    File sharedFile = adapter.getItem(position);
                    if (sharedFile.isBroken()) {
                        new DialogProvider(activity).showErrorDialog(sharedFile.getFileError().getMessage(), null);
                    } else {
                        // A new menu is built for each long press, with its actions taken from the
                        // pressed file.
                        contextMenuComponent = ContextMenuCreator.get().createContextMenu(ContextMenuItemsFactory.createFileActions(adapter.getItem(position)), adapter.getItem(position),
                                activity, new ContextualMenuListener<File>() {
                            @Override
                            public void onMenuItemSelected(ContextualMenuItemsListener.ContextualMenuItem selected, File selectedModel) {
                                handleContextItemSelected(selected, selectedModel);
                            }

                            @Override
                            public void onMenuHidden() {
                                adapter.setItemDeselected();
                            }

                            @Override
                            public void onMenuShown() {
                                // If the selected row is at or below the second-to-last visible
                                // position, counting headers, the list scrolls so the row after it
                                // comes into view. Example: one header and last visible position
                                // 10 give a threshold of 10 - 1 - 1 = 8; selected row 8 meets it,
                                // so the list scrolls to 8 + 1 + 1 = 10.
                                int lastLongPressedPos = adapter.getSelectedPos();
                                if ((lastLongPressedPos >= 0) && (lastLongPressedPos >= (filesListView.getLastVisiblePosition() - 1 - filesListView.getHeaderViewsCount()))) {
                                    filesListView.smoothScrollToPosition(lastLongPressedPos + 1 + filesListView.getHeaderViewsCount());
                                }
                            }

                            @Override
                            public void onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem performedAction, GenericItem updatedModel) {

                                // The updated model is cast to ViewableItem. Its URI is marked
                                // dirty when the share is owned or the action was SHARE or
                                // REMOVE_EDITOR, and the list is reloaded in every case.
                                ShareInfoDto sharedInfo = ((ViewableItem) updatedModel).getShareInfo();
                                if ((sharedInfo != null && sharedInfo.owned) ||
                                        performedAction == ContextualMenuItemsListener.ContextualMenuItem.SHARE || performedAction == ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR) {
                                    FileSystemManager.get().addDirtyUri(updatedModel.getUri());
                                }

                                loadFiles();
                            }
                        });
                        // The menu is anchored to the pressed row, at that row's separator view.
                        contextMenuComponent.showAnchorMenu((ViewGroup) view, view.findViewById(R.id.separator), activity);
                    }
                }
            }

        };

        FilespaceSelectListener filespaceSelectListener = new FilespaceSelectListener() {
            @Override
            public void onItemSelected(ViewableItem item) {
                // Items picked through the adapter's filespace listener open with the flag set to
                // true, unlike a plain tap.
                FileViewActivity.startFileStreaming(getActivity(), item, true);
            }
        };

        // The adapter receives all three listeners, so clicks, long presses and filespace picks
        // come through it, and it holds the selection that loadFiles and onMenuHidden clear.
        adapter = new SharedFilesListAdapter(activity, R.layout.shared_files_list_row, filespaceSelectListener, clickListener, longClickListener);
        filesListView.setAdapter(adapter);
    }

}
