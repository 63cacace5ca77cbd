/*
 * Runs a full-screen editing activity for the current file session. onCreate stacks an input view,
 * a dim overlay, an edit layout holding the toolbar and file view, a top bar and an on-screen
 * keyboard in one FrameLayout. Integer command codes enter through runCommand from onCreate,
 * onBackPressed and dispatchCommand. They flip toolbarShowing, and refreshEditBar then switches
 * between the edit layer and the live input view, sometimes requesting file metadata first. Ctrl,
 * Alt and Shift each keep an active and a locked flag, and every setter repaints the keys. onPause
 * saves the document and updates the cached recent file, and onStop closes the session and
 * finishes the activity.
 */
package com.syvovik.client.viewmodel.app;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.Analytics;
import appcontext.AppContext;
import callback.RequestCallback;
import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.EditToolbar;
import com.syvovik.client.R;
import com.syvovik.client.viewmodel.BaseActivity;
import com.syvovik.client.viewmodel.BoxFlowManager;
import com.syvovik.logic.application.FileSession;
import com.syvovik.logic.clientlib.DirectNative;
import com.syvovik.logic.filesystem.model.File;
import com.syvovik.logic.filesystem.model.RecentFile;
import com.syvovik.logic.remote.json.dto.MetadataDto;
import fileview.FileViewController;
import logging.AppLogger;
import network.BackgroundTask;
import network.MetadataRequest;
import network.NetworkQueue;

/**
 * Listener helpers such as AppViewClickListener, KeyClickListener and the gesture listeners
 * receive this activity and call back into dispatchCommand and the modifier setters.
 */
public class AppViewActivity extends BaseActivity implements IBoxFlowContext {
    //Edit toolbar
    EditToolbar toolbar;
    /**
     * True while the dim overlay and edit layout are shown and the input view is paused; false
     * while the input view and keyboard are live. Only runCommand codes 101, 102 and 103 change
     * it.
     */
    boolean toolbarShowing = false;
    AppLogger logger = AppLogger.getLogger(AppViewActivity.class);
    //Root container
    FrameLayout rootLayout;
    //Keyboard
    LinearLayout keyboardLayout;
    //Top bar with the file name
    RelativeLayout topBar;
    private LinearLayout keyboardContainer;
    private LinearLayout dimOverlay;
    private LinearLayout editBar;
    private View fileSpaceView;
    private RelativeLayout editLayout;
    /**
     * Provides the file view shown in the edit layout
     */
    private FileViewController fileViewController;
    /**
     * An active flag sets a modifier key's text colour, while a locked flag takes precedence for
     * its background; updateKeyStyles reads all six.
     */
    private boolean ctrlActive = false;
    private boolean altActive = false;
    private boolean shiftActive = false;
    private boolean ctrlLocked = false;
    private boolean altLocked = false;
    private boolean shiftLocked = false;
    /**
     * Text colour of an active modifier key; normalColor is used otherwise.
     */
    private int activeColor = Color.rgb(0x00, 0xde, 0x22);
    private int normalColor = Color.rgb(0xff, 0xff, 0xff);
    /**
     * Whether to record the current file as recent on pause
     */
    boolean recordRecentFile = true;
    /**
     * Read in onPause only when recordRecentFile is false, so it clears the cached recent file at
     * most once.
     */
    private boolean clearRecentFile = true;

    /**
     * Kept so onPause can cancel a metadata request that is still pending.
     */
    private BackgroundTask<MetadataDto, Void, RequestCallback<MetadataDto>> metadataTask;
    /**
     * Input view added beneath the other layers
     */
    AppInputView inputView;
    /**
     * Document Status
     */
    private boolean documentClosed = false;
    //Title Display
    TextView filenameView;
    TextView barMessageView;
    /**
     * Read once in onCreate from BoxFlowManager and decides whether the box button is shown.
     */
    private boolean showBoxButton = false;
    /**
     * Set before the first metadata request and never reset in this class, so later refreshEditBar
     * calls skip both the request and the direct file view refresh.
     */
    private boolean metadataRequested = false;
    /**
     * Handles clicks on the edit bar, the grab button and the file view.
     */
    private View.OnClickListener clickListener = new AppViewClickListener(this);
    /**
     * Notified when the system UI visibility changes
     */
    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new UiVisibilityListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //Initialize recent file flag
        recordRecentFile = true;
        clearRecentFile = true;

