/*
 * Drives printing of the shared static file through conversion, download and a mobile-data check,
 * showing progress and messages in a phone or tablet layout. The first Continue press asks the
 * listener to save the document. startFileConvert, called from outside this class, converts the
 * file to PDF. Once a download URL arrives, it either downloads the file or, on a 3G connection,
 * fetches the file size and asks the user to press Continue again. A finished download is handed
 * to the listener's onConvertFileFinished and the dialog closes. An error from any of the three
 * tasks also dismisses the dialog.
 */
package com.syvovik.client.presentation.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.FileOperationHandler;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ConvertFileTask;
import com.syvovik.client.business.task.DownloadFileTask;
import com.syvovik.client.business.task.RetrieveFileSizeTask;
import com.syvovik.client.business.webclient.model.dto.ConvertToDto;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.text.UnitFormatter;
import com.syvovik.client.presentation.util.NetworkUtil;
import com.syvovik.client.presentation.widget.BaseAnimationDialog;

public class PrintDialog extends BaseAnimationDialog<PrintDialogCallback> {

    /**
     * This field is static and nothing in this class assigns it. When it is null, onCreateDialog
     * returns a plain base dialog and onActivityCreated dismisses it. Every tracking call reads
     * this file's application name and extension.
     */
    public static ViewableItem file;
    private View progressAnimation;
    private TextView userText;
    private View continueButton;
    private ConvertFileTask convertFileTask;
    private DownloadFileTask downloadFileTask;
    private RetrieveFileSizeTask retrieveFileSizeTask;
    private UnitFormatter unitFormatter = new UnitFormatter();
    /**
     * This flag is true while the mobile-data warning is displayed. It makes the next Continue
     * press start the download instead of the save request.
     */
    private boolean mobileNetworkMessageShown;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no file there is nothing to print, so the plain dialog created in onCreateDialog is
        // closed at once.
        if (file == null) {
            LOGGER.w("No file available. Dismissing dialog.");
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a file, none of the views or click listeners below are set up.
        if (file == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        super.onCreateDialog(savedInstanceState);

        Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                .logEventWithParams("Print - Print dialog displayed");

        int layoutId;
        // Any device type other than the exact string smartphone gets the tablet layout.
        if(SyvoVikApplication.getInstance().getDeviceType().equals("smartphone")) {
            layoutId = R.layout.print_dialog_phone;
        } else {
            layoutId = R.layout.print_dialog_tablet;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ViewGroup parentLayout = (ViewGroup) View.inflate(getActivity(), layoutId, null);

        userText = (TextView) parentLayout.findViewById(R.id.userText);

        View closeButton = parentLayout.findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                        .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                        .logEventWithParams("Print - Cancel button pressed");
                stopRunningTasks();
                dismiss();
            }
        });

        progressAnimation = parentLayout.findViewById(R.id.loadingAnimation);

