/*
 * Turns a share or unshare click on one item into a dialog, then into a background file operation
 * whose success updates the model through the menu listener, with each step logged to Tracker.
 * onClick chooses the path from ShareClickAction. Sharing opens a dialog that collects recipients
 * and a comment. Unsharing depends on ownership: a non-owner confirms leaving the file, and an
 * owner picks sharees to remove. Each confirmed dialog builds a FileOperationTask, attaches a
 * FileOperationHandler and passes the task to BackgroundTaskExecutor; both unshare paths show a
 * progress HUD before the task runs and hide it on success or error.
 */
package com.syvovik.client.presentation.contextualmenu;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.FileOperationTask;
import com.syvovik.client.business.webclient.model.dto.FileItemDto;
import com.syvovik.client.business.webclient.model.dto.ShareInfoDto;
import com.syvovik.client.business.webclient.model.dto.StatusDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.dialog.KickShareesDialog;
import com.syvovik.client.presentation.dialog.ShareFileDialog;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Methods used to perform the action click (share and unshare)
 *
 */
public class ShareFileListener {

	// Logging
	private static final Logger LOGGER = Logger
			.getInstance(ShareFileListener.class);


	/**
	 * Used for string lookups and passed as the context to every handler, the executor and the
	 * progress HUD.
	 */
	private BaseActivity activity;
	private DialogProvider dialogProvider;
	/**
	 * Receives onModelUpdated with SHARE, LEAVE or REMOVE_EDITOR, and only after the matching task
	 * succeeds.
	 */
	private DataModelListener menuListener;
    /**
     * onClick always acts on this item, while the public showShareFileDialog can be called with
     * any item.
     */
    private ViewableItem clickedItem;

	/**
	 * The action that has to be done following the share click
	 *
	 */
	public enum ShareClickAction{
		SHARE, UNSHARE;
	}

	/**
	 * Sets the listeners
	 * 
	 * @param currentActivity
	 * The activity on which the action has to be done
	 * 
	 * @param menuListener
	 * The listener that will trigger the action
	 */
	public ShareFileListener(ViewableItem clickedItem, BaseActivity currentActivity, DataModelListener menuListener) {
		this.activity = currentActivity;
		// The DialogProvider constructor throws IllegalArgumentException unless the activity
		// implements ActivityStateAware, so this listener cannot be built for other activities.
		dialogProvider = new DialogProvider(activity);
		this.menuListener = menuListener;
        this.clickedItem = clickedItem;
	}


	/**
	 * Perform the action when the prior click is detected
	 * 
	 * @param action
	 * The action to perform
	 */
	public void onClick(ShareClickAction action){
		// A null action throws NullPointerException here, because switching on an enum
		// dereferences it.
		switch (action) {
		case SHARE:
			showShareFileDialog(clickedItem);
			break;
		case UNSHARE:
			showUnshareDialog(clickedItem);
			break;

		default:
			break;
		}
	}



