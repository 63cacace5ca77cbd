package com.syvovik.client.widget;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.syvovik.client.logging.Logger;

/**
 * Base for dialogs that are shown by tag and that notify a listener and hide the keyboard when
 * dismissed.
 */
public abstract class SyvoVikDialog extends DialogFragment
{

    // Logger
    private final Logger LOG = Logger.getInstance(SyvoVikDialog.class);

    /** Gets the tag related to the current instance of the dialog. */
    public abstract String getDialogTag();

    // a view that allows text input
    protected abstract View getInputView();

    /** The maximum text length. */
    protected int maxLength = 250;

    /** Notified when the dialog is dismissed. */
    public interface DialogDismissListener
    {
        void onDialogDismissed();
    }

    /** An underlying dialog close-listener. */
    public DialogDismissListener dismissListener;

    /**
     * Hides the keyboard.
     */
    public final void hideKeyboard()
    {
        // Any failure is logged and swallowed, so dismiss() still goes on to close the dialog.
        try
        {
            View v = getInputView();

            if ((getActivity() != null) && (v != null))
            {
                ((InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        v.getWindowToken(), 0);
            }
        }
        catch (Throwable exc)
        {
            LOG.e("Unable to hide keyboard.", exc);
        }
    }

    /**
     * Sets the dismiss-listener.
     *
     * @param listener An instance of DialogDismissListener.
     */
    public final void setDismissListener(final DialogDismissListener listener)
    {
        this.dismissListener = listener;
    }

    /**
     * Shows the customized dialog.
     *
     * @param hide  Dismisses an already opened dialog with the same tag.
     * @param manager The manager of the fragment
     *
     * @return the identifier of the committed transaction, or -1 if there is no manager.
     */
    public final int show(final boolean hide, FragmentManager manager)
    {
        int returnValue = -1;

        if (manager == null)
        {
            return returnValue;
        }

        // Dismissing the existing instance goes through its own dismiss(), so that instance's
        // listener fires before this one is added.
        if (hide)
        {
            SyvoVikDialog dialog =
                (SyvoVikDialog) manager.findFragmentByTag(getDialogTag());

            if (dialog != null)
            {
                dialog.dismiss();
            }
        }

        LOG.d("Showing fragment dialog");
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, getDialogTag());
        // Allowing state loss lets the dialog be shown after the activity state has been saved,
        // but the transaction may not survive a restore.
        returnValue = ft.commitAllowingStateLoss();

        return returnValue;
    }

    @Override
    public final void dismiss()
    {
        if (dismissListener != null)
        {
            // The listener runs before the keyboard is hidden and before the fragment is removed.
            dismissListener.onDialogDismissed();
        }

        hideKeyboard();
        super.dismissAllowingStateLoss();
    }

    /**
     * Sets the maximum length of the text.
     *
     * @param length The user-defined length.
     */
    public final void setMaxLength(final int length)
    {
        // BasicDialog reads this value when it builds its length filter, so it must be set before
        // the dialog is created.
        maxLength = length;
    }
}