        continueButton = parentLayout.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                        .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                        .logEventWithParams("Print - Continue button pressed");
                // This is the second press, after the mobile-data warning. The flag is cleared,
                // and the resource location and file name that retrieveFileSize stored as view
                // tags start the download directly.
                if (mobileNetworkMessageShown) {
                    mobileNetworkMessageShown = false;
                    v.setVisibility(View.GONE);
                    startFileDownload((String) v.getTag(R.id.resourceLocation), (String) v.getTag(R.id.fileName));
                } else {
                    // This is the first press. The button hides, progress shows, and the listener
                    // is asked to save the document. With no listener there is no way to continue,
                    // so the dialog closes.
                    v.setVisibility(View.GONE);
                    showUserText(getString(R.string.preparing_print));
                    toggleProgressVisiblity(true);
                    if (listener != null) {
                        listener.onSaveDocumentRequired();
                    } else {
                        dismiss();
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setView(parentLayout, 0, 0, 0, 0);
        dialog.getWindow().getAttributes().windowAnimations = R.style.InputDialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    @Override
    public void dismiss() {
        // The dialog is also dismissed when no file is set
        if (file != null) {
            Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                    .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                    .logEventWithParams("Print - Print dialog closed");
        }
        super.dismiss();
    }

    /**
     * Toggles the progress animation.
     *
     * @param visible {@code true} for visible {@code false} for hidden.
     */

    private void toggleProgressVisiblity(boolean visible) {
        if (visible) {
            // The background is cast to AnimationDrawable, so the loading view in both layouts
            // must have an animation drawable as its background.
            progressAnimation.setVisibility(View.VISIBLE);
            ((AnimationDrawable)progressAnimation.getBackground()).start();
        } else {
            progressAnimation.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the given user text.
     *
     * @param text The text to be shown to the user.
     */
    private void showUserText(final String text) {
        userText.setVisibility(View.VISIBLE);
        userText.setText(text);
    }

    /**
     * Stops all running tasks.
     */
    private void stopRunningTasks() {
        // Each task field stays null until its step has been started, so only the steps that
        // actually ran are cancelled.
        if (retrieveFileSizeTask != null) {
            retrieveFileSizeTask.cancelNotification();
        }
        if (convertFileTask != null) {
            convertFileTask.cancelNotification();
        }
        if (downloadFileTask != null) {
            downloadFileTask.cancelNotification();
        }
    }

    /**
     * Retrieves the file size for the given file.
     *
     * @param resourceLocation The resource location of the file to download.
     */
    private void retrieveFileSize(final String resourceLocation) {
        // Each call replaces the task field, so stopRunningTasks reaches only the most recent size
        // request.
        retrieveFileSizeTask = new RetrieveFileSizeTask(resourceLocation);
        retrieveFileSizeTask.setResponseHandler(new GenericResponseHandler<Long>((BaseActivity) getActivity()) {

            /**
             * {@inheritDoc}
             */
            @Override
            public void onSuccess(Long result) {
                toggleProgressVisiblity(false);

                // The button is shown again and tagged with the location and the file name. The
                // Continue handler reads these tags once the user confirms.
                continueButton.setVisibility(View.VISIBLE);
                continueButton.setTag(R.id.resourceLocation, resourceLocation);
                continueButton.setTag(R.id.fileName, file.getName());

                // A result of -1 produces the warning without a size. Any other value is formatted
                // by UnitFormatter and inserted into the warning text.
                if (result != -1) {
                    userText.setText(getActivity().getString(R.string.printMobileDataWarningWithFileSize,
                            unitFormatter.formatSize(result)));
                } else {
                    userText.setText(getActivity().getString(R.string.printMobileDataWarning));
                }

                // The flag is set only after the warning text is shown, so the next Continue press
                // takes the download branch.
                mobileNetworkMessageShown = true;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                // A failed size lookup closes the dialog without tracking an event, unlike
                // download and conversion errors.
                dismiss();
            }
        });

        retrieveFileSizeTask.execute();
    }

    /**
     * Starts the file download for the given resource location.
     *
     * @param resourceLocation The resource location of the file to download.
     * @param fileName         The filename to save the resource to.
     */
    private void startFileDownload(final String resourceLocation, final String fileName) {
        // The download task is stored in its field so that stopRunningTasks can cancel it if the
        // user closes the dialog.
        downloadFileTask = new DownloadFileTask(resourceLocation, fileName);
        downloadFileTask.setResponseHandler(new GenericResponseHandler<String>((BaseActivity) getActivity()) {
            @Override
            public void onSuccess(String fileLocationOnDisk) {
                // The listener receives the downloaded file's path, the name without extension,
                // and PDF as the format. The dialog then closes whether or not a listener is set.
                if (listener != null) {
                    listener.onConvertFileFinished(fileLocationOnDisk, file.getNameWithoutExtension(),
                            ConvertFileTask.ConvertExtension.PDF);
                }
                dismiss();
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                // The error code and message are tracked after the base handler has processed the
                // error.
                Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                        .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                        .add(Tracker.PrintParam.ERROR_CODE.message, String.valueOf(errorCause.getErrorCode()))
                        .add(Tracker.PrintParam.ERROR_MESSAGE.message, errorCause.getMessage())
                        .logEventWithParams("Print - Download error");
                dismiss();
            }
        });
        downloadFileTask.execute();
    }

    /**
     * Starts the file conversion.
     */
    public void startFileConvert() {
        Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                .logEventWithParams("Print - Document preparation: Download started");
        // Conversion always targets PDF. This task runs on the background executor bound to the
        // activity, while the size and download tasks call execute directly.
        convertFileTask = new ConvertFileTask(file, ConvertFileTask.ConvertExtension.PDF);
        convertFileTask.setResponseHandler(new FileOperationHandler<ConvertToDto>((BaseActivity) getActivity()) {
            @Override
            public void updateUiOnSuccess(ConvertToDto result) {
                // A result with no notification or no URL does nothing further and leaves the
                // dialog as it is.
                if (null != result.notification && null != result.notification.url) {

                    // On a 3G connection the size is fetched first so the user can confirm the
                    // data use. On any other connection the file downloads at once under its
                    // original name.
                    if (NetworkUtil.is3GConnected()) {
                        //check the file size before downloading
                        retrieveFileSize(result.notification.url);

                    } else {
                        startFileDownload(result.notification.url, file.getName());
                    }
                }
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                super.onError(errorCause);
                Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, file.getApplication().getName())
                        .add(Tracker.PrintParam.FILE_EXTENSION.message, file.getExtension())
                        .add(Tracker.PrintParam.ERROR_CODE.message, String.valueOf(errorCause.getErrorCode()))
                        .add(Tracker.PrintParam.ERROR_MESSAGE.message, errorCause.getMessage())
                        .logEventWithParams("Print - Platform error");
                dismiss();
            }
        });
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(convertFileTask, getActivity());
    }
}
