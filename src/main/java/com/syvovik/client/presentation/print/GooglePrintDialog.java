/*
 * Shows the Cloud Print web view inside an alert dialog and relays the view's close and scan
 * requests. The document path, title and type come from the fragment arguments; these are saved
 * into the instance state and restored when the dialog is recreated. Each request goes to the
 * listener when one is set. Otherwise the dialog handles the request itself, either by dismissing
 * or by starting the intent from its activity.
 */
package com.syvovik.client.presentation.print;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.syvovik.client.R;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.presentation.widget.BaseAnimationDialog;

public class GooglePrintDialog extends BaseAnimationDialog<PrintWebViewCallbacks> implements PrintWebViewCallbacks {

    public static final String DOCUMENT_URI = "doc_uri";
    public static final String DOCUMENT_TITLE = "doc_title";
    public static final String DOCUMENT_TYPE = "doc_type";
    /**
     * The whole arguments bundle is saved under this key, so a recreated dialog shows the same
     * document.
     */
    private static final String DOC_DATA = "doc_Data";

    private Logger LOGGER = Logger.getInstance(GooglePrintDialog.class);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Restored arguments replace the current ones before anything reads them, so after
        // recreation the web view gets the document that was shown before.
        if (savedInstanceState != null) {
            setArguments(savedInstanceState.getBundle(DOC_DATA));
        }
        Bundle arguments = getArguments();

        // A missing type is passed to the tracker as null.
        Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, arguments.getString(DOCUMENT_TYPE))
                .logEventWithParams("Print - Google Print dialog displayed");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        ViewGroup view = (ViewGroup) View.inflate(getActivity(), R.layout.google_print_dialog_lt, null);
        GoogleCloudPrintWebView cloudPrintWebView = new GoogleCloudPrintWebView(getActivity(), arguments.getString(DOCUMENT_URI),
                arguments.getString(DOCUMENT_TITLE), arguments.getString(DOCUMENT_TYPE));
        view.addView(cloudPrintWebView);
        // The dialog registers itself as the view's callbacks, so close and scan requests come
        // back through onFinishRequested and onTriggerIntentRequested.
        cloudPrintWebView.setWebViewCallbacks(this);

        AlertDialog dialog = builder.create();
        // Zero spacing on every side lets the web view fill the dialog. The soft input mode shows
        // the keyboard and resizes the window so that page fields stay visible.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.getWindow().getAttributes().windowAnimations = R.style.InputDialogAnimation;
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        return dialog;
    }

    @Override
    public void dismiss() {
        Tracker.get().add(Tracker.PrintParam.DOCUMENT_TYPE.message, getArguments().getString(DOCUMENT_TYPE))
                .logEventWithParams("Print - Google Print dialog closed");
        super.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(DOC_DATA, getArguments());
    }

    @Override
    public void onFinishRequested() {
        LOGGER.d("onFinishRequested()");
        // When a listener is set it takes over the close entirely. The dialog dismisses itself
        // only when no listener is set.
        if (listener != null) {
            listener.onFinishRequested();
        } else {
            dismiss();
        }
    }

    @Override
    public void onTriggerIntentRequested(Intent intent) {
        LOGGER.d("onTriggerIntentRequested()");
        // With no listener, the scan intent is started from the hosting activity.
        if (listener != null) {
            listener.onTriggerIntentRequested(intent);
        } else {
            getActivity().startActivity(intent);
        }
    }
}
