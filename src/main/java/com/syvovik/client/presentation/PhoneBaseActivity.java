/*
 * Base for phone activities that supplies the loading overlay, the error dialogs and the web-view
 * launcher. onCreate builds the DialogProvider that every showErrorDialog overload delegates to,
 * so it must run before any of them. Overloads taking an exception show its user message. The
 * Runnable overloads wrap the tasks in a dialog listener that runs each task before the default
 * button or dismiss handling. The loading overlay is added to and removed from the window's
 * content root.
 */
package com.syvovik.client.presentation;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.notification.NotificationStateAware;
import com.syvovik.client.presentation.dialog.ButtonDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.util.KeyboardUtil;
import com.syvovik.client.widget.SyvoVikLoadingAnimation;

public abstract class PhoneBaseActivity extends BaseActivity implements ActivityStateAware,
                NotificationStateAware {

	/**
	 * Holds the most recently added overlay; hideSyvoVikProgressView can remove only this one.
	 */
	private RelativeLayout loadingView;
	protected DialogProvider dialogProvider;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.dialogProvider = new DialogProvider(this);
	}

	/**
	 * Each call adds a new overlay and replaces the reference, so pair it with
	 * hideSyvoVikProgressView before calling again.
	 */
	public void showClodOnProgressView(int stringMessageId) {
		// hide the keyboard if it is open
		KeyboardUtil.hideKeyboard(this);
		// create progress view
		this.loadingView = SyvoVikLoadingAnimation.view(this, stringMessageId);
		((ViewGroup) findViewById(android.R.id.content)).addView(this.loadingView);
	}

	public void hideSyvoVikProgressView() {
		// The reference is kept after removal, so a second hide just repeats removeView for a view
		// that is no longer attached.
		if (this.loadingView != null) {
			((ViewGroup) findViewById(android.R.id.content)).removeView(this.loadingView);
		}
	}

	@Override
    public void showErrorDialog(SyvoVikException errorCause) {
	    // A null listener leaves the dialog with the DialogProvider's default button handling.
	    dialogProvider.showErrorDialog(errorCause.getUserMessage(), null);
    }

	@Override
    public void showErrorDialog(SyvoVikException errorCause, Runnable okButtonTask) {
		showErrorDialog(errorCause.getUserMessage(), okButtonTask);
    }

	@Override
	public void showErrorDialog(String message, final Runnable okButtonTask) {
		dialogProvider.showErrorDialog(message, new ButtonDialog.DialogListener() {
			@Override
			public void onPositiveClick(ButtonDialog dialog) {
				okButtonTask.run();
				super.onPositiveClick(dialog);
			}
		});
	}

	@Override
    public void showErrorDialog(String message, final Runnable okButtonTask,
                    final Runnable dialogDismissedListener) {
	    // Both Runnables are invoked unconditionally, one on the positive click and one on
	    // dismissal, so neither may be null.
	    dialogProvider.showErrorDialog(message, new ButtonDialog.DialogListener() {
			@Override
			public void onPositiveClick(ButtonDialog dialog) {
				okButtonTask.run();
				super.onPositiveClick(dialog);
			}
			@Override
            public void onDialogDismissed() {
				dialogDismissedListener.run();
				super.onDialogDismissed();
			}
		});
    }


	@Override
	public void showWebView(String url) {
		Intent intent = new Intent(this, SimpleWebViewActivity.class);
		intent.putExtra(SimpleWebViewActivity.URL_EXTRA_KEY, url);
		// With this extra present, SimpleWebViewActivity's back key does a normal back, returning
		// to the caller instead of the intro screen.
		intent.putExtra(SimpleWebViewActivity.DO_NOT_OVERRIDE_BACK, true);
		startActivity(intent);
	}
}
