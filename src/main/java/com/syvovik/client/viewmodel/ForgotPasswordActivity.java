/*
 * Password-reset screen. The submit listener calls requestPasswordReset, which rejects a blank
 * email and otherwise locks the input and button and runs a ResetPasswordTask whose
 * ResetPasswordCallback reports back. showSuccess and showError share one message area and differ
 * only in the icon.
 */
package com.syvovik.client.viewmodel;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.logic.remote.json.dto.StatusDto;

import callbacks.RequestCallback;

public class ForgotPasswordActivity extends BaseActivity {

    EditText emailField;
    View errorLayout;
    TextView errorText;
    ImageView errorIcon;
    Button submitButton;

    final void showSuccess(final String message) {
        errorIcon.setImageResource(R.drawable.registration_button_success);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitButton = (Button) findViewById(R.id.buttonLogin);
        submitButton.setOnClickListener(new ForgotSubmitClickListener(this));
        ((ImageView) findViewById(R.id.arrow_left)).setOnClickListener(new BackClickListener(this));
        emailField = (EditText) findViewById(R.id.editTextUsername);
        errorLayout = findViewById(R.id.linearLayoutError);
        errorText = (TextView) findViewById(R.id.textViewError);
        errorIcon = (ImageView) findViewById(R.id.imageViewError);
    }

    final void showError(final String message) {
        errorIcon.setImageResource(R.drawable.error_icon);
        errorLayout.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    public final void requestPasswordReset() {
        // The message area is hidden before each attempt so an older result does not stay on
        // screen.
        errorLayout.setVisibility(View.INVISIBLE);
        hideKeyboard();
        // The check uses the trimmed text, so an email of only spaces counts as empty and the
        // field is cleared; a valid email is sent untrimmed.
        if (emailField.getText().toString().trim().length() == 0) {
            showError(getString(R.string.emailid_empty));
            emailField.setText("");
        } else {
            emailField.setEnabled(false);
            submitButton.setEnabled(false);
            final tasks.BackgroundTask<StatusDto, Void, RequestCallback<StatusDto>> task = new tasks.ResetPasswordTask(
                    emailField.getText().toString());
            task.setCallback(new ResetPasswordCallback(this, this));
            task.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.forget_password;
    }

}
