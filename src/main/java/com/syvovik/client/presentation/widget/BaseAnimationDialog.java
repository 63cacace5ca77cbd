/*
 * Base for dialog fragments that dim the host activity while shown and log each lifecycle
 * callback. onAttach stores the activity; onCreateDialog then finds an overlay view in the
 * activity's window and fades its alpha to 0.6, and onDismiss sets it back to 0 at once. Both
 * fades go through toggleDimEffect, which shares the anim field so a new fade cancels one still
 * running. A listener of the subclass's chosen type is held for subclasses to call, and
 * newInstance builds a subclass by reflection together with its arguments.
 */
package com.syvovik.client.presentation.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvovik.client.R;
import com.syvovik.client.logging.Logger;

public abstract class BaseAnimationDialog<T> extends DialogFragment {

    /**
     * Built from the runtime class, so log lines are tagged with the concrete subclass rather than
     * with this base class.
     */
    protected Logger LOGGER = Logger.getInstance(BaseAnimationDialog.this.getClass());

    /**
     * Looked up again on each onCreateDialog; it is null when the activity's window has no view
     * with the overlay id, and then no dimming happens.
     */
    private View overlay;

    /**
     * Last dim animation started, kept so that the next call can cancel it if it is still running.
     */
    private ObjectAnimator anim;

    /**
     * Set in onAttach and read in onCreateDialog, so the fragment must be attached before its
     * dialog is created, which the fragment lifecycle order gives.
     */
    protected Activity context;

    protected T listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onCreateDialog()");
        LOGGER.v(getClass().getSimpleName() + " savedInstanceState=" + savedInstanceState);

        overlay = context.getWindow().getDecorView().findViewById(R.id.overlay);

        // Fades the overlay to 0.6 alpha over the platform's long animation time.
        toggleDimEffect(0.6f, getResources().getInteger(android.R.integer.config_longAnimTime));

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        LOGGER.d(getClass().getSimpleName() + " onDismiss()");

        // A zero duration clears the overlay at once instead of fading it out.
        toggleDimEffect(0.0f, 0);

        super.onDismiss(dialog);
    }

    /**
     * A one-value ofFloat animates from the overlay's current alpha to the target, so a fade-out
     * started during a fade-in begins from whatever alpha was reached. Cancelling first keeps the
     * older animator from writing alpha after the new one starts.
     */
    private void toggleDimEffect(float value, long duration) {
        if (anim != null && anim.isRunning()) {
            anim.cancel();
        }

        if (overlay == null) {
            LOGGER.v("Not starting toggleDimEffect() animation because the overlay is null.");
            return;
        }

        anim = ObjectAnimator.ofFloat(overlay, "alpha", new float[] { value });
        anim.setDuration(duration);
        anim.start();
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void addListener(T listener) {
        this.listener = listener;
    }

    /**
     * Creates the dialog through the class's no-argument constructor via Class.newInstance, so a
     * missing or inaccessible constructor surfaces as the declared exceptions. The bundle is
     * attached before the fragment is shown.
     */
    public static <T, D extends BaseAnimationDialog<T>> D newInstance(Class<D> clazz, Bundle bundle) throws IllegalAccessException, java.lang.InstantiationException {
        D dialog = clazz.newInstance();
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public void dismiss() {
        LOGGER.d(getClass().getSimpleName() + " dismiss()");

        super.dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        LOGGER.d(getClass().getSimpleName() + " onAttach()");

        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onDetach() {
        LOGGER.d(getClass().getSimpleName() + " onDetach()");

        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onCreate()");

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        LOGGER.d(getClass().getSimpleName() + " onCancel()");

        super.onCancel(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onActivityCreated()");
        LOGGER.v(getClass().getSimpleName() + " savedInstanceState=" + savedInstanceState);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        LOGGER.d(getClass().getSimpleName() + " onStart()");

        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LOGGER.d(getClass().getSimpleName() + " onSaveInstanceState()");
        LOGGER.v(getClass().getSimpleName() + " outState=" + outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        LOGGER.d(getClass().getSimpleName() + " onStop()");

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LOGGER.d(getClass().getSimpleName() + " onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        LOGGER.d(getClass().getSimpleName() + " onPause()");

        super.onPause();
    }

    @Override
    public void onResume() {
        LOGGER.d(getClass().getSimpleName() + " onResume()");

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGGER.d(getClass().getSimpleName() + " onCreateView()");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LOGGER.d(getClass().getSimpleName() + " onActivityResult()");
        LOGGER.v(getClass().getSimpleName() + " requestCode=%d, resultCode=%d, intent=%s", requestCode, resultCode, intent);

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        LOGGER.d(getClass().getSimpleName() + " startActivityForResult()");
        LOGGER.v(getClass().getSimpleName() + " intent=%s, requestCode=%d", intent, requestCode);

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        LOGGER.d(getClass().getSimpleName() + " startActivity()");
        LOGGER.v(getClass().getSimpleName() + " intent=%s", intent);

        super.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        LOGGER.d(getClass().getSimpleName() + " onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        LOGGER.d(getClass().getSimpleName() + " onLowMemory()");

        super.onLowMemory();
    }
}
