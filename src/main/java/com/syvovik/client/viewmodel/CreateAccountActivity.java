/*
 * Account registration screen. onCreate binds the fields, remember-me box, arrows and login button
 * to listener objects, seeds remember-me from cached settings and opens with empty fields.
 * registerAccount disables the form and runs a RegisterTask whose callback chain reports back
 * through showError or enableForm. In the box flow with the automaticRegister extra it fills in
 * the box username and a random password and registers at once. A 300/310 result finishes the
 * screen and turns on auto-login when remember-me is checked.
 */
package com.syvovik.client.viewmodel;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.onecloud.android.OneCloudData;
import com.syvovik.client.AppSettings;
import com.syvovik.client.SyvoVikApplication;
import com.syvovik.client.R;

import java.util.UUID;

import callbacks.ErrorHandlerCallback;
import callbacks.RequestCallback;

public class CreateAccountActivity extends BaseActivity {

    private ImageView backArrow;
    private Button loginButton;
    EditText passwordField;
    CheckBox rememberMeBox;
    ImageView errorIcon;
    TextView errorText;
    AppSettings settings;
    private EditText usernameField;
    ImageView nextArrow;

    /**
     * Called from the registration callbacks; shows the message and icon and re-enables the form
     * so the user can retry.
     */
    final void showError(final String message) {
        errorText.setText(message);
        errorIcon.setBackgroundResource(R.drawable.error_icon);
        setFormEnabled(true);
    }

    final void enableForm() {
        setFormEnabled(true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Custom entry transition; finish applies the matching exit pair.
        overridePendingTransition(R.anim.act_create_enter, R.anim.act_create_leave);
        settings = SyvoVikApplication.getInstance().getCache();
        final TextView textLogin = (TextView) findViewById(R.id.textView1);
        textLogin.setTypeface(com.syvovik.client.FontManager.getTypeface());

        errorIcon = (ImageView) findViewById(R.id.imageViewError);
        errorText = (TextView) findViewById(R.id.textViewError);
        errorText.setTypeface(com.syvovik.client.FontManager.getTypeface());

        usernameField = (EditText) findViewById(R.id.editTextUsername);
        passwordField = (EditText) findViewById(R.id.editTextPassword);
        usernameField.setTypeface(com.syvovik.client.FontManager.getTypeface());
        passwordField.setTypeface(com.syvovik.client.FontManager.getTypeface());

        usernameField.setOnEditorActionListener(new UsernameEditorActionListener(this));
        passwordField.setOnEditorActionListener(new PasswordEditorActionListener(this));

        nextArrow = (ImageView) findViewById(R.id.reg_arrow_right);
        backArrow = (ImageView) findViewById(R.id.reg_arrow_left);
        nextArrow.setOnClickListener(new NextArrowClickListener(this));
        // The next arrow starts disabled, showing its inactive image.
        nextArrow.setImageResource(R.drawable.registration_button_arrow_right_inactive);
        nextArrow.setEnabled(false);

        rememberMeBox = (CheckBox) findViewById(R.id.checkBoxRememberMe);
        rememberMeBox.setTypeface(com.syvovik.client.FontManager.getTypeface());
        // The box is seeded before its listener is attached, so setting the stored value does not
        // trigger RememberMeCheckedListener.
        rememberMeBox.setChecked(settings.isRememberMe());
        rememberMeBox.setOnCheckedChangeListener(new RememberMeCheckedListener(this));

        loginButton = (Button) findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(new LoginClickListener(this));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // Fields start empty on each creation; the automatic box registration below may fill them
        // in.
        usernameField.setText("");
        passwordField.setText("");

        backArrow.setImageResource(R.drawable.registration_button_arrow_left_selector);
        backArrow.setOnClickListener(new BackArrowClickListener(this));

        // register with box
        if (BoxFlowManager.isBoxFlow() && getIntent().getBooleanExtra("automaticRegister", false)) {
            try {
                final String email = ((OneCloudData) getIntent().getParcelableExtra("one_cloud_data"))
                        .getUsername();
                usernameField.setText(email);
                // A random UUID becomes the password because nobody types one on this path;
                // remember-me is forced on as well.
                passwordField.setText(UUID.randomUUID().toString());
                rememberMeBox.setChecked(true);
                registerAccount();
            } catch (final NoSuchMethodException e) {
                log.warn("Abandoning box flow with automatic user registration");
                BoxFlowManager.setAutoRegistration(false);
                if (BoxFlowManager.isBoxFlow()) {
                    BoxFlowManager.exitBoxFlow(this);
                }
                finish();
            }

        }
    }

    /**
     * Clears any earlier error and locks the form before reading the fields, so the text sent
     * cannot change mid-request. RegisterErrorCallback is added to the chain before the generic
     * ErrorHandlerCallback. The remember-me choice is saved as soon as the task starts, whatever
     * the outcome.
     */
    public final void registerAccount() {
        errorText.setText("");
        errorIcon.setBackgroundDrawable(null);
        setFormEnabled(false);
        hideKeyboard();
        final String username = usernameField.getText().toString();
        final String password = passwordField.getText().toString();
        final tasks.BackgroundTask<Void, Void, RequestCallback<Void>> task = new tasks.RegisterTask(username, password);
        final RequestCallback<Void> callback = new RegisterCallback(this, this, username, password);
        callback.addHandler(new RegisterErrorCallback(this, this));
        callback.addHandler(new ErrorHandlerCallback(this));
        task.setCallback(callback);
        task.execute();
        settings.setRememberMe(this.rememberMeBox.isChecked());
    }

    /**
     * Covers the login button, both fields and the checkbox; the arrows are left as they are.
     */
    final void setFormEnabled(final boolean enabled) {
        loginButton.setEnabled(enabled);
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        rememberMeBox.setEnabled(enabled);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 300 returning 310 closes the screen; auto-login is enabled only when
        // remember-me is checked at that moment.
        if ((requestCode == 300) && (resultCode == 310)) {
            if (rememberMeBox.isChecked()) {
                settings.setAutoLogin(true);
            }
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        // super.finish runs before the exit transition is set, so every path that finishes this
        // screen uses the same exit animation.
        super.finish();
        overridePendingTransition(R.anim.act_finish_enter, R.anim.act_finish_leave);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.create_account;
    }
}
