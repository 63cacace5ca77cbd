/*
 * Runs the sign-up screen. The user enters a username and password, and the screen registers them
 * with a RegisterUserTask in the background. A shared response handler sends the result to one of
 * several places: init operations on success, the login page when the account name is taken in the
 * box flow, or an inline error otherwise. Every outcome is logged under one tracker event. If the
 * page's data bundle carries an auto flag, the fields are filled from it and sign-up starts on its
 * own as soon as the activity is created.
 */
package com.syvovik.client.presentation.intro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.callback.ValidationErrorHandler;
import com.syvovik.client.business.callback.WrongVersionErrorHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.RegisterUserTask;
import com.syvovik.client.configuration.Credentials;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.cache.GlobalContext;

public class SignupPage extends IntroBasePage {
    private EditText usernameEditText;
    private EditText passwordEditText;
    /**
     * Last bundle passed to onDataChanged. It stays null if none was delivered, and then no auto
     * sign-up happens.
     */
    private Bundle data;
    /**
     * Keeps the bundle in this class's own field as well as the inherited one, because the
     * auto-sign-up check reads it.
     */
    @Override
    protected void onDataChanged(Bundle data) {
        super.onDataChanged(data);
        this.data = data;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The super call must come first. It can restore saved data through onDataChanged before
        // the auto check below reads it. It also assigns activity, which performSignUp needs.
        super.onActivityCreated(savedInstanceState);

        usernameEditText = findViewById(R.id.username_edit_text);
        passwordEditText = findViewById(R.id.password_edit_text);
        Button tosButton = findViewById(R.id.tos_button);
        tosButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToTermsOfService();
            }
        });
        final Button signupButton = findViewById(R.id.sign_up_button);
        signupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                performSignUp();
            }
        });

        // A single watcher serves both fields and recomputes from both texts on every change. For
        // example, "bob" with an empty password disables the button, and typing one password
        // character enables it.
        TextWatcher enableButtonsWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean enabled = usernameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0;
                signupButton.setEnabled(enabled);
            }
        };

        // A missing "auto_flag" key reads as false. The watchers are attached only after these
        // setText calls, so the auto-filled text does not run the enable check.
        if ((data != null) && data.getBoolean("auto_flag")) {
            usernameEditText.setText(data.getString("username"));
            passwordEditText.setText(data.getString("password"));
            performSignUp();
        }

        usernameEditText.addTextChangedListener(enableButtonsWatcher);
        passwordEditText.addTextChangedListener(enableButtonsWatcher);
    }

    /**
     * Hides any earlier error and shows the progress view. It then starts the task with the
     * current field texts. The outcome comes back only through genHandler's callbacks.
     */
    private void performSignUp() {
        hideError();
        activity.showClodOnProgressView(2131624000);
        RegisterUserTask registerUserTask = new RegisterUserTask(usernameEditText.getText().toString(),
                passwordEditText.getText().toString());

        GenericResponseHandler<Void> genHandler = new GenericResponseHandler<Void>(activity) {
            @Override
            public void onSuccess(Void result) {
                // Success and both failure paths log the same event name, so results are told
                // apart only by the "Result" parameter.
                Tracker.get().add("Result", Tracker.Result.Success.toString()).logEventWithParams(
                        "Acquisition By Registration Result");
                performInitOperations();
            }

            @Override
            public void onError(SyvoVikException errorCause) {
                // The progress view is hidden before deciding between the login redirect and the
                // inline error, so both branches leave it hidden.
                SignupPage.this.activity.hideSyvoVikProgressView();
                // In the box flow, an existing account name sends the user to login instead of
                // showing an error. The username comes from the edit text and is saved with an
                // empty password.
                if (GlobalContext.getInstance().isBoxFlow() && errorCause.getErrorCode() == SyvoVikLogic.ERROR_ACCOUNT_NAME_ALREADY_EXISTS){
                    IntroBasePage.LOGGER.d("Redirecting to login page b/c username already exists");
                    SignupPage.this.activity.getFragmentManager().popBackStack();    // revert signup page
                    PhoneApplication.getInstance().getConfiguration().persistCredentials(new Credentials(usernameEditText.getText().toString(), ""));
                    SignupPage.this.activity.gotoLoginPage();
                    return;
                }

                showInlineError(errorCause.getUserMessage());
                Tracker.get().add("Result", Tracker.Result.Failure.toString()).logEventWithParams(
                        "Acquisition By Registration Result");
            }
        };
        // These handlers are added to genHandler before it is attached to the task. The validation
        // handler repeats the inline-error, progress-hiding and failure-logging steps of onError.
        genHandler.registerErrorHandler(new WrongVersionErrorHandler(activity));
        genHandler.registerErrorHandler(new ValidationErrorHandler(activity) {
            @Override
            public void onValidationError(String validationErrMsgString) {
                SignupPage.this.activity.hideSyvoVikProgressView();
                showInlineError(validationErrMsgString);
                Tracker.get().add("Result", Tracker.Result.Failure.toString()).logEventWithParams(
                        "Acquisition By Registration Result");
            }
        });
        registerUserTask.setResponseHandler(genHandler);
        // The task is handed to the shared executor along with the hosting activity.
        BackgroundTaskExecutor.getInstance().executeBackgroundTask(registerUserTask, activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, not once, so it is restored when this page comes back
        // to the front.
        activity.setTitle(activity.getString(R.string.signup));
    }

    @Override
    public int getLayoutResId() {
        return R.layout.signup_layout;
    }
}
