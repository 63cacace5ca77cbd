/*
 * Streams one remote file into an OpenGL surface and lets a FileSpace fragment slide over it. The
 * static currentFile is set by the start methods or the intent. onResume opens a session when none
 * exists. onPause, or onStop while the billing dialog is up, closes it and stamps the pause time;
 * a later resume past three minutes finishes instead of reopening. AppView callbacks reach the UI
 * through a weak reference, runOnUiThread, view posts or saveDoneHandler. Filespace, share and
 * print wait for a save when one is needed, kept in actionDependentOnSave until the save handler
 * resumes them.
 */
package com.syvovik.client.presentation.appview;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvovik.appview.AnnotationEditor;
import com.syvovik.appview.AppMode;
import com.syvovik.appview.AppView;
import com.syvovik.appview.AppViewFactory;
import com.syvovik.appview.DocMode;
import com.syvovik.appview.WinMode;
import com.syvovik.appview.YUVOpenGLRenderer;
import com.syvovik.appview.callbacks.AppViewCallbackReceiver;
import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.NoInternetHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.service.filesystem.FileFactory;
import com.syvovik.client.business.service.filesystem.FileSystemManager;
import com.syvovik.client.business.service.filesystem.FileSystemRequests;
import com.syvovik.client.business.service.filesystem.model.GenericItem;
import com.syvovik.client.business.service.filesystem.model.ViewableItem;
import com.syvovik.client.business.task.ConvertFileTask;
import com.syvovik.client.clientlib.CLibConst;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventActionEngine;
import com.syvovik.client.notification.EventDispatcher;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.notification.OnFileNotExistsListener;
import com.syvovik.client.notification.OnShareInfoChangedListener;
import com.syvovik.client.presentation.PhoneBaseActivity;
import com.syvovik.client.presentation.billing.PhoneBillingDialog;
import com.syvovik.client.presentation.cache.GlobalContext;
import com.syvovik.client.presentation.contextualmenu.ContextualMenuItemsListener;
import com.syvovik.client.presentation.contextualmenu.DataModelListener;
import com.syvovik.client.presentation.contextualmenu.ShareFileListener;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.dialog.InputDialog;
import com.syvovik.client.presentation.filespace.FileSpace;
import com.syvovik.client.presentation.print.GooglePrintDialog;
import com.syvovik.client.presentation.print.PrintDialog;
import com.syvovik.client.presentation.print.PrintDialogCallback;
import com.syvovik.client.presentation.util.DisplayUtil;
import com.syvovik.client.presentation.util.KeyboardUtil;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Also serves as the DataModelListener for the share listener and the filespace, so finished
 * contextual actions come back through onModelUpdated.
 */
public class FileViewActivity extends PhoneBaseActivity implements DataModelListener {

    private static final String FILESPACE_FRAGMENT = "filespace_fragment";
    /**
     * Bundle key for pauseFileMilliseconds, so the reopen timeout still holds after the activity
     * is recreated.
     */
    private static final String PAUSE_FILE_MILLISECONDS = "PAUSE_FILE_MILLISECONDS";
    /**
     * Used both as the intent extra and as the saved-state key for whether the filespace should be
     * visible.
     */
    private static final String OPEN_FILESPACE = "open_filespace";

    private static final Logger LOGGER = Logger.getInstance(FileViewActivity.class);
    /**
     * Static so the start methods can hand the item to the new instance without putting it in the
     * intent. A null value when onCreate or onNewIntent runs makes the activity finish at once.
     */
    private static ViewableItem currentFile;
    /**
     * Three minutes, or 180000 ms. A resume 200000 ms after the last pause exceeds it, so
     * handleFileOpening finishes instead of reopening.
     */
    private static final long REOPEN_FILE_THRESHOLD = TimeUnit.MINUTES.toMillis(3);

    /**
     * Set just before a SaveDocument call. saveDoneHandler reads it when the save result arrives,
     * runs the waiting action, then clears it.
     */
    private ActionDependentOnSave actionDependentOnSave;
    private FrameLayout glParentFrame;
    private ImageView filespaceIcon;
    private View readOnlyIcon;
    private OpenFileHandler openFileHandler;
    private NoInternetHandler noInternetHandler;
    private DialogProvider dialogProvider;
    private Animation filespaceHideAnimation;
    private Animation filespaceShowAnimation;
    /**
     * Whether the filespace should be shown once the stream is up. It is read from the intent
     * extra or saved state, and refreshed from the frame's visibility before saving state or
     * reopening.
     */
    private boolean openFilespace;
    private RelativeLayout grabBarLayout;
    private View shareIcon;
    private FrameLayout filespaceParentFrame;
    private VideoGLSurfaceView glSurfaceView;
    /**
     * Null means no open session. closeFile nulls it, and onResume opens the file again only in
     * that case.
     */
    private AsyncAppView appView;
    private YUVOpenGLRenderer yuvGlRenderer;
    /**
     * URI of currentFile at the moment opening started. onModelUpdated compares it after a share
     * to decide whether to reopen.
     */
    private String oldUri;
    private BroadcastReceiver connectivityReceiver;
    private ProgressBar progressBar;

