package com.syvovik.client.widget.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syvovik.client.DisplayUtils;
import com.syvovik.client.R;
import com.syvovik.client.widget.SyvoVikDialog;
import com.syvovik.client.widget.DialogCallback;

/**
 * Change-password dialog with current, new and confirm fields. One click listener serves both
 * buttons, and one text watcher serves all three fields.
 */
public class PwdDialog extends SyvoVikDialog
{

    private View contentView;

    // callbacks
    DialogCallback<PwdDialog> callback;
    DialogCallback<PwdDialog> secondaryCallback;

    // content and buttons
    Button doneButton;
    EditText currentPasswordField;
    EditText newPasswordField;
    EditText confirmPasswordField;
    private Button cancelButton;
    View errorLayout;

    private TextView errorText;

    /*
     * Listener to handle click on a button.
     */
    private View.OnClickListener buttonListener = new PwdClickListener(this);

    /*
     * Text watcher to handle the text on the passwords fields.
     */
    private TextWatcher textWatcher = new PwdTextWatcher(this);

    /**
     * Creates instance for the class and sets the call back.
     *
     * @param callback the dialog callback
     * @return an instance of the class.
     */
    public static PwdDialog createDialog(final DialogCallback<PwdDialog> callback)
    {
        PwdDialog dialog = new PwdDialog();

        dialog.callback = callback;
        // Dialogs built by this factory never have a secondary callback.
        dialog.secondaryCallback = null;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle state)
    {
        if (contentView == null)
        {
            // The inflated view is reused if the dialog is created again, so the fields keep their
            // text.
            contentView = View.inflate(getActivity(), R.layout.change_password, null);
        }
        else if (contentView.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }

        doneButton = (Button) contentView.findViewById(R.id.changePsswd_DoneButton);
        cancelButton = (Button) contentView.findViewById(R.id.changePsswd_CancelButton);

        currentPasswordField = (EditText) contentView.findViewById(R.id.currentPsswdEditText);
        newPasswordField = (EditText) contentView.findViewById(R.id.newPsswdEditText);
        confirmPasswordField = (EditText) contentView.findViewById(R.id.confirmNewPsswdEditText);
        errorLayout = contentView.findViewById(R.id.errorLayout);
        errorText = (TextView) contentView.findViewById(R.id.textViewError);

        // Done starts disabled and grey every time the dialog is built.
        doneButton.setEnabled(false);
        doneButton.setTextColor(Color.GRAY);

        // setting all click listeners
        if (doneButton != null)
        {
            doneButton.setOnClickListener(buttonListener);
        }
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(buttonListener);
        }
        // setting all the text listeners

        currentPasswordField.removeTextChangedListener(textWatcher);
        newPasswordField.removeTextChangedListener(textWatcher);
        confirmPasswordField.removeTextChangedListener(textWatcher);
        currentPasswordField.addTextChangedListener(textWatcher);
        newPasswordField.addTextChangedListener(textWatcher);
        confirmPasswordField.addTextChangedListener(textWatcher);

        // Theme 0 selects the default dialog theme.
        Dialog dialog = new Dialog(getActivity(), 0);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // set layout parameters
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes means only the width and the height are overridden.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // check if we are on a tablet or a phone
        if (DisplayUtils.isTablet(getActivity()))
        {
            layoutParams.width = (int) getResources().getDimension(R.dimen.pd_layout_width);
        }
        else
        {
            // Phones get a fixed 600 pixels, not dp, so the physical width changes with screen
            // density.
            layoutParams.width = 600;
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // set dialog width based on tablet or phone

        dialog.getWindow().setAttributes(layoutParams);

        return dialog;
    }

    @Override
    public final String getDialogTag()
    {
        return "pwd_dialog";
    }

    @Override
    protected final View getInputView()
    {
        // All the fields share one window, so the current password field's token is enough to hide
        // the keyboard.
        return currentPasswordField;
    }

    /** @return the current password. */
    public final String getCurrentPassword()
    {
        return currentPasswordField.getText().toString();
    }

    /** @return the new password */
    public final String getNewPassword()
    {
        return newPasswordField.getText().toString();
    }

    /**
     * Shows error message.
     *
     * @param str the error text
     */
    public final void showError(final String str)
    {
        // errorLayout is null until onCreateDialog has run, so a call before then does nothing.
        if (errorLayout != null)
        {
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(str);
            // Showing an error re-enables every field and button and moves focus back to the
            // current password.
            setFieldsEnabled(true);
            currentPasswordField.requestFocus();
        }
    }

    /** @return the confirmed new password */
    public final String getConfirmPassword()
    {
        return confirmPasswordField.getText().toString();
    }

    /**
     * Sets the Enabled status of all the fields to the given value
     *
     * @param enabled whether the fields and buttons are enabled
     */
    public final void setFieldsEnabled(final boolean enabled)
    {
        if (currentPasswordField != null)
        {
            currentPasswordField.setEnabled(enabled);
        }

        if (newPasswordField != null)
        {
            newPasswordField.setEnabled(enabled);
        }

        if (confirmPasswordField != null)
        {
            confirmPasswordField.setEnabled(enabled);
        }
        if (doneButton != null)
        {
            doneButton.setEnabled(enabled);
            // Disabled buttons are dimmed to 60% alpha, whereas onCreateDialog greys the Done text
            // colour instead.
            doneButton.setAlpha(enabled ? 1.0f : 0.6f);
        }
        if (cancelButton != null)
        {
            cancelButton.setEnabled(enabled);
            cancelButton.setAlpha(enabled ? 1.0f : 0.6f);
        }
    }
}
