/*
 * Login screen. onCreate binds views and listeners. onResume picks one path: show a logout reason
 * from the intent, start the box sign-in when initialOperationsOnly is true, log in automatically
 * when the cache allows it, or focus the first empty field. performLogin hides the form behind a
 * loading animation, locks the inputs and runs a LoginTask; showLoginError undoes this.
 * saveCredentials writes the username, and the password only when it is to be remembered, into the
 * cache.
 */
package com.syvovik.client.viewmodel;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovik.client.AppSettings;
import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.Credentials;
import com.syvovik.client.R;
import com.syvovik.logic.exception.SyvoVikException;

import callbacks.ErrorHandlerCallback;
import callbacks.RequestCallback;

public class LoginActivity extends BaseActivity {

    /**
     * Created on first use in setLoading and stopped and dropped in onDestroy.
     */
    AnimationDrawable loadingAnimation;
    private Button loginButton;
    private View loginLayout;
    private View animationLayout;
    private View titleView;
    private ImageView loadingImage;
    private View loadingText;

    private EditText usernameField;
    EditText passwordField;
    View errorLayout;

    CheckBox rememberMeBox;
    AppSettings settings;
    TextView errorText;
    ImageView errorIcon;
    /**
     * Set in onResume before super.onResume, so BaseActivity sees the current value through
     * shouldRunOnResume.
     */
    private boolean initialOperationsOnly = false;

    /**
     * Shows the exception's user message, or the generic login failure text when it has none. Only
     * in that generic case is the password cleared. Focus then moves to the first empty field,
     * inputs are unlocked and the loading view is hidden.
     */
    final void showLoginError(final SyvoVikException exception) {
        errorLayout.setVisibility(View.VISIBLE);
        if (errorText != null) {
            final String userMessage = exception.getUserMessage();
            if (userMessage != null) {
                errorText.setText(userMessage);
            } else {
                errorText.setText(getString(R.string.login_failed));
            }
        }
        if (errorIcon != null) {
            errorIcon.setBackgroundResource(R.drawable.error_icon);
        }
        if (exception.getUserMessage() == null) {
            passwordField.setText("");
        }
        focusEmptyField();
        enableInputs();
        setLoading(false);
    }

    /**
     * The username is always stored; the password is stored only when rememberPassword is true and
     * is null otherwise. The new Credentials object replaces whatever the cache held.
     */
    static void saveCredentials(final String login, final String password, final boolean rememberPassword) {
        final SyvoVikApplication app = SyvoVikApplication.getInstance();
        final Credentials credentials = new Credentials();
        credentials.setUsername(login);
        if (rememberPassword) {
            credentials.setPassword(password);
        } else {
            credentials.setPassword(null);
        }
        app.getCache().setCredentials(credentials);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        settings = SyvoVikApplication.getInstance().getCache();

        errorText = (TextView) findViewById(R.id.textViewError);
        errorText.setTypeface(com.syvovik.client.FontManager.getTypeface());
        errorLayout = findViewById(R.id.linearLayoutError);
        errorIcon = (ImageView) findViewById(R.id.imageViewError);
        // hideError uses all three error views, so it must come after they are looked up.
        hideError();

        ((TextView) findViewById(R.id.textLoading)).setTypeface(com.syvovik.client.FontManager.getTypeface());

        passwordField = (EditText) findViewById(R.id.editTextPassword);
        usernameField = (EditText) findViewById(R.id.editTextUsername);
        usernameField.setTypeface(com.syvovik.client.FontManager.getTypeface());
        passwordField.setTypeface(com.syvovik.client.FontManager.getTypeface());

        rememberMeBox = (CheckBox) findViewById(R.id.checkBoxRememberMe);
        // The listener is attached before setChecked, so RememberMeListener fires if the stored
        // value differs from the layout's initial state.
        rememberMeBox.setOnCheckedChangeListener(new RememberMeListener(this));
        rememberMeBox.setTypeface(com.syvovik.client.FontManager.getTypeface());
        rememberMeBox.setChecked(settings.isRememberMe());

        usernameField.setOnEditorActionListener(new UsernameEditorActionListener2(this));
        passwordField.setOnEditorActionListener(new PasswordEditorActionListener2(this));

        loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new LoginButtonClickListener(this));

        findViewById(R.id.forgotPasswrodView).setOnClickListener(new ForgotPasswordClickListener(this));

        findViewById(R.id.reg_arrow_left).setVisibility(View.VISIBLE);
        final View arrowLeft = findViewById(R.id.reg_arrow_left);
        arrowLeft.setOnClickListener(new LoginBackClickListener(this));