    /**
     * Wall-clock time of the last onPause. Zero means never paused, which always lets
     * handleFileOpening proceed.
     */
    private long pauseFileMilliseconds;
    /**
     * False while a show or hide animation runs, so the filespace toggles ignore taps until the
     * current slide ends.
     */
    private boolean filespaceVisibilityAnimationFinished = true;

    /**
     * Reused by updateStreamSize for every layout pass instead of allocating a new Rect.
     */
    private Rect glViewRectangle = new Rect();
    /**
     * Starts at 0, so the first layout pass resizes the stream only if some height is already
     * hidden.
     */
    private int lastHeightDiff;
    /**
     * Kept so initTreeObserver adds the layout listener only once, even though a file can be
     * opened many times.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private TextView filenameTextView;
    private TextView barMessageTextView;

    private FileSpace filespaceFragment;

    /**
     * Built on the main thread, so messages sent from AppView callbacks are handled there. msg.obj
     * carries the new resource string from OnSaveDone or OnSaveResourceChanged.
     */
    private Handler saveDoneHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            String newResource = (String) msg.obj;
            // Rebuilds currentFile from the saved resource, so the name and URI shown afterwards
            // belong to the saved file.
            FileFactory.recreateFileFromAutosavingDto(newResource, currentFile);
            updateFilenameText();
            if (actionDependentOnSave != null) {
                // Hides the saving progress that the share and filespace paths showed before
                // requesting the save.
                ProgressHud.instance().hideProgressHud(FileViewActivity.this);
                switch (actionDependentOnSave) {
                    case GO_TO_FILESPACE:
                        showFilespace();
                        break;
                    case SHARE_ACTION:
                        handleShareAction();
                        break;
                    case PRINT_FILE:
                        PrintDialog dialog = (PrintDialog) dialogProvider.getDialogIfAvailable(PrintDialog.class);
                        // Conversion resumes only if the print dialog still exists and is
                        // attached; otherwise the pending print is dropped.
                        if (dialog != null && dialog.isAdded()) {
                            dialog.startFileConvert();
                        }
                        break;
                }
                // Cleared so a later save with no user action behind it does not repeat this
                // action.
                actionDependentOnSave = null;
            }
        }
    };

    /**
     * Swaps in the updated item and restarts the stream through reopenFile, so the session opens
     * with the new sharing state.
     */
    private OnShareInfoChangedListener onShareInfoChangedListener = new OnShareInfoChangedListener() {
        @Override
        public void onShareInfoChanged(ViewableItem fileResource) {
            LOGGER.d("Reopening file due to shareFileChanged notification.");
            currentFile = fileResource;
            reopenFile();
        }
    };

    private OnFileNotExistsListener onFileNotExistsListener = new OnFileNotExistsListener() {
        @Override
        public void onFileNotExists() {
            LOGGER.d("Exiting streaming due to fileNotExists notification.");
            finish();
        }
    };

	/**
	 * Only openFilespace travels in the intent; the file itself is passed through the static
	 * currentFile.
	 */
	public static void startFileStreaming(Activity context, ViewableItem file, boolean openFilespace) {
        LOGGER.v("Start file streaming. openfilespace=%b", openFilespace);
		currentFile = file;
		Intent openFileIntent = new Intent(context, FileViewActivity.class);
        openFileIntent.putExtra(OPEN_FILESPACE, openFilespace);
		context.startActivity(openFileIntent);
	}

    /**
     * The caller gets RESULT_CANCELED unless the user leaves through the box_button, the only path
     * that sets RESULT_OK.
     */
    public static void startFileStreamingForResult(Activity context, ViewableItem file, boolean openFilespace, int requestCode) {
        LOGGER.v("Start file streaming for result. requestCode=%d, openfilespace=%b", requestCode, openFilespace);
        currentFile = file;
        Intent openFileIntent = new Intent(context, FileViewActivity.class);
        openFileIntent.putExtra(OPEN_FILESPACE, openFilespace);
        context.startActivityForResult(openFileIntent, requestCode);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs in this order: content view, read the intent, then stop if no file is known. The
		// views and fragment are set up only when finishIfFileWasDestroyed returns true.
		super.onCreate(savedInstanceState);
        dialogProvider = new DialogProvider(this);
        noInternetHandler = new NoInternetHandler(this);
		setContentView(R.layout.appview_activity);

        updateDataFromIntent();

        // True means a file is present. On false, finish() has already been called and all view
        // setup below is skipped.
        if (finishIfFileWasDestroyed()) {

            // Gives the filespace fragment the same file before it is attached.
            FileSpace.currentFile = currentFile;

            overridePendingTransition(R.anim.activity_slide_in_from_right, R.anim.activity_slide_out_to_left);

            initFilespaceVisibilityAnimations();

            // Restoring first means a fragment saved in the bundle is reattached and the null
            // check below does not create a second one.
            if (savedInstanceState != null) {
                restoreDataFromBundle(savedInstanceState);
            }

            if (filespaceFragment == null) {
                filespaceFragment = new FileSpace();
                FragmentTransaction filespaceTransaction = getFragmentManager().beginTransaction();
                filespaceTransaction.replace(R.id.filespaceFrame, filespaceFragment, FILESPACE_FRAGMENT);
                filespaceTransaction.commit();
            }

            glParentFrame = (FrameLayout) findViewById(R.id.frameLayout);
            filespaceParentFrame = (FrameLayout) findViewById(R.id.filespaceFrame);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            // Default result for callers that used startFileStreamingForResult.
            setResult(RESULT_CANCELED);

            // The box_button appears only when GlobalContext reports isBoxFlow. Its click returns
            // RESULT_OK and finishes.
            if (GlobalContext.getInstance().isBoxFlow()) {
                ImageButton boxButton = (ImageButton) findViewById(R.id.box_button);
                boxButton.setVisibility(View.VISIBLE);
                boxButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LOGGER.i("Going back to Box app");
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            initGrabBar();

            readOnlyIcon = findViewById(R.id.read_only_icon);

            shareIcon = findViewById(R.id.shareIcon);

            filespaceIcon = (ImageView) findViewById(R.id.filespaceIcon);

            // Created once here; onResume registers it and onPause unregisters it, so it only
            // listens while the activity is in the foreground.
            connectivityReceiver = new ConnectivityReceiver();
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the billing dialog only while it exists and is visible;
        // otherwise nothing beyond super handles it.
        super.onActivityResult(requestCode, resultCode, data);
        Fragment billingDialog = dialogProvider.getDialogIfAvailable(PhoneBillingDialog.class);
        if (billingDialog != null && dialogProvider.isDialogVisible(PhoneBillingDialog.class)) {
            billingDialog.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        // Sets the exit slide, the reverse of the entry slide set in onCreate.
        super.finish();
        overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    }

    @Override
	public void onResume() {
		super.onResume();

        // Listens for connectivity broadcasts only while resumed; every disconnect then shows the
        // no-internet error.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Reset because an animation that ends while in the background skips its end code, which
        // would leave both filespace toggles blocked.
        filespaceVisibilityAnimationFinished = true;

        updateFilenameText();

        // After a pause, closeFile has nulled appView, so each return to the foreground reopens
        // the file unless the timeout check finishes the activity.
        if (appView == null) {
            handleFileOpening();
        }

        // Shows the filespace when it was requested and is not yet visible. If it is already
        // visible, its content is just refreshed.
        if (openFilespace && filespaceParentFrame.getVisibility() != View.VISIBLE) {
            showFilespaceOrForceSave();

        } else if (filespaceParentFrame.getVisibility() == View.VISIBLE) {
            filespaceFragment.refresh();
        }
	}

    /**
     * Finishes the activity when no file is known and tells the caller whether setup may continue.
     */
    private boolean finishIfFileWasDestroyed() {
        if (currentFile == null) {
            finish();
            return false;
        }
        return true;
    }

    private void updateDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The extra is looked up under a string resource key. When present it replaces the
            // static file; when absent the file set by the start methods stays.
            ViewableItem fileExtra = (ViewableItem) intent.getSerializableExtra(getString(2131623947));
            if (fileExtra != null) {
                currentFile = fileExtra;
            }
            // Read on every intent and defaults to false, so a new intent without the extra also
            // clears a pending filespace request.
            openFilespace = intent.getBooleanExtra(OPEN_FILESPACE, false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so a later handleFileOpening reads its action.
        setIntent(intent);
        updateDataFromIntent();
        if (finishIfFileWasDestroyed()) {
            // Points the existing filespace fragment at the possibly replaced file. Nothing here
            // closes or reopens the stream.
            filespaceFragment.onFileChanged(this, currentFile);
        }
    }

    @Override
	public void onPause() {
        // Unregistered first, matching the registration in onResume.
        unregisterReceiver(connectivityReceiver);
        pauseFileMilliseconds = System.currentTimeMillis();
        // While the billing dialog is up the session is kept open here, and onStop does the
        // cleanup instead.
        if (!dialogProvider.isDialogVisible(PhoneBillingDialog.class)) {
            performCleanupBeforeActivityLeave();
        }
        // Both print dialogs are hidden on every pause, so a print flow does not survive leaving
        // the screen.
        dialogProvider.hideDialog(PrintDialog.class);
        dialogProvider.hideDialog(GooglePrintDialog.class);
        // An empty URI means the file was never saved. Its parent folder URI is added to
        // FileSystemManager's dirty URIs.
        if (TextUtils.isEmpty(currentFile.getUri())) {
            FileSystemManager.get().addDirtyUri(currentFile.getParent().getUri());
        }
		super.onPause();
	}

    @Override
    public void onStart() {
        super.onStart();
        // Listeners are registered under the FILE_STREAMING context, and onStop removes them by
        // that same context.
        EventActionEngine eventActionEngine = EventActionEngine.getInstance();
        eventActionEngine.registerFileNotExistsListener(onFileNotExistsListener, NotificationContext.FILE_STREAMING);
        eventActionEngine.registerSharedInfoChangedListener(onShareInfoChangedListener, NotificationContext.FILE_STREAMING);
    }

    @Override
    public void onStop() {
        EventActionEngine eventActionEngine = EventActionEngine.getInstance();
        eventActionEngine.unregisterFileNotExistsListener(NotificationContext.FILE_STREAMING);
        eventActionEngine.unregisterSharedInfoChangedListener(NotificationContext.FILE_STREAMING);
        // Covers the case onPause skipped because the billing dialog was visible, so the session
        // still closes once the activity stops.
        if (dialogProvider.isDialogVisible(PhoneBillingDialog.class)) {
            performCleanupBeforeActivityLeave();
        }
        super.onStop();
    }

    private void performCleanupBeforeActivityLeave() {
        // Resets GlobalContext on every leave, before the file is closed.
        GlobalContext.getInstance().reset();
        // A NEW file is not reopened later; the activity finishes, but the close below still runs.
        if (currentFile.getFileOrigin() == FileSystemRequests.ViewFileOrigin.NEW) {
            LOGGER.d("Not re-opening file b/c we don't know if it's saved.");
            finish();
        }
        ProgressHud.instance().hideProgressHud(this);
        dialogProvider.hideDialog(InputDialog.class);
        closeFile();
    }

    /**
     * Has two cases. While loading is still under way it only cancels the load. With a live
     * session it disconnects, removes the GL view and drops the renderer. The icons are hidden in
     * both cases because share and filespace need a session; initGrabBarExtraActions shows them
     * again after the next load.
     */
    private void closeFile() {
        LOGGER.v("closeFile()");
        shareIcon.setVisibility(View.GONE);
        filespaceIcon.setVisibility(View.GONE);
        if (openFileHandler != null && openFileHandler.isLoading()) {
            openFileHandler.cancelFileLoading();
        } else if (appView != null) {
            appView.Disconnect();
            glParentFrame.removeView(glSurfaceView);
            glSurfaceView = null;
            yuvGlRenderer = null;
            // Ends the timed event that initAppView started when the session opened.
            Tracker.get().endTimedEvent("Enter Video Stream");
            appView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape hides the keyboard; other configuration changes leave it as
        // it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            KeyboardUtil.hideKeyboard(this);
        }
    }

    private void restoreDataFromBundle(Bundle savedInstanceState) {
        LOGGER.d("restoreDataFromBundle()");
        LOGGER.v("bundle=" + savedInstanceState);
        if (savedInstanceState != null) {
            pauseFileMilliseconds = savedInstanceState.getLong(PAUSE_FILE_MILLISECONDS);

            // Reattaches the fragment instance saved by onSaveInstanceState to the filespace
            // frame, so onCreate skips creating a new one.
            filespaceFragment = (FileSpace) getFragmentManager().getFragment(savedInstanceState, FILESPACE_FRAGMENT);
            FragmentTransaction filespaceTransaction = getFragmentManager().beginTransaction();
            filespaceTransaction.replace(R.id.filespaceFrame, filespaceFragment, FILESPACE_FRAGMENT);
            filespaceTransaction.commit();

            openFilespace = savedInstanceState.getBoolean(OPEN_FILESPACE, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(PAUSE_FILE_MILLISECONDS, pauseFileMilliseconds);
        // Captures the current visibility, so a recreated activity shows the filespace again when
        // it was open.
        openFilespace = filespaceParentFrame.getVisibility() == View.VISIBLE;
        outState.putBoolean(OPEN_FILESPACE, openFilespace);
        // The fragment is put in the bundle only while it is attached under its tag.
        if (getFragmentManager().findFragmentByTag(FILESPACE_FRAGMENT) != null) {
            getFragmentManager().putFragment(outState, FILESPACE_FRAGMENT, filespaceFragment);
        }
    }

    private void initGrabBar() {
        grabBarLayout = (RelativeLayout)findViewById(R.id.grab_bar_layout);

        grabBarLayout.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A close of the filespace is logged only when it is visible; the back button
                // always finishes the activity.
                if (filespaceParentFrame.getVisibility() == View.VISIBLE) {
                    Tracker.get().add("Trigger", Tracker.ExitFilespace.BackButton.name());
                    Tracker.get().logEventWithParams("FileSpace.CloseFilespace");
                }
                finish();
            }
        });

        barMessageTextView = (TextView) findViewById(R.id.bar_message_text_view);
        filenameTextView = (TextView) findViewById(R.id.filename);
    }

    private void updateFilenameText() {
        // Null until initGrabBar runs, which can happen when onCreate finished early. Otherwise it
        // replaces any bar message with the file name.
        if (filenameTextView != null) {
            barMessageTextView.setVisibility(View.GONE);
            filenameTextView.setVisibility(View.VISIBLE);
            filenameTextView.setText(currentFile.getName());
        }
    }

    private void initFilespaceVisibilityAnimations() {
        filespaceHideAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_top_bottom);
        filespaceShowAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_bottom_top);

        // Show: at start the GL view drops to on-demand rendering and the frame becomes visible so
        // the slide can be seen. At end, in the foreground only, the toggles unblock and the
        // filespace refreshes.
        filespaceShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LOGGER.d("showFilespace#onAnimationStart()");
                if (glSurfaceView != null) {
                    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                }
                KeyboardUtil.hideKeyboard(FileViewActivity.this);
                filespaceParentFrame.setVisibility(View.VISIBLE);
                filespaceVisibilityAnimationFinished = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LOGGER.d("showFilespace#onAnimationEnd()");
                if (!isInBackground()) {
                    filespaceVisibilityAnimationFinished = true;
                    filespaceFragment.refresh();
                }
            }
        });

        // Hide: fullscreen is turned on at start. At end, in the foreground only, continuous
        // rendering resumes and the frame is set to GONE.
        filespaceHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LOGGER.v("hideFilespace#onAnimationStart()");
                setFullscreenMode(true);
                filespaceVisibilityAnimationFinished = false;
                KeyboardUtil.hideKeyboard(FileViewActivity.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                LOGGER.v("hideFilespace#onAnimationEnd()");
                if (!isInBackground()) {
                    if (glSurfaceView != null) {
                        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                    }
                    filespaceVisibilityAnimationFinished = true;
                    filespaceParentFrame.setVisibility(View.GONE);
                }
            }
        });
    }

    private void handleFileOpening() {
        LOGGER.d("handleFileOpening()");
        String action = getIntent().getAction();
        // Opens when the action is VIEW_FILE, when the activity was never paused, or when the
        // pause lasted at most REOPEN_FILE_THRESHOLD. For example, a 2-minute pause reopens, while
        // a 4-minute pause without that action finishes.
        if ((action != null && action.equals("com.syvovik.client.presentation.VIEW_FILE")) || pauseFileMilliseconds == 0 || (System.currentTimeMillis() - pauseFileMilliseconds) <= REOPEN_FILE_THRESHOLD) {
            openFileHandler = new OpenFileHandler(this, progressBar, new FileViewCallback() {
                @Override
                public void onFileLoaded(AppViewFactory appViewFactory) {
                    LOGGER.v("onFileLoaded()");
                    updateFilenameText();
                    initGlView();
                    initGrabBarExtraActions();
                    initAppView(appViewFactory);
                    initTreeObserver();
                }
            });
            // Recorded before loading so onModelUpdated can tell whether a share changed the URI.
            oldUri = currentFile.getUri();
            openFileHandler.openFile(currentFile);
            if (openFilespace) {
                // The progress is hidden right away when the filespace will open over the stream.
                ProgressHud.instance().hideProgressHud(this);
            }
        } else {
            LOGGER.d("Finishing appview because re-open file timeout has expired");
            finish();
        }
    }

    private void initGlView() {
        LOGGER.d("initGlView()");
        // A new surface is made each time because closeFile removes the old one from the frame.
        glSurfaceView = new VideoGLSurfaceView(this);
        glSurfaceView.setDrawingCacheEnabled(true);
        glParentFrame.addView(glSurfaceView);
        // The stream takes focus only when the filespace is not about to cover it.
        if (!openFilespace) {
            glSurfaceView.requestFocus();
        }
    }

    private void initTreeObserver() {
        // Returns early when a listener already exists, so reopening never stacks listeners.
        if (globalLayoutListener != null) {
            return;
        }
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                FileViewActivity.this.updateStreamSize();
            }
        };
        glParentFrame.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    private void updateStreamSize() {
        // Skipped while the filespace covers the stream. heightDiff is the root height minus the
        // visible frame height. For example, with a root of 1920 and a visible frame from 0 to
        // 1100, the diff is 820. The stream is resized to (0,0,right,1100) only when that diff
        // changes and a session exists.
        if (filespaceParentFrame.getVisibility() != View.VISIBLE) {
            glParentFrame.getWindowVisibleDisplayFrame(glViewRectangle);
            int heightDiff = glParentFrame.getRootView().getHeight() - (glViewRectangle.bottom - glViewRectangle.top);
            int newBottom = glViewRectangle.bottom;
            if (lastHeightDiff != heightDiff && appView != null) {
                appView.SetView(0, 0, glViewRectangle.right, newBottom);
            }
            lastHeightDiff = heightDiff;
        }
    }

    private void initAppView(AppViewFactory appViewFactory) {
        LOGGER.v("initAppView()");
        // Callbacks hold the activity only weakly. Each one runs checkCallAllowed first, and its
        // exception lands in the catch, so calls after the activity is gone or finishing are
        // logged and dropped.
        final WeakReference<FileViewActivity> activityWeakReference = new WeakReference<FileViewActivity>(this);
        yuvGlRenderer = new YUVOpenGLRenderer(DisplayUtil.getVideoZoomFactor());
        AppView clientLibAppView = appViewFactory.CreateWithRenderer(yuvGlRenderer, new AppViewCallbackReceiver() {

            @Override
            public void OnOpenURL(String url) {
                LOGGER.d("AppViewCallbackReceiver OnOpenURL()");
                LOGGER.v("url=" + url);
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnNewVideoFrame(long dwFrameId, long pYData, long dwYDataSize, long pUData, long dwUDataSize, long pVData, long dwVDataSize, long dwFrameWidth, long dwFrameHeight, final long pRawData) {
                LOGGER.d("AppViewCallbackReceiver OnNewVideoFrame()");
            }

            @Override
            public void OnGROWLNotification(String growl) {
                LOGGER.d("AppViewCallbackReceiver OnGROWLNotification()");
                LOGGER.v("growl=" + growl);
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // Passes the notification text unchanged to EventDispatcher, which the
                    // registered listeners then receive.
                    EventDispatcher.getInstance().publish(growl);
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnOpenRestrictions(String reason) {
                LOGGER.d("AppViewCallbackReceiver OnOpenRestrictions(reason=" + reason + ")");
                try {
                    final FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // The restriction reason is tracked as the purchase button before the billing
                    // dialog opens on the UI thread.
                    Tracker.get().add(Tracker.PurchaseParam.BUTTON.name(), reason).logEventWithParams("Purchase Started");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showBillingFragment();
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnClipboardSyncFinished() {
                LOGGER.d("AppViewCallbackReceiver OnClipboardSyncFinished()");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // Keeps the clipboard message visible for 1000 ms after the sync ends, then
                    // shows the file name again.
                    barMessageTextView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            barMessageTextView.setText("");
                            barMessageTextView.setVisibility(View.GONE);
                            filenameTextView.setVisibility(View.VISIBLE);
                        }

                    }, 1000);
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnClipbardSyncStarted() {
                LOGGER.d("AppViewCallbackReceiver OnClipbardSyncStarted()");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    barMessageTextView.post(new Runnable() {

                        @Override
                        public void run() {
                            barMessageTextView.setText(getString(R.string.updating_clipboard));
                            barMessageTextView.setVisibility(View.VISIBLE);
                            filenameTextView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            private void checkCallAllowed(Activity activity) {
                // Throws rather than returning, so every callback stops at this point and ends in
                // its own catch block.
                if (activity == null || activity.isFinishing()) {
                    throw new RuntimeException("AppViewCallbackReceiver Ignoring ClientLib callback because the activity is null or is finishing.");
                }
            }

            @Override
            public void OnSessionDisconnected(final long dwReasonCode, final String reasonMsg) {
                LOGGER.d("AppViewCallbackReceiver OnSessionDisconnected(reasonCode=" + dwReasonCode + ", reasonMsg=" + reasonMsg + ")");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The session is closed before the error is shown. Confirming the
                            // dialog then finishes the activity.
                            closeFile();
                            dialogProvider.showErrorDialog(reasonMsg, new ButtonDialog.DialogListener() {
                                @Override
                                public void onPositiveClick(ButtonDialog dialog) {
                                    super.onPositiveClick(dialog);
                                    FileViewActivity.this.finish();
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnShowKeyboard() {
                LOGGER.d("AppViewCallbackReceiver OnShowKeyboard()");
                try {
                    final FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The keyboard opens on the GL surface. The timed keyboard event
                            // started here ends when OnModeChanged reports fullscreen.
                            KeyboardUtil.showKeyboard(glSurfaceView, activity);
                            Tracker.get().logTimedEventWithParams("App View Keyboard Usage");
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnTextCliboardChanged(final String newClipBoardText) {
                LOGGER.d("AppViewCallbackReceiver OnTextCliboardChanged(nextClipBoardText)");
                LOGGER.v("newClipBoardText=" + newClipBoardText);
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // Copies the text into the logic singleton's user clipboard as bytes in the
                    // platform default charset.
                    SyvoVikLogic.getInstance().setUserClipboard(CLibConst.eClipboardType_Text, newClipBoardText.getBytes());
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnSaveDone(final String resource) {
                LOGGER.d("AppViewCallbackReceiver OnSaveDone()");
                LOGGER.v("resource=" + resource);
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    Message msg = new Message();
                    msg.obj = resource;
                    // Moves the resource onto the main thread through saveDoneHandler. A pending
                    // save-dependent action runs there.
                    saveDoneHandler.sendMessage(msg);
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnSaveResourceChanged(final String newResource) {
                LOGGER.d("AppViewCallbackReceiver OnSaveResourceChanged()");
                LOGGER.v("newResource=" + newResource);
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    Message msg = new Message();
                    msg.obj = newResource;
                    // Goes through the same handler as OnSaveDone, so either callback can complete
                    // a pending action.
                    saveDoneHandler.sendMessage(msg);
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnSaveStarted() {
                LOGGER.d("AppViewCallbackReceiver OnSaveStarted()");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // Swaps the file name for the autosaving message until OnSaveFinished or a
                    // save result puts the name back.
                    barMessageTextView.post(new Runnable() {

                        @Override
                        public void run() {
                            barMessageTextView.setText(getString(R.string.autosaving));
                            barMessageTextView.setVisibility(View.VISIBLE);
                            filenameTextView.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnSaveFinished() {
                LOGGER.d("AppViewCallbackReceiver OnSaveFinished()");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // Ends the "autosaving" message of OnSaveStarted and shows the file name again.
                    barMessageTextView.post(new Runnable() {

                        @Override
                        public void run() {
                            updateFilenameText();
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnModeChanged(final DocMode docMode, final AppMode appMode, final WinMode windowMode) {
                LOGGER.d("AppViewCallbackReceiver OnModeChanged(docMode=%s, appMode=%s, winMode=%s", docMode, appMode, windowMode);
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Updates the read-only look and hands the window mode to the surface
                            // before the grab bar is changed.
                            updateReadOnlyMode(docMode);
                            glSurfaceView.windowMode = windowMode;
                            // Full screen hides the grab bar, normal shows it again
                            if (windowMode.Value == WinMode.WIN_MODE_FULLSCREEN) {
                                Tracker.get().endTimedEvent("App View Keyboard Usage");
                                KeyboardUtil.hideKeyboard(FileViewActivity.this);
                                grabBarLayout.setVisibility(View.INVISIBLE);
                            } else if (windowMode.Value == WinMode.WIN_MODE_NORMAL) {
                                grabBarLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnSaveAs() {
                LOGGER.d("AppViewCallbackReceiver OnSaveAs()");
            }

            @Override
            public void OnConvertToPdf() {
                LOGGER.d("AppViewCallbackReceiver OnConvertToPdf()");
            }

            @Override
            public void OnPrint() {
                LOGGER.d("AppViewCallbackReceiver OnPrint()");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String extensionName = "noExtension";
                            // An empty extension is tracked as "noExtension".
                            if (!TextUtils.isEmpty(currentFile.getExtension())) {
                                extensionName = currentFile.getExtension();
                            }
                            Tracker.get().add(Tracker.PrintParam.LOCATION.message, "ribbon").
                                    add(Tracker.PrintParam.DOCUMENT_TYPE.message, currentFile.getApplication().getName()).
                                    add(Tracker.PrintParam.FILE_EXTENSION.message, extensionName).
                                    logEventWithParams("Print - Print button pressed");
                            handlePrintFile(currentFile);
                        }
                    });
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }

            @Override
            public void OnAnnotationMode(AnnotationEditor editor) {
                LOGGER.d("AppViewCallbackReceiver OnAnnotationMode(editor=" + editor + ")");
                try {
                    FileViewActivity activity = activityWeakReference.get();
                    checkCallAllowed(activity);
                    // Annotation mode is cancelled as soon as it starts.
                    editor.Cancel();
                } catch (Exception e) {
                    LOGGER.e("Caught exception on ClientLib thread.", e);
                }
            }
        });

        // The async wrapper is created before the renderer is set, because VideoRenderer needs it.
        appView = new AsyncAppView(clientLibAppView);
        glSurfaceView.setRenderer(new VideoRenderer(yuvGlRenderer, appView));
        // If the filespace will cover the stream, rendering starts on demand; the hide animation
        // later restores continuous mode.
        if (openFilespace) {
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }
        glSurfaceView.onAppViewInitialized(appView);
        Tracker.get().add("Type", currentFile.getExtension()).add("Origin", currentFile.getFileOrigin().name()).logTimedEventWithParams("Enter Video Stream");

        // A file that needs saving is saved as soon as the session opens. With no pending action,
        // the result only rebuilds currentFile and the name.
        if (isSaveNeeded()) {
            appView.SaveDocument(true);
        }
    }

    private void handlePrintFile(ViewableItem file) {
        LOGGER.d("handlePrintFile()");
        LOGGER.v("file=" + file);
        // After conversion, the follow-up print dialog opens with the converted file. If a save is
        // needed first, PRINT_FILE is left pending so saveDoneHandler can restart conversion.
        dialogProvider.showPrintDialog(file, new PrintDialogCallback() {
            @Override
            public void onConvertFileFinished(String documentDeviceLocation, String documentTitle, ConvertFileTask.ConvertExtension extension) {
                dialogProvider.showGooglePrintDialog(documentDeviceLocation, documentTitle, extension, null);
            }

            @Override
            public void onSaveDocumentRequired() {
                actionDependentOnSave = ActionDependentOnSave.PRINT_FILE;
                appView.SaveDocument(true);
            }
        });
    }

    private void showBillingFragment() {
        LOGGER.d("showBillingFragment()");
        dialogProvider.showBillingDialog();
        KeyboardUtil.hideKeyboard(this);
    }

    private void updateReadOnlyMode(DocMode docMode) {
        LOGGER.d("updateReadOnlyMode(docMode=)" + docMode);
        // Read-only mode clears the bar drawable so the red color shows and displays the read-only
        // icon. Any other mode restores the normal window bar.
        if (docMode.Value == docMode.DOC_MODE_READ_ONLY) {
            grabBarLayout.setBackgroundDrawable(null);
            grabBarLayout.setBackgroundColor(getResources().getColor(R.color.read_only_red));
            readOnlyIcon.setVisibility(View.VISIBLE);
        } else {
            grabBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.in_app_windowbar));
            readOnlyIcon.setVisibility(View.GONE);
        }
    }

    private void initGrabBarExtraActions() {
        // Shown only after a load; closeFile hides them again.
        shareIcon.setVisibility(View.VISIBLE);
        filespaceIcon.setVisibility(View.VISIBLE);

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing waits for a save when one is needed, and saveDoneHandler later calls
                // handleShareAction.
                if (isSaveNeeded()) {
                    actionDependentOnSave = ActionDependentOnSave.SHARE_ACTION;
                    ProgressHud.instance().showProgressHud(R.string.saving_document_msg, FileViewActivity.this);
                    appView.SaveDocument(true);
                } else {
                    handleShareAction();
                }
            }
        });

        filespaceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the filespace: hides it and logs the close when visible, otherwise shows
                // it, saving first when needed.
                if (filespaceParentFrame.getVisibility() == View.VISIBLE) {
                    hideFilespace();
                    Tracker.get().add("Trigger", Tracker.ExitFilespace.NavigationBarFilespaceButton.name());
                    Tracker.get().logEventWithParams("FileSpace.CloseFilespace");
                } else {
                    showFilespaceOrForceSave();
                    Tracker.get().add("Trigger", Tracker.Trigger.File_Streamer.name()).logEventWithParams("FileSpace.Display");
                }
            }
        });
    }

    private void handleShareAction() {
        LOGGER.v("handleShareAction()");
        // Records the share source in the tracker context before the share flow starts.
        Tracker.get().getContext().sharedFrom = Tracker.SharedFrom.FileStreaming;
        ShareFileListener shareFileListener = new ShareFileListener(currentFile, this, this) {
        };
        shareFileListener.onClick(ShareFileListener.ShareClickAction.SHARE);
    }

    private boolean isSaveNeeded() {
        // True when the URI is empty, or when it is not a storage URI and the file is not shared.
        // Examples: empty gives true; a storage URI gives false; a non-storage shared file gives
        // false; a non-storage unshared file gives true.
        boolean result = TextUtils.isEmpty(currentFile.getUri()) || (!SyvoVikLogic.getInstance().getProviderManager().isStorageUri(currentFile.getUri()) && !currentFile.isShared());
        LOGGER.d("isSaveNeeded() result=" + result);
        return result;
    }

    private void showFilespaceOrForceSave() {
        LOGGER.d("showFilespaceOrForceSave()");
        // Ignored while an animation runs. When a save is needed, GO_TO_FILESPACE waits for
        // saveDoneHandler. The save is requested only when a session exists.
        if (filespaceVisibilityAnimationFinished) {
            if (isSaveNeeded()) {
                actionDependentOnSave = ActionDependentOnSave.GO_TO_FILESPACE;
                ProgressHud.instance().showProgressHud(R.string.saving_document_msg, FileViewActivity.this);
                if (appView != null) {
                    appView.SaveDocument(true);
                }
            } else {
                showFilespace();
            }
        }
    }

    private void showFilespace() {
        LOGGER.v("showFilespace()");
        filespaceIcon.setImageDrawable(getResources().getDrawable(R.drawable.filespace_pressed));
        // The frame becomes visible in the show animation's start callback, not here.
        filespaceParentFrame.startAnimation(filespaceShowAnimation);
    }

    @Override
    public void onModelUpdated(ContextualMenuItemsListener.ContextualMenuItem performedAction, GenericItem updatedModel) {
        // After a SHARE, a URI that changed since opening triggers a reopen; otherwise the
        // filespace refreshes. REMOVE_EDITOR reopens only files that are no longer shared, and
        // LEAVE finishes. Any other action does nothing.
        switch (performedAction) {
            case SHARE:
                if (!oldUri.equals(currentFile.getUri())) {
                    reopenFile();
                } else {
                    filespaceFragment.refresh();
                }
                break;
            case LEAVE:
                finish();
                break;
            case REMOVE_EDITOR:
                if (!currentFile.isShared()) {
                    reopenFile();
                } else {
                    filespaceFragment.refresh();
                }
                break;
        }
    }

    private void reopenFile() {
        LOGGER.d("reopenFile()");
        // Keeps the filespace open across the reopen when it is visible now.
        openFilespace = filespaceParentFrame.getVisibility() == View.VISIBLE;
        Intent reopenFileIntent = new Intent(this, FileViewActivity.class);
        // SINGLE_TOP brings the intent to onNewIntent on this instance. The file itself comes from
        // the static currentFile.
        reopenFileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        reopenFileIntent.putExtra(OPEN_FILESPACE, openFilespace);
        startActivity(reopenFileIntent);
    }

    public void hideFilespace() {
        LOGGER.d("hideFilespace()");
        // Does nothing while a show or hide animation is still running.
        if (filespaceVisibilityAnimationFinished) {
            filespaceIcon.setImageDrawable(getResources().getDrawable(R.drawable.filespace));
            filespaceParentFrame.startAnimation(filespaceHideAnimation);
        }
    }

    public void setFullscreenMode(boolean isFullscreen) {
        LOGGER.d("setFullscreenMode(isFullScrenn=%b)", isFullscreen);
        KeyboardUtil.hideKeyboard(this);
        // The two flags are swapped so exactly one of fullscreen and force-not-fullscreen is set
        // on the window.
        if (!isFullscreen) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onBackPressed() {
        // Logs a filespace close when it is visible; super then handles back as usual.
        if (filespaceParentFrame.getVisibility() == View.VISIBLE) {
            Tracker.get().add("Trigger", Tracker.ExitFilespace.HardwareBackButton.name());
            Tracker.get().logEventWithParams("FileSpace.CloseFilespace");
        }
        super.onBackPressed();
    }

    /**
     * Actions that wait for a save; saveDoneHandler runs the stored value once and clears it.
     */
    private enum ActionDependentOnSave {
        GO_TO_FILESPACE, SHARE_ACTION, PRINT_FILE
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a disconnected state raises the no-internet error; broadcasts with a connected
            // network are ignored.
            if (!currentNetworkInfo.isConnected()) {
                LOGGER.d("ConnectivityReceiver: No internet connection");
                noInternetHandler.onError(new SyvoVikException(getString(2131623970), SyvoVikLogic.ERROR__INTERNET_ERRROR, null));
            }
        }
    }
}
