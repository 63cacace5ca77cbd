/*
 * Fragment page that shows the notes of a file through a header, a note list and an add-note
 * component, all built around the static currentFile. The layout is built once in
 * onActivityCreated, and the instance is retained. onStart registers for file-missing and
 * share-change events under the FILE_SPACE context, and onStop removes both registrations. refresh
 * loads notes only for remote files and fetches metadata first when the size is negative. It shows
 * a loading overlay that the list callbacks onListRefreshed or onError hide. The components report
 * back through the listener interfaces implemented here, and contextual-menu actions on notes are
 * routed to the list component.
 */
package com.syvovik.client.presentation.filespace;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.MetadataTask;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.NotesListDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventActionEngine;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.notification.OnFileNotExistsListener;
import com.syvovik.client.notification.OnShareInfoChangedListener;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.appview.FileViewActivity;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuListener;
import com.syvovik.client.presentation.contextualmenu.DataModelListener;
import com.syvovik.client.presentation.filespace.components.FileSpaceAddNoteComponent;
import com.syvovik.client.presentation.filespace.components.FileSpaceHeader;
import com.syvovik.client.presentation.filespace.components.list.FileSpaceList;
import com.syvovik.client.presentation.navigation.BasePage;
import com.syvovik.client.presentation.util.KeyboardUtil;

/**
 * File space container fragment.
 */
public class FileSpace extends BasePage<FileViewActivity> implements AddNoteListener, FilespaceListNoteListener, FilespaceHeaderListener, DataModelListener {

  /**
   * Static, so it is shared by every instance of this page. It must be set before onStart, which
   * calls getUri on it without a null check.
   */
  public static ViewableItem currentFile;
  private FileSpaceAddNoteComponent addNoteComponent;
  private FileSpaceHeader headerComponent;
  private FileSpaceList listComponent;
  private View loadingView;
  