        // This must be read before the top bar is built, because it controls the box button layout
        // below.
        showBoxButton = BoxFlowManager.getInstance().isBoxEnabled();

        //Create main layout
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflated without a parent and wired later in buildKeyboard, so the inflate has to come
        // before that call.
        keyboardLayout = (LinearLayout) inflater.inflate(R.layout.keyboard, null);
        this.rootLayout = new FrameLayout(this);

        // A black layer at 80% alpha behind the edit layout; refreshEditBar shows it with the edit
        // layer and hides it otherwise.
        dimOverlay = new LinearLayout(this);
        dimOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        dimOverlay.setAlpha(0.8f);
        dimOverlay.setBackgroundColor(Color.argb(0xff, 0, 0, 0));
        rootLayout.addView(dimOverlay);

        //Setup EditBar
        editLayout = (RelativeLayout) View.inflate(this, R.layout.appview_edit_layout, null);
        editBar = (LinearLayout) editLayout.findViewById(R.id.editBar);
        fileSpaceView = editLayout.findViewById(R.id.fileSpace);
        editBar.setOrientation(LinearLayout.HORIZONTAL);
        editBar.setOnClickListener(clickListener);
        //Add toolbar
        toolbar = new EditToolbar(this, this);
        toolbar.init();
        editBar.addView(toolbar);
        //Set up the file view
        fileViewController = new FileViewController(this, clickListener);
        //put into placeholder
        View fileView = fileViewController.getView();
        // The file view takes the placeholder's layout params, so it fills the placeholder's slot
        // once the placeholder is removed.
        fileView.setLayoutParams(fileSpaceView.getLayoutParams());
        editLayout.removeView(fileSpaceView);
        editLayout.addView(fileView);
        rootLayout.addView(editLayout);

