package com.syvovik.client.presentation.appview;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ProgressBar;

import com.syvovik.appview.AppViewCreator;
import com.syvovik.appview.AppViewCreatorOperations;
import com.syvovik.appview.AppViewFactory;
import com.syvovik.appview.callbacks.AppViewCreatorCallbackReceiver;
import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.crypto.Hashing;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.exception.VabException;
import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.service.user.UserSession;
import com.syvovik.client.business.task.BackgroundTask;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ViewFileTask;
import com.syvovik.client.business.webclient.model.dto.ViewFileDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.BaseActivity;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Drives one file open: runs ViewFileTask, connects the native creator with the returned session
 * data, and forwards its callbacks to the UI. The activity is held weakly and can be gone by the
 * time a callback arrives.
 */
public class OpenFileHandler extends GenericResponseHandler<ViewFileDto> {

    private static final Logger LOGGER = Logger.getInstance(OpenFileHandler.class);


    /* reference to the file that we are opening */
    private ViewableItem file;

    /* callback with which we'll notify the caller once we are done loading file */
    private FileViewCallback fileViewCallback;

    /* view file task which communicates with the server and retrieves the required info for connecting to the vab */
    protected ViewFileTask viewFileTask;

    /* reference to creator operations for canceling the file loading process */
    private AppViewCreatorOperations creatorOperations;

    /* progress bar for showing how much of the file we have loaded */
    private final ProgressBar progressBar;

    /* flag indicating if we are currently loading the file */
    private volatile boolean isLoading;


    /**
     * Reset to false on every openFile and set when a password is asked for; only reported in the
     * load-time log line.
     */
    private boolean isPasswordProtected;

    /**
     * Creates handler which shows the progress bar and manages opening of the file.
     */

    public OpenFileHandler(BaseActivity activity, ProgressBar progressBar, FileViewCallback fileViewCallback) {
        super(activity);

        this.fileViewCallback = fileViewCallback;
        this.progressBar = progressBar;
    }

    /**
     * Opens the file for viewing, parameters given are used for creating view file task and handlers.
     *
     * @param file file that will be loaded for viewing
     */
    public void openFile(final ViewableItem file) {
        LOGGER.d("openFile()");
        LOGGER.v("file=" + file);

        // Each open restarts the bar from zero, because onProgress only ever moves it forward.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        ProgressHud.instance().showProgressHud(R.string.please_wait_title, weakReferenceActivity.get());
        ProgressHud.instance().captureTouches(false);

        // Per-open state is replaced here, so one handler can be reused for the next file.
        this.file = file;
        isLoading = true;
        isPasswordProtected = false;
        viewFileTask = new ViewFileTask(file);
        viewFileTask.setResponseHandler(this);

        // The clipboard manager and notification context are set before the task starts, so they
        // are in place when the result arrives.
        SyvoVikLogic.getInstance().setClipboardManager((ClipboardManager) SyvoVikApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE));
        NotificationContext.FILE_STREAMING.setFileURI(file.getUri());
        EventController.getInstance().setNotificationContext(NotificationContext.FILE_STREAMING);