	/**
	 * Open the Share File Dialog
	 * 
	 * @param sharedFile
	 * The file that will be shared
	 */
	public void showShareFileDialog(final ViewableItem sharedFile) {
		LOGGER.d("showShareFileDialog()");

		// Show dialog
		dialogProvider.showShareFileDialog(sharedFile, new ButtonDialog.DialogListener() {
			@Override
			public void onPositiveClick(ButtonDialog dialog) {
				// The cast holds because DialogProvider.showShareFileDialog creates a
				// ShareFileDialog for this listener. This override does not call super, so the
				// dialog stays open to show errors and closes only on success.
				final ShareFileDialog shareFileDialog = (ShareFileDialog) dialog;
				// Get emails
				List<String> recipients = Arrays.asList(shareFileDialog.getRecipients());

				// With no recipients the dialog shows an error, stays open and no task is started.
				if(recipients.size() == 0){
					shareFileDialog.showError(activity.getString(R.string.no_recipients_error));
				} else {
					FileOperationTask mailFileTask;
					// When "don't share original" is checked a link is shared; otherwise the file
					// itself is sent, with the same recipients and comment.
					if(shareFileDialog.isDontShareOriginalChecked()){
						mailFileTask = FileOperationTask.newShareLinkTask(sharedFile, recipients, shareFileDialog.getCommentsText(), true);
					} else {
						mailFileTask = FileOperationTask.newShareFileTask(sharedFile, recipients, shareFileDialog.getCommentsText(), true);
					}

                    // Track file operation
                    int noOfRecipients = shareFileDialog.getRecipients().length;
                    // Tracks the comment length in characters, for example 0 when the comment is
                    // empty.
                    int messageSize = shareFileDialog.getCommentsText().length();
                    Tracker.get()
                            .add("ShareDialog.No.Of.Recipient", Integer.valueOf(noOfRecipients).toString())
                            .add("ShareDialog.WriteComment", String.valueOf(messageSize))
                            .logEventWithParams("ShareDialog.ShareButton");


                    mailFileTask.setResponseHandler(new FileOperationHandler<StatusDto>(activity) {
						@Override
						public void onError(SyvoVikException errorCause) {
							// The error is shown inside the still-open dialog, trimmed and with
							// newlines removed, so "Failed\n" is shown as "Failed".
							shareFileDialog.showError(errorCause.getUserMessage().trim().replaceAll( "\\n", ""));
                            Tracker.get()
                                    .add("Error Reason", errorCause.getUserMessage())
                                    .add("Result", Tracker.Result.Failure.name())
                                    .logEventWithParams("ShareDialog.ShareButton.Result");

						}



						@Override
						public void updateUiOnSuccess(StatusDto result) {
							// The model listener is notified before the dialog is dismissed.
							menuListener.onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem.SHARE, sharedFile);
							shareFileDialog.dismiss();
                            Tracker.get()
                                    .add("Result", Tracker.Result.Success.name())
                                    .logEventWithParams("ShareDialog.ShareButton.Result");
						}
					});
					// The task runs through the shared executor, and the handler above reports its
					// outcome later.
					BackgroundTaskExecutor.getInstance().executeBackgroundTask(mailFileTask, activity);
				}
			}
		});

	}


	/**
	 *Call the Unshare Dialog.
	 *It calls either the dialog to leave or to remove someone
	 *depending if the file is shared or owned
	 *
	 * @param sharedFile
	 * The file that is to be checked and unshared/treated
	 */
	private void showUnshareDialog(final ViewableItem sharedFile) {
		LOGGER.d("showUnshareDialog()");
		// Check if the file is owned by the current user
		boolean isFileOwned = sharedFile.getShareInfo().owned;

		// If the file is not owned, call the dialog to leave the file
		if(!isFileOwned) { 
			// A non-owner can only remove themselves. The title string is also used as the
			// positive button's text.
			dialogProvider.showMessageDialog(activity.getString(R.string.stop_sharing_dialog_title), 
					activity.getString(R.string.stop_sharing_dialog_file_text, sharedFile.getName()), 
					activity.getString(R.string.stop_sharing_dialog_title), true, 
					new ButtonDialog.DialogListener() {

				@Override
				public void onPositiveClick(ButtonDialog dialog) {
					// The inherited onPositiveClick dismisses the confirmation dialog before the
					// task is built.
					super.onPositiveClick(dialog);
					// Collections.nCopies builds a one-element list holding this user's own share
					// id, so the same unshare task serves leaving and removing editors.
					final FileOperationTask<ViewableItem, FileItemDto> unshareTask
					= FileOperationTask.newUnshareTask(sharedFile, Collections.nCopies(1, sharedFile.getShareInfo().shareId));
					// Track file operation
					Tracker.get()
							.add("ShareID", sharedFile.getShareInfo().shareId)
							.add("Owner Removed or Editor Left", "Editor left a shared file")
							.logEventWithParams("File.UnshareDialog");

					unshareTask.setResponseHandler(new FileOperationHandler<FileItemDto>(activity) {

						@Override
						public void updateUiOnSuccess(FileItemDto result) {
							menuListener.onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem.LEAVE, sharedFile);
							// Track file operation
							Tracker.get()
									.add("Owner Removed or Editor Left", "Editor left a shared file")
									.add("Result", Tracker.Result.Success.name())
									.logEventWithParams("FileSpace.UnshareDialog.Result");
							// Balances the showProgressHud call made before the task was executed.
							ProgressHud.instance().hideProgressHud(activity);
						}

						@Override
						public void onError(SyvoVikException errorCause) {
							// The handler's default error handling runs first, then the HUD is
							// hidden.
							super.onError(errorCause);
							ProgressHud.instance().hideProgressHud(activity);
							// Track file operation
							Tracker.get()
									.add("Owner Removed or Editor Left", "Editor left a shared file")
									.add("Error Reason", errorCause.getUserMessage())
									.add("Result", Tracker.Result.Failure.toString())
									.logEventWithParams("FileSpace.UnshareDialog.Result");
						}

					});
					// The HUD is shown only after the handler is attached and just before
					// execution, so both outcomes hide it.
					ProgressHud.instance().showProgressHud(R.string.processing, activity);
					BackgroundTaskExecutor.getInstance().executeBackgroundTask(unshareTask, activity);

				}

			});
		} else {
			// Check if there is someone to remove
			List<ShareInfoDto.ShareeDto> sharees = sharedFile.getShareInfo().sharedWith;
			// A null sharedWith becomes an empty list, because showShareeDialog needs a non-null
			// ArrayList to store as a serializable argument.
			ArrayList<ShareInfoDto.ShareeDto> dialogSharees;
			if (sharees == null) {
				dialogSharees = new ArrayList<>();
			} else {
				// Re-reads sharedWith, which is the same list as sharees, and copies it into the
				// required ArrayList type.
				dialogSharees = new ArrayList<>(sharedFile.getShareInfo().sharedWith);
			}
			dialogProvider.showShareeDialog(dialogSharees, activity.getString(R.string.stop_sharing_dialog_title), new ButtonDialog.DialogListener() {

				@Override
				public void onPositiveClick(ButtonDialog dialog) {
					super.onPositiveClick(dialog);
					// The cast holds because showShareeDialog creates a KickShareesDialog. The ids
					// the owner selected there become the share ids to revoke.
					final FileOperationTask<ViewableItem, FileItemDto> removeShareeTask = FileOperationTask.newUnshareTask(sharedFile, ((KickShareesDialog) dialog).getSelectedShareesIds());
					Tracker.get()
							.add("Owner Removed or Editor Left", "Owner removed an editor")
							.logEventWithParams("FileSpace.UnshareDialog.RemoveButton");

					removeShareeTask.setResponseHandler(new FileOperationHandler<FileItemDto>(activity) {
						@Override
						public void updateUiOnSuccess(FileItemDto result) {
							// REMOVE_EDITOR lets the listener tell this result apart from a
							// non-owner leaving (LEAVE).
							menuListener.onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem.REMOVE_EDITOR, sharedFile);
							// Track file operation
							Tracker.get()
									.add("Owner Removed or Editor Left", "Owner removed an editor")
									.add("Result", Tracker.Result.Success.name())
									.logEventWithParams("FileSpace.UnshareDialog.RemoveButton.Result");
							ProgressHud.instance().hideProgressHud(activity);
						}

						@Override
						public void onError(SyvoVikException errorCause) {
							super.onError(errorCause);
							// As in the leave path, the HUD is hidden after the default error
							// handling runs.
							ProgressHud.instance().hideProgressHud(activity);
							// Track file operation
							Tracker.get()
									.add("Owner Removed or Editor Left", "Owner removed an editor")
									.add("Error Reason", errorCause.getUserMessage())
									.add("Result", Tracker.Result.Failure.toString())
									.logEventWithParams("FileSpace.UnshareDialog.RemoveButton.Result");
						}
					});
					// Shown just before execution and hidden in both handler callbacks above.
					ProgressHud.instance().showProgressHud(R.string.processing, activity);
					BackgroundTaskExecutor.getInstance().executeBackgroundTask(removeShareeTask, activity);
				}

			});
		}
	}

}
