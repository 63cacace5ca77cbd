/*
 * Base screen for the client's activities. On the first creation of any subclass in the process it
 * runs one-time startup, then sets the subclass's layout and picks up the dialog and network-queue
 * singletons. Subclasses that opt into the state check have a lost application state restored
 * through BoxFlowManager. Every lifecycle step is logged, an analytics session spans onStart to
 * onStop, the loading overlay is paused and resumed with the screen, and keyboard helpers plus a
 * handler for request 444 are shared.
 */
package com.syvovik.client.viewmodel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syvovik.client.SyvoVikApplication;

import logging.Logger;

public abstract class BaseActivity extends Activity {

    /**
     * Set in onCreate when the state store came back empty, and cleared only when request 444
     * returns result 446.
     */
    private boolean restoringState;
    protected Logger log = Logger.getLogger(BaseActivity.class);
    public BoxFlowManager boxFlow = BoxFlowManager.getInstance();
    public tasks.NetworkQueue networkQueue;
    public com.syvovik.client.DialogManager dialogManager;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application-wide flag limits startup to the first activity created in the process;
        // later activities skip it.
        if (!SyvoVikApplication.getInstance().isInitialized()) {
            startup.ActivityLifecycleHelper.init(this);
            SyvoVikApplication.getInstance().markInitialized();
        }

        log.debug(this.getClass().getSimpleName() + " onCreate()");
        // The layout is set before subclass code runs after super.onCreate, so their findViewById
        // calls find the views.
        setContentView(getLayoutId());
        dialogManager = com.syvovik.client.DialogManager.getInstance();
        networkQueue = tasks.NetworkQueue.getInstance();

        // Only subclasses overriding needsStateCheck get here; a null store state means the
        // process lost its data in the background, so restoration is handed to BoxFlowManager.
        if (needsStateCheck()) {
            if (state.AppContext.getInstance().getStore().getState() == null) {
                log.info("Application state was destroyed while the application was in background. Restoring.");
                restoringState = true;
                BoxFlowManager.restoreApplicationState(this);
            } else {
                restoringState = false;
            }
        }

    }

    @Override
    public void onResume() {
        log.debug(this.getClass().getSimpleName() + " onResume()");
        super.onResume();
        // When a subclass opts in, an ActivityResumeRunnable is posted to the root view's queue so
        // it runs after onResume returns; in that branch the loading overlay is not resumed here.
        if (shouldRunOnResume()) {
            getWindow().getDecorView().getRootView().post(new ActivityResumeRunnable(this));
        } else {
            com.syvovik.client.widget.LoadingOverlay.getInstance().resume();
        }
    }

    /**
     * Defaults to false; LoginActivity overrides it to return its initialOperationsOnly flag.
     */
    public boolean shouldRunOnResume() {
        return false;
    }

    @Override
    public void onPause() {
        log.debug(this.getClass().getSimpleName() + " onPause()");
        super.onPause();
        com.syvovik.client.widget.LoadingOverlay.getInstance().pause();

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        log.debug(this.getClass().getSimpleName() + " onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    protected abstract int getLayoutId();

    @Override
    public void onStart() {
        log.debug(this.getClass().getSimpleName() + " onStart()");
        super.onStart();
        analytics.Analytics.getInstance().startSession(this);
    }

    @Override
    public void onRestart() {
        log.debug(this.getClass().getSimpleName() + " onRestart()");
        super.onRestart();

    }

    @Override
    public void onStop() {
        log.debug(this.getClass().getSimpleName() + " onStop()");
        super.onStop();
        analytics.Analytics.getInstance().endSession(this);
    }

    @Override
    public void onDestroy() {
        log.debug(this.getClass().getSimpleName() + " onDestroy()");
        super.onDestroy();
    }

    /**
     * Does nothing when no view has focus, and any Throwable is swallowed so callers can hide the
     * keyboard at any point without failing.
     */
    public final void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (final Throwable e) {
        }
    }

    public void showKeyboard(final View target) {
        log.debug("SyvoVikFragment showKeyboard");
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(target, 0);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.info("BaseActivity onActivityResult for " + this.getClass().getSimpleName());

        // For request 444, a cancelled result finishes this screen and result 446 clears the
        // restoring flag; any other result leaves the flag unchanged.
        if (requestCode == 444) {

            if (resultCode == RESULT_CANCELED) {

                finish();

            } else {
                if (resultCode == 446) {

                    restoringState = false;

                }
            }

        }
    }

    /**
     * Subclasses return true to have onCreate check the state store for data lost in the
     * background.
     */
    protected boolean needsStateCheck() {
        return false;
    }

    protected final boolean isRestoringState() {
        return restoringState;
    }

}