        loginLayout = findViewById(R.id.layoutLogin);
        animationLayout = findViewById(R.id.layoutAnimation);
        titleView = findViewById(R.id.animationTitle);
        loadingImage = (ImageView) findViewById(R.id.imageAnimation);
        loadingText = findViewById(R.id.textLoading);

    }

    @Override
    public final boolean shouldRunOnResume() {
        return this.initialOperationsOnly;
    }

    /**
     * Turning loading on hides the form and shows the animation views; turning it off does the
     * reverse. The animation drawable is loaded and set as background only once. When it is not
     * running, a LoginLayoutRunnable is posted to the image's queue rather than run inline.
     */
    final void setLoading(final boolean loading) {

        loginLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        animationLayout.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        titleView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        loadingImage.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        loadingText.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);

        if (loading) {
            if (loadingAnimation == null) {
                loadingAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.load_animation);
                loadingImage.setBackgroundDrawable(loadingAnimation);
            }
            if (!loadingAnimation.isRunning()) {
                loadingImage.post(new LoginLayoutRunnable(this));
            }
        }
    }

    private void hideError() {
        errorLayout.setVisibility(View.INVISIBLE);
        errorText.setText("");
        errorIcon.setBackgroundDrawable(null);
    }

    /**
     * The loading view and locked inputs come before the task starts, so the fields read below
     * cannot be edited during the request. The remember-me choice is saved right away, before any
     * result arrives.
     */
    final void performLogin() {

        setLoading(true);
        hideError();

        loginButton.setEnabled(false);
        usernameField.setEnabled(false);
        passwordField.setEnabled(false);
        rememberMeBox.setEnabled(false);

        final String login = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final boolean rememberMe = rememberMeBox.isChecked();

        final tasks.LoginTask task = new tasks.LoginTask(login, password, true);

        final RequestCallback<Void> callback = new LoginCallback(this, this, login, password, rememberMe);
        callback.addHandler(new ErrorHandlerCallback(this));
        task.setCallback(callback);
        task.execute();

        settings.setRememberMe(this.rememberMeBox.isChecked());

    }

    /**
     * Unlike performLogin, the sign-in task goes through the shared NetworkQueue with this screen
     * as context; the soft keyboard is hidden first so it does not cover the dialog.
     */
    final void showAuthDialog() {
        final tasks.BackgroundTask task = new tasks.SignInTask();
        task.setCallback(new AuthDialogCallback(this, this));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        hideKeyboard();
        tasks.NetworkQueue.getInstance().enqueue(task, this);
    }

    /**
     * Inputs are unlocked first. With cached credentials, both fields and the checkbox are filled;
     * a null password, stored when remember-me was off, leaves the field empty.
     */
    private void restoreCredentials() {

        enableInputs();
        final Credentials credentials = SyvoVikApplication.getInstance().getCache().getCredentials();
        final boolean rememberMe = settings.isRememberMe();

        if (credentials != null) {
            usernameField.setText(credentials.getUsername());
            passwordField.setText(credentials.getPassword());
            rememberMeBox.setChecked(rememberMe);
        }
    }

    final void enableInputs() {
        loginButton.setEnabled(true);
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        rememberMeBox.setEnabled(true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume reads the new extras, such as a logout
        // reason or initialOperationsOnly.
        setIntent(intent);
    }

    @Override
    public void onResume() {

        final Intent intent = getIntent();
        boolean needsBoxFlow = false;

        // Having the extra at all sets initialOperationsOnly, while its boolean value decides the
        // box flow: an extra of false gives initialOperationsOnly true but needsBoxFlow false,
        // which leads to the auto-login or focus path.
        if ((intent != null) && intent.hasExtra("initialOperationsOnly")) {
            initialOperationsOnly = true;
            needsBoxFlow = intent.getBooleanExtra("initialOperationsOnly", false);
        } else {
            initialOperationsOnly = false;
        }

        // Called only after the flag is set, because BaseActivity.onResume reads it through
        // shouldRunOnResume.
        super.onResume();

        setLoading(false);

        if (intent != null) {
            final String logoutReason = intent.getStringExtra("logoutReason");

            // A logout reason shows that message, fills in the saved credentials and returns
            // early, skipping auto-login so the user is not signed straight back in.
            if (!TextUtils.isEmpty(logoutReason)) {

                errorLayout.setVisibility(View.VISIBLE);
                errorText.setText(logoutReason);
                errorIcon.setBackgroundResource(R.drawable.error_icon);
                enableInputs();
                setLoading(false);
                restoreCredentials();
                focusEmptyField();

                return;
            }
        }
        restoreCredentials();
        hideError();

        if (needsBoxFlow) {
            setLoading(true);
            hideError();
            showAuthDialog();

        } else {
            // Auto-login reuses the credentials restoreCredentials just placed in the fields.
            if (SyvoVikApplication.getInstance().getCache().isAutoLogin()) {
                performLogin();
            } else {
                focusEmptyField();
                // The store is marked active only when it still holds state.
                if (state.AppContext.getInstance().getStore().getState() != null) {
                    state.AppContext.getInstance().getStore().setActive(true);
                }
            }
        }

    }

    /**
     * The username field gets focus first if empty, then the password field; when both are filled
     * the keyboard is hidden instead.
     */
    final void focusEmptyField() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        if (TextUtils.isEmpty(usernameField.getText())) {
            showKeyboard(usernameField);
            usernameField.requestFocus();
            usernameField.setSelection(usernameField.length());

        } else if (TextUtils.isEmpty(passwordField.getText())) {
            passwordField.requestFocus();
            passwordField.setSelection(passwordField.length());
            showKeyboard(passwordField);
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard();
    }

    @Override
    public void onDestroy() {
        // The animation is stopped and released before the activity is torn down.
        if (loadingAnimation != null) {
            loadingAnimation.stop();
            loadingAnimation = null;
        }
        super.onDestroy();
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.login;
    }
}