        BackgroundTaskExecutor.getInstance().executeBackgroundTask(viewFileTask);
    }

    /**
     * Must follow openFile, since viewFileTask is only created there. Nulling creatorOperations
     * makes every later creator callback be ignored by isCallIgnored.
     */
    public void cancelFileLoading() {
        LOGGER.d("cancelFileLoading()");
        viewFileTask.cancelNotification();
        isLoading = false;

        if (creatorOperations != null) {
            creatorOperations.Cancel();
            creatorOperations = null;
        }
    }


    /**
     * This method is called with the resulting data of executing <code>ViewFileTask</code>. <br/>
     * The method handles the connection through the <code>AppViewCreator</code>. <br/>
     * In addition it logs analytics events for the opened file.
     *
     * @param viewFileDto result of the view file task.
     */
    @Override
    public void onSuccess(final ViewFileDto viewFileDto) {
        LOGGER.d("onSuccess()");
        LOGGER.v("viewFileDto=" + viewFileDto);

        String userClipboard = "";

        // A null clipboard is sent as an empty string. The bytes are decoded with the platform
        // default charset.
        byte[] userClipboardBytes = SyvoVikLogic.getInstance().getUserClipboard().getData();
        if (userClipboardBytes != null) {
            userClipboard = new String(userClipboardBytes);
        }

        // get hold of native creator object
        AppViewCreator appViewCreator = GlobalContext.getInstance().getAppViewCreator();

        // The returned operations object is kept both for cancelling and for SetPassword. It is
        // also the marker that loading was not cancelled.
        creatorOperations = appViewCreator.Connect(
                SyvoVikApplication.getInstance().getNetworkInformer().getConnectionType(),
                viewFileDto.getTcpIp(),
                viewFileDto.getTcpPort(),
                viewFileDto.getUdpIp(),
                viewFileDto.getUdpPort(),
                viewFileDto.getParams(),
                viewFileDto.getVabId(),
                viewFileDto.getVabKey(),
                viewFileDto.getClientKey(),
                file.getApplication().getId(),
                viewFileDto.getActualFilename(),
                userClipboard,
                new AppViewCreatorCallbackReceiver() {

                    @Override
                    public void OnFileLaunchSuccess(AppViewFactory appViewFactory) {
                        LOGGER.d("OnFileLaunchSuccess(appViewFactory=" + appViewFactory + ")");
                        // Exceptions are logged here rather than thrown back onto the creator's
                        // thread.
                        try {
                            // Cleared before the check, so loading ends even when the success
                            // itself is ignored.
                            isLoading = false;
                            Activity context = weakReferenceActivity.get();
                            if (!isCallIgnored(context)) {
                                logFileLoadingTime(); // Log how long it took to open the file
                                // Success is logged only once the creator reports the launch.
                                performAnalytics(viewFileDto);
                                onFinishedLoading(appViewFactory);
                            }
                        } catch (Exception e) {
                            LOGGER.e("Caught exception on ClientLib thread.", e);
                        }

                    }

                    @Override
                    public void OnPasswordNeeded(String msg) {
                        LOGGER.d("OnPasswordNeeded(msg=" + msg + ")");
                        try {
                            Activity context = weakReferenceActivity.get();
                            if (!isCallIgnored(context)) {
                                isPasswordProtected = true;
                                onPasswordNeeded(msg, context);
                            }
                        } catch (Exception e) {
                            LOGGER.e("Caught exception on ClientLib thread.", e);
                        }
                    }

                    @Override
                    public void OnProgress(final int percent) {
                        LOGGER.d("OnProgress(" + percent + ")");
                        try {
                            Activity context = weakReferenceActivity.get();
                            if (!isCallIgnored(context)) {
                                onProgress(percent);
                            }
                        } catch (Exception e) {
                            LOGGER.e("Caught exception on ClientLib thread.", e);
                        }
                    }

                    @Override
                    public void OnError(int code, String msg) {
                        LOGGER.e("OnError(code=" + code + ", msg=" + msg + ")");
                        try {
                            // Cleared before the check, as in OnFileLaunchSuccess.
                            isLoading = false;
                            Activity context = weakReferenceActivity.get();
                            if (!isCallIgnored(context)) {
                                onError(new SyvoVikException(msg, code, "Failed to connect to Vab."));
                            }
                        } catch (Exception e) {
                            LOGGER.e("Caught exception on ClientLib thread.", e);
                        }
                    }

                    // Returns true when the call must be ignored: after a cancel, or when the
                    // activity is gone or finishing.
                    private boolean isCallIgnored(Activity context) {
                        boolean callNotAllowed = true;
                        if (creatorOperations == null) {
                            LOGGER.w("Ignoring appViewCreatorCallbackReceiver method call since file loading was canceled.");
                        } else if (context == null || context.isFinishing()) {
                            LOGGER.w("Ignoring appViewCreatorCallbackReceiver method call since the activity is null or finishing.");
                        } else {
                            callNotAllowed = false;
                        }
                        return callNotAllowed;
                    }
                });
    }

    private void performAnalytics(ViewFileDto viewFileDto) {
        // New files close the "Create New File" timed event. Other files are logged as a session
        // with the URI hashed by SHA-1, so the raw path is not sent.
        if (file.getFileOrigin() == FileSystemRequests.ViewFileOrigin.NEW) {
            Tracker.get().endTimedEvent("Create New File");
            Tracker.get().add("Type", file.getExtension())
                    .add("Result", Tracker.Result.Success.toString())
                    .logEventWithParams("Create New File");
        } else {
            Tracker.get().add("Result", Tracker.Result.Success.toString())
                    .add("Type", file.getApplication().getName())
                    .add("VAB Session - Path", Hashing.sha1(file.getUri()))
                    .add("VAB Session - VAB Id", viewFileDto.getVabId())
                    .logEventWithParams("VAB Session");
        }
    }

    /**
     * Called when the loading of the file has finished.
     * @param appViewFactory appview for the file that we opened
     */
    private void onFinishedLoading(final AppViewFactory appViewFactory) {
        LOGGER.d("onFinishedLoading()");

        final Activity activity = weakReferenceActivity.get();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fills the bar before hiding it, and dismisses a password dialog still on screen
                // after a correct password.
                progressBar.setProgress(100);
                InputDialog inputDialog = (InputDialog) activity.getFragmentManager().findFragmentByTag(InputDialog.class.getSimpleName());
                if (inputDialog != null) {
                    inputDialog.dismiss();
                }

                progressBar.setVisibility(View.INVISIBLE);
                ProgressHud.instance().hideProgressHud(activity);
                fileViewCallback.onFileLoaded(appViewFactory);
            }
        });
    }

    /**
     * Called on each update of download progress. We are not interested directly in the amount of progress since downloading of the file
     * is very fast. We are more interested in showing first part of the progress quickly in small steps and then continuing to fill the
     * progress little by little so that we can give user the notion that something is happening and file opening is not delayed.
     *
     * @param percentFinished how much of the file we have currently finished with download
     */
    public void onProgress(final int percentFinished) {
        // Animates one step every 10 ms toward the target instead of jumping there. From 20 to a
        // target of 50 that is 30 steps, about 300 ms. A target at or below the current value
        // changes nothing. Several pending runnables can overlap, and each stops at its own
        // target.
        progressBar.post(new Runnable() {
            final int finalProgress = percentFinished;

            @Override
            public void run() {
                int currProgress = progressBar.getProgress();
                if (currProgress <= finalProgress) {
                    int newProgress = Math.min(currProgress + 1, finalProgress);

                    progressBar.setProgress(newProgress);

                    if (newProgress != finalProgress) {
                        progressBar.postDelayed(this, 10);
                    }
                }
            }
        });
    }

    @Override
    public void onError(SyvoVikException cause) {
        // This is the path for both task failures and creator errors. The failure is logged as
        // "VAB Session" whatever the file's origin.
        LOGGER.w("onError(errorCode=" + cause.getErrorCode() + " ,userMessage" + cause.getUserMessage() + " ,errorMessage=" + cause.getMessage() + ")");

        isLoading = false;
        Tracker.get().add("Result", Tracker.Result.Failure.toString())
                .logEventWithParams("VAB Session");

        final Activity activity = weakReferenceActivity.get();
        // With no activity there is nowhere to show the dialog, so only the state and the
        // analytics are updated.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    ProgressHud.instance().hideProgressHud(activity);

                    new DialogProvider(activity).showErrorDialog(cause.getUserMessage(), new ButtonDialog.DialogListener() {
                        @Override
                        public void onPositiveClick(ButtonDialog dialog) {
                            super.onPositiveClick(dialog);
                            // Confirming the error closes the activity, since no file is open.
                            activity.finish();
                        }
                    });
                }
            });
        }
    }

    public void onPasswordNeeded(final String szErrorMsg, final Activity activity) {

        LOGGER.d("onPasswordNeeded()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog already found under this tag means a password was tried and rejected.
                // The error is shown in that dialog instead of opening another.
                InputDialog inputDialog = (InputDialog) activity.getFragmentManager().findFragmentByTag(InputDialog.class.getSimpleName());
                if (inputDialog != null) {
                    inputDialog.showError(szErrorMsg);
                }
                // No password dialog shown yet, ask the user for the password
                else {
                    new DialogProvider(activity).showPasswordDialog(activity.getResources().getString(R.string.passprotected_dialog_header), activity.getString(R.string.ok), new ButtonDialog.DialogListener() {
                        @Override
                        public void onPositiveClick(ButtonDialog dialog, String text) {
                            creatorOperations.SetPassword(text);
                        }

                        @Override
                        public void onNegativeClick(ButtonDialog dialog) {
                            super.onNegativeClick(dialog);
                            // Declining cancels the connection and leaves the screen.
                            creatorOperations.Cancel();
                            activity.finish();
                        }
                    });
                }
            }
        });
    }

    public void logFileLoadingTime() {
        BackgroundTask<Void, Void, GenericResponseHandler<Void>> backgroundTask = new BackgroundTask<Void, Void, GenericResponseHandler<Void>>() {

            @Override
            protected com.syvovik.client.business.task.Result<Void> handleExecution() throws InvalidResponseException, IOException, VabException, SyvoVikException, InterruptedException, PackageManager.NameNotFoundException {
                // Measured from the task's start timestamp to now. A start of 1000 and a now of
                // 3500 gives total=2500. The total is passed as a string, so it is written
                // without locale digit grouping.
                long elapsedTime = System.currentTimeMillis() - viewFileTask.getStartTimeTimestamp();
                boolean isNewFile = false;
                boolean fileFromDevice = false;

                if (file.getFileOrigin() == FileSystemRequests.ViewFileOrigin.NEW) {
                    isNewFile = true;
                }

                if (file.getFileOrigin() == FileSystemRequests.ViewFileOrigin.EXTERNAL) {
                    fileFromDevice = true;
                }

                // The origin flags are written as 1/0. passwordProtected is written as true/false.
                String message = MessageFormat.format("event=bench name=ClientViewFile total={0} newFile={1} fileFromDevice={2}  passwordProtected={3}",
                        String.valueOf(elapsedTime), (isNewFile) ? 1 : 0, (fileFromDevice) ? 1 : 0, isPasswordProtected);
                UserSession.getCurrentSession().logMsg(message, SyvoVikLogic.INFO__FILE_OPENING_DURATION_CODE, "info");


                return new com.syvovik.client.business.task.Result<>();
            }
        };

        BackgroundTaskExecutor.getInstance().executeBackgroundTask(backgroundTask);
    }

    public boolean isLoading() {
        return isLoading;
    }

    public ViewableItem getFile() {
        return file;
    }

}