  private final Logger LOGGER = Logger.getInstance(FileSpace.class);

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The instance is retained across activity recreation, so its fields and components persist.
    setRetainInstance(true);
    initLayout();
  }
  
  private void initLayout() {
    // The components must exist before buildLayout, which calls into each of them.
    headerComponent = new FileSpaceHeader(this);
    addNoteComponent = new FileSpaceAddNoteComponent(this, activity);
    // contextualMenuItemsListener is a field initialiser, so it is already set when this runs.
    listComponent = new FileSpaceList(activity, this, contextualMenuItemsListener);
    buildLayout();
  }
  
  @Override
  public void onStart() {
    super.onStart();
    // Puts the current file URI on the shared FILE_SPACE context before making that context the
    // active one.
    NotificationContext.FILE_SPACE.setFileURI(currentFile.getUri());
    EventController.getInstance().setNotificationContext(NotificationContext.FILE_SPACE);
    EventActionEngine.getInstance().registerFileNotExistsListener(onFileNotExistsListener, 
        NotificationContext.FILE_SPACE);
    EventActionEngine.getInstance().registerSharedInfoChangedListener(onShareInfoChangedListener, 
        NotificationContext.FILE_SPACE);
  }
  
  @Override 
  public void onStop() {
    // Removes the same two registrations that onStart added, keyed by the same context.
    EventActionEngine.getInstance().unregisterFileNotExistsListener(NotificationContext.FILE_SPACE);
    EventActionEngine.getInstance().unregisterSharedInfoChangedListener(NotificationContext.FILE_SPACE);
    super.onStop();
  }
  
  private void buildLayout() {
    LOGGER.d("buildLayout()");
    loadingView = findViewById(R.id.progressHud);
    final TextView loadingTextView = (TextView)loadingView.findViewById(R.id.loadingTextView);
    loadingTextView.setText(R.string.load_simple_indicator);
    // With a null currentFile, only the loading text is set and no component builds its layout.
    if (currentFile != null) {
      listComponent.buildLayout(activity, currentFile, 
          (ViewGroup)findViewById(R.id.filespaceNoteList)); 
      addNoteComponent.buildLayout(activity, currentFile, (ViewGroup)findViewById(R.id.add_note));
      headerComponent.buildLayout(activity, currentFile, (ViewGroup)findViewById(R.id.filespaceHeader), this);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LOGGER.d("onConfigurationChanged(" + newConfig.orientation + ")");
    // Reads the line limit again from resources, which are now resolved for the new configuration.
    addNoteComponent.onConfigChanged(activity.getResources().getInteger(R.integer.max_no_of_lines));
  }

  @Override
  public int getLayoutResId() {
    return R.layout.file_space_layout;
  }

  @Override
  public String getTitleEdit() {
    return "";
  }

  private ContextualMenuListener<NotesListDto.NoteDto> contextualMenuItemsListener = new  
      ContextualMenuListener<NotesListDto.NoteDto> () {
        @Override
        public void onMenuItemSelected(ContextualMenuItemsListener.ContextualMenuItem selected, NotesListDto.NoteDto selectedModel) {
          // Edit and delete only open the list component's dialogs; selectedModel is not passed
          // on.
          switch (selected) {
            case EDIT:
              listComponent.showEditDialog();
              break; 
            case DELETE:
              listComponent.showDeleteDialog();
              break; 
            default:
              break;
          }

        }
        @Override
        public void onMenuHidden() {
          LOGGER.d("onMenuHidden()");
        }

        @Override
        public void onMenuShown() {
          LOGGER.d("onMenuShown()");
          listComponent.onMenuShown();
        }

        @Override
        public void onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem performedAction, GenericItem updatedModel) {
          LOGGER.d("onModelUpdated()");
          // Qualified with FileSpace.this because the anonymous class declares its own
          // onModelUpdated.
          FileSpace.this.onModelUpdated(performedAction, updatedModel);
        }
  };
  
  @Override
  public void onNoteAdded() {
    LOGGER.d("onNoteAdded()");
    KeyboardUtil.hideKeyboard(activity);
    // The keyboard is hidden first, then the note list reloads to include the new note.
    listComponent.refresh();
  }

  @Override 
  public void onAddingNote() {
    // Starting a new note clears any note selection and hides the sharee metadata in the header.
    listComponent.deselectNote();
    headerComponent.hideShareesMetadata();
  }
  
  @Override
  public void onDrawerShown() {
    KeyboardUtil.hideKeyboard(activity);
  } 
  
  @Override
  public void onHideFilespace() {
    activity.hideFilespace();
  }
  
  @Override
  public void onNoteSelected(NotesListDto.NoteDto currentNote, View noteView) {
    LOGGER.d("onNoteSelected()");
  }
  
  @Override
  public void onNoteUnselected() {
  }
  
  @Override
  public void onNoteEdited(String message) {
    LOGGER.d("onNoteEdited()");
  }
  
  @Override
  public void onListRefreshed() {
    headerComponent.refresh(activity);
    // The overlay shown by refresh is hidden here on success; onError hides it on failure.
    hideLoadingView();
  }
  
  @Override
  public void onError() {
    LOGGER.d("onError()");
    hideLoadingView();
  }
  
  @Override
  public void onPause() {
    super.onPause();
    KeyboardUtil.hideKeyboard(getActivity());
    // Drops the background work tied to this activity, such as a pending metadata task.
    BackgroundTaskExecutor.getInstance().clearRunningTasks(getActivity());
    // The components exist only after onActivityCreated, so a pause before that skips them.
    if (listComponent != null && headerComponent != null) {
      listComponent.onActivityPaused();
      headerComponent.onActivityPaused();
    }
  }
  
  private void performMetadata() {
    LOGGER.d("performMetadata()");
    final MetadataTask metadataTask = new MetadataTask(currentFile.getUri(), false);

    metadataTask.setResponseHandler(new GenericResponseHandler<FileItemDto>(activity) {
      @Override
      public void onSuccess(FileItemDto result) {
        // Updates currentFile in place, then runs refresh again. If the size is still negative
        // afterwards, refresh starts another metadata task.
        FileFactory.updateWithMetaAndSharedInfo(currentFile, result);
        FileSpace.this.refresh();
      }
    });
    BackgroundTaskExecutor.getInstance().executeBackgroundTask(metadataTask);
  }
  
  /**
   * Example: a URI under the cache directory does nothing and shows no overlay. A remote URI with
   * size -1 starts the metadata task, while size 0 refreshes the list and the add-note component;
   * both remote cases show the overlay.
   */
  public void refresh() {
    LOGGER.d("refresh()");
    // local files (cache or external storage) have no remote notes
    if (!TextUtils.isEmpty(currentFile.getUri()) && !currentFile.getUri().startsWith(getActivity().getCacheDir().getPath()) &&
        !currentFile.getUri().startsWith(Environment.getExternalStorageDirectory().getPath())) {
      if (currentFile.getSizeInBytes().longValue() < 0) {
        performMetadata();
      } else {
        listComponent.refresh();
        addNoteComponent.refresh();
      }  
      // Shown after the work starts, in both branches.
      showLoadingView(); 
    }
  }
  
  private void showLoadingView() {
    LOGGER.v("showLoadingView()");
    loadingView.setVisibility(View.VISIBLE);
  }
  
  private void hideLoadingView() {
    LOGGER.v("hideLoadingView()");
    loadingView.setVisibility(View.GONE);
  }
  
  private OnFileNotExistsListener onFileNotExistsListener = new OnFileNotExistsListener() {
    @Override
    public void onFileNotExists() {
      LOGGER.d("Exiting filespace data due to fileNotExists notification.");
      // Finishes the whole hosting activity, not just this page.
      activity.finish();
    }
  };

  private OnShareInfoChangedListener onShareInfoChangedListener = new OnShareInfoChangedListener() {
    @Override
    public void onShareInfoChanged(ViewableItem fileResource) {
      LOGGER.d("Refreshing filespace data due to shareFileChanged notification.");

      // Passes the page's activity field, which becomes the activity parameter of onFileChanged.
      onFileChanged(activity, fileResource);
    }
  };
  
  @Override
  public void onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem performedAction, GenericItem updatedModel) {
    LOGGER.d("onModelUpdated()");
    activity.onModelUpdated(performedAction, updatedModel);
  }
  
  public void onFileChanged(BaseActivity activity, ViewableItem newFile) {
    LOGGER.d("onFileChanged()");
    // Replaces the static file, so every instance of this page sees the new one.
    currentFile = newFile;
    headerComponent.onFileChanged(currentFile);
    listComponent.onFileChanged(currentFile);
    addNoteComponent.onFileChanged(currentFile);
    // The header refreshes after all three components have the new file; the note list is not
    // reloaded here.
    headerComponent.refresh(activity);
  }
}