        //Setup Top Bar
        final Resources res = this.getResources();
        topBar = (RelativeLayout) View.inflate(this, R.layout.file_top_bar, null);
        // The height comes from tb_grab_height and the width fills the parent.
        topBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) res.getDimension(R.dimen.tb_grab_height)));
        //Grab btn
        View thumbMenuBtn = topBar.findViewById(R.id.grabBtn);
        thumbMenuBtn.setOnClickListener(clickListener);
        //Bar text
        barMessageView = (TextView) topBar.findViewById(R.id.barMessage);
        filenameView = (TextView) topBar.findViewById(R.id.filename);
        // Requires a current session, because getTitle is called on the result directly.
        final String title = AppContext.getInstance().getSessionManager().getCurrentSession().getTitle();
        filenameView.setText(title);
        //Buttons
        View boxBtn = topBar.findViewById(R.id.boxBtn);
        if (showBoxButton) {
            // Constraining the filename to the left of the box button keeps the two from
            // overlapping when the button is visible.
            RelativeLayout.LayoutParams fileNameLayout = (RelativeLayout.LayoutParams) filenameView.getLayoutParams();
            fileNameLayout.addRule(RelativeLayout.LEFT_OF, boxBtn.getId());
            filenameView.setLayoutParams(fileNameLayout);
            boxBtn.setVisibility(View.VISIBLE);
            boxBtn.setOnClickListener(new BoxButtonClickListener(this));
        }
        topBar.setOnTouchListener(new TopBarTouchListener(this));

        rootLayout.addView(topBar);

        //Setup Keyboard Container
        buildKeyboard();
        rootLayout.addView(keyboardContainer);

        // Command 101 sets toolbarShowing to false and runs refreshEditBar. inputView is still
        // null at this point, so that pass only refreshes the toolbar icons and BoxFlowManager,
        // hides the edit layer and posts no action.
        runCommand(101);

        ViewTreeObserver vto = rootLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new LayoutChangeListener(this));

        // Register a listener on the current session
        AppContext.getInstance().getSessionManager().getCurrentSession().addListener(new AppViewSessionListener(this));

        // Creates the input view and registers the system UI visibility listener on it.
        if (inputView == null) {
            inputView = new AppInputView(this);
            //Register for the on system ui listener.
            inputView.setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
        }
        
        final String appId = AppContext.getInstance().getSessionManager().getCurrentSession().getFile().getApplication().getId();
        // The id is compared case-insensitively, and refreshEditBar uses the flag to decide
        // whether to post keyboard actions.
        inputView.isPowerPoint = appId.equalsIgnoreCase("powerpoint");
        // Index 0 puts the input view at the bottom of the FrameLayout, beneath the dim overlay
        // and every later layer.
        rootLayout.addView(inputView, 0);

        //Set Container for layout
        ViewGroup parentLayout = (ViewGroup) this.findViewById(R.id.parentLayout);
        // onDestroy removes everything from this same parentLayout.
        parentLayout.addView(rootLayout);
    }

    @Override
    public final boolean shouldRunOnResume() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // This event is ended in onStop.
        Analytics.getInstance().beginEvent("Enter Video Stream");
    }

    /**
     * Initializes the Keyboard Container and creates the keyboard view
     */
    private void buildKeyboard() {
        //KEYBOARD
        keyboardContainer = new LinearLayout(this);
        // The container fills its parent and stacks its children vertically.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        keyboardContainer.setLayoutParams(params);
        keyboardContainer.setOrientation(LinearLayout.VERTICAL);

        // Each row is a button id followed by one or two codes. The row length picks the
        // KeyClickListener constructor, and a row of any other length gets no listener.
        int codes[][] = new int[][]
        {
                {R.id.f1, 65392},
                {R.id.f2, 65393},
                {R.id.f3, 65394},
                {R.id.f4, 65395},
                {R.id.f5, 65396},
                {R.id.f6, 65397},
                {R.id.f7, 65398},
                {R.id.f8, 65399},
                {R.id.f9, 65400},
                {R.id.f10, 65401},
                {R.id.f11, 65402},
                {R.id.f12, 65403},
                {R.id.del, 65326},
                {R.id.esc, 65307},
                {R.id.arrow_left, 65317, 65313},
                {R.id.arrow_up, 65318, 65314},
                {R.id.arrow_down, 65320, 65316},
                {R.id.arrow_right, 65319, 65315},
                {R.id.tab, 65289}

        };

        // The row {R.id.f1, 65392} has length 2 and uses the one-code constructor, while
        // {R.id.arrow_left, 65317, 65313} has length 3 and passes both codes.
        for (int[] code : codes) {
            if (code.length == 2) {
                ((Button) keyboardLayout.findViewById(code[0])).setOnClickListener(new KeyClickListener(this, code[1], this));
            }
            if (code.length == 3) {
                ((Button) keyboardLayout.findViewById(code[0])).setOnClickListener(new KeyClickListener(this, code[1], code[2], this));
            }

        }

        //Ctrl
        CtrlGestureListener ctrlListener = new CtrlGestureListener(this);
        // Each modifier key gets its own GestureDetector inside a touch listener, so each key
        // tracks its own taps and holds and feeds them to the set...Active and set...Locked
        // methods.
        GestureDetector ctrlDetector = new GestureDetector(this, ctrlListener);
        keyboardLayout.findViewById(R.id.ctrl).setOnTouchListener(new CtrlKeyTouchListener(this, ctrlDetector));
        //ALT
        AltGestureListener altListener = new AltGestureListener(this);
        GestureDetector altDetector = new GestureDetector(this, altListener);
        keyboardLayout.findViewById(R.id.alt).setOnTouchListener(new AltKeyTouchListener(this, altDetector));
        //Shift
        ShiftGestureListener shiftListener = new ShiftGestureListener(this);
        GestureDetector shiftDetector = new GestureDetector(this, shiftListener);
        keyboardLayout.findViewById(R.id.shift).setOnTouchListener(new ShiftKeyTouchListener(this, shiftDetector));

        //Add keyboard display
        keyboardLayout.setVisibility(View.INVISIBLE);
        keyboardContainer.addView(keyboardLayout);
    }

    @Override
    public void onBackPressed() {
        // The first back press shows the edit layer. A second press, while it is showing, finishes
        // without recording the recent file.
        runCommand(102);
    }


    /**
     * This method runs a command on the UI thread
     *
     * @param command The value handed to the posted action
     */
    private void postAction(int command) {
        // refreshEditBar posts 1 when the keyboard should be visible and 0 otherwise, and
        // CommandRunnable runs on the UI thread.
        runOnUiThread(new CommandRunnable(this, command));
    }

    /**
     * Change the display of the active modifier keys
     */
    private void updateKeyStyles() {
        //CTRL
        if (ctrlLocked) {
            // Locked beats active for the background, but the text colour below follows only the
            // active flag. A locked key that is not active therefore gets the locked background
            // with white text.
            keyboardLayout.findViewById(R.id.ctrl).setBackgroundResource(R.drawable.key_locked);
        } else if (ctrlActive) {
            keyboardLayout.findViewById(R.id.ctrl).setBackgroundResource(R.drawable.key_active);
        } else {
            keyboardLayout.findViewById(R.id.ctrl).setBackgroundResource(R.drawable.key);
        }
        ((Button) keyboardLayout.findViewById(R.id.ctrl)).setTextColor((ctrlActive) ? activeColor : normalColor);

        //ALT
        if (altLocked) {
            keyboardLayout.findViewById(R.id.alt).setBackgroundResource(R.drawable.key_locked);
        } else if (altActive) {
            keyboardLayout.findViewById(R.id.alt).setBackgroundResource(R.drawable.key_active);
        } else {
            keyboardLayout.findViewById(R.id.alt).setBackgroundResource(R.drawable.key);
        }
        ((Button) keyboardLayout.findViewById(R.id.alt)).setTextColor((altActive) ? activeColor : normalColor);
        // While Alt is locked, its label changes and the four arrow keys become plain keys
        // labelled page up, page down, home and end. Otherwise the arrow drawables return and the
        // labels are cleared.
        if (altLocked) {
            ((Button) keyboardLayout.findViewById(R.id.alt)).setText(getString(R.string.ext));
            keyboardLayout.findViewById(R.id.arrow_left).setBackgroundResource(R.drawable.key);
            ((Button) keyboardLayout.findViewById(R.id.arrow_left)).setText(getString(R.string.pg_up));
            keyboardLayout.findViewById(R.id.arrow_up).setBackgroundResource(R.drawable.key);
            ((Button) keyboardLayout.findViewById(R.id.arrow_up)).setText(getString(R.string.pg_dn));
            keyboardLayout.findViewById(R.id.arrow_down).setBackgroundResource(R.drawable.key);
            ((Button) keyboardLayout.findViewById(R.id.arrow_down)).setText(getString(R.string.home));
            keyboardLayout.findViewById(R.id.arrow_right).setBackgroundResource(R.drawable.key);
            ((Button) keyboardLayout.findViewById(R.id.arrow_right)).setText(getString(R.string.end));
        } else {
            ((Button) keyboardLayout.findViewById(R.id.alt)).setText(getString(R.string.alt));
            keyboardLayout.findViewById(R.id.arrow_left).setBackgroundResource(R.drawable.key_arrow_left);
            ((Button) keyboardLayout.findViewById(R.id.arrow_left)).setText("");
            keyboardLayout.findViewById(R.id.arrow_up).setBackgroundResource(R.drawable.key_arrow_up);
            ((Button) keyboardLayout.findViewById(R.id.arrow_up)).setText("");
            keyboardLayout.findViewById(R.id.arrow_down).setBackgroundResource(R.drawable.key_arrow_down);
            ((Button) keyboardLayout.findViewById(R.id.arrow_down)).setText("");
            keyboardLayout.findViewById(R.id.arrow_right).setBackgroundResource(R.drawable.key_arrow_right);
            ((Button) keyboardLayout.findViewById(R.id.arrow_right)).setText("");
        }

        // SHIFT
        if (shiftLocked) {
            keyboardLayout.findViewById(R.id.shift).setBackgroundResource(R.drawable.key_locked);
        } else if (shiftActive) {
            keyboardLayout.findViewById(R.id.shift).setBackgroundResource(R.drawable.key_active);
        } else {
            keyboardLayout.findViewById(R.id.shift).setBackgroundResource(R.drawable.key);
        }
        ((Button) keyboardLayout.findViewById(R.id.shift)).setTextColor((shiftActive) ? activeColor : normalColor);
    }


    /**
     * This method refreshes the file view while the tool bar is showing
     *
     */
    final void refreshFileView() {
        // onPause nulls fileViewController, so after a pause this does nothing until the activity
        // is rebuilt.
        if (toolbarShowing && fileViewController != null) {
            fileViewController.refresh();
        }
    }


    /**
     * This method refreshes the edit bar display based on whether the tool bar is showing
     */
    private void refreshEditBar() {
        logger.debug("Refresh edit bar");
        boolean keyboardVisable;
        // Showing the edit layer hides the keyboard, pauses input, may refresh the file view and
        // saves the document. The else branch reverses this.
        if (toolbarShowing) {
            keyboardVisable = false;
            //Update the file view
            if (!metadataRequested) {
                FileSession session = AppContext.getInstance().getSessionManager().getCurrentSession();
                // A session file counts as new only if it is a RecentFile whose origin equals
                // "new", ignoring case.
                boolean isNew = (session != null && session.getFile() instanceof RecentFile && ((RecentFile) session.getFile()).getOrigin().equalsIgnoreCase("new"));
                // A missing session, a file from the SD card or a new file needs no metadata, so
                // the file view is refreshed at once. Any other file with a URI waits for a
                // metadata request.
                if (session == null || session.getFile().isFromSDCard() || isNew) {
                    refreshFileView();
                } else {
                    //Request the metadata of the file
                    String uri = session.getFile().getUri();
                    if (uri != null) {
                        // The flag is set before enqueueing, so toggling the toolbar again cannot
                        // queue a second request.
                        metadataRequested = true;
                        metadataTask = new MetadataRequest(uri);
                        // MetadataCallback and MetadataErrorCallback, both built with this
                        // activity, handle the success and failure results of the request.
                        RequestCallback<MetadataDto> callback = new MetadataCallback(this, this);
                        callback.setErrorListener(new MetadataErrorCallback(this, this));
                        metadataTask.setCallback(callback);
                        NetworkQueue.getInstance().enqueue(metadataTask, this);
                    } else {
                        refreshFileView();
                    }
                }
            }

            logger.debug("Refresh tab bar toolbarShowing=" + toolbarShowing);
            Analytics.getInstance().endEvent("App View Keyboard Up");
            this.hideKeyboard();
            if (inputView != null) {
                // The input view is paused while the edit layer covers it and resumed in the else
                // branch.
                inputView.onPause();
            }
            dimOverlay.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.VISIBLE);
            editBar.setBackgroundResource(0);
            // The document is saved every time the edit layer is shown.
            DirectNative.getInstance().saveDocument();

        } else {
            keyboardVisable = true;
            if (inputView != null) {
                inputView.onResume();
                inputView.requestFocus();
            }

            logger.debug("Refresh tab bar toolbarShowing=" + toolbarShowing);
            //Refresh the icons
            runCommand(201);

            //Check if there are any children else do not refresh
            if (editBar.getChildCount() > 0) {
                BoxFlowManager.getInstance().refresh();
            }
            editLayout.setVisibility(View.INVISIBLE);
            dimOverlay.setVisibility(View.INVISIBLE);

        }

        // Keyboard actions are posted only when inputView.state equals 1 and the app id was
        // "powerpoint".
        if (inputView != null && inputView.state == 1 && inputView.isPowerPoint) {
            postAction(keyboardVisable ? 1 : 0);
        }

    }

    @Override
    public void onPause() {
        // Cancels a pending metadata request so its callbacks are not delivered to a paused
        // activity.
        if (metadataTask != null)
            metadataTask.cancel();
        // Skipped once closeDocument has run; commands 104 to 108 save before closing.
        if (!documentClosed) {
            DirectNative.getInstance().saveDocument();
        }
        toolbar.pause();
        // onResume does not rebuild the controller, so refreshFileView and command 202 do nothing
        // after any pause.
        fileViewController = null;
        if (inputView != null) {
            inputView.state = 0;
            inputView.onPause();
        }
        BoxFlowManager.setActive(false);
        // A normal pause stores the session file as recent and then resets the flag. Commands 105
        // to 108 set recordRecentFile to false and leave clearRecentFile true, so the cache is
        // cleared instead. Command 104 sets both to false and leaves the cache untouched.
        if (recordRecentFile) {
            FileSession session = AppContext.getInstance().getSessionManager().getCurrentSession();
            if (session != null) {
                SyvoVikApplication.getInstance().getCache().setRecentFile(session.getFile());
            }
            //set flag back for this activity
            recordRecentFile = false;
        } else if (clearRecentFile) {
            SyvoVikApplication.getInstance().getCache().setRecentFile((File) null);
            clearRecentFile = false;
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.getInstance().endEvent("Enter Video Stream");
        // Every stop closes the session and finishes the activity, so the activity never survives
        // being stopped.
        closeDocument();
        // inputView is non-null here because onCreate always creates it.
        inputView.state = -1;
        this.finish();
    }

    @Override
    public void onDestroy() {
        // Detaches the view trees and drops references to the root layout, edit bar and toolbar
        // before the activity is destroyed.
        editBar.removeAllViews();
        toolbar.removeAllViews();
        rootLayout.removeAllViews();
        rootLayout = null;
        editBar = null;
        toolbar = null;

        ViewGroup parentLayout = (ViewGroup) this.findViewById(R.id.parentLayout);
        parentLayout.removeAllViews();
        super.onDestroy();
    }

    /**
     * This method closes the current document
     */
    private void closeDocument() {
        // The guard makes closing idempotent and also makes onPause skip its save afterwards.
        if (!documentClosed) {
            documentClosed = true;
            AppContext.getInstance().getSessionManager().closeCurrentSession();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inputView != null) {
            // The input view is resumed even if the edit layer was showing when the activity
            // paused.
            inputView.onResume();
            inputView.requestFocus();
        }
    }

    @Override
    public void showKeyboard(View view) {
        super.showKeyboard(view);
        // The runnable goes on the input view's message queue, so it runs after the base class has
        // handled the view.
        inputView.post(new ShowKeyboardRunnable(this));
    }

    /**
     * Runs the given command
     *
     * @param command The command code
     */
    private void runCommand(int command) {
        switch (command) {

            // Hides the edit layer and returns to the live input view.
            case 101: {
                // hide the tool bar
                toolbarShowing = false;
                // refresh the edit bar
                refreshEditBar();
                break;
            }

            // Shows the edit layer if it is hidden; otherwise finishes without recording the
            // recent file.
            case 102: {
                if (!(toolbarShowing)) {
                    toolbarShowing = true;
                    refreshEditBar();
                } else {
                    recordRecentFile = false;
                    finish();
                }
                break;
            }

            // Toggles between the edit layer and the input view.
            case 103: {
                toolbarShowing = !(toolbarShowing);
                refreshEditBar();
                break;
            }

            // There is no break here, so 104 clears clearRecentFile and then runs the same save,
            // close and finish steps as 105 to 108.
            case 104: {
                clearRecentFile = false;
            }
            case 105:
            case 106:
            case 107:
            case 108: {
                recordRecentFile = false;
                // Saves first, because closeDocument sets documentClosed, which stops onPause from
                // saving later.
                DirectNative.getInstance().saveDocument();
                closeDocument();
                finish();
                break;
            }

            case 201: {
                // Child 0 is the EditToolbar added to editBar in onCreate.
                if (editBar.getChildCount() > 0)
                    ((EditToolbar) editBar.getChildAt(0)).refreshIcons();
                break;
            }

            case 202: {
                // Does nothing once onPause has nulled the controller.
                if (fileViewController != null) {
                    fileViewController.update();
                }
                break;
            }
        }
    }


    @Override
    protected final int getLayoutId() {
        return R.layout.appview_activity;
    }

    @Override
    public final void dispatchCommand(int command) {
        // Public entry to runCommand for the listener helpers and the box flow; codes not listed
        // in the switch are ignored.
        runCommand(command);
    }

    public final boolean isCtrlActive() {
        return ctrlActive;
    }

    /**
     * Each modifier setter stores its flag and then repaints all three modifier keys and the arrow
     * keys, even if the value did not change.
     */
    public final void setCtrlActive(boolean ctrlActive) {
        this.ctrlActive = ctrlActive;
        updateKeyStyles();
    }

    public final boolean isAltActive() {
        return altActive;
    }

    public final void setAltActive(boolean altActive) {
        this.altActive = altActive;
        updateKeyStyles();
    }

    public final boolean isShiftActive() {
        return shiftActive;
    }

    public final void setShiftActive(boolean shiftActive) {
        this.shiftActive = shiftActive;
        updateKeyStyles();
    }

    public final boolean isCtrlLocked() {
        return ctrlLocked;
    }

    public final void setCtrlLocked(boolean ctrlLocked) {
        this.ctrlLocked = ctrlLocked;
        updateKeyStyles();
    }

    public final boolean isAltLocked() {
        return altLocked;
    }

    public final void setAltLocked(boolean altLocked) {
        this.altLocked = altLocked;
        updateKeyStyles();
    }

    public final boolean isShiftLocked() {
        return shiftLocked;
    }

    public final void setShiftLocked(boolean shiftLocked) {
        this.shiftLocked = shiftLocked;
        updateKeyStyles();
    }
}
